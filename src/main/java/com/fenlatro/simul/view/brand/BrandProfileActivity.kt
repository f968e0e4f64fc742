package com.fenlatro.simul.view.brand

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.Observer
import app.activity.list.RecentActivitiesFragment
import app.brand.detail.BrandPartnersPreviewFragment
import app.brand.detail.SignsPreviewFragment
import app.core.viewmodel.EventViewModel
import app.moment.MomentListFragment
import app.util.ToastUtils
import app.viewmodel.BrandViewModel
import app.viewmodel.ProfileViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.view.common.BIntroActivity
import com.fenlatro.simul.model.BrandProfile

/**
 * 品牌主页：按 id 打开，加载品牌资料（BrandViewModel.loadBrandProfile），显示名字与关注按钮，
 * 热门合作与旗下成员两行预览（BrandPartnersPreviewFragment、SignsPreviewFragment），
 * 下面是近期活动（RecentActivitiesFragment，type 3）和该品牌账号的动态（MomentListFragment）。
 */
class BrandProfileActivity : BaseActivity() {

    companion object {
        @JvmStatic
        fun start(context: Context?, id: String?) {
            context?.startActivity(Intent(context, BrandProfileActivity::class.java).putExtra("id", id))
        }
    }

    private lateinit var brandViewModel: BrandViewModel
    private lateinit var userViewModel: ProfileViewModel
    private var profile: BrandProfile? = null
    private var followStatus = 0

    override fun getViewModelList(): List<EventViewModel> {
        brandViewModel = obtainViewModel(BrandViewModel::class.java)
        userViewModel = obtainViewModel(ProfileViewModel::class.java)
        brandViewModel.brandProfileData.observe(this, Observer {
            profile = it
            findViewById<TextView>(R.id.name_text).text = it.brand?.name
            showFollow(it.rl?.followStatus ?: 0)
            val brandId = it.brand?.id
            if (brandId != null && supportFragmentManager.findFragmentById(R.id.partners_layout) == null) {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.partners_layout, BrandPartnersPreviewFragment.newInstance(brandId, ArrayList(it.partners.orEmpty())))
                    .replace(R.id.signs_layout, SignsPreviewFragment.newInstance(brandId, ArrayList(it.signs.orEmpty())))
                    .commit()
            }
            // 动态挂在品牌的用户账号下
            val userId = it.brand?.userId
            if (userId != null && supportFragmentManager.findFragmentById(R.id.moments_layout) == null) {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.moments_layout, MomentListFragment.newInstance(userId)).commit()
            }
        })
        brandViewModel.errorData.observe(this, Observer { ToastUtils.showToast("${it.message}") })
        userViewModel.getFollowStatus().observe(this, Observer { showFollow(it.followStatus) })
        userViewModel.getErrors().observe(this, Observer { ToastUtils.showToast("${it.message}") })
        return listOf(brandViewModel, userViewModel)
    }

    private fun showFollow(status: Int) {
        followStatus = status
        val button = findViewById<Button>(R.id.follow_button)
        button.visibility = View.VISIBLE
        button.text = if (status != 0) "已关注" else "关注"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_brand_profile)

        val id = intent.getStringExtra("id")
        if (savedInstanceState == null && id != null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.activities_layout, RecentActivitiesFragment.newInstance(id, 3, false))
                .commit()
        }
        findViewById<TextView>(R.id.intro_text).setOnClickListener { id?.let { BIntroActivity.launch(this, it, 3) } }
        findViewById<Button>(R.id.follow_button).setOnClickListener {
            val userId = profile?.brand?.userId
            if (userId.isNullOrEmpty()) {
                ToastUtils.showToast("品牌ID不存在，请检查")
            } else if (followStatus != 0) {
                userViewModel.unfollowUser(userId)
            } else {
                userViewModel.followUser(userId)
            }
        }
        id?.let { brandViewModel.loadBrandProfile(it) }
    }
}
