/*
 * Holds app configuration as a profile name, raw JSON and a typed Config, with each class made
 * Parcelable by @Parcelize so the whole tree can travel in an Intent or Bundle.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import com.alibaba.fastjson.JSONObject
import kotlinx.android.parcel.Parcelize

@Parcelize
data class AppConfig(var profile: String? = null, var cfg:JSONObject? = null, var config:Config? = null) : Parcelable {

    @Parcelize
    data class Config(var appChatActivityMsgTags: Content? = null, var appApiUri: Content? = null, var appUri: Content? = null, var appLoginProUri: Content? = null, var appName: Content? = null, var appAmapEnable: Content? = null, var userPrivilegeMaxSimulVal: Content? = null) :
            Parcelable

    /**
     * Each Config setting is a name, key and value string, all nullable and defaulting to null.
     */
    @Parcelize
    data class Content(val name:String? = null, val key:String? = null, val value:String? = null) : Parcelable
}
