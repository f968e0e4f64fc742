/*
 * Loads the URL from the page_path extra into a WebView with JavaScript on, under a toolbar whose
 * back arrow finishes the activity.
 */
package com.fenlatro.simul.view.wallet

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.widget.Toolbar
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity

/**
 * Shows the withdrawal agreement or the withdrawal explanation page whose URL comes in the
 * "page_path" extra (WalletActivity).
 */
class WithdrawAgreementActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw_agreement)
        findViewById<Toolbar>(R.id.tool_bar).run {
            title = "提现说明"
            setNavigationOnClickListener { finish() }
        }
        findViewById<WebView>(R.id.web_view).run {
            settings.javaScriptEnabled = true
            // With a WebViewClient set, links open inside this WebView instead of going to a
            // browser.
            webViewClient = WebViewClient()
            // Without the extra nothing is loaded and the page stays blank.
            intent.getStringExtra("page_path")?.let { loadUrl(it) }
        }
    }

    override fun onDestroy() {
        findViewById<WebView>(R.id.web_view).destroy()
        super.onDestroy()
    }
}
