package com.fenlatro.simul.rc

import android.os.Parcel
import android.os.Parcelable
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import app.util.log.Logger2
import io.rong.common.ParcelUtils
import io.rong.imlib.MessageTag
import io.rong.imlib.model.UserInfo

/**
 * 邀约卡片: the invite (activity, venue, both users, the invite and the price) sent into a private
 * chat. Same wire type and form as rc.message.InviteMessage, over this package's Share.
 */
@MessageTag(value = "SI:InviteMsg", flag = 3)
class InviteMessage(): SIMessageContent() {
    var share: Share? = null

    /**
     * Decodes the JSON wire form. A parse error is logged, not thrown.
     */
    constructor(bytes: ByteArray) : this() {
        try {
            val jsonStr = String(bytes)
            Logger2.info(jsonStr)
            val jsonObj = JSON.parseObject(jsonStr)
            if (jsonObj.containsKey("share")) {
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

    constructor(parcel: Parcel) : this() {
        share = ParcelUtils.readFromParcel(parcel, Share::class.java)
        userInfo = ParcelUtils.readFromParcel(parcel, UserInfo::class.java)
    }

    override fun encode(): ByteArray? {
        try {
            val jsonObj = JSONObject()
            jsonObj.put("share", share)
            val childUserInfo = getFastJSONUserInfo()
            if (childUserInfo != null) {
                jsonObj.put("user", childUserInfo)
            } else {
                Logger2.info("序列化消息时没有携带userInfo信息")
            }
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

    companion object CREATOR : Parcelable.Creator<InviteMessage> {
        fun obtain(): InviteMessage {
            return InviteMessage()
        }

        override fun createFromParcel(parcel: Parcel): InviteMessage {
            return InviteMessage(parcel)
        }

        override fun newArray(size: Int): Array<InviteMessage?> {
            return arrayOfNulls(size)
        }
    }
}
