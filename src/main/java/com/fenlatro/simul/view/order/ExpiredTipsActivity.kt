package com.fenlatro.simul.view.order

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.widget.Toolbar
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity

/**
 * Explains why an e-ticket is past its check-in time: the page whose URL comes in the
 * "page_path" extra (TicketPagerAdapter passes the order's agreementUrl).
 */
class ExpiredTipsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_expired_tips)
        findViewById<Toolbar>(R.id.tool_bar).run {
            title = "验票时效说明"
            setNavigationOnClickListener { finish() }
        }
        findViewById<WebView>(R.id.web_view).run {
            settings.javaScriptEnabled = true
            webViewClient = WebViewClient()
            intent.getStringExtra("page_path")?.let { loadUrl(it) }
        }
    }

    override fun onDestroy() {
        findViewById<WebView>(R.id.web_view).destroy()
        super.onDestroy()
    }
}
