/*
 * Routes a Navigation to an Android screen by upper-casing its toPage and matching it in a when
 * block. Most branches start an Intent whose extras come from contentId, contentType or fields of
 * extra. Before the match, pages in SIGNED_IN_PAGES are checked against the stored login, and the
 * user is sent to SignInActivity when that check fails. Unmatched or null pages show a toast
 * asking the user to upgrade. openProfile is a separate entry point that picks a profile screen
 * from a type given either as a name or as a numeric code.
 */
package app.util

import android.app.Activity
import android.content.Intent
import app.storage.LoginAccountPrefs
import app.storage.SimulDataPrefs
import app.util.log.logGreen
import com.fenlatro.simul.model.HashTagItem
import com.fenlatro.simul.model.Navigation
import com.fenlatro.simul.view.activity.ActivityDetailActivity
import com.fenlatro.simul.view.artist.ArtistProfileActivity
import com.fenlatro.simul.view.brand.BrandProfileActivity
import com.fenlatro.simul.view.chat.ChatActivity
import com.fenlatro.simul.view.common.BannerH5Activity
import com.fenlatro.simul.view.common.SimulAreaActivity
import com.fenlatro.simul.view.coupon.CouponsActivity
import com.fenlatro.simul.view.main.MainActivity
import com.fenlatro.simul.view.moment.HashTagMomentActivity
import com.fenlatro.simul.view.moment.MomentDetailActivity
import com.fenlatro.simul.view.order.OrderListActivity
import com.fenlatro.simul.view.publish.PublishFeelingActivity
import com.fenlatro.simul.view.publish.PublishPostActivity
import com.fenlatro.simul.view.signin.SignInActivity
import com.fenlatro.simul.view.user.UserProfileActivity
import com.fenlatro.simul.view.venue.VenueProfileActivity
import com.fenlatro.simul.view.wallet.WalletActivity
import java.util.Locale

object NavigationRouter {

    /** 读取登录用户的页面：未登录时先去登录。 */
    private val SIGNED_IN_PAGES = setOf("BAREA", "ORDER", "WALLET", "COUPON")

    @JvmStatic
    fun navigate(activity: Activity?, navigation: Navigation?) {
        "navigation--->${navigation}".logGreen()
        // Upper-casing lets "wallet" match "WALLET". A null navigation or toPage gives a null
        // page, which matches no branch and ends in the else toast.
        val page = navigation?.toPage?.uppercase(Locale.getDefault())
        // The login check uses the current account's id, which may itself be null.
        if (page in SIGNED_IN_PAGES && !SimulDataPrefs.isValidLogin(LoginAccountPrefs.user?.id)) {
            activity?.startActivity(Intent(activity, SignInActivity::class.java))
            return
        }
        when (page) {
            //动态详情
            "FEELING" ->
                Intent(activity, MomentDetailActivity::class.java).apply {
                    // FEELING, POST and COMMENT all open MomentDetailActivity under the same "id"
                    // and "type" keys.
                    putExtra("id", navigation.contentId)
                    putExtra("type", navigation.contentType)
                    activity?.startActivity(this)
                }
            //话题动态列表
            "HASHTAG" ->
                Intent(activity, HashTagMomentActivity::class.java).apply {
                    // The hashtag from extra is wrapped in a HashTagItem before it is passed.
                    putExtra("hash_tag_item", HashTagItem(navigation.extra?.hashtag))
                    activity?.startActivity(this)
                }
            //单聊
            "PRIVATECHAT" ->
                Intent(activity, ChatActivity::class.java).apply {
                    // Both chat pages open ChatActivity and differ only in the extra key:
                    // "user_id" here, "group_id" for GROUPCHAT.
                    putExtra("user_id", navigation.contentId)
                    activity?.startActivity(this)
                }
            //群聊
            "GROUPCHAT" ->
                Intent(activity, ChatActivity::class.java).apply {
                    putExtra("group_id", navigation.contentId)
                    activity?.startActivity(this)
                }
            //帖子详情
            "POST" ->
                Intent(activity, MomentDetailActivity::class.java).apply {
                    // POST builds the same Intent as FEELING, with the same extras.
                    putExtra("id", navigation.contentId)
                    putExtra("type", navigation.contentType)
                    activity?.startActivity(this)
                }
            //H5
            "H5" ->
                Intent(activity, BannerH5Activity::class.java).apply {
                    // The whole Navigation object is handed to the H5 screen.
                    putExtra("navigation", navigation)
                    activity?.startActivity(this)
                }
            //Toast
            "TOAST" ->
                ToastUtils.showToast("${navigation.extra?.toast?.msg}")
            //用户详情
            "USER" -> navigation.extra?.apply {
                // apply returns extra itself, so the trailing ?: run fallback runs only when extra
                // is null. A non-null extra with a null user is handled by the else branch below.
                val user = this.user
                when(user?.type) {
                    // Type 1 opens an artist, 2 a venue and 3 a brand, each by entityId. Any other
                    // value, such as 0 or null, opens the user profile by contentId.
                    1 -> ArtistProfileActivity.start(activity, user.entityId)
                    2 -> VenueProfileActivity.start(activity, user.entityId)
                    3 -> BrandProfileActivity.start(activity, user.entityId)
                    else -> UserProfileActivity.start(activity, navigation.contentId)
                }
            }?: run { UserProfileActivity.start(activity, navigation.contentId) }
                //活动(演出聚会)详情
            "ACTIVITY" ->
                ActivityDetailActivity.start(activity, navigation.contentId, null)
            "SCENE" ->
                ActivityDetailActivity.start(activity, navigation.contentId, "TAB")
            //订单列表
            "ORDER" ->
                Intent(activity, OrderListActivity::class.java).apply {
                    // ORDER, WALLET and COUPON carry no extras and are reached only after the
                    // sign-in check above passes.
                    activity?.startActivity(this)
                }
            //钱包
            "WALLET" ->
                Intent(activity, WalletActivity::class.java).apply {
                    activity?.startActivity(this)
                }
            //优惠券
            "COUPON" ->
                Intent(activity, CouponsActivity::class.java).apply {
                    activity?.startActivity(this)
                }
            //演出者
            "ARTIST" ->
                (navigation.extra?.user?.entityId ?: navigation.extra?.artist?.id ?: navigation.contentId).apply {
                    // The id is chosen in order: user.entityId, then artist.id, then contentId.
                    // With no user but an artist id "a1", for example, "a1" is used; apply passes
                    // the chosen id as this.
                    ArtistProfileActivity.start(activity, this)
                }
            //品牌方
            "BRAND" ->
                (navigation.extra?.user?.entityId ?: navigation.extra?.brand?.id?: navigation.contentId).apply {
                    // Same precedence as ARTIST, with brand.id as the middle choice.
                    BrandProfileActivity.start(activity, this)
                }
            //场所
            "VENUE" ->
                (navigation.extra?.user?.entityId?: navigation.extra?.venue?.id?: navigation.contentId).apply {
                    // Same precedence as ARTIST, with venue.id as the middle choice.
                    VenueProfileActivity.start(activity, this)
                }
            //上传帖子到指定活动
            "UPLOADPOST" ->
                Intent(activity, PublishPostActivity::class.java).apply {
                    navigation.contentId.let {
                        // activity_id is added only for a non-blank contentId; null or whitespace
                        // leaves the extra out.
                        if(it?.isNotBlank() == true)
                            putExtra("activity_id", navigation.contentId)
                    }
                    activity?.startActivity(this)
                }
            //上传动态到指定活动
            "UPLOADFEELING" ->
                Intent(activity, PublishFeelingActivity::class.java).apply {
                    navigation.contentId.let {
                        if(it?.isNotBlank() == true)
                            putExtra("activity_id", navigation.contentId)
                    }
                    activity?.startActivity(this)
                }
            //评论 指定单一评论
            "COMMENT" ->
                Intent(activity, MomentDetailActivity::class.java).apply {
                    // The ids come from extra.comment instead of contentId, and the "comment" flag
                    // is set to true.
                    putExtra("id", navigation.extra?.comment?.contentId)
                    putExtra("type", navigation.extra?.comment?.contentType)
                    putExtra("comment", true)
                    activity?.startActivity(this)
                }
            //消息列表
            "CHATLIST" ->
                Intent(activity, MainActivity::class.java).apply {
                    // CHATLIST and NOTICE both start MainActivity; CHATLIST passes contentId as
                    // "id", while NOTICE passes the whole navigation.
                    putExtra("id", navigation.contentId)
                    activity?.startActivity(this)
                }
            //系统消息
            "NOTICE" ->
                Intent(activity, MainActivity::class.java).apply {
                    putExtra("navigation", navigation)
                    activity?.startActivity(this)
                }
            "BAREA" ->
                Intent(activity, SimulAreaActivity::class.java).apply {
                    // Passes the user's entityId and type from extra, either of which may be null.
                    putExtra("user_id", navigation.extra?.user?.entityId)
                    putExtra("user_type", navigation.extra?.user?.type)
                    activity?.startActivity(this)
                }
            else -> {
                // Also reached when navigation or toPage is null, in which case the message reads
                // "null".
                ToastUtils.showToast("不支持的消息类型${navigation?.toPage}，请升级最新版本查看")
            }
        }
    }

    @JvmStatic
    fun openProfile(activity: Activity?, type: String? = null, userId: String? = null, entityId: String? = null) {
        when(type) {
            "USER", "0" -> {
                UserProfileActivity.start(activity, userId)
            }
            "ARTIST", "1" -> {
                ArtistProfileActivity.start(activity, entityId)
            }
            "VENUE", "2" -> {
                VenueProfileActivity.start(activity, entityId)
            }
            "BRAND", "3" -> {
                BrandProfileActivity.start(activity, entityId)
            }
            else -> {
                ToastUtils.showToast("未知类型:${type}")
            }
        }
    }
}
