/*
 * Displays a screen for an ActivityDetail passed in the intent, titling the toolbar with its venue
 * name and closing on the navigation button.
 */
package com.fenlatro.simul.view.nearby

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.ActivityDetail

class NavigateActivity : BaseActivity() {
    private var activityDetail: ActivityDetail? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_navigate)

        activityDetail = intent.getParcelableExtra("activity_detail")

        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        // A null detail or venue leaves the title null.
        toolbar.title = activityDetail?.venue?.name
        toolbar.setNavigationOnClickListener { finish() }
    }
}
