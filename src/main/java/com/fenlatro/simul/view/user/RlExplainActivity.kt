/*
 * Shows a static screen whose toolbar has a fixed connection-strength title; the toolbar's
 * navigation button finishes it, and nothing else is loaded.
 */
package com.fenlatro.simul.view.user

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity

class RlExplainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rl_explain)

        findViewById<Toolbar>(R.id.tool_bar).title  = "连接强度"
        findViewById<Toolbar>(R.id.tool_bar).setNavigationOnClickListener { finish() }

    }
}
