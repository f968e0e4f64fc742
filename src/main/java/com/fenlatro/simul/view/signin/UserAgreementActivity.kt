/*
 * Shows the activity_user_agreement layout, which holds the whole page; nothing is read from the
 * intent.
 */
package com.fenlatro.simul.view.signin

import android.os.Bundle
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity

/**
 * 用户协议：标题与正文（R.string.user_agreement_content）。
 */
class UserAgreementActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_agreement)
    }
}
