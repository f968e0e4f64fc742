/*
 * Hosts a remote web page in a WebView and lets that page trigger native actions. onCreate styles
 * the toolbar, sets up the WebView, loads an address read from stored preferences and registers
 * JsBridge under the name "android". After each page load, the WebViewClient pushes the current
 * user's id and type into the page through its getUserInfo function. The page calls back with JSON
 * strings naming an event, which JsBridge routes to image saving, in-app navigation, a publish
 * screen chosen by user type, or storage into h5Data.
 */
package com.fenlatro.simul.view.common

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.H5Data
import com.fenlatro.simul.model.Navigation
import com.fenlatro.simul.model.PublishEvent
import com.fenlatro.simul.model.SaveImageEvent
import com.fenlatro.simul.model.Tag
import com.fenlatro.simul.view.publish.PublishFeelingActivity
import com.fenlatro.simul.view.publish.PublishPostActivity
import app.storage.LoginAccountPrefs
import app.storage.SimulDataPrefs
import app.util.FileUtils as FileUtil
import app.util.NavigationRouter
import com.orhanobut.logger.Logger
import androidx.core.content.ContextCompat

class SimulProH5Activity: BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        findViewById<Toolbar>(R.id.tool_bar).also {
            initStatusBar()
            it.navigationIcon = ContextCompat.getDrawable(this@SimulProH5Activity, R.drawable.icon_title_bar_back)
            it.setNavigationOnClickListener { finish() }
            it.title = "同感Pro"
        }

        findViewById<WebView>(R.id.web_view).also {
            it.settings.apply {
                // Appends "/simul" to the default user agent, so every request and the page's own
                // scripts see that marker.
                userAgentString = "$userAgentString/simul"
                javaScriptEnabled = true
                javaScriptCanOpenWindowsAutomatically = true
                useWideViewPort = true
                loadWithOverviewMode = true
                setSupportZoom(false)
                // Always fetches from the network and never from the HTTP cache.
                cacheMode = WebSettings.LOAD_NO_CACHE
                allowFileAccess = true
                javaScriptCanOpenWindowsAutomatically = true
                loadsImagesAutomatically = true
                defaultTextEncodingName = "utf-8"
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                domStorageEnabled = true
            }
            it.webChromeClient = WebChromeClient()
            // The address is stored under "app.login.pro.url". Pages then reach the bridge as
            // window.android.invokeSimulEvent(json).
            it.loadUrl(SimulDataPrefs.getString("app.login.pro.url"))
            it.addJavascriptInterface(JsBridge(this), "android")

            it.webViewClient = object : WebViewClient() {
                // Runs after every finished page load, including navigations inside the WebView,
                // so the user info is sent again each time.
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)

                    // Hands the logged-in user's id and type to the page
                    view?.evaluateJavascript(
                            "javascript: getUserInfo(" + getUserInfoJson() + ")"
                    ) {}
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // The WebView is destroyed after super and must not be used afterwards.
        findViewById<WebView>(R.id.web_view).also {
            it.destroy()
        }
    }

    inner class JsBridge(val activity: Activity) {
        /**
         * Expects a string such as {"event":"UPLOAD","data":{...}}. Each action takes a numeric
         * code or a name, except "4", which has only the code. Unknown events, and messages
         * without "event", are ignored.
         */
        @JavascriptInterface
        fun invokeSimulEvent(data: String) {
            Logger.d(data)
            try {
                val jsonObject = JSON.parseObject(data)
                if (!jsonObject.containsKey("event")) {
                    return
                }

                val event = jsonObject.getString("event")
                val eventData = jsonObject.getJSONObject("data")

                when (event) {
                    "1", "UPLOAD" -> {
                        upload(eventData)
                    }

                    "2", "SAVEIMAGE" -> {
                        saveImage(eventData)
                    }

                    "3", "NAVIGATE" -> {
                        navigate(eventData)
                    }

                    "4" -> {
                        // Copies the payload into h5Data by serialising it again and binding the
                        // result to H5Data.
                        h5Data = JSON.parseObject(eventData.toJSONString(), H5Data::class.java)

                        Logger.d(h5Data)
                    }
                }
            } catch (e: Exception) {
                // Any parse failure ends here and is only logged, including a missing "data"
                // object that reaches a branch. Nothing is reported back to the page.
                Logger.d(e.message.toString())
            }
        }

        private fun saveImage(eventData: JSONObject) {
            val event = JSON.parseObject(eventData.toJSONString(), SaveImageEvent::class.java)
            // Strips only the PNG data-URL prefix, so "data:image/png;base64,iVBOR..." becomes
            // "iVBOR...". Any other prefix is passed on unchanged.
            val base64Data = event.imageUrl?.replace("data:image/png;base64,", "")

            val result = FileUtil.saveBase64Image(base64Data)

            Toast.makeText(
                    activity,
                    if (result) {
                        "保存成功"
                    } else "保存失败",
                    Toast.LENGTH_SHORT
            ).show()
        }

        private fun navigate(eventData: JSONObject) {
            val navigation = JSON.parseObject(eventData.toJSONString(), Navigation::class.java)
            // A payload that parses to null triggers no navigation.
            navigation?.also {
                NavigationRouter.navigate(activity, it)
            }
        }

        private fun upload(eventData: JSONObject) {
            val event = JSON.parseObject(eventData.toJSONString(), PublishEvent::class.java)
            // The hashtag text loses one leading "#", so "#travel" becomes "travel".
            val hashTag = Tag(
                    null,
                    event.uploadText?.removePrefix("#"),
                    null
            )

            // Users of type 0 go to PublishFeelingActivity and the method returns early. Any other
            // type, or no logged-in user, falls through to PublishPostActivity. Both screens
            // receive the tag under "hash_tag".
            LoginAccountPrefs.getUser()?.also {
                if (it.type == 0) {
                    val intent = Intent(activity, PublishFeelingActivity::class.java)
                    intent.putExtra("hash_tag", hashTag)
                    activity.startActivity(intent)
                    return
                }
            }

            val intent = Intent(activity, PublishPostActivity::class.java)
            intent.putExtra("hash_tag", hashTag)
            activity.startActivity(intent)
        }
    }

    /**
     * Holds the last payload sent with event "4" and stays null until the page sends one.
     */
    private var h5Data: H5Data? = null

    /** The status bar takes the toolbar's white, its icons dark (BaseActivity sets the light flag). */
    private fun initStatusBar() {
        window.statusBarColor = android.graphics.Color.WHITE
    }

    /**
     * Both values are null when no user is logged in. Concatenated into the script, the object
     * becomes its JSON text; for example, id 42 and type 0 give an object literal with userId 42
     * and userType 0.
     */
    fun getUserInfoJson(): JSONObject {
        val body = JSONObject()
        body["userId"] = LoginAccountPrefs.getUser()?.id
        body["userType"] = LoginAccountPrefs.getUser()?.type

        return body
    }
}
