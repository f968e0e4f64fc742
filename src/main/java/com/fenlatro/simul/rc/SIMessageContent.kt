/*
 * Abstract base for Rong message content that converts the attached sender UserInfo to and from a
 * fastjson JSONObject. getFastJSONUserInfo takes the org.json form from getJSONUserInfo and copies
 * id, name, portrait and extra into a new fastjson object, renaming portrait to portraitUri.
 * parseFastJsonToUserInfo reads those keys back, so both methods must agree on key names.
 */
package com.fenlatro.simul.rc

import android.net.Uri
import android.text.TextUtils

import com.alibaba.fastjson.JSONException
import com.alibaba.fastjson.JSONObject

import app.util.log.Logger2

import io.rong.common.RLog
import io.rong.imlib.model.MessageContent
import io.rong.imlib.model.UserInfo

abstract class SIMessageContent : MessageContent() {

    @Throws(org.json.JSONException::class)
    fun getFastJSONUserInfo(): JSONObject? {
        // This is called before the null check below, so it runs even when no user info is set.
        val user = getJSONUserInfo()
        if (getUserInfo() == null || getUserInfo().getUserId() == null) {
            Logger2.logMessage("MessageContent中UserInfo未赋值")
            return null
        }
        val userInfo = JSONObject()
        try {
            userInfo.put("id", user.get("id"))
            if (user.has("name")) {
                userInfo.put("name", user.get("name"))
            }
            if (user.has("portrait")) {
                // The key is renamed from portrait to portraitUri, the name
                // parseFastJsonToUserInfo reads first.
                userInfo.put("portraitUri", user.get("portrait").toString())
            }
            if (user.has("extra")) {
                userInfo.put("extra", user.get("extra"))
            }
        } catch (e: JSONException) {
            RLog.e("MessageContent", "JSONException " + e.message)
            return null
        }

        return userInfo
    }

    fun parseFastJsonToUserInfo(jsonObj: JSONObject): UserInfo? {

        var userInfo: UserInfo? = null
        var id: String
        var name: String?
        var portraitUri: String?
        var extraStr: String?
        try {
            // A missing id makes getString yield null. That fails on assignment to
            // the non-null local and ends in the catch, which returns null.
            id = jsonObj.getString("id")
            name = jsonObj.getString("name")
            portraitUri = jsonObj.getString("portraitUri")
            extraStr = jsonObj.getString("extra")

            // When portraitUri is absent or empty, an "icon" key is used instead. For example,
            // {"id":"7","name":"A","icon":"u"} gives portrait u.
            if (TextUtils.isEmpty(portraitUri)) {
                portraitUri = jsonObj.getString("icon")
            }

            // A UserInfo is built only when both id and name are non-empty; otherwise null is
            // returned without logging.
            if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(name)) {
                val uri = if (portraitUri != null) Uri.parse(portraitUri) else null
                userInfo = UserInfo(id, name, uri)
                userInfo!!.extra = extraStr
            }
        } catch (e: Exception) {
            Logger2.logError(e.message)
            return null
        }

        return userInfo
    }
}
