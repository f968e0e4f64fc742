/*
 * Shows a share sheet for one H5Data item with three actions: send it to a WeChat chat as a
 * mini-program card, open ShareH5Dialog to build an image, or copy its URL to the clipboard.
 * newInstance puts the item in the arguments, onCreate reads it back and creates the WeChat API
 * handle, and onViewCreated wires the buttons. The chat action is a chain: build a
 * WXMiniProgramObject and WXMediaMessage, load the cover through Picasso in loadCoverImage,
 * compress the bitmap into the message thumbnail in the callback, then sendMiniProgram issues the
 * request and dismisses. Because sending happens only inside onBitmapLoaded, a card never goes out
 * without its thumbnail.
 */
package app.share.dialog

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.base.BaseViewFragment
import app.util.BitmapCompressor
import app.util.ImageUrlBuilder
import app.util.ToastUtils
import com.fenlatro.simul.R
import com.fenlatro.simul.model.H5Data
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.orhanobut.logger.Logger
import com.squareup.picasso.Target
import com.squareup.picasso.Picasso
import java.net.URLEncoder

class ShareDialog3 : BaseViewFragment() {

    /**
     * Set in onCreate, before any view or click handler exists, so sendMiniProgram can use it
     * without a check.
     */
    private lateinit var api: IWXAPI

    /**
     * Read from the "h5_data" argument in onCreate and cleared in onDestroy; every button handler
     * reads it through safe calls.
     */
    private var h5Data: H5Data? = null

    /**
     * Picasso holds a Target only weakly, so this field keeps the cover callback reachable until
     * the load finishes; without it the callback could be collected and the card never sent.
     */
    private var coverTarget: Target? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The last argument false turns off the WeChat app signature check for this handle.
        api = WXAPIFactory.createWXAPI(getContext2(), "YOUR_WECHAT_APP_ID", false)

        arguments?.run {
            // If arguments is null the block is skipped and h5Data stays null; if the bundle lacks
            // "h5_data", the !! throws here at creation rather than later in a click handler.
            h5Data = getParcelable<H5Data>("h5_data")!!
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_share3, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        h5Data = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.title).text = "分享这篇内容"

        requireView().findViewById<LinearLayout>(R.id.share_to_friend_layout).run {
            visibility = View.VISIBLE
            setOnClickListener {
                val miniProgram = WXMiniProgramObject()
                miniProgram.webpageUrl = "https://share.example"
                // In the WeChat SDK, type 0 is the release build of the mini program.
                miniProgram.miniprogramType = 0
                miniProgram.userName = "YOUR_MINI_PROGRAM_ID" // 小程序原始id

                // 添加带参数的path
                miniProgram.path = buildString {
                    append("pages/operateActivity/operateActivity")

                    // 拼接查询参数
                    append("?source=app")
                    append("&siteUrl=")
                    append(URLEncoder.encode(h5Data?.url, "UTF-8"))
                }

                Logger.d(miniProgram.path)

                miniProgram.withShareTicket = true // 是否使用带shareTicket的分享
                val message = WXMediaMessage(miniProgram).apply {
                    title = h5Data?.title
                    description = h5Data?.introduction
                }
                // A null or empty coverUrl ends the share at a toast; nothing is sent, since the
                // card is only sent once a thumbnail exists.
                h5Data?.coverUrl.isNullOrEmpty().let {
                    if (it) {
                        ToastUtils.showToast("活动封面图不存在无法分享，请检查数据")
                    } else {
                        val thumbUrl = ImageUrlBuilder.buildImageUrl(
                            h5Data?.coverUrl,
                            500,
                            400,
                            false,
                            0,
                            0,
                            0
                        )

                        // true selects the chat scene in sendMiniProgram, so this button never
                        // posts to Moments.
                        loadCoverImage(thumbUrl, message, true)
                    }
                }
            }
        }

        // Hands the whole H5Data to ShareH5Dialog as a child of this fragment; this sheet is not
        // dismissed.
        requireView().findViewById<LinearLayout>(R.id.create_image_layout).run {
            visibility = View.VISIBLE
            setOnClickListener {
                h5Data?.let { data ->
                    ShareH5Dialog.newInstance(data).show(childFragmentManager, "h5_share")
                }
            }
        }

        requireView().findViewById<LinearLayout>(R.id.share_to_link_layout).run {
            visibility = View.VISIBLE
            setOnClickListener {
                // Puts the URL on the clipboard as plain text labelled "url", then shows a toast
                // and dismisses.
                val clipboard = getContext2().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clipData = ClipData.newPlainText("url", h5Data?.url)
                clipboard.setPrimaryClip(clipData)

                ToastUtils.showToast("复制成功")
                dismiss()
            }
        }

        requireView().findViewById<TextView>(R.id.cancel).setOnClickListener {
            dismiss()
        }
    }

    /**
     * Starts an asynchronous Picasso load of the sized cover URL, showing the placeholder while it
     * runs; the callback is stored in coverTarget before into() so it is already held when Picasso
     * starts using it.
     */
    private fun loadCoverImage(url: String, message: WXMediaMessage, isSceneSession: Boolean) {
        Logger.d(url)

        val request = Picasso.get().load(url)
        request.placeholder(R.drawable.private_item_default_background)
        val target = createCoverCallback(message, isSceneSession)
        coverTarget = target
        request.into(target)
    }

    /**
     * onBitmapLoaded is the only path that sends the card. onBitmapFailed only shows a toast and
     * onPrepareLoad does nothing, so on a failed load the dialog stays open.
     */
    private fun createCoverCallback(message: WXMediaMessage, isSceneSession: Boolean) =
        object : Target {
            override fun onPrepareLoad(placeHolderDrawable: Drawable) {
            }

            override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                Logger.d("获取到的图片宽度为${bitmap.width}, 高度为${bitmap.height}")
                // 压缩后
                val byteArray = BitmapCompressor.compressBelow128k(bitmap, false)

                Logger.d("压缩后图片的大小${byteArray.size / 1024}KB ")

                message.apply {
                    thumbData = byteArray
                }

                sendMiniProgram(message, isSceneSession)
            }

            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                ToastUtils.showToast("封面图加载异常：${e?.message}")
            }
        }

    /**
     * Wraps the message in a SendMessageToWX request with a time-based transaction and the scene
     * picked by the flag (chat when true, Moments when false), passes it to WeChat, then
     * dismisses.
     */
    private fun sendMiniProgram(message: WXMediaMessage, isSceneSession: Boolean) {
        val req = SendMessageToWX.Req().apply {
            transaction = createTransaction("miniProgram")
            this.message = message
            scene =
                if (isSceneSession) SendMessageToWX.Req.WXSceneSession else SendMessageToWX.Req.WXSceneTimeline // 对话或朋友圈
        }

        api.sendReq(req)
        dismiss()
    }

    /**
     * Appends the current time in milliseconds to the type, so "miniProgram" becomes "miniProgram"
     * followed by that number; requests made in different milliseconds get different ids.
     */
    private fun createTransaction(type: String) = "$type${System.currentTimeMillis()}"

    companion object {
        @JvmStatic
        fun newInstance(
            h5Data: H5Data
        ) =
            ShareDialog3().apply {
                // The key must match the "h5_data" key that onCreate reads.
                arguments = Bundle().apply {
                    putParcelable("h5_data", h5Data)
                }
            }
    }
}
