/*
 * Shows the feedback screen. It sets the toolbar title, closes on the navigation button and writes
 * a fixed version string into the versionText view. It holds no state and makes no requests.
 */
package com.fenlatro.simul.view.main.profile

import android.os.Bundle
import android.widget.TextView
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import kotlinx.android.synthetic.main.activity_suggest.*

class SuggestActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_suggest)
        tool_bar.title = "意见反馈"
        tool_bar.setNavigationOnClickListener {
            finish()
        }
        val versionText = findViewById<TextView>(R.id.versionText)
        versionText.text = "版本号：4.2.0(42002)"
    }
}
