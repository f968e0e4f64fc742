/*
 * Fetches the app configuration for a profile and rebuilds its loose key-value map into a typed
 * AppConfig.Config before publishing it. The reply's cfg map is checked for six known keys, and
 * each key found is converted into an AppConfig.Content. The filled Config is attached to the same
 * AppConfig object, which is then posted to config. Failures go to error instead.
 */
package app.viewmodel

import app.common.arch.mvvm.ApiException
import app.common.arch.mvvm.ErrorCallback
import app.repository.ConfigRepository
import app.core.viewmodel.EventViewModel
import com.alibaba.fastjson.JSON
import com.fenlatro.simul.model.AppConfig
import androidx.lifecycle.MutableLiveData

class AppConfigViewModel : EventViewModel() {
    val error: MutableLiveData<ApiException> = MutableLiveData<ApiException>()
    val config: MutableLiveData<AppConfig> = MutableLiveData<AppConfig>()

    private val configRepo = ConfigRepository(this)

    fun loadAppConfig(profile: String) {
        configRepo.getAppConfig(profile, object : ErrorCallback<AppConfig>  {
            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }

            override fun onSuccess(data: AppConfig) {
                // The !! requires the reply to carry cfg. If cfg is null, a NullPointerException
                // is thrown inside the callback and nothing is posted.
                val cfg = data.cfg!!
                val config: AppConfig.Config = AppConfig.Config()
                // Each value is serialized back to a JSON string and parsed again as
                // AppConfig.Content. Absent keys are skipped, so their fields keep the
                // AppConfig.Config defaults. For example, a cfg holding only app.name sets just
                // appName.
                if (cfg.containsKey("app.chat.activity.msgTags")) {
                    config.appChatActivityMsgTags = JSON.parseObject(
                        cfg.getJSONObject("app.chat.activity.msgTags").toJSONString(),
                        AppConfig.Content::class.java
                    )
                }
                if (cfg.containsKey("app.api.uri")) {
                    config.appApiUri = JSON.parseObject(
                        cfg.getJSONObject("app.api.uri").toJSONString(),
                        AppConfig.Content::class.java
                    )
                }
                if (cfg.containsKey("app.login.pro.url")) {
                    config.appLoginProUri = JSON.parseObject(
                        cfg.getJSONObject("app.login.pro.url").toJSONString(),
                        AppConfig.Content::class.java
                    )
                }
                if (cfg.containsKey("app.amap.enable")) {
                    config.appAmapEnable = JSON.parseObject(
                        cfg.getJSONObject("app.amap.enable").toJSONString(),
                        AppConfig.Content::class.java
                    )
                }
                if (cfg.containsKey("app.name")) {
                    config.appName = JSON.parseObject(
                        cfg.getJSONObject("app.name").toJSONString(),
                        AppConfig.Content::class.java
                    )
                }
                if (cfg.containsKey("user.privilege.maxSimulVal")) {
                    config.userPrivilegeMaxSimulVal = JSON.parseObject(
                        cfg.getJSONObject("user.privilege.maxSimulVal").toJSONString(),
                        AppConfig.Content::class.java
                    )
                }

                // The received object is changed in place before posting, so observers get the
                // repository's reply with config filled in.
                data.config = config
                this@AppConfigViewModel.config.postValue(data)
            }
        })
    }
}
