/*
 * Builds a bottom share sheet for one ActivityDetail passed through fragment arguments. It offers
 * five actions: sending into the in-app conversation list, sending a web-page card to a WeChat
 * chat, opening an image-template picker, a hidden moments option, and copying the share link.
 * onCreate reads the detail and creates the WeChat API, and onViewCreated wires the buttons only
 * when that detail exists. The WeChat path is asynchronous: Picasso loads a sized cover, the
 * bitmap is compressed into the message thumbnail, and only then does sendToWeChat dispatch the
 * request and close the sheet. An ActivitySharedEvent on the EventBus also closes the sheet.
 */
package app.share.dialog

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.base.BaseViewFragment
import app.storage.SimulDataPrefs
import app.core.viewmodel.EventViewModel
import app.event.ActivitySharedEvent
import app.util.BitmapCompressor
import app.util.DateUtils
import app.util.DimenUtils
import app.util.ToastUtils
import app.util.buildThumbnailUrl
import app.viewmodel.ShareViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.model.ActivityDetail
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.orhanobut.logger.Logger
import com.squareup.picasso.Target
import org.greenrobot.eventbus.EventBus
import com.squareup.picasso.Picasso
import io.rong.imlib.model.Conversation
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ActivityShareDialog : BaseViewFragment() {
    /**
     * Set in onCreate from the "activity_detail" argument and cleared in onDestroy; null means
     * every share option stays unwired.
     */
    private var activityDetail: ActivityDetail? = null
    private lateinit var viewModel: ShareViewModel
    private lateinit var wxApi: IWXAPI
    /**
     * Holds a strong reference to the anonymous Picasso Target, because Picasso keeps targets only
     * weakly and would otherwise let the cover callback be collected mid-load.
     */
    private var coverTarget: Target? = null
    /**
     * Delivered on the main thread so dismiss() touches the fragment safely; it works only while
     * registered, between onCreate and onDestroy.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun activitySharedEvent(activitySharedEvent: ActivitySharedEvent) {
        dismiss()
    }
    companion object {
        @JvmStatic
        fun newInstance(activityDetail: ActivityDetail): ActivityShareDialog {
            val shareDialog = ActivityShareDialog()
            val bundle = Bundle()
            bundle.putParcelable("activity_detail", activityDetail)
            shareDialog.arguments = bundle
            return shareDialog
        }
    }

    /**
     * Fills the lateinit viewModel field as a side effect, so that field must not be read before
     * this override has run.
     */
    override fun getViewModel(): EventViewModel {
        viewModel = getViewModel(ShareViewModel::class.java)
        return viewModel
    }

    /**
     * EventBus registration here is balanced by unregister in onDestroy; registering twice without
     * unregistering would throw from EventBus.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
        wxApi = WXAPIFactory.createWXAPI(getContext2(), "YOUR_WECHAT_APP_ID", false)
        arguments?.let {
            activityDetail = it.getParcelable("activity_detail")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_share_web, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        activityDetail = null
        EventBus.getDefault().unregister(this)
    }

    /**
     * Every share button is made visible and given a listener inside the null check, so a missing
     * detail leaves only the cancel button working, plus a toast.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (activityDetail != null) {
            requireView().findViewById<TextView>(R.id.title).setText("分享这场活动")
            requireView().findViewById<LinearLayout>(R.id.share_to_chat_layout).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.share_to_chat_layout).setOnClickListener {
                // Chatting is blocked while the "other_login" flag is set in prefs; the listener
                // returns before building any intent.
                if (SimulDataPrefs.getBoolean("other_login")) {
                    ToastUtils.showToast("该账号已在其他客户端登录，暂不能聊天")
                    return@setOnClickListener
                }
                // Both conversation types map to false, so the loop appends each type name as a
                // query parameter with the value "false".
                val supportedList = HashMap<String, Boolean>()
                supportedList[Conversation.ConversationType.PRIVATE.getName()] = false //单聊
                supportedList[Conversation.ConversationType.GROUP.getName()] = false //群聊
                //融云的会话列表视图
                val builder = Uri.parse("rong://" + getContext2().applicationInfo.packageName).buildUpon()
                builder.appendPath("conversationlist")
                for (key in supportedList.keys) {
                    builder.appendQueryParameter(key, if (supportedList[key]!!) "true" else "false")
                }
                val intent = Intent(Intent.ACTION_VIEW, builder.build())
                // The receiving screen gets the detail as an intent extra under the same
                // "activity_detail" key.
                intent.putExtra("activity_detail", this.activityDetail)
                startActivity(intent)
                dismiss()
            }
            requireView().findViewById<LinearLayout>(R.id.share_to_friend_layout).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.share_to_friend_layout).setOnClickListener {
                // Nothing happens if the detail has no activity; the share URL check then stops
                // the flow before any WeChat message is built.
                activityDetail!!.activity?.let { act ->
                    val shareUrl = activityDetail?.shareSuit?.copyShareUrl
                    if (shareUrl == null) {
                        ToastUtils.showToast("分享链接不存在")
                        return@setOnClickListener
                    }
                    val webpageObj = WXWebpageObject()
                    webpageObj.webpageUrl = shareUrl
                    val msg = WXMediaMessage(webpageObj)
                    // Same-day events show one date, for example "05.20 <city> | <name>";
                    // multi-day events use the compact range formatter in place of the single
                    // date.
                    val isSameDay = DateUtils.isSameDay(act.beginTime, act.endTime)
                    if (isSameDay) {
                        msg.title =
                            "${DateUtils.formatDate(act.beginTime, "MM.dd")} ${activityDetail?.venue?.city} | ${act.name}"
                    } else {
                        msg.title =
                            "${DateUtils.formatDateRangeCompact(act.beginTime, act.endTime, false)} ${activityDetail?.venue?.city} | ${act.name}"
                    }
                    msg.description = "热爱现场的人都在同感，购票 & 约伴等你来"
                    if (!act.coverUrl.isNullOrEmpty()) {
                        // Pixel size string for the thumbnail; at a density of 3 it becomes
                        // "174x234", and it is passed as both size arguments of buildThumbnailUrl.
                        val reqImg = "${DimenUtils.dp2px(58)}x${DimenUtils.dp2px(78)}"
                        val compressedUrl = buildThumbnailUrl(act.coverUrl!!, reqImg, reqImg)
                        // 封面图加载后压缩作为分享缩略图
                        Picasso.get()
                            .load(compressedUrl)
                            .into(object : Target {
                                // The target is saved here so the field keeps it alive until
                                // Picasso delivers the bitmap.
                                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                                    coverTarget = this
                                }
                                // Sending happens only from this callback, so the message goes out
                                // only after a bitmap arrives; a null bitmap or the failure
                                // callback sends nothing.
                                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                                    bitmap?.let {
                                        val thumbBmp =
                                            BitmapCompressor.compressBelow32k(bitmap, false)
                                        Logger.d("压缩后图片的大小" + (thumbBmp.size / 1024) + "KB ")
                                        // The compressed byte array becomes the WeChat card
                                        // thumbnail; its size divided by 1024 is what the line
                                        // above logs in KB.
                                        msg.thumbData = thumbBmp
                                        sendToWeChat(msg)
                                    }
                                }
                                override fun onBitmapFailed(error: Exception?, errorDrawable: Drawable?) {}
                            })
                    } else {
                        ToastUtils.showToast("活动封面图不存在无法分享，请检查数据")
                    }
                }
            }
            requireView().findViewById<LinearLayout>(R.id.create_image_layout).visibility = View.VISIBLE
            // Opens the template picker as a child fragment, so it is tied to this dialog's child
            // fragment manager.
            requireView().findViewById<LinearLayout>(R.id.create_image_layout).setOnClickListener {
                if (activityDetail != null) {
                    val fragment = ActivityShareDialog2.newInstance(
                        activityDetail!!
                    )
                    fragment.show(childFragmentManager, "template_select")
                }
            }
            requireView().findViewById<LinearLayout>(R.id.share_to_moment_layout).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.share_to_moment_layout).setOnClickListener {
                dismiss()
            }
            requireView().findViewById<LinearLayout>(R.id.copy_link_layout).visibility = View.VISIBLE
            // Copies the same copyShareUrl used for the WeChat card; a null URL shows a toast and
            // keeps the sheet open.
            requireView().findViewById<LinearLayout>(R.id.copy_link_layout).setOnClickListener {
                val clipboard =
                    activity?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                val shareUrl = activityDetail?.shareSuit?.copyShareUrl
                if (shareUrl == null) {
                    ToastUtils.showToast("分享链接不存在")
                    return@setOnClickListener
                }
                // The clip label is empty; only the URL text matters to paste targets.
                val clip = ClipData.newPlainText("", shareUrl)
                clipboard?.setPrimaryClip(clip)
                ToastUtils.showToast("购买链接已复制")
                dismiss()
            }
        } else {
            ToastUtils.showToast("缺少活动详情")
        }
        // Cancel is wired outside the null check, so the sheet can always be closed.
        requireView().findViewById<TextView>(R.id.cancel_text).setOnClickListener {
            dismiss()
        }
    }

    /**
     * Returns the type prefix followed by the current epoch milliseconds, for example
     * "miniProgram" plus that number, so requests sent at different milliseconds get distinct
     * transaction ids.
     */
    private fun createTransactionId(type: String): String {
        return type + System.currentTimeMillis()
    }

    private fun sendToWeChat(wxMediaMessage: WXMediaMessage) {
        val request = SendMessageToWX.Req()
        request.transaction = createTransactionId("miniProgram")
        request.message = wxMediaMessage
        // WXSceneSession targets a single chat rather than moments or favorites.
        request.scene = SendMessageToWX.Req.WXSceneSession
        wxApi.sendReq(request)
        // The sheet closes right after sendReq returns; the WeChat result is not awaited here.
        dismiss()
    }
}
