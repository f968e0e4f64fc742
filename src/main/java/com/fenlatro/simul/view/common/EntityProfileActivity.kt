/*
 * Base screen for an entity profile; the subclass supplies the type, the layout and the
 * missing-account message, plus its own view model and loader. onCreate sets the layout, adds the
 * recent-activities fragment once, wires the taps and calls loadEntity with the "id" extra. The
 * subclass's observers then call showEntity, which stores the account id and ended count, fills
 * the name and follow button, and adds the moments fragment. Follow results from ProfileViewModel
 * also pass through showFollow, so followStatus always matches the button label. userViewModel is
 * set only in getViewModelList, and the follow tap depends on that having run.
 */
package com.fenlatro.simul.view.common

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.Observer
import app.activity.list.RecentActivitiesFragment
import app.core.viewmodel.EventViewModel
import app.moment.MomentListFragment
import app.util.ToastUtils
import app.viewmodel.ProfileViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.view.activity.EndedActivitiesActivity

/**
 * 艺术家、场地、品牌主页的共同部分：按 id 打开，显示名字与关注按钮，下面是近期活动
 * （RecentActivitiesFragment，type 1 艺术家、2 场地、3 品牌）、过往演出（EndedActivitiesActivity）和该主体账号的动态（MomentListFragment）。
 * 子类加载主体资料，载入后交给 showEntity。
 */
abstract class EntityProfileActivity(
    private val type: Int,
    private val layout: Int,
    private val missingAccountText: String
) : BaseActivity() {

    private lateinit var userViewModel: ProfileViewModel
    /** The entity's user account: follows go to it and its moments hang under it. */
    private var accountId: String? = null
    /**
     * Nonzero means followed. It is written only by showFollow, and a tap reads it to choose
     * between unfollow and follow.
     */
    private var followStatus = 0
    /** 过往演出数（主体资料的 st.hasEndCount） */
    private var endedCount = 0

    /** The entity's own view model, with its observers (which end in showEntity). */
    protected abstract fun createEntityViewModel(): EventViewModel

    /**
     * Loads the entity with the "id" extra; onCreate calls it once, and only when that extra is
     * present.
     */
    protected abstract fun loadEntity(id: String)

    override fun getViewModelList(): List<EventViewModel> {
        val entityViewModel = createEntityViewModel()
        userViewModel = obtainViewModel(ProfileViewModel::class.java)
        // The server's answer to a follow or unfollow updates both the label and followStatus.
        userViewModel.getFollowStatus().observe(this, Observer { showFollow(it.followStatus) })
        userViewModel.getErrors().observe(this, Observer { ToastUtils.showToast("${it.message}") })
        return listOf(entityViewModel, userViewModel)
    }

    /**
     * May run again on a reload. The moments fragment is added only when an account id is known
     * and the container is still empty, so a second call, or a restored fragment after recreation,
     * is kept as it is.
     */
    protected fun showEntity(name: String?, followStatus: Int, accountId: String?, endedCount: Int) {
        this.accountId = accountId
        this.endedCount = endedCount
        findViewById<TextView>(R.id.name_text).text = name
        showFollow(followStatus)
        if (accountId != null && supportFragmentManager.findFragmentById(R.id.moments_layout) == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.moments_layout, MomentListFragment.newInstance(accountId)).commit()
        }
    }

    private fun showFollow(status: Int) {
        followStatus = status
        val button = findViewById<Button>(R.id.follow_button)
        // Made visible here, so the button appears as soon as a status is known, either from the
        // entity or from the view model.
        button.visibility = View.VISIBLE
        button.text = if (status != 0) "已关注" else "关注"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layout)

        val id = intent.getStringExtra("id")
        // After recreation the fragment manager restores the fragment already in the container, so
        // a new one is added only on a fresh start.
        if (savedInstanceState == null && id != null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.activities_layout, RecentActivitiesFragment.newInstance(id, type, false))
                .commit()
        }
        findViewById<TextView>(R.id.intro_text).setOnClickListener { id?.let { BIntroActivity.launch(this, it, type) } }
        // endedCount is read at tap time, so it is 0 until showEntity has run.
        findViewById<TextView>(R.id.ended_text).setOnClickListener { EndedActivitiesActivity.start(this, id, type, endedCount) }
        findViewById<Button>(R.id.follow_button).setOnClickListener {
            val userId = accountId
            // With a null or empty account there is nothing to follow: only the message is shown
            // and no request is sent.
            if (userId.isNullOrEmpty()) {
                ToastUtils.showToast(missingAccountText)
            } else if (followStatus != 0) {
                userViewModel.unfollowUser(userId)
            } else {
                userViewModel.followUser(userId)
            }
        }
        // Without an id nothing is loaded, and the name and follow button keep their layout state.
        id?.let { loadEntity(it) }
    }
}
