/*
 * OkHttp interceptor that copies each outgoing request and adds fixed client headers, device
 * details, the current login's access token and the last stored location. It then proceeds with
 * the rebuilt request. Optional headers are added only when their stored values are present.
 */
package app.common.arch.mvvm

import android.os.Build
import android.text.TextUtils
import app.storage.SimulDataPrefs
import app.storage.LoginAccountPrefs
import com.qiniu.android.utils.AndroidNetwork
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 自定义header拦截器
 */
class HeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {

        val builder = chain.request().newBuilder()
            .addHeader("Acception", "*/*") //接受数据类型
            .addHeader("platform", "Android")
        builder.addHeader("deviceModel", Build.MODEL) //设备型号
        builder.addHeader("appVersion", "4.2.0") //应用版本
        builder.addHeader("build", "42002") //应用构建
        builder.addHeader("deviceMachineCode", Build.MANUFACTURER) //设备机器码
        builder.addHeader("deviceOS", Build.BOARD) //设备操作系统
        builder.addHeader("deviceOSVersion", Build.VERSION.SDK_INT.toString()) //设备操作系统版本

        builder.addHeader("Connection", "close") //断开即关闭

        // The host IP is read twice, once for the check and once for the header value.
        if (!TextUtils.isEmpty(AndroidNetwork.getHostIP())) {
            builder.addHeader("ip", AndroidNetwork.getHostIP())
        }
        // Two-step lookup: current_login names the account, and that name is then the key for its
        // access token. The header is omitted if either value is empty.
        val currentLogin = LoginAccountPrefs.getString("current_login")
        if (!TextUtils.isEmpty(currentLogin)) {
            val accessToken = LoginAccountPrefs.getString(currentLogin)
            if (!TextUtils.isEmpty(accessToken)) {
                builder.addHeader("accessToken", accessToken)
            }
        }
        // 定位
        if (!TextUtils.isEmpty(SimulDataPrefs.getString("located_city_code"))) {
            builder.addHeader("cityCode", SimulDataPrefs.getString("located_city_code"))
        }

        // A coordinate of exactly 0.0 is treated as unset, so a real zero latitude or longitude is
        // never sent.
        if (SimulDataPrefs.getDouble("located_latitude") != 0.0) {
            builder.addHeader(
                "latitude",
                SimulDataPrefs.getDouble("located_latitude").toString()
            )
        }
        if (SimulDataPrefs.getDouble("located_longitude") != 0.0) {
            builder.addHeader(
                "longitude",
                SimulDataPrefs.getDouble("located_longitude").toString()
            )
        }

        return chain.proceed(builder.build())
    }
}
