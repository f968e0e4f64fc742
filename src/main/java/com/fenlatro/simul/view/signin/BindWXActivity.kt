/*
 * Offers to link a WeChat account through the WeChat open SDK, or to skip linking. On creation it
 * posts a FinishPageEvent, reads the Action from the intent and registers the app with WeChat, and
 * a broadcast receiver registers it again whenever WeChat sends its refresh action. The bind
 * button sends a snsapi_userinfo auth request whose state carries the lowercased action type.
 * Skipping goes to tag selection when the stored user has no tags and to the main screen
 * otherwise.
 */
package com.fenlatro.simul.view.signin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import app.event.FinishPageEvent
import app.storage.LoginAccountPrefs
import app.util.ToastUtils
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.Action
import com.fenlatro.simul.view.main.MainActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.android.synthetic.main.activity_bind_wechat.*
import org.greenrobot.eventbus.EventBus
import java.util.Locale

class BindWXActivity : BaseActivity() {
    private var action: Action? = null
    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_wechat)
        EventBus.getDefault().post(FinishPageEvent(0, null))
        action = intent.getParcelableExtra<Action>("action")
        // initWxApi at the end of onCreate replaces this instance with one created with the check
        // flag set to true.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false)
        bind_button.setOnClickListener {
            if (!api.isWXAppInstalled) {
                ToastUtils.showToast("请先安装微信客户端")
            } else {
                api.registerApp("YOUR_WECHAT_APP_ID")
                val req = SendAuth.Req()
                req.scope = "snsapi_userinfo"
                // For example, type "REGIST" gives "from_phone_regist", and a null action gives
                // "from_phone_null"; the state comes back with the auth response, so the flow that
                // started it can be told apart.
                req.state = "from_phone_${action?.type?.lowercase(Locale.ROOT)}"
                api.sendReq(req)
            }
        }
        skip_bind.setOnClickListener {
            val user = LoginAccountPrefs.getUser()
            // isEmpty treats a null user and null tags as empty, so both cases go to
            // SelectTagActivity.
            if (TextUtils.isEmpty(user?.tags)) {
                startActivity(
                    Intent(
                        this@BindWXActivity,
                        SelectTagActivity::class.java
                    )
                )
            } else {
                startActivity(Intent(this@BindWXActivity, MainActivity::class.java))
            }
            finish()
        }
        initWxApi()
    }

    override fun onDestroy() {
        super.onDestroy()
        // This pairs with the registerReceiver call that initWxApi makes during onCreate.
        unregisterReceiver(this.refreshReceiver)
    }

    private val refreshReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            api.registerApp("YOUR_WECHAT_APP_ID")
        }
    }

    fun initWxApi() {
        // Creating the api, registering it and then listening for WeChat's refresh broadcast keeps
        // the registration current while this page is alive.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true)
        api.registerApp("YOUR_WECHAT_APP_ID")
        registerReceiver(
            this.refreshReceiver,
            IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP")
        )
    }
}
