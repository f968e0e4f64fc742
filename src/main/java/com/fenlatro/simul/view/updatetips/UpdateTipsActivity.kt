/*
 * Shows a series of tip pages in a ViewPager and reveals a start button only while the page at
 * index 2 is selected. Tapping that button chooses the next screen from the current user's login
 * state, type and tags, opens it and closes this screen.
 */
package com.fenlatro.simul.view.updatetips

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button

import androidx.viewpager.widget.ViewPager

import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.view.main.MainActivity
import com.fenlatro.simul.view.signin.SelectTagActivity

import app.storage.SimulDataPrefs
import app.storage.UserManager

class UpdateTipsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_tips)
        findViewById<ViewPager>(R.id.view_pager).adapter =
            UpdateTipsPagerAdapter(supportFragmentManager)
        findViewById<ViewPager>(R.id.view_pager).addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            // Only the selected position is used; the scroll callbacks above stay empty.
            override fun onPageSelected(position: Int) {
                if (position == 2) {
                    findViewById<Button>(R.id.start_button).visibility = View.VISIBLE
                    // Runs each time page 2 is selected, and each call replaces the earlier click
                    // listener, so taps never stack handlers.
                    findViewById<Button>(R.id.start_button).setOnClickListener {
                        this@UpdateTipsActivity.startNextScreen(this@UpdateTipsActivity, it)
                    }
                } else {
                    // Every other position hides the button, so swiping back from page 2 removes
                    // it again.
                    findViewById<Button>(R.id.start_button).visibility = View.GONE
                }
            }
        })
    }

    // Type-0 users without tags go to tag selection; everyone else goes to the main screen.
    private fun startNextScreen(activity: UpdateTipsActivity, view: View) {
        // The user may be null, so each check on it below is null-safe. A null user then fails the
        // type test and falls through to the main screen.
        val user = UserManager.getCurrentUser()
        val intent =
            if (SimulDataPrefs.isValidLogin(user?.id)) {
                if (user?.type == 0) {
                    if (TextUtils.isEmpty(user?.tags))
                        Intent(activity.getContext(), SelectTagActivity::class.java)
                    else
                        Intent(activity.getContext(), MainActivity::class.java)
                } else
                    Intent(activity.getContext(), MainActivity::class.java)
            } else
                Intent(activity.getContext(), MainActivity::class.java)
        activity.startActivity(intent)
        // Finishing after the start means Back from the next screen does not return to these tips.
        activity.finish()
    }
}
