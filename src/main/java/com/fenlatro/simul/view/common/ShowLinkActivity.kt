package com.fenlatro.simul.view.common

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.fenlatro.simul.common.view.BaseActivity

/**
 * Shows the web page of the "link" extra under the "title" extra (PayOrderActivity opens it for the
 * purchase terms).
 */
class ShowLinkActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("title")
        setContentView(WebView(this).apply {
            webViewClient = WebViewClient()
            intent.getStringExtra("link")?.let { loadUrl(it) }
        })
    }
}
