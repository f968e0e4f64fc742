/*
 * Shows the activity_privacy_policy layout, which holds the whole page; nothing is read from the
 * intent.
 */
package com.fenlatro.simul.view.signin

import android.os.Bundle
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity

/**
 * 隐私政策：标题与正文（R.string.privacy_policy_content）。
 */
class PrivacyPolicyActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)
    }
}
