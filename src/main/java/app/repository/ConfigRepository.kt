/*
 * Fetches the app configuration for a profile. The host comes from the system property
 * simul.config.host, and a fresh service is built with createService on every call instead of
 * using apiService.
 */
package app.repository

import com.fenlatro.simul.model.AppConfig
import app.common.arch.mvvm.ApiRequester
import app.common.arch.mvvm.ResultCallback
import app.common.arch.mvvm.ViewCallback
import app.network.ApiService

class ConfigRepository(
        baseViewModelEvent: ViewCallback
) : ApiRequester(baseViewModelEvent) {

    fun getAppConfig(
            profile: String,
            callback: ResultCallback<AppConfig>) {
        executeData(createService(ApiService::class.java, System.getProperty("simul.config.host", "https://config.app.example/")!!).getAppConfig(profile), callback)
    }
}
