/*
 * Converts the mention and sender info inherited from MessageContent to and from fastjson objects,
 * for subclasses that build their payloads with fastjson. The two getters read mentionedInfo and
 * userInfo and return a JSONObject, or null when the field is unset or a fastjson error occurs.
 * The two parse methods rebuild MentionedInfo and UserInfo from such objects. fastjson errors are
 * sent to UMCrash and RLog rather than thrown, and the keys written here (type, userIdList,
 * mentionedContent, id, name, portraitUri, extra) are the ones the parse methods read back.
 */
package com.fenlatro.simul.rc.message

import android.net.Uri
import android.text.TextUtils
import app.util.log.Logger
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONException
import com.alibaba.fastjson.JSONObject
import com.umeng.umcrash.UMCrash
import io.rong.common.RLog
import io.rong.imlib.model.MentionedInfo
import io.rong.imlib.model.MessageContent
import io.rong.imlib.model.UserInfo

abstract class SIMessageContent : MessageContent() {
    /**
     * 获取MentionedInfo的json对象
     * @return  mentionedInfo的json对象
     */
    val fastJSONMentionedInfo: JSONObject?
        get() {
            var jsonObject: JSONObject? = null
            if (mentionedInfo != null) {
                jsonObject = JSONObject()
                try {
                    // The type is stored as its int value, which parseFastJsonToMentionedInfo
                    // turns back into an enum with MentionedType.valueOf.
                    jsonObject.put("type", mentionedInfo.type.value)
                    if (mentionedInfo.mentionedUserIdList == null) {
                        jsonObject.put("userIdList", null)
                    } else {
                        val array = JSONArray()
                        for (userId in mentionedInfo.mentionedUserIdList) {
                            array.add(userId as String)
                        }
                        jsonObject.put("userIdList", array)
                    }

                    jsonObject.put("mentionedContent", mentionedInfo.mentionedContent)
                } catch (e: JSONException) {
                    UMCrash.generateCustomLog(e, "自定义消息序列化异常")
                    RLog.e("MessageContent", "JSONException " + e.message)
                }

            }
            return jsonObject
        }

    /**
     * 通过fastJSON库序列化userInfo字段
     * @return  userInfo的JSON对象
     */
    val fastJSONUserInfo: JSONObject?
        @Throws(org.json.JSONException::class)
        get() {
            // Starts from the inherited org.json form of userInfo and copies only its id plus
            // whichever of name, portrait and extra it contains.
            val mJSon = jsonUserInfo
            if (userInfo != null && userInfo.userId != null) {
                val jsonObject = JSONObject()
                try {
                    jsonObject.put("id", mJSon!!.get("id"))
                    if (mJSon.has("name")) {
                        jsonObject.put("name", mJSon.get("name"))
                    }
                    if (mJSon.has("portrait")) {
                        // The key is renamed from portrait to portraitUri and the value turned
                        // into a string, so parseFastJsonToUserInfo finds it under portraitUri.
                        jsonObject.put("portraitUri", mJSon.get("portrait").toString())
                    }
                    if (mJSon.has("extra")) {
                        jsonObject.put("extra", mJSon.get("extra"))
                    }
                    return jsonObject
                } catch (e: JSONException) {
                    UMCrash.generateCustomLog(e, "自定义消息序列化异常")
                    RLog.e("MessageContent", "JSONException " + e.message)
                    return null
                }

            } else {
                // When there is no userInfo or no user id, this logs and returns null instead of
                // producing an empty object.
                Logger.log("MessageContent中UserInfo未赋值")
                return null
            }
        }

    /**
     * 将json对象反序列化成MentionedInfo
     * @param  jsonObject mentionedInfo的json对象
     * @return  MentionedInfo对象
     */
    fun parseFastJsonToMentionedInfo(jsonObject: JSONObject): MentionedInfo? {
        val mentionedType = MentionedInfo.MentionedType.valueOf(jsonObject.getIntValue("type"))
        val jsArray = jsonObject.getJSONArray("userIdList")
        val content = jsonObject.getString("mentionedContent")
        // NONE falls through to return null. ALL keeps no user list. Any other type needs at least
        // one id, so an empty userIdList also yields null. For example, type ALL with ids [a, b]
        // gives MentionedInfo(ALL, null, content), dropping the ids.
        if (mentionedType != MentionedInfo.MentionedType.NONE) {
            if (mentionedType == MentionedInfo.MentionedType.ALL) {
                return MentionedInfo(mentionedType, null, content)
            } else {
                val list = ArrayList<String>()
                if (jsArray.size > 0) {
                    try {
                        for (userId in jsArray) {
                            list.add(userId as String)
                        }

                    } catch (e: JSONException) {
                        UMCrash.generateCustomLog(e, "自定义消息序列化异常")
                        e.printStackTrace()
                    }

                    return MentionedInfo(mentionedType, list, content)
                }
                return null
            }
        }
        return null
    }

    /**
     * 将json对象反序列化成UserInfo对象
     * @param  jsonObj user的json对象
     * @return  UserInfo对象
     */
    fun parseFastJsonToUserInfo(jsonObj: JSONObject): UserInfo? {
        var user: UserInfo? = null
        try {
            // id and name must both be present. Their non-null String declarations throw on
            // a missing key, and the catch turns that into null.
            val userId: String = jsonObj.getString("id")
            val userName: String = jsonObj.getString("name")
            // portraitUri is preferred. An empty or missing value falls back to the icon key, and
            // if both are absent the user gets a null portrait Uri.
            var userUri: String? = jsonObj.getString("portraitUri")
            val extra: String? = jsonObj.getString("extra")
            if (TextUtils.isEmpty(userUri)) {
                userUri = jsonObj.getString("icon")
            }
            // An id or name that is present but empty also returns null.
            if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(userName)) {
                user = UserInfo(
                    userId,
                    userName, if (userUri != null) Uri.parse(userUri) else null
                )
                user.extra = extra
                return user


            } else {
                return null
            }

        } catch (e: Exception) {
            // Any exception, including the missing-key failure above, is logged and turned into
            // null, so callers only ever see null on failure.
            UMCrash.generateCustomLog(e, "自定义消息序列化异常")
            RLog.e("MessageContent", "JSONException " + e.message)
            return null
        }
    }
}
