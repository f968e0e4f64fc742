/*
 * Shows a text block of type 1, 2 or 3 for a given id inside a WebView, titled by its type. launch
 * passes type and id as extras, onCreate reads them and asks ProfileViewModel to load the string,
 * and the observer set up in getViewModel wraps the result in an HTML page. Errors go to
 * BIntroErrorObserver.
 */
package com.fenlatro.simul.view.common

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Observer
import app.core.viewmodel.EventViewModel
import app.viewmodel.ProfileViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import kotlinx.android.synthetic.main.activity_b_intro.*

class BIntroActivity : BaseActivity() {

    companion object {
        @JvmStatic
        fun launch(context: Context?, id: String, type: Int) {
            val intent = Intent(context, BIntroActivity::class.java)
            intent.putExtra("type", type)
            intent.putExtra("id", id)
            context?.startActivity(intent)
        }
    }

    private var type: Int = 0
    private var id: String? = null
    private lateinit var userViewModel: ProfileViewModel

    override fun getViewModel(): EventViewModel? {
        userViewModel = obtainViewModel(ProfileViewModel::class.java)
        userViewModel.getStringResult().observe(this, Observer<String> {
            // The loaded string goes in as the raw HTML body, under a viewport tag that fixes the
            // scale to the device width and turns off zoom.
            val html = """
                        <!DOCTYPE html>
                        <html>
                            <header>
                                <meta name="viewport" content="width=device-width,initial-scale=1.0,maximum-scale=1.0,user-scalable=0">
                            </header>
                            <body>
                                $it
                            </body>
                        </html>
                    """.trimIndent()
            // No base URL is given, and the text is decoded as UTF-8.
            web_view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
        })
        userViewModel.getErrors().observe(this, BIntroErrorObserver)
        return userViewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_b_intro)
        tool_bar.setNavigationOnClickListener { finish() }
        val webSettings = web_view.settings
        web_view.isVerticalScrollBarEnabled = true
        web_view.isHorizontalScrollBarEnabled = false
        webSettings.loadWithOverviewMode = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.javaScriptEnabled = true
        // type defaults to 0, which falls to the else branch: only the title is set and nothing is
        // loaded.
        type = intent.getIntExtra("type", 0)
        id = intent.getStringExtra("id")
        when (type) {
            1 -> {
                tool_bar.title = "关于Ta"
                // id is forced non-null for types 1 to 3, so launching one of these without an id
                // throws.
                userViewModel.loadStringById(1, id!!)
            }
            2 -> {
                tool_bar.title = "关于这里"
                userViewModel.loadStringById(2, id!!)
            }
            3 -> {
                tool_bar.title = "关于更多TA们"
                userViewModel.loadStringById(3, id!!)
            }
            else -> {
                tool_bar.title = "关于"
            }
        }
    }
}
