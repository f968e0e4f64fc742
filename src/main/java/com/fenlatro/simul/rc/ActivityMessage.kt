/*
 * Chat message content that carries a Share plus the sender's user info. encode writes both as
 * JSON bytes under the keys "share" and "user", and the byte constructor reads those same keys
 * back. writeToParcel and the Parcel constructor move the same two values in a fixed order, share
 * first and user info second. The companion CREATOR lets Android rebuild instances from a Parcel.
 */
package com.fenlatro.simul.rc

import android.os.Parcel
import android.os.Parcelable
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import lib.log.core.Logger2
import io.rong.common.ParcelUtils
import io.rong.imlib.MessageTag
import io.rong.imlib.model.UserInfo

@MessageTag(value = "SI:ActivityMsg", flag = 3)
class ActivityMessage() : SIMessageContent() {
    var share: Share? = null

    /**
     * Any exception is logged and yields null instead of bytes. Missing user info is only logged,
     * so the JSON is then sent without a "user" key.
     */
    override fun encode(): ByteArray? {
        return try {
            val jsonObject = JSONObject()
            jsonObject["share"] = share
            this.getFastJSONUserInfo()?.let {
                jsonObject["user"] = it
            } ?: Logger2.info("序列化消息时没有携带userInfo信息")
            Logger2.info(jsonObject.toString())
            jsonObject.toString().toByteArray()
        } catch (e: Exception) {
            Logger2.error("JSONException ${e.message}")
            null
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The order, share then user info, must match the Parcel constructor below, or the values are
     * read back into the wrong fields.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        ParcelUtils.writeToParcel(parcel, share)
        ParcelUtils.writeToParcel(parcel, getUserInfo())
    }

    /**
     * Parse errors are logged and swallowed, so a malformed payload yields a message whose share
     * and user info stay null.
     */
    constructor(bytes: ByteArray) : this() {
        try {
            val jsonString = String(bytes)
            Logger2.info(jsonString)
            val jsonObject = JSON.parseObject(jsonString)
            if (jsonObject.containsKey("share")) {
                // The nested value is turned back into text and parsed again so that it is typed
                // as Share.
                share = JSON.parseObject("${jsonObject.get("share")}", Share::class.java)
            }
            if (jsonObject.containsKey("user")) {
                val user = jsonObject.getJSONObject("user")
                setUserInfo(parseFastJsonToUserInfo(user))
            } else {
                Logger2.info("消息bytes中没有携带userInfo信息")
            }

        } catch (e: Exception) {
            Logger2.error("JSONException ${e.message}")
        }
    }

    constructor(parcel: Parcel) : this() {
        share = ParcelUtils.readFromParcel(parcel, Share::class.java)
        setUserInfo(ParcelUtils.readFromParcel(parcel, UserInfo::class.java))
    }

    /**
     * obtain returns an empty message, so share must be set before encode is called.
     */
    companion object CREATOR : Parcelable.Creator<ActivityMessage> {
        fun obtain(): ActivityMessage {
            return ActivityMessage()
        }

        override fun createFromParcel(parcel: Parcel): ActivityMessage {
            return ActivityMessage(parcel)
        }

        override fun newArray(size: Int): Array<ActivityMessage?> {
            return arrayOfNulls(size)
        }
    }
}
