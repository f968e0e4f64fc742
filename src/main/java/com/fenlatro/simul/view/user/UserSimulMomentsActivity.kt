/*
 * Shows one user's moments: it reads a Moment parcel from the intent, titles the toolbar with that
 * user's nickname and places a UserMomentsFragment for it in the content container.
 */
package com.fenlatro.simul.view.user

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.Moment
import app.moment.UserMomentsFragment

class UserSimulMomentsActivity : BaseActivity() {

    private var moment: Moment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_simul_moments)

        findViewById<Toolbar>(R.id.tool_bar).setNavigationOnClickListener { finish() }


        // Without a moment extra nothing below runs and the screen stays empty; with one, simul!!
        // throws if simul is null.
        moment = intent.getParcelableExtra("moment")
        moment?.let {
            it.simul!!.user?.let { user ->
                findViewById<Toolbar>(R.id.tool_bar).title = "${user.nickname}的同感"
            }

            val fragment = UserMomentsFragment.newInstance(it)
            supportFragmentManager.beginTransaction().also { t ->
                t.replace(R.id.content, fragment)
            }.commit()
        }

    }
}
