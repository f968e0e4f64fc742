/*
 * Shows the fixed activity_join layout under a titled toolbar whose navigation button closes the
 * screen. It loads no data and uses no view model.
 */
package com.fenlatro.simul.view.main.profile

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity

class JoinUsActivity: BaseActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_join)
        findViewById<Toolbar>(R.id.tool_bar).title = "加入我们"
        findViewById<Toolbar>(R.id.tool_bar).setNavigationOnClickListener {
            finish()
        }
    }
}
