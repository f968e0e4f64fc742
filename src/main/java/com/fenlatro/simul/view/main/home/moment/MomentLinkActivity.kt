/*
 * This screen shows a Link, received as the "link" parcelable extra, in a WebView, with the link's
 * title in the toolbar and its shortUrl loaded. The WebView is set up before any URL loads:
 * JavaScript is on, pages fit the screen width, and the cache is bypassed. Its WebViewClient keeps
 * http and https navigation inside the view and hands every other scheme to external apps through
 * ACTION_VIEW. The view is destroyed along with the activity.
 */
package com.fenlatro.simul.view.main.home.moment

import android.content.Intent
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.widget.Toolbar
import app.util.log.Logger2
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.Link

class MomentLinkActivity : BaseActivity() {

    private var link: Link? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_moment_link)
        findViewById<WebView>(R.id.web_view).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.web_view).settings.useWideViewPort = true
        findViewById<WebView>(R.id.web_view).settings.loadWithOverviewMode = true // 缩放至屏幕的大小
        findViewById<WebView>(R.id.web_view).settings.cacheMode =
            WebSettings.LOAD_NO_CACHE  //不用缓存:
        findViewById<WebView>(R.id.web_view).settings.loadsImagesAutomatically = true
        findViewById<WebView>(R.id.web_view).settings.defaultTextEncodingName = "utf-8"
        findViewById<WebView>(R.id.web_view).webChromeClient = WebChromeClient()
        findViewById<WebView>(R.id.web_view).webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                Logger2.debug(request.url)
                // startActivity throws when no installed app handles the URI. The error is logged
                // and the navigation still counts as handled, so the WebView stays on its current
                // page.
                try {
                    // Non-web schemes are handed to other apps
                    if (request.url.scheme != "http" && request.url.scheme != "https") {
                        startActivity(Intent(Intent.ACTION_VIEW, request.url))
                        return true
                    }
                } catch (e: Exception) {
                    e.message?.let { Logger2.error(it) }
                    return true
                }
                // Web URLs are loaded into this same view. Returning true after loadUrl stops the
                // default handling, so the page is not loaded twice.
                view.loadUrl(request.url.toString())
                return true
            }
        }
        link = intent.getParcelableExtra("link")
        // With no link extra, nothing is loaded and the toolbar's navigation button gets no
        // listener.
        if (link != null) {
            findViewById<Toolbar>(R.id.tool_bar).title = link!!.title ?: "链接详情"
            findViewById<Toolbar>(R.id.tool_bar).setNavigationOnClickListener { finish() }
            // If shortUrl is null, the WebView stays blank.
            link!!.shortUrl?.let {
                findViewById<WebView>(R.id.web_view).loadUrl(it)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // No reference to the view is kept, so it is looked up by id again in order to release its
        // resources.
        findViewById<WebView>(R.id.web_view).destroy()
    }
}
