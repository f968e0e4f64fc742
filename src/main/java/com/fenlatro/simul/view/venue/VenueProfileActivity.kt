package com.fenlatro.simul.view.venue

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.Observer
import app.activity.list.RecentActivitiesFragment
import app.core.viewmodel.EventViewModel
import app.moment.MomentListFragment
import app.util.ToastUtils
import app.viewmodel.VenueViewModel
import app.viewmodel.ProfileViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.view.common.BIntroActivity
import com.fenlatro.simul.model.VenueProfile

/**
 * 场地主页：按 id 打开，加载场地资料（VenueViewModel.loadVenueProfile），显示名字与关注按钮，
 * 下面是近期活动（RecentActivitiesFragment，type 2）和该场地账号的动态（MomentListFragment）。
 */
class VenueProfileActivity : BaseActivity() {

    companion object {
        @JvmStatic
        fun start(context: Context?, id: String?) {
            context?.startActivity(Intent(context, VenueProfileActivity::class.java).putExtra("id", id))
        }
    }

    private lateinit var venueViewModel: VenueViewModel
    private lateinit var userViewModel: ProfileViewModel
    private var profile: VenueProfile? = null
    private var followStatus = 0

    override fun getViewModelList(): List<EventViewModel> {
        venueViewModel = obtainViewModel(VenueViewModel::class.java)
        userViewModel = obtainViewModel(ProfileViewModel::class.java)
        venueViewModel.venueProfile.observe(this, Observer {
            profile = it
            findViewById<TextView>(R.id.name_text).text = it.venue?.name
            showFollow(it.rl?.followStatus ?: 0)
            // 动态挂在场地的用户账号下
            val userId = it.user?.id
            if (userId != null && supportFragmentManager.findFragmentById(R.id.moments_layout) == null) {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.moments_layout, MomentListFragment.newInstance(userId)).commit()
            }
        })
        venueViewModel.error.observe(this, Observer { ToastUtils.showToast("${it.message}") })
        userViewModel.getFollowStatus().observe(this, Observer { showFollow(it.followStatus) })
        userViewModel.getErrors().observe(this, Observer { ToastUtils.showToast("${it.message}") })
        return listOf(venueViewModel, userViewModel)
    }

    private fun showFollow(status: Int) {
        followStatus = status
        val button = findViewById<Button>(R.id.follow_button)
        button.visibility = View.VISIBLE
        button.text = if (status != 0) "已关注" else "关注"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_venue_profile)

        val id = intent.getStringExtra("id")
        if (savedInstanceState == null && id != null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.activities_layout, RecentActivitiesFragment.newInstance(id, 2, false))
                .commit()
        }
        findViewById<TextView>(R.id.intro_text).setOnClickListener { id?.let { BIntroActivity.launch(this, it, 2) } }
        findViewById<Button>(R.id.follow_button).setOnClickListener {
            val userId = profile?.user?.id
            if (userId.isNullOrEmpty()) {
                ToastUtils.showToast("场地ID不存在，请检查")
            } else if (followStatus != 0) {
                userViewModel.unfollowUser(userId)
            } else {
                userViewModel.followUser(userId)
            }
        }
        id?.let { venueViewModel.loadVenueProfile(it) }
    }
}
