/*
 * Shows a WeChat share sheet for a web page, offering it to a chat or to Moments as a link card
 * with a title, a fixed subtitle and a small thumbnail. newInstance stores the URL, title and
 * thumbnail address in the arguments, and onCreate reads them back and creates the WeChat API
 * handle. onViewCreated wires the two visible share buttons and hides three other rows. Each share
 * button builds the message, shows a loading indicator and loads a square thumbnail with Picasso.
 * Whether that load succeeds or fails, it then calls sendWebPage, which hides the indicator and
 * sends the request, so a failed load still shares the card without an image. The sheet stays open
 * after sending, because sendWebPage does not dismiss it.
 */
package app.share.dialog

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
import app.util.DimenUtils
import app.util.buildThumbnailUrl
import app.common.util.LoadingHelper
import com.fenlatro.simul.R
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.orhanobut.logger.Logger
import com.squareup.picasso.Target
import com.squareup.picasso.Picasso

class WebShareDialog : BaseViewFragment() {
    /**
     * The page to share; both share buttons send it with self=1 rewritten to self=0.
     */
    private var siteUrl: String? = null

    private var title: String? = null
    /**
     * Base image address passed to buildThumbnailUrl; both share handlers dereference it with !!,
     * so it must be set before either button is tapped.
     */
    private var thumbnail: String? = null

    private lateinit var api: IWXAPI

    /**
     * Keeps a strong reference to the current Picasso target, which Picasso itself holds weakly;
     * both share buttons write here, so it holds the target from the most recent tap.
     */
    private var shareTarget: Target? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The last argument false turns off the WeChat app signature check for this handle.
        api = WXAPIFactory.createWXAPI(getContext2(), "YOUR_WECHAT_APP_ID", false)

        // If arguments is null every field stays null; getString also returns null for any key
        // that is missing.
        arguments?.run {
            siteUrl = getString("site_url")
            title = getString("title")
            thumbnail = getString("thumbnail")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_share_web, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.title).text = "分享我的现场人生"

        // This row stays hidden; chat sharing goes through share_to_friend_layout, which calls
        // sendWebPage with true and so uses the session scene.
        requireView().findViewById<LinearLayout>(R.id.share_to_chat_layout).run {
            visibility = View.GONE
            setOnClickListener {
            }
        }

        requireView().findViewById<LinearLayout>(R.id.share_to_friend_layout).run {
            visibility = View.VISIBLE
            setOnClickListener {
                val h5 = WXWebpageObject()
                // Replaces every self=1 in the URL with self=0, so p?self=1&id=7 becomes
                // p?self=0&id=7; a URL without self=1 is sent unchanged, and a null siteUrl leaves
                // webpageUrl null.
                h5.webpageUrl = siteUrl?.replace("self=1", "self=0")

                val msg = WXMediaMessage(h5)

                msg.title = title // 主标题
                msg.description = "来同感和我一起约现场" // 副标题
                // LoadingHelper.hide is only called from sendWebPage, which runs once the
                // thumbnail has loaded or failed to load.
                LoadingHelper.show(getContext2(), "")

                // Width and height are both 80dp in pixels; if dpToPx(80) returns 240 the string
                // is 240x240, passed as both size arguments to buildThumbnailUrl.
                val thumbSize = "${DimenUtils.dpToPx(80)}x${DimenUtils.dpToPx(80)}"

                Picasso.get()
                    .load(thumbnail!!.buildThumbnailUrl(thumbSize, thumbSize))
                    .into(object : Target {
                        override fun onPrepareLoad(drawable: Drawable?) {

                        }

                        // A failed load still sends to the chat scene, only without thumbData, and
                        // still hides the loading indicator through sendWebPage.
                        override fun onBitmapFailed(e: Exception?, drawable: Drawable?) {
                            sendWebPage(msg, true)
                        }

                        override fun onBitmapLoaded(
                            bitmap: Bitmap?,
                            from: Picasso.LoadedFrom?
                        ) {
                            Logger.d("获取到的图片宽度为${bitmap?.width}, 高度为${bitmap?.height}")
                            // 压缩后
                            val byteArray = BitmapCompressor.compressBelow32k(bitmap, false)

                            Logger.d("压缩后图片的大小${byteArray.size / 1024}KB ")

                            msg.apply {
                                thumbData = byteArray
                            }

                            sendWebPage(msg, true)
                        }

                    }.also { shareTarget = it })
            }
        }

        // Same flow as the chat button, but every path passes false to sendWebPage, so the card
        // goes to the WXSceneTimeline scene.
        requireView().findViewById<LinearLayout>(R.id.share_to_moment_layout).run {
            visibility = View.VISIBLE
            setOnClickListener {
                val h5 = WXWebpageObject()
                h5.webpageUrl = siteUrl?.replace("self=1", "self=0")
                val msg = WXMediaMessage(h5)
                msg.title = title // 主标题
                msg.description = "来同感和我一起约现场" // 副标题

                LoadingHelper.show(getContext2(), "")

                val thumbSize = "${DimenUtils.dpToPx(80)}x${DimenUtils.dpToPx(80)}"

                Picasso.get()
                    .load(thumbnail!!.buildThumbnailUrl(thumbSize, thumbSize))
                    .into(object : Target {
                        override fun onPrepareLoad(drawable: Drawable?) {

                        }

                        // Failure still sends, to Moments, without a thumbnail, and this call also
                        // clears the loading indicator.
                        override fun onBitmapFailed(e: Exception?, drawable: Drawable?) {
                            sendWebPage(msg, false)
                        }

                        override fun onBitmapLoaded(
                            bitmap: Bitmap?,
                            from: Picasso.LoadedFrom?
                        ) {
                            Logger.d("获取到的图片宽度为${bitmap?.width}, 高度为${bitmap?.height}")
                            // 压缩后
                            val byteArray = BitmapCompressor.compressBelow32k(bitmap, false)

                            Logger.d("压缩后图片的大小${byteArray.size / 1024}KB ")

                            msg.apply {
                                thumbData = byteArray
                            }

                            sendWebPage(msg, false)
                        }

                    }.also { shareTarget = it })
            }
        }

        // Both rows are hidden and their listeners do nothing, so only the two share rows and
        // cancel respond.
        requireView().findViewById<LinearLayout>(R.id.create_image_layout).run {
            visibility = View.GONE
            setOnClickListener {
            }
        }
        requireView().findViewById<LinearLayout>(R.id.copy_link_layout).run {
            visibility = View.GONE
            setOnClickListener {
            }
        }
        requireView().findViewById<TextView>(R.id.cancel_text).setOnClickListener {
            dismiss()
        }
    }

    /**
     * Builds the request with a time-based transaction and the scene chosen by the flag. It hides
     * the indicator that the click handler showed before sending, so the indicator is gone
     * whichever callback arrived.
     */
    private fun sendWebPage(message: WXMediaMessage, isSceneSession: Boolean) {
        val req = SendMessageToWX.Req().apply {
            transaction = createTransaction("webPage")
            this.message = message
            scene = if (isSceneSession) SendMessageToWX.Req.WXSceneSession else SendMessageToWX.Req.WXSceneTimeline // 对话或朋友圈
        }
        LoadingHelper.hide()
        api.sendReq(req)
    }

    /**
     * Appends the current time in milliseconds to the type, giving "webPage" followed by that
     * number.
     */
    private fun createTransaction(type: String) = "$type${System.currentTimeMillis()}"

    companion object {
        @JvmStatic
        fun newInstance(
            siteUrl: String,
            title: String,
            thumbnail: String
        ) =
            WebShareDialog().apply {
                // The keys must match those onCreate reads: site_url, title and thumbnail.
                arguments = Bundle().apply {
                    putString("site_url", siteUrl)
                    putString("title", title)
                    putString("thumbnail", thumbnail)
                }
            }
    }
}
