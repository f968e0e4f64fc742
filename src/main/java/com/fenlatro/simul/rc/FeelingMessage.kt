/*
 * Custom message content tagged SI:FeelingMsg that carries an optional Share plus sender user
 * info. It has two serial forms. encode writes a JSON object with a share key and an optional user
 * key, and the byte-array constructor parses those keys back. writeToParcel and the Parcel
 * constructor move share and then userInfo in that fixed order, and CREATOR lets Android rebuild
 * instances from a Parcel.
 */
package com.fenlatro.simul.rc

import android.os.Parcel
import android.os.Parcelable
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.orhanobut.logger.Logger
import io.rong.common.ParcelUtils
import io.rong.imlib.MessageTag
import io.rong.imlib.model.UserInfo

@MessageTag(value = "SI:FeelingMsg", flag = (MessageTag.ISCOUNTED or MessageTag.ISPERSISTED))
class FeelingMessage : SIMessageContent {

    var share: Share? = null

    constructor() : super()

    /**
     * 将包含在消息中的字段封装成一个byte数组，以便序列化。消息中的所有信息都必须包括在内。
     */
    override fun encode(): ByteArray? {
        return try {
            val jsonObj = JSONObject()
            jsonObj.put("share", share)
            val userInfo = fastJSONUserInfo
            if (userInfo != null) {
                jsonObj.put("user", userInfo)
            } else {
                Logger.d("序列化消息时没有携带userInfo信息")
            }

            Logger.d("" + jsonObj.toString())
            // Kotlin's toByteArray encodes UTF-8, matching the UTF-8 decoding of String(bytes) in
            // the byte-array constructor.
            return jsonObj.toString().toByteArray()
        } catch (e: Exception) {
            Logger.e("JSONException ${e.message}")
            // On any failure encode returns null rather than partial bytes.
            null
        }
    }

    /**
     * 为它的封装类定义 CREATOR
     */
    companion object CREATOR : Parcelable.Creator<FeelingMessage> {
        fun obtain(): FeelingMessage {
            return FeelingMessage()
        }

        /**
         * 反序列化。
         */
        override fun createFromParcel(parcel: Parcel): FeelingMessage {
            return FeelingMessage(parcel)
        }

        override fun newArray(size: Int): Array<FeelingMessage?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * 描述了包含在 Parcelable 对象排列信息中的特殊对象的类型。
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * 将类的数据写入外部提供的 Parcel 中。
     *
     * @param parcel 对象被写入的 Parcel。
     * @param flags 对象如何被写入的附加标志。
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The Parcel constructor reads in this same order; changing either side alone misreads
        // both fields.
        ParcelUtils.writeToParcel(parcel, share)
        ParcelUtils.writeToParcel(parcel, userInfo)
    }

    /**
     * 给当前对象实例的均已赋值
     */
    constructor(bytes: ByteArray) : this() {
        try {
            val jsonStr = String(bytes)
            Logger.d(jsonStr)

            val jsonObj = JSON.parseObject(jsonStr)
            if (jsonObj.containsKey("share")) {
                // The nested value is turned back into text and parsed as Share; without the key,
                // share stays null.
                this.share = JSON.parseObject("${jsonObj["share"]}", Share::class.java)
            }

            if (jsonObj.containsKey("user")) {
                val user = jsonObj.getJSONObject("user")
                userInfo = parseFastJsonToUserInfo(user)
            } else {
                Logger.d("消息bytes中没有携带userInfo信息")
            }

        } catch (e: Exception) {
            // Errors are logged and swallowed, so fields set before the failure stay set and the
            // rest keep their defaults.
            Logger.e("JSONException ${e.message}")
        }
    }

    /**
     * 从Parcel中构造实例。
     */
    constructor(parcel: Parcel) : this() {
        share = ParcelUtils.readFromParcel(parcel, Share::class.java)
        userInfo = ParcelUtils.readFromParcel(parcel, UserInfo::class.java)
    }
}
