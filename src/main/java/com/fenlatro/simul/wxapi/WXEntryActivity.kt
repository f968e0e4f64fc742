/*
 * Receives callbacks from the WeChat SDK: login authorizations, share results and messages opened
 * from WeChat. onCreate and onNewIntent pass each incoming intent to IWXAPI.handleIntent, which
 * calls back onReq or onResp. An auth code from onResp goes to LoginViewModel, and the loginData
 * observer registered in getViewModelList stores the returned token and user in LoginAccountPrefs
 * and picks the next screen. Share results are broadcast as a ShareEvent over EventBus. Most
 * branches finish the activity once the user is routed on or a failure is reported.
 */
package com.fenlatro.simul.wxapi

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import androidx.lifecycle.Observer
import app.storage.LoginAccountPrefs
import app.core.viewmodel.EventViewModel
import app.event.ShareEvent
import app.util.ToastUtils
import app.viewmodel.LoginViewModel
import com.alibaba.fastjson.JSON
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.view.main.MainActivity
import com.fenlatro.simul.view.signin.BindPhoneActivity
import com.fenlatro.simul.view.signin.SelectTagActivity
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.orhanobut.logger.Logger
import org.greenrobot.eventbus.EventBus
import java.util.Locale

class WXEntryActivity : BaseActivity(), IWXAPIEventHandler {

    private lateinit var wxApi: IWXAPI
    private lateinit var accountViewModel: LoginViewModel

    override fun getViewModelList(): List<EventViewModel>? {
        val viewModels: MutableList<EventViewModel> = ArrayList()
        accountViewModel = obtainViewModel(LoginViewModel::class.java)
        viewModels.add(accountViewModel)
        // A non-null action selects a follow-up flow by its type, matched case-insensitively; a
        // null action is handled as a direct login.
        accountViewModel.loginData.observe(this, Observer { loginData ->
            val (token, user,action) = loginData
            if (action != null){
                // Types other than BINDPHONE and REGIST match no branch, so nothing happens and
                // the activity stays open.
                when (action.type?.uppercase(Locale.ROOT)) {
                     "BINDPHONE" -> {
                        if (user != null) {
                            LoginAccountPrefs.setUser(user)
                            if (!TextUtils.isEmpty(token)) {
                                // The token is stored under the user's id, and "current_login"
                                // points at that id.
                                LoginAccountPrefs.put(user.id!!, token!!)
                                LoginAccountPrefs.put("current_login", user.id!!)
                                // The saved account list is reordered so this user comes first: an
                                // equal entry (by User.equals) is removed before inserting at
                                // index 0, so only one copy is kept. For example, [B, A, C] with A
                                // logging in becomes [A, B, C].
                                val users = LoginAccountPrefs.getUsers("login_account")
                                if (users.contains(user)) {
                                    users.remove(user)
                                }
                                users.add(0, user)
                                LoginAccountPrefs.putUsers("login_account", users)
                                val intent = Intent(this, BindPhoneActivity::class.java)
                                intent.putExtra("action",action)
                                startActivity(intent)
                                finish()
                            } else {
                                ToastUtils.showToast("登录接口没有返回token")
                            }
                        } else {
                            ToastUtils.showToast("登录接口没有返回用户信息")
                        }
                    }
                     "REGIST" ->{
                         // Nothing is stored here; the token, which may be null or empty, is
                         // forwarded to BindPhoneActivity together with the action.
                         val intent = Intent(this, BindPhoneActivity::class.java)
                         intent.putExtra("action",action)
                         intent.putExtra("token",token)
                         startActivity(intent)
                         finish()
                    }
                }
            }else{
                if (user != null) {
                    LoginAccountPrefs.setUser(user)
                    if (!TextUtils.isEmpty(token)) {
                        LoginAccountPrefs.put(user.id!!, token!!)
                        LoginAccountPrefs.put("current_login", user.id!!)
                        val users = LoginAccountPrefs.getUsers("login_account")
                        if (users.contains(user)) {
                            users.remove(user)
                        }
                        users.add(0, user)
                        LoginAccountPrefs.putUsers("login_account", users)
                        // Users with no tags go to tag selection first; others go straight to
                        // MainActivity.
                        if(TextUtils.isEmpty(user.tags)){
                            startActivity(Intent(this@WXEntryActivity, SelectTagActivity::class.java))
                        }else{
                            startActivity(Intent(this@WXEntryActivity, MainActivity::class.java))
                        }
                        finish()
                    } else {
                        // Without a token only setUser has run. The user is still sent on
                        // according to their tags, and this activity is not finished.
                        ToastUtils.showToast("登录接口没有返回token")
                        if(TextUtils.isEmpty(user.tags)){
                            startActivity(Intent(this@WXEntryActivity, SelectTagActivity::class.java))
                        }else{
                            startActivity(Intent(this@WXEntryActivity, MainActivity::class.java))
                        }
                    }
                } else {
                    ToastUtils.showToast("登录接口没有返回用户信息")
                }
            }

        })
        // Any login API error ends the flow: its message is shown as a toast and the activity
        // closes.
        accountViewModel.error.observe(this, Observer { exception ->
            ToastUtils.showToast(exception.message.toString())
            finish()
        })
        return viewModels
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false)
        // handleIntent dispatches to onReq or onResp. Its result is logged, and any exception is
        // printed instead of crashing the activity.
        try {
            val result = wxApi.handleIntent(intent, this)
            Logger.d("result--->$result")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent current when this instance is reused, and the new intent is
        // handed to the SDK again.
        setIntent(intent)
        wxApi.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {
        // Only messages opened from WeChat are handled; other request types are ignored.
        when (req.type) {
            ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX -> {
                if (req is ShowMessageFromWX.Req) {
                    // messageExt is read as JSON, and its "g" field is passed to MainActivity. A
                    // missing "g" becomes the string "null". Parse errors are logged and close the activity.
                    val extMsg = req.message.messageExt
                    Logger.d(extMsg)
                    try {
                        val jsonObject = JSON.parseObject(extMsg)
                        val g = jsonObject["g"].toString()
                        startActivity(Intent(this, MainActivity::class.java).putExtra("g",g))
                        finish()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        finish()
                    }
                }
            }
            else -> {}
        }
    }

    override fun onResp(resp: BaseResp) {
        Logger.d("${resp.type} : ${resp.errCode} : ${resp.errStr}")
        // Only auth responses and share-to-WeChat responses are handled; any other type is just
        // logged above and leaves the activity open.
        when (resp.type) {
            ConstantsAPI.COMMAND_SENDAUTH -> {
                when (resp.errCode) {
                    BaseResp.ErrCode.ERR_OK -> {
                        val authResp = resp as SendAuth.Resp
                        val code = authResp.code
                        val state = authResp.state
                        Logger.d("state:$state")
                        // The state string set when the auth request was sent tells which flow
                        // started it. "from_wx_login" logs in with the code, while
                        // "from_phone_bindwx" uses loginWithPlatformToken; either result arrives
                        // in the loginData observer. An unknown state only shows a toast and
                        // leaves the activity open.
                        when (state){
                            "from_wx_login" ->{
                                accountViewModel.loginWithPlatform(code,"Android")
                            }
                            "from_phone_bindwx" ->{
                                accountViewModel.loginWithPlatformToken(code,"Android")
                            }else ->{
                                ToastUtils.showToast("未知state:$state")
                            }
                        }
                    }
                    // Cancellation and failures show a toast and close the activity without
                    // calling the view model.
                    BaseResp.ErrCode.ERR_USER_CANCEL -> {
                        ToastUtils.showToast("用户取消授权")
                        finish()
                    }
                    BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                        ToastUtils.showToast("认证失败")
                        finish()
                    }
                    BaseResp.ErrCode.ERR_SENT_FAILED -> {
                        ToastUtils.showToast("发送失败")
                        finish()
                    }
                    else -> {
                        ToastUtils.showToast("其他错误${resp.errCode}")
                        finish()
                    }
                }
            }
            ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX -> {
                when (resp.errCode) {
                    // Every share outcome posts the same ShareEvent(0, null), so the event is
                    // identical whether the share succeeded or not; only the non-success cases
                    // also show a toast.
                    BaseResp.ErrCode.ERR_OK -> {
                        EventBus.getDefault().post(ShareEvent(0,null))
                        finish()
                    }
                    BaseResp.ErrCode.ERR_USER_CANCEL -> {
                        ToastUtils.showToast("用户取消分享")
                        EventBus.getDefault().post(ShareEvent(0,null))
                        finish()
                    }
                    BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                        ToastUtils.showToast("认证失败")
                        EventBus.getDefault().post(ShareEvent(0,null))
                        finish()
                    }
                    else -> {
                        ToastUtils.showToast("分享错误码:${resp.errCode}")
                        EventBus.getDefault().post(ShareEvent(0,null))
                        finish()
                    }
                }
            }
            else -> {}
        }
    }
}
