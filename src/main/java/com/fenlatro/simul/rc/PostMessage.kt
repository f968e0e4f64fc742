/*
 * Rong IM message content carrying a Share and user info under the tag "SI:PostMsg". encode writes
 * both as a JSON object with keys "share" and "user", and the byte constructor reads those bytes
 * back. writeToParcel and the Parcel constructor carry the same two fields through a Parcel. Both
 * JSON paths log and swallow any exception.
 */
package com.fenlatro.simul.rc

import android.os.Parcel
import android.os.Parcelable
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import app.log.core.Logger2
import io.rong.common.ParcelUtils
import io.rong.imlib.MessageTag
import io.rong.imlib.model.UserInfo

@MessageTag(value = "SI:PostMsg", flag = 3)
class PostMessage(): SIMessageContent() {
    var share: Share? = null

    /**
     * Fields stay unset when their keys are absent. If parsing throws partway, fields set before
     * the failure are kept; for example, share survives a failure in the user step.
     */
    constructor(bytes: ByteArray) : this() {
        try {
            val jsonStr = String(bytes)
            Logger2.info(jsonStr)
            val jsonObj = JSON.parseObject(jsonStr)
            if (jsonObj.containsKey("share")) {
                // The share value is printed back to JSON text and parsed again so fastjson can
                // bind it to Share.
                share = JSON.parseObject(jsonObj.get("share").toString(), Share::class.java)
            }
            if (jsonObj.containsKey("user")) {
                val jsonUser = jsonObj.getJSONObject("user")
                userInfo = parseFastJsonToUserInfo(jsonUser)
            } else {
                Logger2.info("消息bytes中没有携带userInfo信息")
            }
        } catch (e: Exception) {
            Logger2.error("JSONException " + e.message)
        }
    }

    /**
     * Must read share and then userInfo, the same order writeToParcel writes them, or the Parcel
     * reads misalign.
     */
    constructor(parcel: Parcel) : this() {
        share = ParcelUtils.readFromParcel(parcel, Share::class.java)
        userInfo = ParcelUtils.readFromParcel(parcel, UserInfo::class.java)
    }

    override fun encode(): ByteArray? {
        try {
            val jsonObj = JSONObject()
            jsonObj.put("share", share)
            val childUserInfo = fastJSONUserInfo
            if (childUserInfo != null) {
                jsonObj.put("user", childUserInfo)

            } else {
                Logger2.info("序列化消息时没有携带userInfo信息")
            }
            Logger2.info(jsonObj.toString())
            return jsonObj.toString().toByteArray()

        } catch (e: Exception) {
            Logger2.error("JSONException " + e.message)
            return null
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        ParcelUtils.writeToParcel(parcel, share)
        ParcelUtils.writeToParcel(parcel, userInfo)
    }

    companion object CREATOR : Parcelable.Creator<PostMessage> {
        fun obtain(): PostMessage {
            return PostMessage()
        }

        override fun createFromParcel(parcel: Parcel): PostMessage {
            return PostMessage(parcel)
        }

        override fun newArray(size: Int): Array<PostMessage?> {
            return arrayOfNulls(size)
        }

    }
}
