/*
 * Renders a user's profile page: a collapsing header, counters, tags, illustrations, a
 * recent-content block, rows of shared and wanted activities, follow and chat buttons, and a
 * two-page pager of moments and invites. onCreate reads user_id, decides isSelf by comparing it
 * with the logged-in user, and asks the profile view model for the user item. getViewModelList
 * must already have created that view model and registered every observer. When the user item
 * arrives, bindUserItem fills the header and the observer then sends the remaining requests. The
 * status-activities observer stores its list in wantGoActivities and, for another user, requests
 * loadUserCommon, whose observer combines the common activities with that stored list.
 */
package com.fenlatro.simul.view.user

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.emoji.widget.EmojiTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.ActivityDetail
import com.fenlatro.simul.model.FollowStatus
import com.fenlatro.simul.model.Illustrate
import com.fenlatro.simul.model.St
import com.fenlatro.simul.model.Tag
import com.fenlatro.simul.model.User
import com.fenlatro.simul.model.UserItem
import com.fenlatro.simul.view.activity.ArrivedActivityListActivity
import com.fenlatro.simul.view.activity.FollowedActivitiesActivity
import com.fenlatro.simul.view.common.IntactImageActivity
import com.fenlatro.simul.view.main.explore.ExploreActivityActivity
import com.fenlatro.simul.view.main.profile.SimilarExperienceActivityListActivity
import de.hdodenhof.circleimageview.CircleImageView
import app.util.NavigationRouter
import app.util.buildThumbnailUrl
import app.util.buildImageUrl
import app.util.StatusBarHelper
import app.util.ToastUtils
import app.util.DimenUtils
import app.storage.LoginAccountPrefs
import app.storage.SimulDataPrefs
import app.core.viewmodel.EventViewModel
import app.share.dialog.SimulCountDialog
import share.ShareFragmentPagerAdapter
import app.ui.tagpick.adapter.ImageStripAdapter
import app.moment.InviteFragment
import app.moment.IllustrateDialogFragment
import app.moment.MomentListFragment
import app.feed.adapter.IllustrateAdapter
import app.feed.adapter.TagAdapter
import app.viewmodel.ContributeViewModel
import app.viewmodel.ShareViewModel
import app.viewmodel.ProfileViewModel
import app.widget.AppBarStateChangeListener
import io.rong.imkit.RongIM
import io.rong.imlib.model.Conversation
import com.squareup.picasso.Picasso
import androidx.appcompat.app.AlertDialog
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper

// 用户主页
class UserProfileActivity : BaseActivity() {

    /**
     * Replaced on every bindUserItem call. The chat, avatar and arrived-activity listeners read it
     * when clicked, so they see the latest user.
     */
    private var user: User? = null

    /**
     * Returns this Activity as a Context for calls made inside anonymous listener objects, where a
     * bare this would refer to the listener.
     */
    private fun getActivity(): UserProfileActivity = this
    /**
     * Read from the intent in onCreate and onNewIntent, then overwritten by bindUserItem with the
     * loaded user's id. The loads and click targets use userId!!, so they throw if it is null at
     * that moment.
     */
    private var userId: String? = null
    /**
     * Decided once in onCreate before the first load, so every observer that branches on it sees
     * the final value.
     */
    private var isSelf = false
    /**
     * Written only by bindFollowStatus. The follow button uses it to choose between asking to
     * confirm an unfollow and sending a follow.
     */
    private var isFollowed = false

    private var pagerAdapter: ShareFragmentPagerAdapter? = null

    /**
     * Assigned in bindUserItem; the pager adapter is rebuilt from it on each call.
     */
    private lateinit var tabFragments: Array<Fragment>

    /**
     * Provides the energy value shown in rl_explain; it is loaded only for the own profile.
     */
    private lateinit var growViewModel: ContributeViewModel
    private lateinit var userViewModel: ProfileViewModel
    /**
     * Used only to send a view record and to observe its reply.
     */
    private lateinit var stViewModel: ShareViewModel

    // 最近想去的活动
    private val wantGoActivities: MutableList<ActivityDetail> = ArrayList()

    /**
     * Fills the header views from one UserItem, wires the action buttons and rebuilds the pager.
     * It runs on each selected-user emission, so a later item overwrites what an earlier one set.
     * It also sets userId, which the observer in getViewModelList reads right after this returns.
     */
    private fun bindUserItem(userItem: UserItem) {
        findViewById<Button>(R.id.to_publish_button)
            .setOnClickListener {
                // The navigation target comes from the UserItem captured by this listener; a later
                // bind replaces the listener with one holding the newer item.
                NavigationRouter.navigate(this@UserProfileActivity, userItem.navigationSuite?.liveLiftNavi)
            }

        user = userItem.user
        // The follow-on loads in the selected-user observer use this value, so the id from the
        // loaded user replaces the one from the intent.
        userId = user?.id

        findViewById<TextView>(R.id.small_name_text).text = user?.nickname?.trim()
        findViewById<EmojiTextView>(R.id.nickname_text).text = user?.nickname?.trim()
        // vipLevel 1 puts a star after both name views and 2 puts a diamond; in both cases the
        // title line shows only for a non-blank vipTitle. Any other value, including null, clears
        // the icons and hides the title.
        when (user?.vipLevel) {
            1 -> {
                findViewById<EmojiTextView>(R.id.nickname_text).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.star, 0)
                findViewById<TextView>(R.id.small_name_text).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.star, 0)
                // The || short-circuits, so the !! after trim only runs once vipTitle is known to
                // be non-null. user is a mutable property, so Kotlin cannot smart-cast it and
                // every access goes through ?.; the same pattern repeats for signature, sign and
                // profession.
                if(user?.vipTitle == null||user?.vipTitle?.trim()!!.isBlank()){
                    findViewById<TextView>(R.id.vip_title_text).visibility = View.GONE
                }else{
                    findViewById<TextView>(R.id.vip_title_text).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.vip_title_text).text = user?.vipTitle
                }
            }
            2 -> {
                findViewById<EmojiTextView>(R.id.nickname_text).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.diamond, 0)
                findViewById<TextView>(R.id.small_name_text).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.diamond, 0)
                if(user?.vipTitle == null||user?.vipTitle?.trim()!!.isBlank()){
                    findViewById<TextView>(R.id.vip_title_text).visibility = View.GONE
                }else{
                    findViewById<TextView>(R.id.vip_title_text).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.vip_title_text).text = user?.vipTitle
                }
            }
            else -> {
                findViewById<EmojiTextView>(R.id.nickname_text).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                findViewById<TextView>(R.id.small_name_text).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                findViewById<TextView>(R.id.vip_title_text).visibility = View.GONE
            }
        }


        // sex 1, 2 and 3 each show an icon. sexLight 1 picks the light variant, and any other
        // sexLight picks the plain one. Any other sex, including null, hides the icon. Example:
        // sex 2 with sexLight null shows ic_female.
        when (user?.sex) {
            1 -> {
                findViewById<ImageView>(R.id.sex_image).visibility = View.VISIBLE
                when (user?.sexLight) {
                    1 -> {
                        findViewById<ImageView>(R.id.sex_image).setImageResource(R.drawable.ic_male_light)
                    }
                    2 -> {
                        findViewById<ImageView>(R.id.sex_image).setImageResource(R.drawable.ic_male)
                    }
                    else -> {
                        findViewById<ImageView>(R.id.sex_image).setImageResource(R.drawable.ic_male)
                    }
                }
            }
            2 -> {
                findViewById<ImageView>(R.id.sex_image).visibility = View.VISIBLE
                when (user?.sexLight) {
                    1 -> {
                        findViewById<ImageView>(R.id.sex_image).setImageResource(R.drawable.ic_female_light)
                    }
                    2 -> {
                        findViewById<ImageView>(R.id.sex_image).setImageResource(R.drawable.ic_female)
                    }
                    else -> {
                        findViewById<ImageView>(R.id.sex_image).setImageResource(R.drawable.ic_female)
                    }
                }
            }
            3 -> {
                findViewById<ImageView>(R.id.sex_image).visibility = View.VISIBLE
                when (user?.sexLight) {
                    1 -> {
                        findViewById<ImageView>(R.id.sex_image).setImageResource(R.drawable.ic_gender_other_light)
                    }
                    2 -> {
                        findViewById<ImageView>(R.id.sex_image).setImageResource(R.drawable.ic_gender_other)
                    }
                    else -> {
                        findViewById<ImageView>(R.id.sex_image).setImageResource(R.drawable.ic_gender_other)
                    }
                }
            }
            else -> {
                findViewById<ImageView>(R.id.sex_image).visibility = View.GONE
            }
        }
        // love 1 and 2 each choose an icon; any other value, including null, hides the image.
        when (user?.love) {
            1 -> {
                findViewById<ImageView>(R.id.love_image).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.love_image).setImageResource(R.drawable.ic_love_single)
            }
            2 -> {
                findViewById<ImageView>(R.id.love_image).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.love_image).setImageResource(R.drawable.ic_love_taken)
            }
            else -> {
                findViewById<ImageView>(R.id.love_image).visibility = View.GONE
            }
        }
        // Hidden for a null or blank signature; otherwise the untrimmed text is shown.
        if(user?.signature == null||user?.signature?.trim()!!.isBlank()){
            findViewById<TextView>(R.id.signature_text).visibility = View.GONE
        }else{
            findViewById<TextView>(R.id.signature_text).visibility = View.VISIBLE
            findViewById<TextView>(R.id.signature_text).text = user?.signature
        }
        // A null, empty or blank URL shows the default avatar in both sizes. Otherwise two
        // thumbnails are requested, one sized for the 30dp collapsed avatar and one for the 90dp
        // header avatar. Each shows a placeholder while loading and the default avatar if loading
        // fails.
        if (user?.avatarUrl.isNullOrBlank()) {
            findViewById<CircleImageView>(R.id.avatar_image)
                .setImageResource(R.drawable.avatar_default)
            findViewById<CircleImageView>(R.id.small_avatar_image)
                .setImageResource(R.drawable.avatar_default)
        } else {
            // The size string is width x height in pixels. Example: if dp(30) gives 90, smallSize
            // is 90x90.
            val smallSize = "${DimenUtils.dp(30)}x${DimenUtils.dp(30)}"
            val smallRequest = Picasso.get()
                .load(buildThumbnailUrl(user?.avatarUrl!!, smallSize, smallSize))
            smallRequest.placeholder(R.drawable.ic_image_placeholder)
            smallRequest.error(R.drawable.avatar_default)
            smallRequest.into(findViewById<CircleImageView>(R.id.small_avatar_image))

            val largeSize = "${DimenUtils.dp(90)}x${DimenUtils.dp(90)}"
            val largeRequest = Picasso.get()
                .load(buildThumbnailUrl(user?.avatarUrl!!, largeSize, largeSize))
            largeRequest.placeholder(R.drawable.ic_image_placeholder)
            largeRequest.error(R.drawable.avatar_default)
            largeRequest.into(findViewById<CircleImageView>(R.id.avatar_image))

            // Opens the full avatar image; this listener is only installed when an avatar URL
            // exists.
            findViewById<CircleImageView>(R.id.avatar_image).setOnClickListener {
                startActivity(Intent(getActivity(), IntactImageActivity::class.java).putExtra("image_url", user?.avatarUrl))
            }
        }
        // Strengths 1 to 4 each map to their own icon, and null, 0 or any other value shows
        // ic_rl_0. For the own profile the image is hidden in onCreate, so this choice is not seen
        // there.
        when(userItem.rl?.connectionStrength){
            1->{
                findViewById<ImageView>(R.id.rl_image).setImageResource(R.drawable.ic_rl_1)
            }
            2->{
                findViewById<ImageView>(R.id.rl_image).setImageResource(R.drawable.ic_rl_2)
            }
            3->{
                findViewById<ImageView>(R.id.rl_image).setImageResource(R.drawable.ic_rl_3)
            }
            4->{
                findViewById<ImageView>(R.id.rl_image).setImageResource(R.drawable.ic_rl_4)
            }
            else->{
                findViewById<ImageView>(R.id.rl_image).setImageResource(R.drawable.ic_rl_0)
            }

        }
        // Clicking the label opens the fixed explanation screen, whatever text the label currently
        // shows.
        findViewById<TextView>(R.id.rl_explain).setOnClickListener {
            startActivity(Intent(this,RlExplainActivity::class.java))
        }


        if(user?.sign == null||user?.sign?.trim()!!.isBlank()){
            findViewById<TextView>(R.id.sign_text).visibility = View.GONE
        }else{
            findViewById<TextView>(R.id.sign_text).visibility = View.VISIBLE
            // The sign is shown wrapped in typographic quotes.
            findViewById<TextView>(R.id.sign_text).text = "“${user?.sign}”"
        }

        // 年龄存在且不为0
        if (user?.age != null && user?.age != 0) {
            // Age, constellation and city are joined with a middle dot, leaving out any part that
            // is blank, and an age of 0 counts as no age. Example: age 25, a blank constellation
            // and city X gives 25岁 · X.
            if (user?.constellation.isNullOrBlank()) {
                findViewById<TextView>(R.id.age_constellation_text).visibility = View.VISIBLE
                if (user?.city.isNullOrBlank()) {
                    findViewById<TextView>(R.id.age_constellation_text).text = "${user?.age}岁"
                } else {
                    findViewById<TextView>(R.id.age_constellation_text).text = "${user?.age}岁 · ${user?.city}"
                }
            } else {
                if (user?.city.isNullOrBlank()) {
                    findViewById<TextView>(R.id.age_constellation_text).text = "${user?.age}岁 · ${user?.constellation}"
                } else {
                    findViewById<TextView>(R.id.age_constellation_text).text = "${user?.age}岁 · ${user?.constellation} · ${user?.city}"
                }
            }
        } else {
            // Without an age, the line is hidden only when both constellation and city are blank.
            // Example: age 0 with constellation Y and a blank city shows just Y.
            if (user?.constellation.isNullOrBlank()) {
                if (user?.city.isNullOrBlank()) {
                    findViewById<TextView>(R.id.age_constellation_text).visibility = View.GONE
                } else {
                    findViewById<TextView>(R.id.age_constellation_text).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.age_constellation_text).text = "${user?.city}"
                }
            } else {
                findViewById<TextView>(R.id.age_constellation_text).visibility = View.VISIBLE
                if (user?.city.isNullOrBlank()) {
                    findViewById<TextView>(R.id.age_constellation_text).text = "${user?.constellation}"
                } else {
                    findViewById<TextView>(R.id.age_constellation_text).text = "${user?.constellation} · ${user?.city}"
                }
            }
        }

        // Hidden for a null or blank profession; otherwise it is shown as given.
        if(user?.profession == null||user?.profession?.trim()!!.isBlank()){
            findViewById<TextView>(R.id.profession_text).visibility = View.GONE
        }else{
            findViewById<TextView>(R.id.profession_text).visibility = View.VISIBLE
            findViewById<TextView>(R.id.profession_text).text = user?.profession
        }

        // With no tags, the own profile shows a prompt that opens the explore screen, while
        // another user's profile hides the tag section. With tags, the row becomes a horizontal
        // list. The divider is added only when none exists yet, so repeated binds do not stack
        // gaps between tags.
        if (userItem.tags.isNullOrEmpty()) {
            if (isSelf) {
                findViewById<View>(R.id.tags_split).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.tags_layout).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.tags_recycler_view).visibility = View.GONE
                findViewById<TextView>(R.id.tags_label_text).text = "添加你的兴趣频道，让同感更懂你"
                findViewById<TextView>(R.id.tags_label_text).setTextColor(ContextCompat.getColor(getActivity(), R.color.simul_favorite_on))
                findViewById<TextView>(R.id.tags_label_text).setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_right_arrow_gray,0)
                findViewById<TextView>(R.id.tags_label_text).setOnClickListener {
                    startActivity(Intent(this, ExploreActivityActivity::class.java))
                }
            } else {
                findViewById<View>(R.id.tags_split).visibility = View.GONE
                findViewById<LinearLayout>(R.id.tags_layout).visibility = View.GONE
            }
        } else {
            findViewById<View>(R.id.tags_split).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.tags_layout).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.tags_recycler_view).let {
                it.layoutManager = LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false)
                if (it.itemDecorationCount == 0) it.addItemDecoration(
                    DividerItemDecoration(getActivity(), DividerItemDecoration.HORIZONTAL).apply {
                        setDrawable(
                            ContextCompat.getDrawable(
                                getActivity(),
                                R.drawable.space_tag_divider
                            )!!
                        )
                    }
                )
                // A new adapter is created on each bind. Tapping a tag opens the explore screen
                // with that Tag in the tag extra.
                val tagAdapter = TagAdapter(
                    getActivity(),
                    object : TagAdapter.OnTagClickListener {
                        override fun onTagClick(position: Int, tag: Tag) {
                            startActivity(
                                Intent(
                                    this@UserProfileActivity,
                                    ExploreActivityActivity::class.java
                                )
                                    .putExtra("tag", tag)
                            )
                        }
                    })
                it.adapter = tagAdapter
                tagAdapter.replaceTags(userItem.tags)
            }
        }

        findViewById<Button>(R.id.chat_button).setOnClickListener {
            val loginUser = LoginAccountPrefs.getUser()
            // && binds tighter than ||, so chat opens when the logged-in account has type 0, or
            // when the other_login flag is false whatever the account. Example: type 1 with
            // other_login false still opens chat; type 1 with other_login true shows the toast
            // instead.
            if (loginUser != null && loginUser.type == 0 || !SimulDataPrefs.getBoolean("other_login")) {
                val bundle = Bundle()
                // The bundle carries the peer's user_id. RongIM starts a private conversation with
                // the user's id as target and the nickname as title.
                bundle.putString("user_id", user?.id)
                RongIM.getInstance().startConversation(
                    this,
                    Conversation.ConversationType.PRIVATE,
                    user?.id,
                    user?.nickname,
                    bundle
                )
            } else {
                ToastUtils.showToast("该账号已在其他客户端登录，暂不能聊天")
            }
        }
        findViewById<Button>(R.id.meeting_button).setOnClickListener {
            // userItem.user!! throws if the item has no user. The tag string names the dialog in
            // the fragment manager.
            InviteFragment.newInstance(userItem.user!!).show(supportFragmentManager, "activity_list")
        }
        findViewById<TextView>(R.id.follow_button).setOnClickListener {
            // Once a request is sent the button stays unclickable until the next follow status
            // arrives. This blocks a second follow or unfollow request while one is pending.
            // bindFollowStatus turns clicks back on.
            if (isFollowed) {
                // Unfollowing asks for confirmation first; dismissing the dialog sends nothing and
                // leaves the button clickable.
                val builder = AlertDialog.Builder(getActivity())
                builder.setTitle("确定取消关注TA？")
                builder.setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }
                builder.setPositiveButton("确定") { _, _ ->
                    findViewById<TextView>(R.id.follow_button).isClickable = false
                    userViewModel.unfollowUser(userId!!)
                }
                builder.create().show()
            } else {
                findViewById<TextView>(R.id.follow_button).isClickable = false
                // Following sends at once, without a confirmation dialog.
                userViewModel.followUser(userId!!)
            }
        }

        // Page 0 lists the user's moments and page 1 shows the invite view. user!! throws when the
        // item has no user, whereas the moments page falls back to an empty id.
        tabFragments = arrayOf<Fragment>(
            MomentListFragment.newInstance(user?.id ?: ""),
            InviteFragment.newInstance(user!!)
        )
        // A fresh adapter replaces the old one each time the user is rebound.
        pagerAdapter = ShareFragmentPagerAdapter(supportFragmentManager, tabFragments)
        findViewById<ViewPager>(R.id.view_pager).adapter = pagerAdapter
        // Adds over-scroll behaviour at the pager's edges.
        OverScrollDecoratorHelper.setUpOverScroll(findViewById<ViewPager>(R.id.view_pager))
        // Swiping moves the tab indicator and tapping a tab moves the pager. Both listeners are
        // added again on every bind.
        findViewById<ViewPager>(R.id.view_pager).addOnPageChangeListener(
            TabLayout.TabLayoutOnPageChangeListener(findViewById<TabLayout>(R.id.tab_layout))
        )
        findViewById<TabLayout>(R.id.tab_layout).addOnTabSelectedListener(
            TabLayout.ViewPagerOnTabSelectedListener(findViewById<ViewPager>(R.id.view_pager))
        )
    }

    /**
     * Turns the follow button back on first, ending the pending state set by the click handler,
     * then maps the status code. 0 and 3 show the follow text in black and mark not followed. 1
     * (followed) and 2 (mutual) use the favorite color and mark followed. Any other code leaves
     * the text and isFollowed unchanged but still re-enables clicks.
     */
    private fun bindFollowStatus(followStatus: FollowStatus) {
        findViewById<TextView>(R.id.follow_button).isClickable = true
        when (followStatus.followStatus) {
            0 -> {
                isFollowed = false
                findViewById<TextView>(R.id.follow_button).text = "关注TA"
                findViewById<TextView>(R.id.follow_button).setTextColor(Color.BLACK)
            }
            1 -> {
                isFollowed = true
                findViewById<TextView>(R.id.follow_button).text = "已关注"
                findViewById<TextView>(R.id.follow_button).setTextColor(ContextCompat.getColor(getActivity(), R.color.simul_favorite_on))
            }
            2 -> {
                isFollowed = true
                findViewById<TextView>(R.id.follow_button).text = "互相关注"
                findViewById<TextView>(R.id.follow_button).setTextColor(ContextCompat.getColor(getActivity(), R.color.simul_favorite_on))
            }
            3 -> {
                isFollowed = false
                findViewById<TextView>(R.id.follow_button).text = "关注TA"
                findViewById<TextView>(R.id.follow_button).setTextColor(Color.BLACK)
            }
        }
    }

    /**
     * Shows the stats layout and its two counters. Values above 10000 are shortened to thousands
     * with one decimal: 12345 becomes 12.3k, while exactly 10000 stays 10000.
     */
    private fun bindStat(st: St) {
        findViewById<LinearLayout>(R.id.simuledValLayout).visibility = View.VISIBLE
        if (st.simuledVal > 10000) {
            // String.format uses the default locale, so the decimal separator follows the device's
            // language settings.
            findViewById<TextView>(R.id.simuledCountText).text = String.format("%.1fk", st.simuledVal / 1000.0)
        } else {
            findViewById<TextView>(R.id.simuledCountText).text = st.simuledVal.toString()
        }
        findViewById<LinearLayout>(R.id.simuledValLayout).setOnClickListener {
            // The dialog gets the raw value, not the shortened text, together with isSelf.
            SimulCountDialog.newInstance(st.simuledVal, isSelf).show(supportFragmentManager, "simuled_dialog")
        }
        findViewById<TextView>(R.id.arrivedActivityCountText).text = st.participateActivityCount.toString()
        findViewById<LinearLayout>(R.id.arrivedActivityLayout).setOnClickListener {
            // Opens the arrived-activity list for this user and passes the same participation
            // count that is shown here.
            ArrivedActivityListActivity.start(this, user?.id, st.participateActivityCount)
        }
    }

    /**
     * Creates the three view models, registers all their observers against this activity's
     * lifecycle and returns them in a list. All three fields are lateinit and first assigned here,
     * so onCreate's loadUserItem and the follow button need this method to have run already.
     */
    override fun getViewModelList(): List<EventViewModel> {
        val list = ArrayList<EventViewModel>()

        stViewModel = obtainViewModel(ShareViewModel::class.java)
        list.add(stViewModel)
        // Share results and share errors are observed with empty bodies, so nothing is shown for
        // them.
        stViewModel.shareMsg.observe(this, Observer { })
        stViewModel.error.observe(this, Observer { })

        growViewModel = obtainViewModel(ContributeViewModel::class.java)
        list.add(growViewModel)
        // Writes the contribute value with the energy suffix into the label, which onCreate set to
        // the suffix alone for the own profile.
        growViewModel.gravity.observe(this, Observer { gravityInfo ->
            findViewById<TextView>(R.id.rl_explain).text = "${gravityInfo.contribute?.contributeVal} 能量"
        })
        // Gravity errors are observed with an empty body.
        growViewModel.error.observe(this, Observer { })

        userViewModel = obtainViewModel(ProfileViewModel::class.java)
        list.add(userViewModel)
        // Runs for every user item. The header is bound first because bindUserItem updates userId,
        // which all the requests below use.
        userViewModel.getSelectedUser().observe(this, Observer { userItem ->
            bindUserItem(userItem)
            userViewModel.loadStatus(userId!!)
            // Follow status and followed activities are only needed for the header and bottom bar.
            // The gravity info request is sent only for self; the followed activities feed the
            // want-go row for self and the common-experience row for others.
            userViewModel.loadFollowStatus(userId!!)
            userViewModel.loadIllustrations(userId!!)
            userViewModel.loadRecentContent(userId!!)
            if (isSelf) {
                growViewModel.loadGravity(userId!!)
            }
            // The boolean and NotEnd arguments are passed as given; onRestart sends the same
            // request again.
            userViewModel.loadStatusActivities(false, "NotEnd", userId!!)
            // Sends a share record for this user with the USER and VIEW type strings; its reply
            // goes to the empty shareMsg observer.
            stViewModel.recordShare(userId!!, "USER", "VIEW", null, null)
        })
        // Each stats value redraws the counters through bindStat.
        userViewModel.getStatusStats().observe(this, Observer { st ->
            bindStat(st)
        })
        // Each follow status goes to bindFollowStatus, which also re-enables the follow button.
        userViewModel.getFollowStatus().observe(this, Observer { followStatus ->
            bindFollowStatus(followStatus)
        })
        userViewModel.getRecentContent().observe(this, Observer { recentContent ->
            val thumbnailSize = "${DimenUtils.screenWidth()}x${DimenUtils.dp(242) * DimenUtils.screenWidth() / DimenUtils.dp(375)}"
            if (isSelf) {
                // On the own profile, templates 01 and 02 show the live-life block with title,
                // unit, count and a tap target. Template 03 shows only the title and sets no tap
                // listener. Any other type, including null, hides the blocks.
                when (recentContent.template?.type) {
                    "livelifeEntryTemplate01", "livelifeEntryTemplate02" -> {
                        findViewById<LinearLayout>(R.id.live_life_layout).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.activity_layout).visibility = View.GONE
                        findViewById<TextView>(R.id.activity_name_text).visibility = View.GONE
                        findViewById<TextView>(R.id.title_text).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.title_text).text = recentContent.view?.title
                        findViewById<TextView>(R.id.unit_text).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.unit_text).text = recentContent.view?.subTitle
                        findViewById<TextView>(R.id.count_text).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.count_text).text = recentContent.view?.content
                        findViewById<Button>(R.id.to_publish_button).text = "查看我的现场人生"
                        Picasso.get()
                            .load(buildImageUrl(recentContent.view?.thumbnail?.url!!, thumbnailSize, thumbnailSize, "10x10"))
                            .into(findViewById<ImageView>(R.id.thumbnail_image))
                        findViewById<FrameLayout>(R.id.recent_content_layout).setOnClickListener {
                            NavigationRouter.navigate(this@UserProfileActivity, recentContent.navigationSuite?.navigation)
                        }
                    }
                    "livelifeEntryTemplate03" -> {
                        findViewById<LinearLayout>(R.id.live_life_layout).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.activity_layout).visibility = View.GONE
                        findViewById<TextView>(R.id.activity_name_text).visibility = View.GONE
                        findViewById<TextView>(R.id.title_text).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.title_text).text = recentContent.view?.title
                        findViewById<TextView>(R.id.unit_text).visibility = View.GONE
                        findViewById<TextView>(R.id.count_text).visibility = View.GONE
                        findViewById<Button>(R.id.to_publish_button).text = "查看我的现场人生"
                        Picasso.get()
                            .load(buildImageUrl(recentContent.view?.thumbnail?.url!!, thumbnailSize, thumbnailSize, "10x10"))
                            .into(findViewById<ImageView>(R.id.thumbnail_image))
                    }
                    else -> {
                        findViewById<LinearLayout>(R.id.live_life_layout).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.activity_layout).visibility = View.GONE
                        findViewById<TextView>(R.id.activity_name_text).visibility = View.GONE
                    }
                }
            } else {
                // For another user the pairing differs. Templates 01 and 03 show the activity
                // block with name, time and a visible publish button. 02 shows only the live-life
                // title and hides the publish button, and any other type hides everything.
                when (recentContent.template?.type) {
                    "livelifeEntryTemplate01", "livelifeEntryTemplate03" -> {
                        findViewById<LinearLayout>(R.id.live_life_layout).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.activity_layout).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.activity_name_text).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.activity_name_text).text = recentContent.view?.content
                        findViewById<TextView>(R.id.time_text).text = recentContent.view?.title
                        findViewById<Button>(R.id.to_publish_button).visibility = View.VISIBLE
                        findViewById<Button>(R.id.to_publish_button).text = "查看TA的现场人生"
                        Picasso.get()
                            .load(buildImageUrl(recentContent.view?.thumbnail?.url!!, thumbnailSize, thumbnailSize, "10x10"))
                            .into(findViewById<ImageView>(R.id.thumbnail_image))
                        findViewById<FrameLayout>(R.id.recent_content_layout).setOnClickListener {
                            NavigationRouter.navigate(this@UserProfileActivity, recentContent.navigationSuite?.navigation)
                        }
                    }
                    "livelifeEntryTemplate02" -> {
                        findViewById<LinearLayout>(R.id.live_life_layout).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.activity_layout).visibility = View.GONE
                        findViewById<TextView>(R.id.activity_name_text).visibility = View.GONE
                        findViewById<TextView>(R.id.unit_text).visibility = View.GONE
                        findViewById<TextView>(R.id.count_text).visibility = View.GONE
                        findViewById<TextView>(R.id.title_text).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.title_text).text = recentContent.view?.title
                        findViewById<Button>(R.id.to_publish_button).visibility = View.GONE
                        Picasso.get()
                            .load(buildImageUrl(recentContent.view?.thumbnail?.url!!, thumbnailSize, thumbnailSize, "20x10"))
                            .into(findViewById<ImageView>(R.id.thumbnail_image))
                    }
                    else -> {
                        findViewById<LinearLayout>(R.id.live_life_layout).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.activity_layout).visibility = View.GONE
                        findViewById<TextView>(R.id.activity_name_text).visibility = View.GONE
                        findViewById<TextView>(R.id.title_text).visibility = View.GONE
                        findViewById<TextView>(R.id.unit_text).visibility = View.GONE
                        findViewById<TextView>(R.id.count_text).visibility = View.GONE
                        findViewById<Button>(R.id.to_publish_button).visibility = View.GONE
                    }
                }
            }
        })
        // A null or empty list hides the row. Otherwise the row is shown with a guarded divider
        // and a new adapter, and tapping an item opens a dialog for that illustration, told
        // whether this is the viewer's own profile.
        userViewModel.getIllustrations().observe(this, Observer { illustrates ->
            if (illustrates.isNullOrEmpty()) {
                findViewById<View>(R.id.illustrate_split).visibility = View.GONE
                findViewById<RecyclerView>(R.id.illustrate_recycler_view).visibility = View.GONE
            } else {
                findViewById<View>(R.id.illustrate_split).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.illustrate_recycler_view).let {
                    it.visibility = View.VISIBLE
                    it.layoutManager = LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false)
                    if (it.itemDecorationCount == 0) it.addItemDecoration(
                        DividerItemDecoration(getActivity(), DividerItemDecoration.HORIZONTAL).apply {
                            setDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.space_illustrate_divider)!!)
                        }
                    )
                    val illustrateAdapter = IllustrateAdapter(
                        getActivity(),
                        object : IllustrateAdapter.OnIllustrateClickListener {
                            override fun onIllustrateClick(position: Int, illustrate: Illustrate) {
                                IllustrateDialogFragment.newInstance(illustrate, isSelf)
                                    .show(supportFragmentManager, "illustrate_dialog")
                            }
                        })
                    it.adapter = illustrateAdapter
                    // The adapter receives a mutable copy of the emitted list.
                    illustrateAdapter.setIllustrates(illustrates.toMutableList())
                }
            }
        })
        // Combines the common-activity count with wantGoActivities, which the status-activities
        // observer fills just before it requests loadUserCommon. Common activities without want-go
        // entries show the single row about common activities, and both together show the double
        // row. Want-go entries alone show the single row about want-go, and neither hides both
        // rows and the split line.
        userViewModel.getUserCommon().observe(this, Observer { common ->
            if (common.commonActivityCount > 0) {
                if (wantGoActivities.isEmpty()) {
                    findViewById<LinearLayout>(R.id.rl_double_layout).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.rl_single_layout).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.rl_single_layout).setOnClickListener {
                        startActivity(Intent(getActivity(), SimilarExperienceActivityListActivity::class.java)
                            .putExtra("user_id", userId))
                    }
                    findViewById<TextView>(R.id.followed_activity_count_text).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.followed_activity_count_text).text = "共同经历${common.commonActivityCount}"
                    findViewById<TextView>(R.id.my_followed_activity_count_text).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.followed_activity_recycler_view).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.followed_activity_recycler_view).layoutManager =
                        LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false)
                    val imageAdapter = ImageStripAdapter(getActivity(), object : ImageStripAdapter.OnItemClickListener {
                        override fun onItemClick() {
                            startActivity(Intent(getActivity(), SimilarExperienceActivityListActivity::class.java)
                                .putExtra("user_id", userId))
                        }
                    })
                    findViewById<RecyclerView>(R.id.followed_activity_recycler_view).adapter = imageAdapter
                    // At most four covers. Covers are force-unwrapped, so every common activity
                    // needs a cover URL.
                    imageAdapter.setData(common.commonActivities!!.take(4).map { it.coverUrl!! })
                    // Clicks on the strip itself open the followed-activities screen, while the
                    // row and item clicks above open the similar-experience list.
                    findViewById<RecyclerView>(R.id.followed_activity_recycler_view).setOnClickListener {
                        startActivity(Intent(getActivity(), FollowedActivitiesActivity::class.java)
                            .putExtra("user_id", userId))
                    }
                } else {
                    findViewById<LinearLayout>(R.id.rl_single_layout).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.rl_double_layout).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.title1_text).text = "共同经历  ${common.commonActivityCount}"
                    findViewById<TextView>(R.id.content1_text).text = "${common.tags}"
                    findViewById<ImageView>(R.id.default_activity_image1).visibility = View.GONE
                    findViewById<RecyclerView>(R.id.recycler_view1).layoutManager =
                        LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false)
                    val commonAdapter = ImageStripAdapter(getActivity(), object : ImageStripAdapter.OnItemClickListener {
                        override fun onItemClick() {
                            startActivity(Intent(getActivity(), SimilarExperienceActivityListActivity::class.java)
                                .putExtra("user_id", userId))
                        }
                    })
                    findViewById<RecyclerView>(R.id.recycler_view1).adapter = commonAdapter
                    // At most four covers, as in the single-row case. commonActivities!! requires
                    // the list to be present whenever the count is positive.
                    commonAdapter.setData(common.commonActivities!!.take(4).map { it.coverUrl!! })
                    findViewById<LinearLayout>(R.id.common_experience_layout).setOnClickListener {
                        startActivity(Intent(getActivity(), SimilarExperienceActivityListActivity::class.java)
                            .putExtra("user_id", userId))
                    }

                    // The right half shows the want-go count in both its title and its content
                    // text.
                    findViewById<TextView>(R.id.title2_text).text = "最近想去  ${wantGoActivities.size}"
                    findViewById<TextView>(R.id.content2_text).text = "有${wantGoActivities.size}场我也想去"
                    findViewById<ImageView>(R.id.default_activity_image2).visibility = View.GONE
                    findViewById<RecyclerView>(R.id.recycler_view2).layoutManager =
                        LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false)
                    val wantGoAdapter = ImageStripAdapter(getActivity(), object : ImageStripAdapter.OnItemClickListener {
                        override fun onItemClick() {
                            startActivity(Intent(getActivity(), FollowedActivitiesActivity::class.java)
                                .putExtra("user_id", userId))
                        }
                    })
                    findViewById<RecyclerView>(R.id.recycler_view2).adapter = wantGoAdapter
                    // Both branches give at most four covers: a list of six shows the first four,
                    // and a list of three shows all three. Each want-go entry needs an activity
                    // with a cover URL, or the !! throws.
                    if (wantGoActivities.size > 4) {
                        wantGoAdapter.setData(wantGoActivities.take(4).map { it.activity?.coverUrl!! })
                    } else {
                        wantGoAdapter.setData(wantGoActivities.map { it.activity?.coverUrl!! })
                    }
                    findViewById<LinearLayout>(R.id.latest_want_go_layout).setOnClickListener {
                        startActivity(Intent(getActivity(), FollowedActivitiesActivity::class.java)
                            .putExtra("user_id", userId))
                    }
                }
            } else {
                // With no common activities and no want-go entries, the whole relation area is
                // hidden, including its split line.
                if (wantGoActivities.isEmpty()) {
                    findViewById<View>(R.id.rl_split_line).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.rl_double_layout).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.rl_single_layout).visibility = View.GONE
                } else {
                    findViewById<LinearLayout>(R.id.rl_double_layout).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.rl_single_layout).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.rl_single_layout).setOnClickListener {
                        startActivity(Intent(getActivity(), FollowedActivitiesActivity::class.java)
                            .putExtra("user_id", userId))
                    }
                    findViewById<TextView>(R.id.followed_activity_count_text).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.followed_activity_count_text).text = "最近想去${wantGoActivities.size}"
                    findViewById<TextView>(R.id.my_followed_activity_count_text).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.followed_activity_recycler_view).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.followed_activity_recycler_view).layoutManager =
                        LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false)
                    val imageAdapter = ImageStripAdapter(getActivity(), object : ImageStripAdapter.OnItemClickListener {
                        override fun onItemClick() {
                            startActivity(Intent(getActivity(), FollowedActivitiesActivity::class.java)
                                .putExtra("user_id", userId))
                        }
                    })
                    findViewById<RecyclerView>(R.id.followed_activity_recycler_view).adapter = imageAdapter
                    if (wantGoActivities.size > 4) {
                        imageAdapter.setData(wantGoActivities.take(4).map { it.activity?.coverUrl!! })
                    } else {
                        imageAdapter.setData(wantGoActivities.map { it.activity?.coverUrl!! })
                    }
                    findViewById<RecyclerView>(R.id.followed_activity_recycler_view).setOnClickListener {
                        startActivity(Intent(getActivity(), FollowedActivitiesActivity::class.java)
                            .putExtra("user_id", userId))
                    }
                }
            }
        })
        // On the own profile, the list is drawn straight into the single row and the double row is
        // hidden. For another user, the list is only stored, then loadUserCommon is requested so
        // the common-activity observer can draw both together.
        userViewModel.getStatusActivities().observe(this, Observer { details ->
            if (isSelf) {
                findViewById<LinearLayout>(R.id.rl_double_layout).visibility = View.GONE
                if (details.isNullOrEmpty()) {
                    // An empty result on the own profile hides the row but keeps the previously
                    // stored wantGoActivities.
                    findViewById<LinearLayout>(R.id.rl_single_layout).visibility = View.GONE
                } else {
                    wantGoActivities.clear()
                    wantGoActivities.addAll(details)
                    findViewById<LinearLayout>(R.id.rl_single_layout).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.rl_single_layout).setOnClickListener {
                        startActivity(Intent(getActivity(), FollowedActivitiesActivity::class.java)
                            .putExtra("user_id", userId))
                    }
                    findViewById<TextView>(R.id.followed_activity_count_text).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.followed_activity_count_text).text = "最近想去${details.size}"
                    // INVISIBLE rather than GONE keeps the label's space in the layout on the own
                    // profile.
                    findViewById<TextView>(R.id.my_followed_activity_count_text).visibility = View.INVISIBLE
                    findViewById<RecyclerView>(R.id.followed_activity_recycler_view).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.followed_activity_recycler_view).layoutManager =
                        LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false)
                    val imageAdapter = ImageStripAdapter(getActivity(), object : ImageStripAdapter.OnItemClickListener {
                        override fun onItemClick() {
                            startActivity(Intent(getActivity(), FollowedActivitiesActivity::class.java)
                                .putExtra("user_id", userId))
                        }
                    })
                    findViewById<RecyclerView>(R.id.followed_activity_recycler_view).adapter = imageAdapter
                    if (details.size > 4) {
                        imageAdapter.setData(details.take(4).map { it.activity?.coverUrl!! })
                    } else {
                        imageAdapter.setData(details.map { it.activity?.coverUrl!! })
                    }
                    findViewById<RecyclerView>(R.id.followed_activity_recycler_view).setOnClickListener {
                        startActivity(Intent(getActivity(), FollowedActivitiesActivity::class.java)
                            .putExtra("user_id", userId))
                    }
                }
            } else {
                // Stored before loadUserCommon is requested, so the common observer reads this
                // list rather than an older one.
                wantGoActivities.clear()
                wantGoActivities.addAll(details)
                userViewModel.loadUserCommon(userId!!)
            }
        })
        // Shows the selected manage tags as a horizontal list, or hides the tag section when none
        // are selected. Every selected entry must carry a tag, or the !! in the mapping throws.
        userViewModel.getManageTags().observe(this, Observer { manageTag ->
            if (manageTag.selected.isNullOrEmpty()) {
                findViewById<View>(R.id.tags_split).visibility = View.GONE
                findViewById<LinearLayout>(R.id.tags_layout).visibility = View.GONE
            } else {
                findViewById<View>(R.id.tags_split).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.tags_layout).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.tags_recycler_view).let {
                    it.layoutManager = LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false)
                    it.addItemDecoration(
                        DividerItemDecoration(getActivity(), DividerItemDecoration.HORIZONTAL).apply {
                            setDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.space_tag_divider)!!)
                        }
                    )
                    val tagAdapter = TagAdapter(
                        getActivity(),
                        object : TagAdapter.OnTagClickListener {
                            override fun onTagClick(position: Int, tag: Tag) {
                                startActivity(
                                    Intent(
                                        this@UserProfileActivity,
                                        ExploreActivityActivity::class.java
                                    )
                                        .putExtra("tag", tag)
                                )
                            }
                        })
                    it.adapter = tagAdapter
                    tagAdapter.replaceTags(manageTag.selected!!.map { selectTag -> selectTag.tag!! })
                }
            }
        })
        // Profile errors are observed with an empty body.
        userViewModel.getErrors().observe(this, Observer { })
        return list
    }

    /**
     * Sets up the static layout, decides isSelf and requests the user item; the selected-user
     * observer sends the other requests.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_profile)
        // Starts with the non-light status bar setting, matching the expanded header; the app bar
        // listener switches it as the header collapses.
        StatusBarHelper.setLightStatusBar(false, window)
        userId = intent.getStringExtra("user_id")

        // Copies the frame's current params and sets the height to dp(242) * screenWidth /
        // dp(375), the same ratio used for the recent-content thumbnail.
        val layoutParams = LinearLayout.LayoutParams(findViewById<FrameLayout>(R.id.recent_content_layout).layoutParams)
        layoutParams.height = DimenUtils.dp(242) * DimenUtils.screenWidth() / DimenUtils.dp(375)
        findViewById<FrameLayout>(R.id.recent_content_layout).layoutParams = layoutParams

        findViewById<Toolbar>(R.id.tool_bar).setNavigationOnClickListener { finish() }
        // Top padding equal to the value from getStatusBarHeight moves the toolbar content down by
        // that amount.
        findViewById<Toolbar>(R.id.tool_bar).setPadding(0, StatusBarHelper.getStatusBarHeight(this), 0, 0)

        // Without an id, nothing is loaded: a toast is shown and the bottom bar is hidden.
        if (userId.isNullOrEmpty()) {
            ToastUtils.showToast("用户id缺失")
            findViewById<LinearLayout>(R.id.bottom_layout).visibility = View.GONE
        } else {
            // 是否为当前登录用户
            if (userId == LoginAccountPrefs.getUser()?.id) {
                // The own profile hides the bottom bar and the connection-strength image, and
                // rl_explain shows only the energy suffix until gravity arrives.
                isSelf = true
                findViewById<TextView>(R.id.tags_label_text).text = "我的频道"
                findViewById<LinearLayout>(R.id.bottom_layout).visibility = View.GONE
                findViewById<ImageView>(R.id.rl_image).visibility = View.GONE
                findViewById<TextView>(R.id.rl_explain).text = "能量"
            } else {
                isSelf = false
                findViewById<TextView>(R.id.tags_label_text).text = "TA的频道"
                findViewById<LinearLayout>(R.id.bottom_layout).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.rl_image).visibility = View.VISIBLE
                findViewById<TextView>(R.id.rl_explain).text = "连接强度"
            }
            // When expanded, the small name row is hidden and the back icon is white. When
            // collapsed, the small row shows, the status bar switches to light and the icon turns
            // black. Intermediate states only switch to the white icon, so the small row and
            // status bar keep their last setting.
            findViewById<AppBarLayout>(R.id.app_bar_layout).addOnOffsetChangedListener(object : AppBarStateChangeListener() {
                override fun onStateChanged(appBarLayout: AppBarLayout, state: AppBarStateChangeListener.State) {
                    when (state) {
                        AppBarStateChangeListener.State.EXPANDED -> {
                            findViewById<LinearLayout>(R.id.small_info_layout).visibility = View.GONE
                            StatusBarHelper.setLightStatusBar(false, window)
                            findViewById<Toolbar>(R.id.tool_bar).navigationIcon =
                                ContextCompat.getDrawable(baseContext, R.drawable.ic_nav_back_white)
                        }
                        AppBarStateChangeListener.State.COLLAPSED -> {
                            findViewById<LinearLayout>(R.id.small_info_layout).visibility = View.VISIBLE
                            StatusBarHelper.setLightStatusBar(true, window)
                            findViewById<Toolbar>(R.id.tool_bar).navigationIcon =
                                ContextCompat.getDrawable(baseContext, R.drawable.ic_nav_back_black)
                        }
                        else -> {
                            findViewById<Toolbar>(R.id.tool_bar).navigationIcon =
                                ContextCompat.getDrawable(baseContext, R.drawable.ic_nav_back_white)
                        }
                    }
                }
            })
            // The only load sent from here; the selected-user observer sends the others.
            userViewModel.loadUserItem(false, userId!!)
        }
    }

    /**
     * A new intent on the running activity loads another user into the same screen. isSelf, the
     * header labels and the app bar listener keep what onCreate set, and userId!! throws if the
     * new intent lacks user_id.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        userId = intent.getStringExtra("user_id")
        userViewModel.loadUserItem(false, userId!!)
    }

    override fun onRestart() {
        super.onRestart()
        // Reloads the want-go list when returning to this screen, and skips it when userId is
        // null.
        userId?.let { userViewModel.loadStatusActivities(false, "NotEnd", it) }
    }

    companion object {
        @JvmStatic
        fun start(activity: Activity?, userId: String?) {
            val intent = Intent(activity, UserProfileActivity::class.java)
            intent.putExtra("user_id", userId)
            activity?.startActivity(intent)
        }
    }
}
