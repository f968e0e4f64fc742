package com.fenlatro.simul.view.artist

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
import app.viewmodel.ArtistViewModel
import app.viewmodel.ProfileViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.view.common.BIntroActivity
import com.fenlatro.simul.model.ArtistProfile

/**
 * 艺术家主页：按 id 打开，加载艺术家资料（ArtistViewModel.loadArtistProfile），显示名字与关注按钮，
 * 下面是近期活动（RecentActivitiesFragment，type 1）和该艺术家账号的动态（MomentListFragment）。
 */
class ArtistProfileActivity : BaseActivity() {

    companion object {
        @JvmStatic
        fun start(context: Context?, id: String?) {
            context?.startActivity(Intent(context, ArtistProfileActivity::class.java).putExtra("id", id))
        }
    }

    /** Also reached as ArtistProfileActivity.Launcher.start(...). */
    object Launcher {
        @JvmStatic
        fun start(context: Context?, id: String?) = Companion.start(context, id)
    }

    private lateinit var artistViewModel: ArtistViewModel
    private lateinit var userViewModel: ProfileViewModel
    private var profile: ArtistProfile? = null
    private var followStatus = 0

    override fun getViewModelList(): List<EventViewModel> {
        artistViewModel = obtainViewModel(ArtistViewModel::class.java)
        userViewModel = obtainViewModel(ProfileViewModel::class.java)
        artistViewModel.artistProfileData.observe(this, Observer {
            profile = it
            findViewById<TextView>(R.id.name_text).text = it.artist?.name
            showFollow(it.rl?.followStatus ?: 0)
            // 动态挂在艺术家的用户账号下
            val userId = it.artist?.userId
            if (userId != null && supportFragmentManager.findFragmentById(R.id.moments_layout) == null) {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.moments_layout, MomentListFragment.newInstance(userId)).commit()
            }
        })
        artistViewModel.errorData.observe(this, Observer { ToastUtils.showToast("${it.message}") })
        userViewModel.getFollowStatus().observe(this, Observer { showFollow(it.followStatus) })
        userViewModel.getErrors().observe(this, Observer { ToastUtils.showToast("${it.message}") })
        return listOf(artistViewModel, userViewModel)
    }

    private fun showFollow(status: Int) {
        followStatus = status
        val button = findViewById<Button>(R.id.follow_button)
        button.visibility = View.VISIBLE
        button.text = if (status != 0) "已关注" else "关注"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_artist_profile)

        val id = intent.getStringExtra("id")
        if (savedInstanceState == null && id != null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.activities_layout, RecentActivitiesFragment.newInstance(id, 1, false))
                .commit()
        }
        findViewById<TextView>(R.id.intro_text).setOnClickListener { id?.let { BIntroActivity.launch(this, it, 1) } }
        findViewById<Button>(R.id.follow_button).setOnClickListener {
            val userId = profile?.artist?.userId
            if (userId.isNullOrEmpty()) {
                ToastUtils.showToast("艺术家ID不存在，请检查")
            } else if (followStatus != 0) {
                userViewModel.unfollowUser(userId)
            } else {
                userViewModel.followUser(userId)
            }
        }
        id?.let { artistViewModel.loadArtistProfile(it) }
    }
}
