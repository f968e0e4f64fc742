/*
 * Runs the sign-in screen, which offers three ways to log in: account and password, an SMS code
 * sent to a phone number with a chosen area code, and WeChat authorization through the OpenSDK.
 * getViewModel hooks observers to a LoginViewModel. When a code has been sent, they open
 * SubmitVerifyCodeActivity. When a login succeeds, they store the user and token and open
 * MainActivity. onCreate wires the click handlers, sets the default area code and registers with
 * EventBus and a broadcast receiver, and onDestroy releases both registrations.
 */
package com.fenlatro.simul.view.signin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextPaint
import android.text.TextUtils
import android.view.View

import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.LoginData
import com.fenlatro.simul.model.Msg
import com.fenlatro.simul.view.main.MainActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer

import app.core.viewmodel.EventViewModel
import app.event.FinishPageEvent
import app.storage.LoginAccountPrefs
import app.common.arch.mvvm.ApiException
import app.util.ToastUtils
import app.viewmodel.LoginViewModel

import kotlinx.android.synthetic.main.activity_sign_in.*

import org.greenrobot.eventbus.EventBus

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * @description: 登录页面
 */
class SignInActivity : BaseActivity() {

    /**
     * Assigned only in getViewModel, and the busi_login and send_check_code handlers call into it,
     * so getViewModel must have run before either button is clicked.
     */
    private lateinit var accountViewModel: LoginViewModel

    override fun getViewModel(): EventViewModel {
        accountViewModel = obtainViewModel(LoginViewModel::class.java)
        // Each msg emission is treated as a sent code: after the toast it opens the verify-code
        // screen, with the mobile text read from the field at the moment the message arrives.
        accountViewModel.msg.observe(this, Observer<Msg> {
            ToastUtils.showToast(it.msg.toString())
            val intent = Intent(this, SubmitVerifyCodeActivity::class.java)
            intent.putExtra("mobile",mobile.text.toString())
            intent.putExtra("area_code",areaCode)
            startActivity(intent)
        })
        // Login counts as successful only when both a user and a non-empty token come back;
        // otherwise a toast is shown and the screen stays open.
        accountViewModel.loginData.observe(this, Observer<LoginData> {
            if (it.user != null) {
                val userInfo = it.user
                LoginAccountPrefs.setUser(userInfo)
                if (!TextUtils.isEmpty(it.token)) {
                    // Stores the token under the user id and records that id as the current login.
                    LoginAccountPrefs.put(it.user?.id!!, it.token!!)
                    LoginAccountPrefs.put("current_login", it.user?.id!!)
                    // Keeps the saved accounts most-recent-first: removing an equal entry before
                    // inserting at index 0 avoids duplicates, so [B, A] becomes [A, B] after
                    // logging in as A.
                    val users = LoginAccountPrefs.getUsers("login_account")
                    if (users.contains(it.user)) {
                        users.remove(it.user)
                    }
                    users.add(0, it.user!!)
                    LoginAccountPrefs.putUsers("login_account", users)
                    // finish takes the sign-in screen off the back stack, so pressing back in
                    // MainActivity does not return here.
                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                } else {
                    ToastUtils.showToast("登录接口没有返回token")
                }
            } else {
                ToastUtils.showToast("登录接口没有返回用户信息")
            }
        })
        accountViewModel.error.observe(this, MessageObserver)
        return accountViewModel
    }

    /**
     * A stateless singleton shared by every instance of this activity; it shows the exception
     * message as a toast.
     */
    object MessageObserver : Observer<ApiException> {
        override fun onChanged(t: ApiException) {
            ToastUtils.showToast(t.message.toString())
        }

    }

    /**
     * Set to "86" in onCreate and changed by the area code dialog; it is sent with the code
     * request and passed to both verify screens.
     */
    private lateinit var areaCode: String

    /**
     * Lets other screens close this one by posting a FinishPageEvent; it is delivered on the main
     * thread because finish acts on the UI.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun finishPageEvent(event: FinishPageEvent) {
        finish()
    }

    private lateinit var api: IWXAPI

    /**
     * Registers the app id with the WeChat client again whenever the SDK refresh broadcast
     * arrives.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            api.registerApp("YOUR_WECHAT_APP_ID")
        }
    }

    /**
     * Replaces the api created in onCreate with one whose last argument is true, registers the app
     * id, and listens for the refresh action so registration is repeated.
     */
    private fun initWechatApi() {
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true)
        api.registerApp("YOUR_WECHAT_APP_ID")
        registerReceiver(broadcastReceiver, IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)
        EventBus.getDefault().register(this)
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false)
        initWechatApi()
        back_image.setOnClickListener {
            finish()
        }

        // Sends a SendAuth request with the snsapi_userinfo scope and a fixed state string;
        // nothing in this class receives the response.
        wechat_login_button.setOnClickListener{
            if (!api.isWXAppInstalled) {
                ToastUtils.showToast("请先安装微信")
            } else {
                api.registerApp("YOUR_WECHAT_APP_ID")
                val req = SendAuth.Req()
                req.scope = "snsapi_userinfo"
                req.state = "from_wx_login"
                api.sendReq(req)
            }
        }

        // Whether user_login_layout is visible decides which of the two layouts is shown next, and
        // the label then names the other one.
        login_type.setOnClickListener {
            if (user_login_layout.visibility == View.VISIBLE) {
                user_login_layout.visibility = View.GONE
                busi_login_layout.visibility = View.VISIBLE
                login_type.text = "切换至普通用户登录"
            } else {
                user_login_layout.visibility = View.VISIBLE
                busi_login_layout.visibility = View.GONE
                login_type.text = "切换至艺术家/场地/品牌登录"
            }
        }
        busi_login.setOnClickListener {
            // Rejects an empty account or password before the view model is called.
            if (TextUtils.isEmpty(account_text.editableText) || TextUtils.isEmpty(password_text.editableText)) {
                ToastUtils.showToast("账号或密码不能为空")
                return@setOnClickListener
            }
            accountViewModel.loginWithPassword(account_text.editableText.toString(),password_text.editableText.toString())
        }
        areaCode = "86"
        // The dialog index maps to a code: 0→86, 1→852, 2→853, 3→886, and any other index falls
        // back to 86. The label then shows the code with a plus sign, e.g. "+852".
        area_code_text.setOnClickListener {
            val areaCodes = resources.getStringArray(R.array.area_code_array)
            hideKeyboard()
            AlertDialog.Builder(this).setTitle("选择国家和地区代码").setItems(areaCodes) { dialog, which ->
                when (which) {
                    0 -> {
                        areaCode = "86"
                    }
                    1 -> {
                        areaCode = "852"
                    }
                    2 -> {
                        areaCode = "853"
                    }
                    3 -> {
                        areaCode = "886"
                    }
                    else -> {
                        areaCode = "86"
                    }
                }
                area_code_text.text = "+" + areaCode
            }.show()
        }

        send_check_code.setOnClickListener {
            if (TextUtils.isEmpty(mobile.text)) {
                ToastUtils.showToast("手机号不能为空")
            } else {
                // This exact number skips the verify-code request and opens TestLoginActivity with
                // the same area code and mobile extras.
                if(mobile.text.toString()=="19900000000"){
                    hideKeyboard()
                    val intent = Intent(this,TestLoginActivity::class.java)
                    intent.putExtra("area_code",areaCode)
                    intent.putExtra("mobile",mobile.text.toString())
                    startActivity(intent)
                }else{
                    accountViewModel.sendVerifyCode(areaCode, mobile.text.toString(), "LOGIN")
                }
            }
        }
        //设置下划线
        user_agreement.paint.flags = TextPaint.UNDERLINE_TEXT_FLAG
        //抗锯齿
        user_agreement.paint.isAntiAlias = true
        user_agreement.setOnClickListener{
            startActivity(Intent(this, UserAgreementActivity::class.java))
        }
        //设置下划线
        privacy_policy.paint.flags = TextPaint.UNDERLINE_TEXT_FLAG
        //抗锯齿
        privacy_policy.paint.isAntiAlias = true
        privacy_policy.setOnClickListener{
            startActivity(Intent(this, PrivacyPolicyActivity::class.java))
        }
    }

    /**
     * Both registrations are undone here so that neither EventBus nor the system keeps a reference
     * to the destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        unregisterReceiver(broadcastReceiver)
    }
}
