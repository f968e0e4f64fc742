package app.share.dialog

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.storage.SimulDataPrefs
import app.base.BaseViewFragment
import app.core.viewmodel.EventViewModel
import app.util.BitmapCompressor
import app.util.SimpleUtils
import app.util.buildThumbnailUrl
import app.util.dp2px
import app.util.getCacheDirectory
import app.util.readCacheFile
import app.util.showToast
import app.viewmodel.ShareViewModel
import app.widget.transform.RoundedCornersTransform
import com.alibaba.fastjson.JSON
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Moment
import com.fenlatro.simul.model.Zenvanex
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.rong.imlib.model.Conversation
import java.util.HashMap
import app.util.log.Logger2

/**
 * Create instances through newInstance so the Moment arrives in the arguments bundle under the key
 * "moment"; onCreate reads it back from there.
 */
class ShareDialogFragment : BaseViewFragment() {
    /**
     * Stays null when no "moment" argument was given, and in that case onViewCreated wires no rows
     * at all.
     */
    private var moment: Moment? = null
    private lateinit var stViewModel: ShareViewModel
    /**
     * The detached card_post view built by the mini program friend-share handlers, replaced on
     * each tap. The cover-load callback in loadCoverAndShareFor sizes and captures it, so it must
     * be assigned before that call.
     */
    private var cardView: View? = null
    /**
     * The cover slot inside cardView. It is the ImageView that loadCoverAndShareFor loads into, so
     * it has to point at the current card before the load starts.
     */
    private var coverImage: ImageView? = null
    /**
     * The avatar slot inside cardView, filled by Picasso while the card is being built.
     */
    private var avatarImage: ImageView? = null
    /**
     * The parsed sticker pack, read by bindZenvanexImage. It stays null until a tap finds a
     * non-empty zenvanex.json in the cache, and in that case bindZenvanexImage hides the image.
     */
    private var zenvanex: Zenvanex? = null
    /**
     * Holds the last Picasso Target. Picasso keeps only a weak reference to a Target, so without
     * this field it could be collected before onBitmapLoaded runs. Each new call to
     * loadThumbnailAndShareFor overwrites it.
     */
    private var shareTarget: Target? = null

    /**
     * Created once in onCreate and used by every WeChat send path, both in sendToWeChat and in the
     * direct logo fallbacks.
     */
    private lateinit var api: IWXAPI
    /**
     * Returns the ShareViewModel and also caches it in stViewModel.
     */
    override fun getViewModel(): EventViewModel {
        // stViewModel is lateinit and only assigned here, so this must have run before any click
        // handler calls recordShare; each call fetches the view model again and reassigns the
        // field.
        stViewModel = getViewModel(ShareViewModel::class.java)
        return stViewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The third argument (false) is the SDK's checkSignature flag. The handle is built before
        // the view exists, so every click handler can use it.
        api = WXAPIFactory.createWXAPI(getContext2(), "YOUR_WECHAT_APP_ID", false)
        // With no arguments, moment stays null and the whole share UI stays unwired.
        arguments?.let {
            moment = it.getParcelable("moment")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The rows in dialog_share keep their layout-defined visibility until onViewCreated sets
        // them for the moment type.
        return inflater.inflate(R.layout.dialog_share, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Everything below, including the cancel listener, runs only when moment is non-null. A
        // type other than POST or FEELING gets no share rows wired, only cancel.
        moment?.let { moment ->
            when(moment.type) {
                "POST" -> {
                    val title = requireView().findViewById<TextView>(R.id.title)
                    // Sets the POST heading on the dialog.
                    title.text = "分享这条动态"

                    // 分享到聊天
                    requireView().findViewById<LinearLayout>(R.id.share_to_chat_layout).visibility =
                        View.VISIBLE
                    // Chat share for a post opens the in-app conversation list with the post
                    // preview attached. Unlike the FEELING branch, there is no other_login check
                    // here.
                    requireView().findViewById<LinearLayout>(R.id.share_to_chat_layout)
                        .setOnClickListener {
                            // Each conversation type name maps to false, and each entry becomes a
                            // query parameter on the conversation-list URI.
                            val map = HashMap<String, Boolean>()
                            map[Conversation.ConversationType.PRIVATE.name] = false
                            map[Conversation.ConversationType.GROUP.name] = false
                            val uriBuilder =
                                Uri.parse(
                                    "rong://" + getContext2().applicationInfo.packageName
                                ).buildUpon().appendPath("conversationlist")
                            // map[key]!! is safe here because keys come from the map itself, and
                            // each value is written as the string "true" or "false".
                            for (key in map.keys) {
                                uriBuilder.appendQueryParameter(
                                    key,
                                    if (map[key]!!) "true" else "false"
                                )
                            }

                            // Records the share before navigating. The chain post.post.id uses !!,
                            // so a missing preview, post or id throws here and nothing opens.
                            stViewModel.recordShare(
                                moment.post!!.post!!.id!!,
                                "POST",
                                "SHARE",
                                "MINIPROGRAM",
                                "SIMULCHAT"
                            )
                            val intent = Intent(Intent.ACTION_VIEW, uriBuilder.build())
                            intent.putExtra("post_preview", moment.post)
                            startActivity(intent)
                            // Closes the share panel right after starting the conversation list.
                            dismiss()
                        }

                    // 分享给微信好友
                    requireView().findViewById<LinearLayout>(R.id.share_to_friend_layout)
                        .visibility = View.VISIBLE
                    // Sends the post to a WeChat chat as a mini program card whose thumbnail is a
                    // rendered card_post bitmap. When the post is not image or video and the
                    // author has no avatar, it instead sends the app logo directly.
                    requireView().findViewById<LinearLayout>(R.id.share_to_friend_layout)
                        .setOnClickListener {
                            // A null post preview makes the tap do nothing, with no record and no
                            // dismiss.
                            moment.post?.let { postPreview ->
                                val activity = postPreview.activity
                                val post = postPreview.post
                                val user = postPreview.user
                                // The share is recorded before any image work. If the cover then
                                // turns out to be missing and a toast is shown, the record has
                                // already been sent.
                                stViewModel.recordShare(
                                    post!!.id!!,
                                    "POST",
                                    "SHARE",
                                    "MINIPROGRAM",
                                    "WXCHAT"
                                )
                                // Older WeChat clients that cannot open mini programs fall back to
                                // webpageUrl.
                                val miniProgramObj = WXMiniProgramObject()
                                // Uses the server share URL when present, otherwise the fixed
                                // fallback page.
                                miniProgramObj.webpageUrl = postPreview.share?.url ?: "https://share.example" // 兼容低版本的网页链接
                                miniProgramObj.miniprogramType = 0 // 正式版:0，测试版:1，体验版:2
                                // The mini program's original id goes in userName, as the existing
                                // comment on this line notes.
                                miniProgramObj.userName = "YOUR_MINI_PROGRAM_ID" // 小程序原始id
                                miniProgramObj.withShareTicket = true
                                // Example: activity id a1, post id p9, type POST gives
                                // /pages/share/share?uuid=a1&source=app&commId=p9&type=POST. A
                                // null activity makes string concatenation write uuid=null.
                                miniProgramObj.path = "/pages/share/share?uuid=" + activity?.id +
                                        "&source=app" +
                                        "&commId=" + post.id +
                                        "&type=" + moment.type  // 小程序页面路径
                                Logger2.log(miniProgramObj.path)
                                // The message wraps the mini program object. title, description
                                // and thumbData are filled below, and the thumbnail is filled
                                // later by the chosen loader.
                                val msg = WXMediaMessage(miniProgramObj)

                                // Empty or null content gives the title 「nickname」的动态. A null user
                                // or nickname is concatenated as the text null.
                                if (TextUtils.isEmpty(post.content)) {
                                    msg.title =
                                        "「" + user?.nickname + "」的动态"
                                } else {
                                    msg.title = post.content
                                }
                                // The description always names the author, using the same null
                                // handling as the title.
                                msg.description =
                                    "来自「" + user?.nickname + "」的动态"

                                // Inflated with no parent, so the card is never on screen. It
                                // exists only to be drawn into a bitmap once its cover has loaded.
                                cardView =
                                    LinearLayout.inflate(getContext2(), R.layout.card_post, null)

                                // These assignments must come before loadCoverAndShareFor, because
                                // its Picasso callback loads into coverImage and captures
                                // cardView.
                                coverImage = cardView!!.findViewById(R.id.cover_image)
                                avatarImage = cardView!!.findViewById(R.id.avatar_image)
                                val nameText: TextView =
                                    cardView!!.findViewById(R.id.nickname_text)
                                val vipTitleText: TextView =
                                    cardView!!.findViewById(R.id.vip_type_label)
                                val zenvanexImage: ImageView =
                                    cardView!!.findViewById(R.id.zenvanex_image)
                                val labelImage: ImageView =
                                    cardView!!.findViewById(R.id.label_image)
                                val replyImage: ImageView =
                                    cardView!!.findViewById(R.id.reply_image)
                                val mediaTypeText: TextView =
                                    cardView!!.findViewById(R.id.content_text)

                                // The author name on the card; a null user leaves the text empty.
                                nameText.text = postPreview.user?.nickname
                                // The VIP title label shows only when the text is non-empty.
                                if (TextUtils.isEmpty(postPreview.user?.vipTitle)) {
                                    vipTitleText.visibility = View.GONE
                                } else {
                                    vipTitleText.visibility = View.VISIBLE
                                    vipTitleText.text = postPreview.user?.vipTitle
                                }
                                // Builds a WxH size string from dp. For example, if dp2px(27)
                                // returns 81, this gives "81x81", which buildThumbnailUrl receives
                                // for both its size arguments.
                                val avatarSize = dp2px(27).toString() + "x" + dp2px(27)
                                // The placeholder and error drawable depend on user.type: 1 is
                                // member, 2 and 3 are superstar, and anything else, including a
                                // null user, is default.
                                val avatarErrorResId = when (postPreview.user?.type) {
                                    1 -> R.drawable.bg_user_avatar_member
                                    2, 3 -> R.drawable.bg_user_avatar_superstar
                                    else -> R.drawable.bg_user_avatar_default
                                }
                                // A null user or avatar URL leaves the placeholder in place.
                                Picasso.get().load(
                                    postPreview.user?.avatarUrl?.let { buildThumbnailUrl(it, avatarSize, avatarSize) }
                                )
                                    .placeholder(avatarErrorResId)
                                    .error(avatarErrorResId)
                                    .into(avatarImage)
                                // The trailing badge on the name follows vipLevel rather than
                                // type: 1 is the member badge, 2 is superstar, and any other value
                                // clears all compound drawables.
                                when (postPreview.user?.vipLevel) {
                                    1 -> nameText.setCompoundDrawablesWithIntrinsicBounds(
                                        0,
                                        0,
                                        R.drawable.ic_member_badge,
                                        0
                                    )
                                    2 -> nameText.setCompoundDrawablesWithIntrinsicBounds(
                                        0,
                                        0,
                                        R.drawable.ic_superstar,
                                        0
                                    )
                                    else -> nameText.setCompoundDrawablesWithIntrinsicBounds(
                                        0,
                                        0,
                                        0,
                                        0
                                    )
                                }

                                // 绑定Simoji
                                val zenvanex = postPreview.post?.zenvanex
                                // A null or blank sticker name hides the sticker image without
                                // reading the cache file.
                                if (zenvanex == null || zenvanex.isBlank()) {
                                    zenvanexImage.visibility = View.GONE
                                } else {
                                    zenvanexImage.visibility = View.VISIBLE
                                    // The pack is re-read and re-parsed on every tap and stored in
                                    // the field that bindZenvanexImage reads, so it must be set
                                    // before that call.
                                    val zenvanexPack = readCacheFile(
                                        getContext2(),
                                        "zenvanex.json"
                                    )
                                    // If the cache file is empty, the sticker image keeps the
                                    // VISIBLE just set but nothing is loaded into it.
                                    if (!TextUtils.isEmpty(zenvanexPack)) {
                                        this@ShareDialogFragment.zenvanex = JSON.parseObject(
                                            zenvanexPack,
                                            Zenvanex::class.java
                                        )
                                        // post.zenvanex was checked as non-blank above, so the !!
                                        // holds here.
                                        bindZenvanexImage(
                                            zenvanexImage,
                                            postPreview.post?.zenvanex!!
                                        )
                                    }
                                }
                                // Sets the media text and icon by post type. For IMAGE the count
                                // comes from media.size, so three items give 查看3张图片 and a null
                                // list gives 查看null张图片.
                                when (post.type) {
                                    "IMAGE" -> {
                                        mediaTypeText.text =
                                            "查看${post.media?.size}张图片"
                                        replyImage.setImageResource(R.drawable.ic_card_images)
                                    }
                                    "VIDEO" -> {
                                        mediaTypeText.setText("记录了视频")
                                        replyImage.setImageResource(R.drawable.ic_card_video)
                                    }
                                    "TEXT" -> {
                                        mediaTypeText.setText("记录了文字")
                                        replyImage.setImageResource(R.drawable.ic_card_description)
                                    }
                                    "AUDIO" -> {
                                        mediaTypeText.setText("记录了音频")
                                        replyImage.setImageResource(R.drawable.ic_card_audio)
                                    }
                                    else -> {
                                        // An unknown type is shown as raw text after 记录了, and a
                                        // null type reads as null.
                                        mediaTypeText.setText("记录了" + post.type)
                                        replyImage.setImageResource(R.drawable.ic_card_normal)
                                    }
                                }
                                // The label image marks the card as a post; the FEELING branch
                                // uses ic_card_feeling instead.
                                labelImage.setImageResource(R.drawable.ic_card_post)
                                // Cover choice for image and video posts: the first media
                                // thumbnail, else the activity cover, else a toast. Other post
                                // types use the author avatar, else the app logo sent without a
                                // card.
                                if (post.type == "IMAGE"
                                    || post.type == "VIDEO"
                                ) {
                                    // Only media[0] is used. A non-empty list whose first
                                    // thumbnail is empty goes to the toast, not on to the activity
                                    // cover.
                                    if (!post.media.isNullOrEmpty()) {
                                        val url = post.media!![0].thumbnailUrl
                                        if (!url.isNullOrEmpty()) {
                                            // Both size arguments get the same string. For
                                            // example, if dp2px(213) is 639 and dp2px(142) is 426,
                                            // it is "639x426".
                                            val coverSize = dp2px(213).toString() + "x" + dp2px(142)
                                            // isFeeling true here only selects the "miniProgram"
                                            // transaction prefix in sendToWeChat, and isSession
                                            // true sends to a chat rather than the timeline.
                                            loadCoverAndShareFor(
                                                buildThumbnailUrl(
                                                    post.media!![0].thumbnailUrl!!,
                                                    coverSize,
                                                    coverSize
                                                ), msg, true, true
                                            )
                                        } else {
                                            // The share was already recorded above, and the panel
                                            // stays open after this toast.
                                            showToast("封面图不存在无法分享，请检查数据")
                                        }
                                    } else {
                                        // An image or video post with no media falls back to the
                                        // activity cover; here isFeeling is false, so the
                                        // transaction prefix becomes "webPage".
                                        if (!activity?.coverUrl.isNullOrEmpty()) {
                                            val coverSize = dp2px(213).toString() + "x" + dp2px(142)
                                            loadCoverAndShareFor(
                                                buildThumbnailUrl(
                                                    activity!!.coverUrl!!,
                                                    coverSize,
                                                    coverSize
                                                ), msg, false, true
                                            )
                                        } else {
                                            showToast("封面图不存在无法分享，请检查数据")
                                        }
                                    }
                                } else {
                                    // Non-media posts use the author avatar as the card cover,
                                    // also with the "webPage" transaction prefix.
                                    if (!user?.avatarUrl.isNullOrEmpty()) {
                                        val coverSize = dp2px(213).toString() + "x" + dp2px(142)
                                        loadCoverAndShareFor(
                                            buildThumbnailUrl(
                                                user!!.avatarUrl!!,
                                                coverSize,
                                                coverSize
                                            ), msg, false, true
                                        )
                                    } else {
                                        // With no avatar, the card_post view built above is not
                                        // captured. The logo alone is compressed into the
                                        // thumbnail and sent at once.
                                        val thumb = BitmapFactory.decodeResource(
                                            resources,
                                            R.drawable.ic_logo
                                        )
                                        msg.thumbData =
                                            BitmapCompressor.compressBelow128k(thumb, false)
                                        val req = SendMessageToWX.Req()
                                        // The same createTransactionId scheme used by
                                        // sendToWeChat, with the webPage prefix.
                                        req.transaction =
                                            createTransactionId("webPage")
                                        req.message = msg
                                        // WXSceneSession sends to a chat, matching the isSession
                                        // true used by the card paths above.
                                        req.scene = SendMessageToWX.Req.WXSceneSession
                                        api.sendReq(req)
                                        // This synchronous path dismisses here because it does not
                                        // go through sendToWeChat.
                                        dismiss()
                                    }
                                }
                            }
                        }

                    // 生成图片
                    requireView().findViewById<LinearLayout>(R.id.create_image_layout).visibility =
                        View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.create_image_layout)
                        .setOnClickListener {
                            // The image-generation dialog is shown as a child of this fragment,
                            // and this panel stays open under it.
                            val dialog = ShareMomentDialog.newInstance(moment)
                            dialog.show(childFragmentManager, "moment_share")
                        }

                    // 分享到朋友圈
                    requireView().findViewById<LinearLayout>(R.id.share_to_moment_layout)
                        .visibility = View.VISIBLE
                    // Shares the post as a plain web page link to the WeChat timeline. The
                    // thumbnail is a downloaded image, not a rendered card.
                    requireView().findViewById<LinearLayout>(R.id.share_to_moment_layout)
                        .setOnClickListener {
                            moment.post?.let { postPreview ->
                                val activity = postPreview.activity
                                val post = postPreview.post
                                val user = postPreview.user
                                val webObj = WXWebpageObject()
                                // Same share URL fallback as the mini program path.
                                webObj.webpageUrl = postPreview.share?.url ?: "https://share.example"

                                // A null post makes the tap do nothing; post.id still uses !!, so
                                // a null id throws.
                                if (post != null) {
                                    stViewModel.recordShare(
                                        post.id!!,
                                        "POST",
                                        "SHARE",
                                        "URL",
                                        "WXMOMENTS"
                                    )
                                    // The title and description rules match the mini program
                                    // share, using postPreview.user directly.
                                    val msg = WXMediaMessage(webObj)
                                    if (TextUtils.isEmpty(post.content)) {
                                        msg.title = "「" + postPreview.user?.nickname + "」的动态"
                                    } else {
                                        msg.title = post.content
                                    }
                                    msg.description = "来自「" + postPreview.user?.nickname + "」的动态"

                                    // The image order matches the card path: first media
                                    // thumbnail, then activity cover, then author avatar, then
                                    // logo.
                                    if (post.type == "IMAGE"
                                        || post.type == "VIDEO"
                                    ) {
                                        if (!post.media.isNullOrEmpty()) {
                                            val url = post.media!![0].thumbnailUrl
                                            if (!url.isNullOrEmpty()) {
                                                // "500x400" is a fixed pixel string, not converted
                                                // from dp. false, false gives the "webPage" prefix
                                                // and the timeline scene.
                                                loadThumbnailAndShareFor(
                                                    buildThumbnailUrl(
                                                        post.media!![0].thumbnailUrl!!,
                                                        "500x400",
                                                        "500x400"
                                                    ), msg, false, false
                                                )
                                            } else {
                                                // No send happens after this toast, but the
                                                // WXMOMENTS share is already recorded.
                                                showToast("封面图不存在无法分享，请检查数据")
                                            }
                                        } else {
                                            if (!activity?.coverUrl.isNullOrEmpty()) {
                                                loadThumbnailAndShareFor(
                                                    buildThumbnailUrl(
                                                        activity!!.coverUrl!!,
                                                        "500x400",
                                                        "500x400"
                                                    ), msg, false, false
                                                )
                                            } else {
                                                showToast("封面图不存在无法分享，请检查数据")
                                            }
                                        }
                                    } else {
                                        if (!user?.avatarUrl.isNullOrEmpty()) {
                                            loadThumbnailAndShareFor(
                                                buildThumbnailUrl(
                                                    user!!.avatarUrl!!,
                                                    "500x400",
                                                    "500x400"
                                                ), msg, false, false
                                            )
                                        } else {
                                            // The logo fallback sends straight to the timeline and
                                            // dismisses, bypassing Picasso.
                                            val thumb = BitmapFactory.decodeResource(
                                                resources,
                                                R.drawable.ic_logo
                                            )
                                            msg.thumbData =
                                                BitmapCompressor.compressBelow128k(thumb, false)
                                            val req = SendMessageToWX.Req()
                                            req.transaction =
                                                createTransactionId("webPage")
                                            req.message = msg
                                            req.scene = SendMessageToWX.Req.WXSceneTimeline
                                            api.sendReq(req)
                                            dismiss()
                                        }
                                    }
                                }
                            }
                        }

                    // 分享链接给微信好友
                    requireView().findViewById<LinearLayout>(R.id.link_layout)
                        .visibility = View.VISIBLE
                    // Shares the post as a web page link to a WeChat chat. The image order is the
                    // same as the timeline share, but the scene is a chat.
                    requireView().findViewById<LinearLayout>(R.id.link_layout)
                        .setOnClickListener {
                            moment.post?.let { postPreview ->
                                val activity = postPreview.activity
                                val post = postPreview.post
                                val user = postPreview.user
                                val webObj = WXWebpageObject()
                                webObj.webpageUrl = postPreview.share?.url ?: "https://share.example"

                                if (post != null) {
                                    // The format is "URL" and the channel is "WXCHAT", which keeps
                                    // this apart from the mini program friend share in the
                                    // records.
                                    stViewModel.recordShare(
                                        post.id!!,
                                        "POST",
                                        "SHARE",
                                        "URL",
                                        "WXCHAT"
                                    )
                                    val msg = WXMediaMessage(webObj)
                                    if (TextUtils.isEmpty(post.content)) {
                                        msg.title = "「" + user?.nickname + "」的动态"
                                    } else {
                                        msg.title = post.content
                                    }
                                    msg.description = "来自「" + user?.nickname + "」的动态"

                                    if (post.type == "IMAGE"
                                        || post.type == "VIDEO"
                                    ) {
                                        if (!post.media.isNullOrEmpty()) {
                                            val url = post.media!![0].thumbnailUrl
                                            if (!url.isNullOrEmpty()) {
                                                // false, true gives the "webPage" transaction prefix
                                                // and WXSceneSession.
                                                loadThumbnailAndShareFor(
                                                    buildThumbnailUrl(
                                                        post.media!![0].thumbnailUrl!!,
                                                        "500x400",
                                                        "500x400"
                                                    ), msg, false, true
                                                )
                                            } else {
                                                showToast("封面图不存在无法分享，请检查数据")
                                            }
                                        } else {
                                            if (!activity?.coverUrl.isNullOrEmpty()) {
                                                loadThumbnailAndShareFor(
                                                    buildThumbnailUrl(
                                                        activity!!.coverUrl!!,
                                                        "500x400",
                                                        "500x400"
                                                    ), msg, false, true
                                                )
                                            } else {
                                                showToast("封面图不存在无法分享，请检查数据")
                                            }
                                        }
                                    } else {
                                        if (!user?.avatarUrl.isNullOrEmpty()) {
                                            loadThumbnailAndShareFor(
                                                buildThumbnailUrl(
                                                    user!!.avatarUrl!!,
                                                    "500x400",
                                                    "500x400"
                                                ), msg, false, true
                                            )
                                        } else {
                                            val thumb = BitmapFactory.decodeResource(
                                                resources,
                                                R.drawable.ic_logo
                                            )
                                            msg.thumbData =
                                                BitmapCompressor.compressBelow128k(thumb, false)
                                            val req = SendMessageToWX.Req()
                                            req.transaction =
                                                createTransactionId("webPage")
                                            req.message = msg
                                            req.scene = SendMessageToWX.Req.WXSceneSession
                                            api.sendReq(req)
                                            dismiss()
                                        }
                                    }
                                }
                            }
                        }
                }//帖子的分享区域

                "FEELING" -> {
                    // Sets the FEELING heading; the rows below mirror the POST ones with
                    // feeling-specific rules.
                    val title = requireView().findViewById<TextView>(R.id.title)
                    title.text = "分享这条感受"

                    // 分享到聊天
                    requireView().findViewById<LinearLayout>(R.id.share_to_chat_layout)
                        .visibility = View.VISIBLE
                    // Chat share for a feeling is blocked while the stored other_login flag is
                    // true.
                    requireView().findViewById<LinearLayout>(R.id.share_to_chat_layout)
                        .setOnClickListener {
                            // When the flag is set, a toast is shown; nothing is recorded and the
                            // panel stays open.
                            if (SimulDataPrefs.getBoolean("other_login")) {
                                showToast("该账号已在其他客户端登录，暂不能聊天")
                            } else {
                                val map = HashMap<String, Boolean>()
                                map[Conversation.ConversationType.PRIVATE.name] = false
                                map[Conversation.ConversationType.GROUP.name] = false
                                val uriBuilder: Uri.Builder = Uri.parse(
                                    "rong://" + getContext2().applicationInfo.packageName
                                ).buildUpon().appendPath("conversationlist")
                                // Builds the same query parameters as the post branch, for example
                                // PRIVATE=false and GROUP=false.
                                for (key in map.keys) {
                                    uriBuilder.appendQueryParameter(
                                        key,
                                        if (map[key]!!) "true" else "false"
                                    )
                                }
                                // 记录分享
                                stViewModel.recordShare(
                                    moment.feeling!!.feeling!!.id!!,
                                    "FEELING",
                                    "SHARE",
                                    "MINIPROGRAM",
                                    "SIMULCHAT"
                                )

                                // The feeling preview goes under the "feeling_preview" extra
                                // instead of "post_preview", so the receiving screen can tell the
                                // two kinds apart.
                                val intent = Intent(Intent.ACTION_VIEW, uriBuilder.build())
                                intent.putExtra("feeling_preview", moment.feeling)
                                startActivity(intent)
                                dismiss()
                            }
                        }

                    // 分享给微信好友
                    requireView().findViewById<LinearLayout>(R.id.share_to_friend_layout)
                        .visibility = View.VISIBLE
                    // Sends the feeling to a WeChat chat as a mini program card. Every path here
                    // ends in a rendered card or a toast, with no logo fallback.
                    requireView().findViewById<LinearLayout>(R.id.share_to_friend_layout)
                        .setOnClickListener {
                            moment.feeling?.let { feelingPreview ->
                                val miniProgramObj = WXMiniProgramObject()
                                miniProgramObj.webpageUrl = feelingPreview.share?.url ?: "https://share.example" // 兼容低版本的网页链接
                                miniProgramObj.miniprogramType = 0 // 正式版:0，测试版:1，体验版:2
                                miniProgramObj.userName = "YOUR_MINI_PROGRAM_ID" // 小程序原始id
                                miniProgramObj.withShareTicket = true
                                val activity = feelingPreview.activity
                                val feeling = feelingPreview.feeling
                                // Both feeling and activity must be non-null. If either is null,
                                // the tap does nothing, not even recording.
                                if (feeling != null && activity != null) {
                                    stViewModel.recordShare(
                                        feeling.id!!,
                                        "FEELING",
                                        "SHARE",
                                        "MINIPROGRAM",
                                        "WXCHAT"
                                    )

                                    // activity is non-null here, so uuid is always a real id
                                    // value. type comes from moment.type, so it is FEELING in this
                                    // branch.
                                    miniProgramObj.path = "/pages/share/share?uuid=" + activity.id +
                                            "&source=app" +
                                            "&commId=" + feeling.id +
                                            "&type=" + moment.type  // 小程序页面路径
                                    Logger2.log(miniProgramObj.path)
                                    val msg = WXMediaMessage(miniProgramObj)
                                    // The title is the raw content and the description is the
                                    // activity's featured reason, either of which may be null.
                                    // There is no nickname-based fallback, unlike the post title.
                                    msg.title = feeling.content
                                    msg.description = activity.featuredReason

                                    // A fresh card per tap, and it must be assigned before
                                    // loadCoverAndShareFor captures it.
                                    cardView =
                                        LinearLayout.inflate(getContext2(), R.layout.card_post, null)

                                    coverImage = cardView!!.findViewById(R.id.cover_image)
                                    avatarImage = cardView!!.findViewById(R.id.avatar_image)
                                    val nameText: TextView =
                                        cardView!!.findViewById(R.id.nickname_text)
                                    val vipTitleText: TextView =
                                        cardView!!.findViewById(R.id.vip_type_label)
                                    val zenvanexImage: ImageView =
                                        cardView!!.findViewById(R.id.zenvanex_image)
                                    val labelImage: ImageView =
                                        cardView!!.findViewById(R.id.label_image)
                                    val replyImage: ImageView =
                                        cardView!!.findViewById(R.id.reply_image)
                                    val mediaTypeText: TextView =
                                        cardView!!.findViewById(R.id.content_text)

                                    // The author fields are bound exactly as in the post card.
                                    nameText.text = feelingPreview.user?.nickname
                                    if (TextUtils.isEmpty(feelingPreview.user?.vipTitle)) {
                                        vipTitleText.visibility = View.GONE
                                    } else {
                                        vipTitleText.visibility = View.VISIBLE
                                        vipTitleText.text = feelingPreview.user?.vipTitle
                                    }
                                    val avatarSize = dp2px(27).toString() + "x" + dp2px(27)
                                    // Same user.type mapping: 1 is member, 2 and 3 are superstar,
                                    // anything else is default.
                                    val avatarErrorResId = when (feelingPreview.user?.type) {
                                        1 -> R.drawable.bg_user_avatar_member
                                        2, 3 -> R.drawable.bg_user_avatar_superstar
                                        else -> R.drawable.bg_user_avatar_default
                                    }
                                    // Loads the avatar at the dp-derived size string built just
                                    // above.
                                    Picasso.get().load(
                                        feelingPreview.user?.avatarUrl?.let { buildThumbnailUrl(it, avatarSize, avatarSize) }
                                    )
                                        .placeholder(avatarErrorResId)
                                        .error(avatarErrorResId)
                                        .into(avatarImage)
                                    // Same vipLevel badge rules as the post card.
                                    when (feelingPreview.user?.vipLevel) {
                                        1 -> nameText.setCompoundDrawablesWithIntrinsicBounds(
                                            0,
                                            0,
                                            R.drawable.ic_member_badge,
                                            0
                                        )
                                        2 -> nameText.setCompoundDrawablesWithIntrinsicBounds(
                                            0,
                                            0,
                                            R.drawable.ic_superstar,
                                            0
                                        )
                                        else -> nameText.setCompoundDrawablesWithIntrinsicBounds(
                                            0,
                                            0,
                                            0,
                                            0
                                        )
                                    }
                                    // 绑定Simoji
                                    val zenvanex = feelingPreview.feeling?.zenvanex
                                    // A blank or null sticker name hides the sticker image.
                                    if (zenvanex == null || zenvanex.isBlank()) {
                                        zenvanexImage.visibility = View.GONE
                                    } else {
                                        zenvanexImage.visibility = View.VISIBLE
                                        val zenvanexPack = readCacheFile(getContext2(), "zenvanex.json")
                                        // The parsed pack replaces the shared field before
                                        // bindZenvanexImage reads it.
                                        if (!TextUtils.isEmpty(zenvanexPack)) {
                                            this@ShareDialogFragment.zenvanex = JSON.parseObject(
                                                zenvanexPack,
                                                Zenvanex::class.java
                                            )
                                            bindZenvanexImage(
                                                zenvanexImage,
                                                feelingPreview.feeling?.zenvanex!!
                                            )
                                        }
                                    }
                                    // The media text and icon come from feeling.type, using the
                                    // same table as posts.
                                    when (feeling.type) {
                                        "IMAGE" -> {
                                            mediaTypeText.text = "查看${feeling.media?.size}张图片"
                                            replyImage.setImageResource(R.drawable.ic_card_images)
                                        }
                                        "VIDEO" -> {
                                            mediaTypeText.setText("记录了视频")
                                            replyImage.setImageResource(R.drawable.ic_card_video)
                                        }
                                        "TEXT" -> {
                                            mediaTypeText.setText("记录了文字")
                                            replyImage.setImageResource(R.drawable.ic_card_description)
                                        }
                                        "AUDIO" -> {
                                            mediaTypeText.setText("记录了音频")
                                            replyImage.setImageResource(R.drawable.ic_card_audio)
                                        }
                                        else -> {
                                            // An unknown or null feeling type is shown as raw text
                                            // after 记录了.
                                            mediaTypeText.setText("记录了" + feeling.type)
                                            replyImage.setImageResource(R.drawable.ic_card_normal)
                                        }
                                    }
                                    // Marks the card as a feeling rather than a post.
                                    labelImage.setImageResource(R.drawable.ic_card_feeling)
                                    // Image and video feelings use the first media thumbnail, else
                                    // the activity cover. Every other type uses the activity
                                    // cover, never the author avatar.
                                    if (feeling.type == "IMAGE"
                                        || feeling.type == "VIDEO"
                                    ) {
                                        if (!feeling.media.isNullOrEmpty()) {
                                            val url = feeling.media!![0].thumbnailUrl
                                            if (!url.isNullOrEmpty()) {
                                                // The size strings are built inline but equal the
                                                // coverSize used in the post branch. isFeeling true
                                                // gives the "miniProgram" prefix.
                                                loadCoverAndShareFor(
                                                    buildThumbnailUrl(
                                                        feeling.media!![0].thumbnailUrl!!,
                                                        dp2px(213).toString() + "x" + dp2px(
                                                            142
                                                        ),
                                                        dp2px(213).toString() + "x" + dp2px(142)
                                                    ), msg, true, true
                                                )
                                            } else {
                                                showToast("封面图不存在无法分享，请检查数据")
                                            }
                                        } else {
                                            // activity is non-null here, already checked above, so
                                            // no safe call is needed.
                                            if (!activity.coverUrl.isNullOrEmpty()) {
                                                loadCoverAndShareFor(
                                                    buildThumbnailUrl(
                                                        activity.coverUrl!!,
                                                        dp2px(213).toString() + "x" + dp2px(
                                                            142
                                                        ),
                                                        dp2px(213).toString() + "x" + dp2px(142)
                                                    ), msg, true, true
                                                )
                                            } else {
                                                showToast("封面图不存在无法分享，请检查数据")
                                            }
                                        }
                                    } else {
                                        // Non-media feelings need an activity cover to share at
                                        // all; there is no logo path.
                                        if (!activity.coverUrl.isNullOrEmpty()) {
                                            loadCoverAndShareFor(
                                                buildThumbnailUrl(
                                                    activity.coverUrl!!,
                                                    dp2px(213).toString() + "x" + dp2px(142),
                                                    dp2px(213).toString() + "x" + dp2px(142)
                                                ), msg, true, true
                                            )
                                        } else {
                                            // The FEELING WXCHAT share is already recorded when
                                            // this toast appears.
                                            showToast("封面图不存在无法分享，请检查数据")
                                        }
                                    }
                                }
                            }
                        }

                    // 生成图片
                    requireView().findViewById<LinearLayout>(R.id.create_image_layout).visibility =
                        View.VISIBLE
                    // Opens the same image-generation dialog as the post branch, passing the whole
                    // moment.
                    requireView().findViewById<LinearLayout>(R.id.create_image_layout)
                        .setOnClickListener {
                            val dialog = ShareMomentDialog.newInstance(moment)
                            dialog.show(childFragmentManager, "moment_share")
                        }

                    // 分享到朋友圈
                    requireView().findViewById<LinearLayout>(R.id.share_to_moment_layout)
                        .visibility = View.GONE
                    // The timeline row is hidden for feelings, and its listener only closes the
                    // panel.
                    requireView().findViewById<LinearLayout>(R.id.share_to_moment_layout)
                        .setOnClickListener {
                            dismiss()
                        }

                    // 分享链接给微信好友
                    requireView().findViewById<LinearLayout>(R.id.link_layout)
                        .visibility = View.GONE
                    // The link row is hidden here. Its listener still builds a web page share with
                    // 感受 wording, using the same image order as the post link share.
                    requireView().findViewById<LinearLayout>(R.id.link_layout)
                        .setOnClickListener {
                            // A null feeling preview makes the tap do nothing.
                            moment.feeling?.let { feelingPreview ->
                                val activity = feelingPreview.activity
                                val feeling = feelingPreview.feeling
                                val user = feelingPreview.user
                                val webObj = WXWebpageObject()
                                webObj.webpageUrl = feelingPreview.share?.url ?: "https://share.example"

                                // A null feeling skips recording and sending; a null id throws at
                                // the !!.
                                if (feeling != null) {
                                    stViewModel.recordShare(
                                        feeling.id!!,
                                        "FEELING",
                                        "SHARE",
                                        "URL",
                                        "WXCHAT"
                                    )

                                    val msg = WXMediaMessage(webObj)
                                    // Empty content gives 「nickname」的感受, and a null user prints
                                    // null.
                                    if (TextUtils.isEmpty(feeling.content)) {
                                        msg.title = "「" + user?.nickname + "」的感受"
                                    } else {
                                        msg.title = feeling.content
                                    }
                                    msg.description = "来自「" + user?.nickname + "」的感受"

                                    // The order is first media thumbnail, then activity cover for
                                    // media types, then author avatar, then logo.
                                    if (feeling.type == "IMAGE"
                                        || feeling.type == "VIDEO"
                                    ) {
                                        if (!feeling.media.isNullOrEmpty()) {
                                            val url = feeling.media!![0].thumbnailUrl
                                            if (!url.isNullOrEmpty()) {
                                                loadThumbnailAndShareFor(
                                                    buildThumbnailUrl(
                                                        feeling.media!![0].thumbnailUrl!!,
                                                        "500x400",
                                                        "500x400"
                                                    ), msg, false, true
                                                )
                                            } else {
                                                showToast("封面图不存在无法分享，请检查数据")
                                            }
                                        } else {
                                            if (!activity?.coverUrl.isNullOrEmpty()) {
                                                loadThumbnailAndShareFor(
                                                    buildThumbnailUrl(
                                                        activity!!.coverUrl!!,
                                                        "500x400",
                                                        "500x400"
                                                    ), msg, false, true
                                                )
                                            } else {
                                                showToast("封面图不存在无法分享，请检查数据")
                                            }
                                        }
                                    } else {
                                        if (!user?.avatarUrl.isNullOrEmpty()) {
                                            loadThumbnailAndShareFor(
                                                buildThumbnailUrl(
                                                    user!!.avatarUrl!!,
                                                    "500x400",
                                                    "500x400"
                                                ), msg, false, true
                                            )
                                        } else {
                                            // The logo-only fallback sends to a chat and dismisses
                                            // directly.
                                            val thumb = BitmapFactory.decodeResource(
                                                resources,
                                                R.drawable.ic_logo
                                            )
                                            msg.thumbData =
                                                BitmapCompressor.compressBelow128k(thumb, false)
                                            val req = SendMessageToWX.Req()
                                            req.transaction =
                                                createTransactionId("webPage")
                                            req.message = msg
                                            req.scene = SendMessageToWX.Req.WXSceneSession
                                            api.sendReq(req)
                                            dismiss()
                                        }
                                    }
                                }
                            }
                        }
                }//FEELING
            }

            // Cancel is wired inside the moment block, so with no moment it has no listener.
            requireView().findViewById<TextView>(R.id.cancel).setOnClickListener {
                dismiss()
            }  //取消逻辑代码
        }
    }//以上是moment的分享类型的分享内容

    /**
     * Shows one sticker image from the pack in the zenvanex field, which the caller must have
     * parsed first. It uses only the first theme and looks the sticker up by name in mapping.
     */
    fun bindZenvanexImage(zenvanexImage: ImageView, zenvanexName: String) {
        // An empty name hides the image. Callers already check for blank names, but this keeps the
        // method usable on its own.
        if (TextUtils.isEmpty(zenvanexName)) {
            zenvanexImage.visibility = View.GONE
        } else {
            // A missing pack, an empty or missing theme list, or a missing mapping hides the
            // image, even if the caller had just made it visible.
            if (zenvanex?.themes == null || zenvanex?.themes?.isEmpty()!! || zenvanex?.mapping == null) {
                zenvanexImage.visibility = View.GONE
                return
            }
            // Only themes[0] is used; its element may still be null and is checked just below.
            val theme = zenvanex?.themes?.get(0)!!
            // The lookup is by the exact sticker name, and an unknown name gives null.
            val zenvanexObject = zenvanex?.mapping?.get(zenvanexName)
            // A missing mapping entry or a null first theme hides the image.
            if (zenvanexObject == null || theme == null) {
                zenvanexImage.visibility = View.GONE
                return
            }
            zenvanexImage.visibility = View.VISIBLE
            // The theme path and the mapped path are joined with nothing between them, so any
            // slash between the two has to come from the data itself. The full path is <cache
            // dir>/zenvanex + '/' + theme.path + object.path.
            val zenvanexPath =
                getCacheDirectory(
                    getContext2(),
                    "zenvanex"
                ) + '/' + theme.path + zenvanexObject.path
            // For example, if the cache directory is /c/zenvanex, the theme path is t1/ and the
            // mapped path is a.png, the file loaded is /c/zenvanex/t1/a.png.
            Logger2.log(zenvanexPath)
            Picasso.get()
                .load("file://$zenvanexPath")
                .into(zenvanexImage)
        }
    }//Simoji装饰图片的绑定

    /**
     * Loads the cover into coverImage inside the detached card. Once it has loaded, the card is
     * drawn into a compressed bitmap that becomes the message thumbnail, and the message is then
     * sent. cardView and coverImage must already point at the current card.
     */
    private fun loadCoverAndShareFor(
        url: String,
        msg: WXMediaMessage,
        isFeeling: Boolean,
        isSession: Boolean
    ) {
        // 加载封面图
        Logger2.log(url)
        // The request is configured step by step; transform returns the same creator, so the
        // rounding applies to the load below.
        val request = Picasso.get().load(url)
        // The corner radius is 6 dp in pixels, and it applies to the cover only.
        request.transform(RoundedCornersTransform(dp2px(6)))
        // The callback form keeps the cover in the card view, so the card can be captured after
        // Picasso has set the image.
        request.into(coverImage, object : Callback {
            // Runs once the cover drawable is set on coverImage; only then does the capture
            // include the cover.
            override fun onSuccess() { // 封面图片加载成功
                // 封面加载完成后把整张卡片绘制成缩略图
                Thread.sleep(200)
                // The card has never been laid out, so SimpleUtils.setSize is given 213 by 170 dp
                // before it is captured. The cover inside was requested at 213 by 142 dp.
                SimpleUtils.setSize(cardView, dp2px(213), dp2px(170))

                // Draws the whole card, with name, badges, sticker, cover and label, into one
                // bitmap.
                val bitmap: Bitmap = SimpleUtils.getCacheBitmapFromView(cardView)

                // The returned byte array becomes thumbData; the flag passed is the same false
                // used by every caller.
                val newBmp = BitmapCompressor.compressBelow128k(bitmap, false)
                // Integer division gives whole KB; for example, 100000 bytes logs 97 KB.
                Logger2.log("压缩后图片的大小" + newBmp.size / 1024 + "KB ")
                msg.thumbData = newBmp
                sendToWeChat(msg, isFeeling, isSession)
            }

            // On a failed cover load only a toast is shown; nothing is sent and the panel stays
            // open.
            override fun onError(e: Exception) { // 封面图片加载失败时回调
                showToast("封面图加载异常：" + e.message)
            }
        })

    }

    /**
     * Downloads the image at url straight into a bitmap Target. The image is compressed and sent
     * without any card rendering.
     */
    private fun loadThumbnailAndShareFor(
        url: String,
        msg: WXMediaMessage,
        isFeeling: Boolean,
        isSession: Boolean
    ) {
        Logger2.log(url)
        // The target closes over msg and both flags, so the callback sends exactly this message to
        // the chosen scene.
        val target = createShareTarget(msg, isFeeling, isSession)
        // Storing the target keeps it strongly reachable until Picasso calls it back.
        shareTarget = target
        // The placeholder goes to onPrepareLoad, which this target leaves empty.
        Picasso.get()
            .load(url)
            .placeholder(R.drawable.bg_user_avatar_default)
            .into(target)
    }

    /**
     * Final step for both loaders. It wraps the message in a request, picks a transaction prefix
     * and scene from the flags, sends the request and closes the panel.
     */
    private fun sendToWeChat(msg: WXMediaMessage, isFeeling: Boolean, isSession: Boolean) {
        // 创建一条分享请求
        val req = SendMessageToWX.Req()
        // isFeeling only picks the prefix: true gives "miniProgram", false gives "webPage".
        req.transaction =
            createTransactionId(if (isFeeling) "miniProgram" else "webPage")
        req.message = msg
        // isSession true sends to a chat (WXSceneSession); false posts to the timeline
        // (WXSceneTimeline).
        req.scene = if (isSession) SendMessageToWX.Req.WXSceneSession else SendMessageToWX.Req.WXSceneTimeline

        // 调用API，把分享请求发给微信
        api.sendReq(req)
        // The panel is dismissed right after sendReq, whatever that call returns.
        dismiss()
    }

    /**
     * Builds the Picasso Target used by loadThumbnailAndShareFor. Its callbacks either send the
     * message with the loaded image as the thumbnail or show an error toast.
     */
    private fun createShareTarget(
        msg: WXMediaMessage,
        isFeeling: Boolean,
        isSession: Boolean
    ): Target {
        return object : Target {
            override fun onPrepareLoad(placeHolderDrawable: Drawable) {}

            /**
             * Receives the full downloaded bitmap, logs its size, then compresses it into the
             * thumbnail.
             */
            override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                Logger2.log("获取到的图片宽度为" + bitmap.width + ", 高度为" + bitmap.height)
                // The result is a byte array; its size is logged in KB and assigned as thumbData.
                val newBmp = BitmapCompressor.compressBelow128k(bitmap, false)
                Logger2.log("压缩后图片的大小" + newBmp.size / 1024 + "KB ")
                msg.thumbData = newBmp
                sendToWeChat(msg, isFeeling, isSession)
            }

            /**
             * On failure only a toast is shown, and the dialog is not dismissed.
             */
            override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
                showToast("封面图加载异常：" + e.message)
            }
        }
    }

    /**
     * The transaction id is the prefix followed by the current epoch milliseconds. For example, at
     * 12345 ms "webPage" gives webPage12345. Two calls within the same millisecond get the same
     * id.
     */
    private fun createTransactionId(type: String): String {
        return type + System.currentTimeMillis()
    }

    /**
     * The only factory, which puts the moment into arguments so onCreate can read it back.
     */
    companion object {
        @JvmStatic
        fun newInstance(moment: Moment): ShareDialogFragment {
            // The fragment is created empty, and its Moment travels in the arguments bundle as a
            // Parcelable.
            return ShareDialogFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("moment", moment)
                }
            }
        }
    }

}
