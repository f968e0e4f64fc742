/*
 * Hosts a web page in a WebView and answers the requests that page makes through a JavaScript
 * bridge registered as "android". onCreate reads a Navigation extra, titles the toolbar with it
 * and loads its siteUrl. When a page on the same scheme, host and port finishes loading, it passes
 * buildHeaders to the page's getUserHeaders function. The page then calls invokeSimulEvent with an
 * event code that opens a publish screen, saves a base64 image, routes to another target, stores
 * share data, or shares a link to WeChat. The bridge and the toolbar share eventType and h5Data,
 * so the share item opens a dialog only when h5Data is set and eventType is "4" or "6".
 */
package com.fenlatro.simul.view.common

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.view.MenuItem
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.H5Data
import com.fenlatro.simul.model.HashTag
import com.fenlatro.simul.model.Navigation
import com.fenlatro.simul.model.PublishEvent
import com.fenlatro.simul.model.SaveImageEvent
import com.fenlatro.simul.view.publish.PublishFeelingActivity
import com.fenlatro.simul.view.publish.PublishPostActivity
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import com.orhanobut.logger.Logger
import app.util.BitmapCompressor
import app.util.DimenUtils
import app.util.FileUtils as FileUtil
import app.util.NavigationRouter
import app.util.buildThumbnailUrl
import app.storage.LoginAccountPrefs
import app.storage.SimulDataPrefs
import app.common.util.LoadingHelper
import app.share.dialog.ShareDialog3 as H5ShareDialog
import app.share.dialog.WebShareDialog

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class BannerH5Activity : BaseActivity() {


    /**
     * Created in onCreate before the page loads; sendToWeChat relies on it being set.
     */
    private lateinit var wxApi: IWXAPI

    /**
     * Holds the code "4" or "6" of the last share-data event; the toolbar share handler picks its
     * dialog by this value.
     */
    private var eventType: String? = null

    /**
     * Read from the Intent; its siteUrl is both the page that is loaded and the origin that
     * isSiteOrigin compares against.
     */
    private var navigation: Navigation? = null

    /**
     * Last share data parsed from the page. It is written on the bridge's calling thread and read
     * on the UI thread by the share item.
     */
    private var h5Data: H5Data? = null

    // Picasso keeps a Target only weakly; the share thumbnail's target is held here until it answers.
    private var shareTarget: Target? = null
    /**
     * First item of menu_h5_toolbar; it stays hidden until an event "4" or "6" supplies data.
     */
    private var shareMenuItem: MenuItem? = null

    /** Called before each step of this screen; there is nothing to get ready beforehand here. */
    private fun prepare() {}

    /**
     * Appends the current time in milliseconds to the type, so two calls within the same
     * millisecond give the same id.
     */
    fun buildTransactionId(type: String): String {
        return type + System.currentTimeMillis()
    }

    /**
     * Device and login information handed to the page through its getUserHeaders callback.
     */
    fun buildHeaders(): JSONObject {
        // The entries below are always sent; the optional entries after the access token are added
        // only when stored values exist.
        val header = JSONObject()
        header["Acception"] = "*/*"
        header["platform"] = "Android"
        header["deviceModel"] = Build.MODEL
        header["appVersion"] = "4.2.0"
        header["build"] = "42002"
        header["deviceMachineCode"] = Build.MANUFACTURER
        header["deviceOS"] = Build.BOARD
        header["deviceOSVersion"] = "${Build.VERSION.SDK_INT}"

        // The token is looked up under the key that is itself stored as current_login, so it is
        // found only when a current login has been saved.
        val accessToken = LoginAccountPrefs.getString(LoginAccountPrefs.getString("current_login"))
        if (!TextUtils.isEmpty(accessToken)) {
            header["accessToken"] = accessToken
        }
        // An empty or missing city code leaves cityCode out.
        if (!TextUtils.isEmpty(SimulDataPrefs.getString("located_city_code"))) {
            header["cityCode"] = SimulDataPrefs.getString("located_city_code")
        }
        // 0.0 counts as not located, so a stored coordinate of exactly 0.0 is left out. Other
        // values are sent as text, e.g. 31.2 becomes "31.2".
        if (SimulDataPrefs.getDouble("located_latitude") != 0.0) {
            header["latitude"] = "${SimulDataPrefs.getDouble("located_latitude")}"
        }
        if (SimulDataPrefs.getDouble("located_longitude") != 0.0) {
            header["longitude"] = "${SimulDataPrefs.getDouble("located_longitude")}"
        }

        return header
    }

    /**
     * Order matters: the toolbar reads navigation for its title, and the WebView later forces
     * navigation's siteUrl, so navigation must be read before either step.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_banner_h5)
        prepare()

        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false)

        navigation = intent.getParcelableExtra("navigation")

        Logger.d(navigation)

        findViewById<Toolbar>(R.id.tool_bar).apply {
            setNavigationOnClickListener {
                finish()
            }
            title = navigation?.siteTitle
            inflateMenu(R.menu.menu_h5_toolbar)
            // Hidden at start; only the bridge's "4"/"6" branch makes it visible.
            shareMenuItem = menu.getItem(0)
            shareMenuItem?.apply {
                isVisible = false
                this@BannerH5Activity.prepare()
                icon = ContextCompat.getDrawable(this@BannerH5Activity, R.drawable.ic_launcher_share)
            }
            // Every path returns false, so the click is reported as not handled. The early returns
            // skip the dialog when the site URL or cover URL is missing.
            setOnMenuItemClickListener {
                if (it.itemId == R.id.toolbar_share) {
                    Logger.d(h5Data.toString())
                    if (h5Data != null) {
                        // For "4" the whole H5Data goes to the share dialog. For "6" the site URL
                        // and cover URL are required, and a missing title becomes an empty string.
                        if (eventType == "4") {
                            H5ShareDialog
                                .newInstance(h5Data!!)
                                .show(supportFragmentManager, "share_h5")
                        } else if (eventType == "6") {
                            val url = navigation?.siteUrl ?: return@setOnMenuItemClickListener false
                            val title = navigation?.siteTitle.orEmpty()
                            val imgUrl = h5Data?.coverUrl ?: return@setOnMenuItemClickListener false
                            WebShareDialog.newInstance(url, title, imgUrl)
                                .show(supportFragmentManager, "share_live_life")
                        }
                    }
                }
                false
            }
        }

        findViewById<WebView>(R.id.web_view).let { web ->
            web.settings.let { settings ->
                settings.userAgentString = "${settings.userAgentString}/simul"
                settings.javaScriptEnabled = true
                settings.javaScriptCanOpenWindowsAutomatically = true
                settings.useWideViewPort = true
                settings.loadWithOverviewMode = true
                settings.setSupportZoom(false)
                // Pages are always fetched from the network, never from the cache.
                settings.cacheMode = WebSettings.LOAD_NO_CACHE
                settings.allowFileAccess = true
                settings.javaScriptCanOpenWindowsAutomatically = true
                settings.loadsImagesAutomatically = true
                settings.defaultTextEncodingName = "utf-8"
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                settings.domStorageEnabled = true
            }
            web.webChromeClient = WebChromeClient()
            // siteUrl is forced non-null, so a missing Navigation or URL throws here and the
            // activity fails to open.
            web.loadUrl(navigation?.siteUrl!!)
            // Page script reaches the bridge as window.android, e.g.
            // android.invokeSimulEvent(jsonText).
            web.addJavascriptInterface(JavascriptBridge(this@BannerH5Activity), "android")
            web.webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // Only pages that match siteUrl's scheme, host and port receive the headers,
                    // which can include the access token.
                    if (isSiteOrigin(url)) {
                        // The getUserHeaders && guard keeps a page without that function from
                        // throwing. The JSONObject is inlined as a JSON object literal, and the
                        // callback ignores the result.
                        view!!.evaluateJavascript("javascript: getUserHeaders && getUserHeaders(${buildHeaders()})",
                            ValueCallback<String> {}
                        )
                    }
                }
            }
        }

    }

    /**
     * Inner class, so it can write eventType, h5Data and shareTarget and call sendToWeChat on the
     * enclosing activity. onCreate passes that same activity as hostActivity.
     */
    inner class JavascriptBridge(private val hostActivity: Activity) {

        /**
         * Called by the page with a JSON payload holding an "event" type and its "data".
         */
        @JavascriptInterface
        fun invokeSimulEvent(param: String) {
            Logger.d(param)
            try {
                // A parse failure, a missing "data" object or a throw inside any branch is caught
                // at the end and only logged.
                JSON.parseObject(param).let { payload ->
                    if (payload.containsKey("event")) {
                        // An unknown event, or a payload without "event", does nothing.
                        val event = payload.getString("event")

                        val eventBody = payload.getJSONObject("data")
                        // Codes may arrive as digits or names: "1"/"UPLOAD", "2"/"SAVEIMAGE" and
                        // "3"/"NAVIGATE" reach the same branches, while "4", "5" and "6" have
                        // digits only.
                        when (event) {
                            "1", "UPLOAD" -> {
                                val publishEvent = JSON.parseObject(eventBody.toJSONString(), PublishEvent::class.java)
                                val hashTagName = publishEvent.uploadText
                                // With no hash tag text, the feeling screen opens with no extra.
                                // Otherwise one leading # is removed, e.g. "#music" gives the tag
                                // name "music".
                                if (hashTagName.isNullOrBlank()) {
                                    val intent = Intent(hostActivity, PublishFeelingActivity::class.java)
                                    hostActivity.startActivity(intent)
                                } else {
                                    val hashTag = HashTag(null, hashTagName.removePrefix("#"), null)
                                    val user = LoginAccountPrefs.getUser()
                                    // Only a logged-in user whose type is 0 gets the feeling
                                    // screen. Any other type, or no user at all, gets the post
                                    // screen.
                                    if (user != null && user.type == 0) {
                                        Intent(hostActivity, PublishFeelingActivity::class.java).apply {
                                            putExtra("hash_tag", hashTag)
                                        }.also { intent ->
                                            hostActivity.startActivity(intent)
                                        }
                                    } else {
                                        Intent(hostActivity, PublishPostActivity::class.java).apply {
                                            putExtra("hash_tag", hashTag)
                                        }.also { intent ->
                                            hostActivity.startActivity(intent)
                                        }
                                    }
                                }
                            }
                            "2", "SAVEIMAGE" -> {
                                val saveImageEvent = JSON.parseObject(eventBody.toJSONString(), SaveImageEvent::class.java)
                                // The file goes in the root of external storage, named from the
                                // current time as yyyyMMddHHmmss plus ".jpeg", so two saves in the
                                // same second share a name.
                                val path = Environment.getExternalStorageDirectory().toString()
                                val date = Date(System.currentTimeMillis())
                                val format = SimpleDateFormat("yyyyMMddHHmmss").format(date)
                                val image = File(path, "$format.jpeg")
                                // Only a leading "data:image/png;base64," prefix is stripped; any
                                // other prefix is passed to the decoder as it is.
                                val result = FileUtil.saveBase64Image(saveImageEvent.imageUrl?.replace("data:image/png;base64,", ""), image)
                                this@BannerH5Activity.prepare()
                                // The file is copied into the system image store only when writing
                                // succeeded; the toast reports either outcome.
                                if (result) MediaStore.Images.Media.insertImage(contentResolver, image.absolutePath, image.name, "我的现场人生")

                                Toast.makeText(hostActivity, if (result) "保存成功" else "保存失败", Toast.LENGTH_SHORT)
                                    .show()
                            }
                            "3", "NAVIGATE" -> {
                                // A null parse result skips routing; otherwise NavigationRouter
                                // decides where the target leads.
                                JSON.parseObject(eventBody.toJSONString(), Navigation::class.java)?.also { nav ->
                                    NavigationRouter.navigate(hostActivity, nav)
                                }
                            }
                            "4", "6" -> {
                                // These two fields feed the toolbar share handler, which acts only
                                // on these two codes.
                                eventType = event
                                h5Data = JSON.parseObject(eventBody.toJSONString(), H5Data::class.java)
                                Logger.d(h5Data)

                                // Menu changes run on the UI thread; the item is shown only if
                                // parsing produced data.
                                runOnUiThread { shareMenuItem?.isVisible = h5Data != null }
                            }
                            "5" -> {
                                // Shares at once, chosen by the data's "to" field; any other
                                // value, or none, does nothing. This also replaces h5Data, which a
                                // later share-item click uses with the old eventType.
                                h5Data = JSON.parseObject(eventBody.toJSONString(), H5Data::class.java)
                                Logger.d(h5Data)
                                h5Data?.to?.also { sendTo ->
                                    when (sendTo) {
                                        "WechatTimeline" -> {
                                            // This branch and the friend branch build the same
                                            // message and differ only in the flag passed to
                                            // sendToWeChat: false here, true there.
                                            val wxPage = WXWebpageObject().apply {
                                                webpageUrl = h5Data?.url
                                            }
                                            val message = WXMediaMessage(wxPage).apply {
                                                title = h5Data?.title
                                                description = h5Data?.introduction
                                            }

                                            this@BannerH5Activity.prepare()
                                            // The loading indicator stays up until sendToWeChat
                                            // dismisses it.
                                            LoadingHelper.show(this@BannerH5Activity, "")
                                            runOnUiThread {
                                                // The same size string is used for both width and
                                                // height of the thumbnail URL.
                                                val size = "${DimenUtils.toDimenString(80)}x${DimenUtils.toDimenString(80)}"
                                                // Without a cover URL the message is sent at once
                                                // with no thumbnail.
                                                val cover = h5Data?.coverUrl ?: return@runOnUiThread sendToWeChat(message, false)
                                                // The target is stored in shareTarget before loading
                                                // starts, because the argument is evaluated before
                                                // into() runs.
                                                Picasso.get()
                                                    .load(cover.buildThumbnailUrl(size, size))
                                                    .into(object : Target {
                                                        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                                                            Logger.d("获取到的图片宽度为${bitmap?.width}, 高度为${bitmap?.height}")
                                                            // The compressed bytes become the message thumbnail;
                                                            // the log shows their size in whole KB, e.g. 20480
                                                            // bytes logs 20KB.
                                                            val thumb = BitmapCompressor.compressBelow32k(bitmap, false)
                                                            Logger.d("压缩后图片的大小${thumb.size / 1024}KB ")
                                                            message.thumbData = thumb
                                                            sendToWeChat(message, false)
                                                        }

                                                        // A failed thumbnail load still sends the share,
                                                        // just without a thumbnail.
                                                        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                                                            sendToWeChat(message, false)
                                                        }

                                                        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

                                                        }
                                                    }.also { shareTarget = it })
                                            }
                                        }
                                        "WechatFriend" -> {

                                            val wxPage = WXWebpageObject().apply {
                                                webpageUrl = h5Data?.url
                                            }
                                            val message = WXMediaMessage(wxPage).apply {
                                                title = h5Data?.title
                                                description = h5Data?.introduction
                                            }

                                            this@BannerH5Activity.prepare()
                                            LoadingHelper.show(this@BannerH5Activity, "")
                                            runOnUiThread {
                                                val size = "${DimenUtils.toDimenString(80)}x${DimenUtils.toDimenString(80)}"
                                                // Without a cover URL the message goes to a chat at
                                                // once with no thumbnail.
                                                val cover = h5Data?.coverUrl ?: return@runOnUiThread sendToWeChat(message, true)
                                                Picasso.get()
                                                    .load(cover.buildThumbnailUrl(size, size))
                                                    .into(object : Target {
                                                        // Same handling as the timeline branch; only the
                                                        // scene flag passed to sendToWeChat differs.
                                                        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                                                            Logger.d("获取到的图片宽度为${bitmap?.width}, 高度为${bitmap?.height}")
                                                            val thumb = BitmapCompressor.compressBelow32k(bitmap, false)
                                                            Logger.d("压缩后图片的大小${thumb.size / 1024}KB ")
                                                            message.thumbData = thumb
                                                            sendToWeChat(message, true)
                                                        }

                                                        // A failed load still sends the chat share without a
                                                        // thumbnail.
                                                        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                                                            sendToWeChat(message, true)
                                                        }

                                                        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

                                                        }
                                                    }.also { shareTarget = it })
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // The page gets no reply on failure; the error appears only in the log.
                Logger.d(e.message.toString())
            }
        }
    }

    /**
     * Path and query are ignored, so any page on the site's scheme, host and port matches, while
     * the same host over another scheme or port does not. A null page URL or a missing siteUrl
     * gives false.
     */
    private fun isSiteOrigin(url: String?): Boolean {
        val page = Uri.parse(url ?: return false)
        val site = Uri.parse(navigation?.siteUrl ?: return false)
        return page.scheme == site.scheme && page.host == site.host && page.port == site.port
    }

    /**
     * true selects a chat session and false the timeline. The loading indicator from the share
     * branches is dismissed just before the request is sent.
     */
    private fun sendToWeChat(wxMediaMessage: WXMediaMessage, isSceneSession: Boolean) {
        SendMessageToWX.Req().also { req ->
            req.transaction = buildTransactionId("webPage")
            req.message = wxMediaMessage
            req.scene = if (isSceneSession) {
                SendMessageToWX.Req.WXSceneSession
            } else {
                SendMessageToWX.Req.WXSceneTimeline
            }
            LoadingHelper.dismiss()
            wxApi.sendReq(req)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the WebView once the activity is being destroyed.
        findViewById<WebView>(R.id.web_view).destroy()
    }

}
