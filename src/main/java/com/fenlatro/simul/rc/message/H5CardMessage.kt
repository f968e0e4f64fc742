/*
 * Holds a chat message tagged "SI:H5CardMsg" that carries one Share plus the sender's user info
 * and mention info. The bytes constructor and encode turn these three fields into and out of a
 * UTF-8 JSON object keyed "share", "user" and "mentionedInfo". writeToParcel and the Parcel
 * constructor move the same fields in a fixed order. Both decode paths start from the empty
 * constructor, so a field that is absent or fails to parse keeps its prior value.
 */
package com.fenlatro.simul.rc.message

import android.os.Parcel
import android.os.Parcelable

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.fenlatro.simul.rc.model.Share
import com.umeng.umcrash.UMCrash

import app.util.log.Logger

import io.rong.common.ParcelUtils
import io.rong.imlib.MessageTag
import io.rong.imlib.model.MentionedInfo
import io.rong.imlib.model.UserInfo

import kotlin.text.Charsets

/**
 * The two flags are OR-ed into one bit mask, so this tag is both counted and persisted.
 */
@MessageTag(value = "SI:H5CardMsg", flag = MessageTag.ISCOUNTED or MessageTag.ISPERSISTED)
class H5CardMessage : SIMessageContent {

    var share: Share? = null

    constructor()

    /**
     * Each key is checked on its own; an exception at any step skips the remaining keys, is logged
     * and reported to UMCrash, and leaves the object partly filled instead of reaching the caller.
     */
    constructor(bytes: ByteArray) : this() {
        try {
            val jsonStr = String(bytes, Charsets.UTF_8)
            Logger.log(jsonStr)
            val jsonObj = JSON.parseObject(jsonStr)
            if (jsonObj.containsKey("share")) {
                // The nested value is rendered back to text and parsed again so fastjson binds it
                // to Share.
                share = JSON.parseObject("${jsonObj.get("share")}", Share::class.java)
            }
            if (jsonObj.containsKey("user")) {
                val userJson = jsonObj.getJSONObject("user")
                userInfo = parseFastJsonToUserInfo(userJson)
            } else {
                Logger.log("消息bytes中没有携带userInfo信息")
            }
            if (jsonObj.containsKey("mentionedInfo")) {
                val mentionedJson = jsonObj.getJSONObject("mentionedInfo")
                mentionedInfo = parseFastJsonToMentionedInfo(mentionedJson)
            }

        } catch (e: Exception) {
            Logger.error("JSONException ${e.message}")
            UMCrash.generateCustomLog(e, "自定义消息序列化异常")
        }

    }

    /**
     * Reads must follow writeToParcel's order: share, userInfo, mentionedInfo; a null Share leaves
     * share unset.
     */
    constructor(parcel: Parcel) : this() {
        ParcelUtils.readFromParcel(parcel, Share::class.java)?.let { share = it }
        userInfo = ParcelUtils.readFromParcel(parcel, UserInfo::class.java)
        mentionedInfo = ParcelUtils.readFromParcel(parcel, MentionedInfo::class.java)
    }

    /**
     * Gives null rather than throwing if building the JSON fails; "share" is always put, while
     * "user" and "mentionedInfo" are added only when the base class returns them.
     */
    override fun encode(): ByteArray? {
        try {
            val jsonObj = JSONObject()
            jsonObj["share"] = share
            val jsonUserInfo = fastJSONUserInfo
            if (jsonUserInfo != null) {
                jsonObj["user"] = jsonUserInfo
            } else {
                Logger.log("序列化消息时没有携带userInfo信息")
            }
            val jsonMentionedInfo = fastJSONMentionedInfo
            if (jsonMentionedInfo != null) {
                jsonObj["mentionedInfo"] = jsonMentionedInfo
            } else {
                Logger.log("序列化消息时没有携带mentionedInfo信息")
            }
            Logger.log(jsonObj.toString())
            return jsonObj.toString().toByteArray(Charsets.UTF_8)
        } catch (e: Exception) {
            Logger.error(("JSONException " + e.message))
            UMCrash.generateCustomLog(e, "自定义消息序列化异常")
        }

        return null
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        ParcelUtils.writeToParcel(parcel, share)
        ParcelUtils.writeToParcel(parcel, userInfo)
        ParcelUtils.writeToParcel(parcel, mentionedInfo)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so the companion becomes the static CREATOR field that Parcel looks up to
     * rebuild instances.
     */
    companion object CREATOR : Parcelable.Creator<H5CardMessage> {
        fun obtain(): H5CardMessage {
            return H5CardMessage()
        }

        override fun createFromParcel(parcel: Parcel): H5CardMessage {
            return H5CardMessage(parcel)
        }

        override fun newArray(size: Int): Array<H5CardMessage?> {
            return arrayOfNulls(size)
        }
    }
}
