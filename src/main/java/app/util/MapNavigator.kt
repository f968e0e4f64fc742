/*
 * Opens driving directions in an installed map app. openMap uses isAppInstalled to check for the
 * Amap package first, then the Baidu package, and builds that app's URI with openAmap or
 * openBaidu. It falls back to a toast when neither app is present.
 */
package app.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.text.TextUtils

object MapNavigator {

    fun isAppInstalled(context: Context, packageName: String?): Boolean {
        // Null or empty counts as not installed.
        if (packageName.isNullOrEmpty()) return false
        return try {
            // getApplicationInfo throws NameNotFoundException for an unknown package, and that
            // exception is the only not-installed signal used.
            context.packageManager.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun openAmap(context:Context, lat: Double, lng: Double, name: String?) {
        val stringBuffer = StringBuilder("androidamap://route?sourceApplication=amap")
        // Coordinates are appended as raw dlat and dlon values; with no name, the dname parameter
        // is left out.
        stringBuffer.append("&dlat=").append(lat)
            .append("&dlon=").append(lng)
        if (TextUtils.isEmpty(name)) {
            stringBuffer.append("&dev=0&t=0")
        } else {
            stringBuffer.append("&dname=").append(name)
                .append("&dev=0&t=0")
        }
        val intent = Intent("android.intent.action.VIEW", Uri.parse(stringBuffer.toString()))
        // Pinning the package keeps the VIEW intent from resolving to any other handler of the
        // scheme.
        intent.setPackage("com.autonavi.minimap")
        context.startActivity(intent)
    }

    fun openBaidu(context:Context,region:String?, lat: Double, lng: Double, name: String?) {
        val stringBuffer = StringBuilder("baidumap://map/direction?")
        if (!TextUtils.isEmpty(region)) {
            stringBuffer.append("region=").append(region).append("&")
        }
        // The given point is sent as origin and the name, when present, as destination.
        stringBuffer.append("origin=").append(lat).append(",").append(lng)
        if (TextUtils.isEmpty(name)) {
            stringBuffer.append("&coord_type=bd09ll&mode=driving")
        } else {
            stringBuffer.append("&destination=").append(name).append("&coord_type=bd09ll&mode=driving")
        }
        val intent = Intent("android.intent.action.VIEW", Uri.parse(stringBuffer.toString()))
        // No package is set, so the intent resolves by the baidumap scheme alone.
        context.startActivity(intent)
    }

    fun openMap(context:Context,region:String?, lat: Double, lng: Double, name: String?){
        if (isAppInstalled(context, "com.autonavi.minimap")){
            openAmap(context,lat,lng,name)
        }else if (isAppInstalled(context, "com.baidu.BaiduMap")){
            openBaidu(context, region, lat, lng, name)
        }else{
            ToastUtils.showToast("请先安装高德地图或者百度地图App查看")
        }
    }


}
