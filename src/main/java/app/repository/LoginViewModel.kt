/*
 * Sends login, account binding, verification-code, logout and account-cancel requests, passing
 * each ApiService call and the caller's ResultCallback to the inherited execute or executeData.
 * Methods with parameters build a fastjson JSONObject, serialize it and wrap it with the media
 * type from JsonMedia. cancelAccount, logout and sendVerifyCode send no JSON body. The class keeps
 * no state of its own, so it enforces no call order; any sequence, such as requesting a code
 * before a phone login, is up to the caller and the server.
 */
package app.repository

import android.text.TextUtils
import app.common.arch.mvvm.ApiRequester
import app.common.arch.mvvm.ResultCallback
import app.common.arch.mvvm.ViewCallback
import com.alibaba.fastjson.JSONObject
import com.fenlatro.simul.model.LoginData
import com.fenlatro.simul.model.Msg
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 登录相关的网络请求
 */
class LoginViewModel(baseViewModelEvent: ViewCallback) : ApiRequester(baseViewModelEvent) {

    /**
     * 第三方登录
     */
    fun loginWithThirdParty(
        authorizationCode: String,
        platform: String,
        iv: String?,
        userEncryptrfData: String?,
        callback: ResultCallback<LoginData>
    ) {
        val params = JSONObject()
        params.put("authorizationCode", authorizationCode)
        params.put("platform", platform)
        // TextUtils.isEmpty is true for both null and "", so either value leaves the iv key out of
        // the body instead of sending it empty; userEncryptrfData below follows the same rule.
        if (!TextUtils.isEmpty(iv)) {
            params.put("iv", iv)
        }
        if (!TextUtils.isEmpty(userEncryptrfData)) {
            params.put("userEncryptrfData", userEncryptrfData)
        }
        val body = params.toString().toRequestBody(JsonMedia.getJsonMediaType())
        execute(getApiService().authorize(body), callback)
    }

    /**
     * 密码登录
     */
    fun loginWithPassword(username: String, psw: String, callback: ResultCallback<LoginData>) {
        val params = JSONObject()
        params.put("username", username)
        // The password is put into the body as passed in; this method does not transform it.
        params.put("psw", psw)
        val body = params.toString().toRequestBody(JsonMedia.getJsonMediaType())
        execute(getApiService().loginWithBusiness(body), callback)
    }

    /**
     * 验证码登录
     */
    fun loginWithPhone(
        areaCode: String,
        phone: String,
        verifyCode: String,
        forceBindWx: Int,
        callback: ResultCallback<LoginData>
    ) {
        val params = JSONObject()
        params.put("areaCode", areaCode)
        params.put("phone", phone)
        params.put("verifyCode", verifyCode)
        // forceBindWx is put as an Int, so it serializes as a JSON number, for example
        // "forceBindWx":1, not as a string.
        params.put("forceBindWx", forceBindWx)
        val body = params.toString().toRequestBody(JsonMedia.getJsonMediaType())
        execute(getApiService().bindPhone(body), callback)
    }

    /**
     * 绑定第三方账号
     */
    fun bindThirdParty(
        authorizationCode: String,
        platform: String,
        iv: String?,
        userEncryptrfData: String?,
        callback: ResultCallback<LoginData>
    ) {
        val params = JSONObject()
        params.put("authorizationCode", authorizationCode)
        params.put("platform", platform)
        if (!TextUtils.isEmpty(iv)) {
            params.put("iv", iv)
        }
        if (!TextUtils.isEmpty(userEncryptrfData)) {
            params.put("userEncryptrfData", userEncryptrfData)
        }
        val body = params.toString().toRequestBody(JsonMedia.getJsonMediaType())
        // The body is built exactly as in loginWithThirdParty; only the endpoint differs, bindWx
        // here against authorize there.
        execute(getApiService().bindWx(body), callback)
    }

    /**
     * 注销账号
     */
    fun cancelAccount(callback: ResultCallback<Msg>) {
        // cancelAccount and logout take no arguments and send no body, and both go through
        // executeData rather than execute.
        executeData(getApiService().cancelAccount(), callback)
    }

    /**
     * 发送验证码
     */
    fun sendVerifyCode(areaCode: String, phone: String, type: String, callback: ResultCallback<Msg>) {
        // These values go to getVerifyCode as separate arguments, not as a JSON body.
        execute(getApiService().getVerifyCode(areaCode, phone, type), callback)
    }

    /**
     * 退出登录
     */
    fun logout(callback: ResultCallback<Msg>) {
        executeData(getApiService().logout(), callback)
    }

    /**
     * 验证码登录,带附加参数
     */
    fun loginWithPhoneAndCode(
        areaCode: String,
        phone: String,
        verifyCode: String,
        forceBindWx: Int,
        extra: String?,
        callback: ResultCallback<LoginData>
    ) {
        val params = JSONObject()
        params.put("areaCode", areaCode)
        params.put("phone", phone)
        params.put("verifyCode", verifyCode)
        params.put("forceBindWx", forceBindWx)
        // The body matches loginWithPhone field for field; this variant differs by calling
        // registUser and by passing extra.
        val body = params.toString().toRequestBody(JsonMedia.getJsonMediaType())
        // extra goes to registUser as its own argument next to the body and may be null.
        execute(getApiService().registUser(body, extra), callback)
    }
}
