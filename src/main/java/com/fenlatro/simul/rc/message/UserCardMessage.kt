/*
 * Defines a custom RongIM message, flagged ISCOUNTED, that carries a Share card plus optional user
 * and mention info, and converts it two ways. encode writes the fields as UTF-8 JSON under the
 * keys "share", "user" and "mentionedInfo", and the ByteArray constructor reads the same keys
 * back. writeToParcel and the Parcel constructor copy the same three fields in one fixed order,
 * and CREATOR rebuilds instances from a Parcel. JSON failures are logged and reported to UMCrash
 * instead of being thrown, so callers can get null bytes or a partly filled message.
 */
package com.fenlatro.simul.rc.message

import android.os.Parcel
import android.os.Parcelable
import app.util.log.Logger
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.fenlatro.simul.rc.model.Share
import com.umeng.umcrash.UMCrash
import io.rong.common.ParcelUtils
import io.rong.imlib.MessageTag
import io.rong.imlib.model.MentionedInfo
import io.rong.imlib.model.UserInfo

/**
 * @description 分享名片卡消息
 **/
@MessageTag(value = "SI:UserCardMsg", flag = MessageTag.ISCOUNTED)
class UserCardMessage() : SIMessageContent() {

    var share: Share? = null

    override fun encode(): ByteArray? {
        var data: ByteArray? = null
        try {
            val jsonObj = JSONObject()
            jsonObj.put("share", share)
            // userInfo and mentionedInfo are turned into JSON through members inherited from
            // SIMessageContent; when one is null its key is left out.
            val userInfo = fastJSONUserInfo
            if (userInfo != null) {
                jsonObj.put("user", userInfo)
            } else {
                Logger.debug("序列化消息时没有携带userInfo信息")
            }
            val mentionedInfo = fastJSONMentionedInfo
            if (mentionedInfo != null) {
                jsonObj.put("mentionedInfo", mentionedInfo)
            } else {
                Logger.debug("序列化消息时没有携带mentionedInfo信息")
            }
            Logger.debug(jsonObj.toString())
            // The bytes must be UTF-8 to match the charset the ByteArray constructor decodes with.
            data = jsonObj.toString().toByteArray(charset("UTF-8"))
        } catch (e: Exception) {
            // A failure is only logged, so data stays null and encode returns null.
            Logger.error("JSONException ${e.message}")
            UMCrash.generateCustomLog(e, "自定义消息序列化异常")
        }
        return data
    }


    override fun describeContents() = 0

    /**
     * The write order (share, userInfo, mentionedInfo) must match the read order in the Parcel
     * constructor, or fields would be read into the wrong slots.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        ParcelUtils.writeToParcel(parcel, share)
        ParcelUtils.writeToParcel(parcel, userInfo)
        ParcelUtils.writeToParcel(parcel, mentionedInfo)
    }

    /**
     * Each key that is missing leaves its field null, and a parse error stops at the failing step,
     * so earlier fields stay set.
     */
    constructor(data: ByteArray) : this() {
        try {
            val jsonStr = String(data, Charsets.UTF_8)
            Logger.debug(jsonStr)
            val jsonObj = JSON.parseObject(jsonStr)
            if (jsonObj.containsKey("share")) {
                // The share value is turned back into a string and then bound to the Share class.
                share = JSON.parseObject(jsonObj["share"].toString(), Share::class.java)
            } else {
                Logger.debug("消息bytes中没有携带share信息")
            }
            if (jsonObj.containsKey("user")) {
                val jsonUserInfo = jsonObj.getJSONObject("user")
                userInfo = parseFastJsonToUserInfo(jsonUserInfo)
            } else {
                Logger.debug("消息bytes中没有携带userInfo信息")
            }
            if (jsonObj.containsKey("mentionedInfo")) {
                val jsonMentionedInfo = jsonObj.getJSONObject("mentionedInfo")
                mentionedInfo = parseFastJsonToMentionedInfo(jsonMentionedInfo)
            }
        } catch (e: Exception) {
            Logger.error("JSONException ${e.message}")
            UMCrash.generateCustomLog(e, "自定义消息序列化异常")
        }
    }

    constructor(parcel: Parcel) : this() {
        share = ParcelUtils.readFromParcel(parcel, Share::class.java)
        userInfo = ParcelUtils.readFromParcel(parcel, UserInfo::class.java)
        mentionedInfo = ParcelUtils.readFromParcel(parcel, MentionedInfo::class.java)
    }

    companion object CREATOR : Parcelable.Creator<UserCardMessage> {

        /**
         * Returns a message with every field null, so the caller must set share before sending.
         */
        fun obtain() = UserCardMessage()

        override fun createFromParcel(parcel: Parcel): UserCardMessage {
            return UserCardMessage(parcel)
        }

        override fun newArray(size: Int): Array<UserCardMessage?> {
            return arrayOfNulls(size)
        }
    }

}
