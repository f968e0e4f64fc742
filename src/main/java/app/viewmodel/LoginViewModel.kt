/*
 * Bridges the login screens to an authentication repository: each method forwards its arguments
 * and maps the two callback outcomes onto LiveData. The five login methods post a LoginData to
 * loginData. sendVerifyCode, checkSession and logout post a Msg to msg, and every failure goes to
 * error. Because these sinks are shared, observers see the result of whichever call finished last.
 * postValue may also drop an earlier value if a newer one arrives before the main thread runs.
 */
package app.viewmodel

import app.common.arch.mvvm.ApiException
import app.common.arch.mvvm.ErrorCallback
import app.repository.LoginViewModel as LoginRepository
import app.core.viewmodel.EventViewModel
import com.fenlatro.simul.model.LoginData
import com.fenlatro.simul.model.Msg
import androidx.lifecycle.MutableLiveData
import com.orhanobut.logger.Logger

class LoginViewModel : EventViewModel() {

    val error = MutableLiveData<ApiException>()
    val msg = MutableLiveData<Msg>()
    val loginData = MutableLiveData<LoginData>()

    /**
     * The repository is built once with this view model and used by every call. Its class is
     * imported under the alias LoginRepository.
     */
    private val authRepo = LoginRepository(this)
    fun sendVerifyCode(areaCode: String, phone: String, type: String) {
        // type is forwarded unchanged. The reply lands in msg, which checkSession and logout also
        // write, and msg keeps no record of which call produced a value.
        authRepo.sendVerifyCode(areaCode, phone, type, object : ErrorCallback<Msg> {
            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }

            override fun onSuccess(data: Msg) {
                msg.postValue(data)
            }
        })

    }

    /**
     * This method takes no arguments and reports only through msg or error. This class holds no
     * session state of its own.
     */
    fun checkSession() {
        authRepo.logout(object : ErrorCallback<Msg> {
            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }

            override fun onSuccess(data: Msg) {
                msg.postValue(data)
            }
        })
    }
    /**
     * 手机号
     *
     * @param areaCode      地区代码
     * @param phone         手机号
     * @param verifyCode    验证码
     * @param forceBindWx   强制绑定微信
     * @param accessToken   验证token
     */
    fun loginByPhone(areaCode: String, phone: String, verifyCode: String, forceBindWx: Int, accessToken: String?) {
        // Unlike the other login paths, success here goes straight to loginData without calling
        // Logger.d first.
        authRepo.loginWithPhoneAndCode(areaCode, phone, verifyCode, forceBindWx, accessToken, object : ErrorCallback<LoginData> {
            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }

            override fun onSuccess(data: LoginData) {
                loginData.postValue(data)
            }
        })
    }
    /**
     * 第三方登录/注册
     *
     * @param authorizationCode 授权码
     * @param platform 第三方平台
     */
    fun loginWithPlatform(authorizationCode: String, platform: String , iv:String? = null , userEncryptrfData :String? =null) {
        // iv and userEncryptrfData default to null and are forwarded unchanged along with the code
        // and platform.
        authRepo.loginWithThirdParty(authorizationCode, platform, iv, userEncryptrfData,
            object : ErrorCallback<LoginData> {
                override fun onError(exception: ApiException) {
                    error.postValue(exception)
                }

                override fun onSuccess(data: LoginData) {
                    // Logger.d is called with the result before loginData receives it. The same
                    // order is kept in every login path that calls it.
                    Logger.d(data)
                    loginData.postValue(data)
                }
            })
    }

    /**
     * 用户名密码登录
     *
     * @param username 用户名
     * @param psw 密码
     */
    fun loginWithPassword(username: String, psw: String) {
        // username and psw are forwarded as given. On success the result is logged and then
        // posted, as in the other login paths.
        authRepo.loginWithPassword(username, psw,
            object : ErrorCallback<LoginData> {
                override fun onError(exception: ApiException) {
                    error.postValue(exception)
                }

                override fun onSuccess(data: LoginData) {
                    Logger.d(data)
                    loginData.postValue(data)
                }
            })
    }

    /**
     * 短信登录/注册
     *
     * @param areaCode   地区代码
     * @param phone      手机号
     * @param verifyCode 验证码
     * @param forceBindWx 是否强制绑定
     */
    fun loginBySms(areaCode: String, phone: String, verifyCode: String, forceBindWx: Int) {

        // forceBindWx is an Int passed through unchanged. Unlike loginByPhone, this path takes no
        // access token.
        authRepo.loginWithPhone(areaCode, phone, verifyCode,forceBindWx,
            object : ErrorCallback<LoginData> {
                override fun onError(exception: ApiException) {
                    error.postValue(exception)
                }

                override fun onSuccess(data: LoginData) {
                    Logger.d(data)
                    loginData.postValue(data)
                }
            })
    }

    /**
     * 第三方用户绑定已有账号
     *
     * @param authorizationCode 授权码
     * @param platform 第三方平台
     */
    fun loginWithPlatformToken(authorizationCode: String, platform: String, iv:String? =null, userEncryptrfData :String? =null) {
        // This takes the same arguments and defaults as loginWithPlatform but calls
        // bindThirdParty. Its result lands in the same loginData.
        authRepo.bindThirdParty(authorizationCode, platform, iv, userEncryptrfData,
            object : ErrorCallback<LoginData> {
                override fun onError(exception: ApiException) {
                    error.postValue(exception)
                }

                override fun onSuccess(data: LoginData) {
                    Logger.d(data)
                    loginData.postValue(data)
                }
            })
    }

    /**
     * 退出登录
     */
    fun logout() {
        // Like sendVerifyCode, this reports only through msg and error. This class holds no login
        // state to clear, so the outcome is only posted.
        authRepo.cancelAccount(
            object : ErrorCallback<Msg> {
                override fun onError(exception: ApiException) {
                    error.postValue(exception)
                }

                override fun onSuccess(data: Msg) {
                    msg.postValue( data)
                }
            }
        )
    }




}
