/*
 * Carries a feeling-card chat message made of a Feeling, a User and three activity strings,
 * registered under the tag "SI:FeelingCard" with the counted flag. encode writes them as UTF-8
 * JSON, with both models stored as JSON text inside string values, and the byte-array constructor
 * reverses this, reading only keys that are present. writeToParcel and the Parcel constructor must
 * keep the same field order, and CREATOR builds instances through that constructor.
 */
package com.fenlatro.simul.rc

import android.os.Parcel
import android.os.Parcelable

import com.alibaba.fastjson.JSON
import com.fenlatro.simul.model.Feeling
import com.fenlatro.simul.model.User

import io.rong.common.ParcelUtils
import io.rong.imlib.MessageTag
import io.rong.imlib.model.MessageContent

import org.json.JSONException
import org.json.JSONObject

@MessageTag(value = "SI:FeelingCard", flag = MessageTag.ISCOUNTED)
class FeedMessage : MessageContent {


    var feelModel: Feeling? = null
        get() = field

    var userModel: User? = null
    var activityId: String? = null
        get() = field

    var activityUrl: String? = null
        get() = field

    var activityName: String? = null
        get() = field


    constructor() {}
    /**
     * 将类化的消息内容转化为json格式的字节数组，以便于在网络上传输或者保存在本地。
     *
     * @return json格式的字节数组。
     */
    override fun encode(): ByteArray? {
        val jsonObj = JSONObject()
        // Both models become strings here, so the byte-array constructor must parse them a second
        // time with fastjson.
        jsonObj.put("feelModel", JSON.toJSONString(feelModel))
        jsonObj.put("userModel", JSON.toJSONString(userModel))
        // org.json's put with a null value removes the key, so null activity fields are left out
        // and stay null after decoding.
        jsonObj.put("activityId", activityId)
        jsonObj.put("activityUrl", activityUrl)
        jsonObj.put("activityName", activityName)

        // The "user" key is only written when sender info exists, and the byte-array constructor
        // restores it through setUserInfo.
        if (getJSONUserInfo() != null){
            jsonObj.put("user", getJSONUserInfo());
        }

        return jsonObj.toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * 描述文件内容。如果私有对象中含有文件描述符，就是必须实现此方法，默认返回为0。
     */
    override fun describeContents(): Int {
        return 0
    }
    /**
     * 将类的数据写入外部提供的Parcel中。打包需要传递的数据到Parcel容器保存，以便从Parcel容器获取数据。
     *
     * @param parcel 对象被写入的Parcel
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The write order is feelModel, userModel, activityId, activityUrl, activityName; the
        // Parcel constructor reads in that same order.
        ParcelUtils.writeToParcel(parcel, feelModel)
        ParcelUtils.writeToParcel(parcel, userModel)
        ParcelUtils.writeToParcel(parcel, activityId)
        ParcelUtils.writeToParcel(parcel, activityUrl)
        ParcelUtils.writeToParcel(parcel, activityName)

    }
    /**
     * 构造函数，通过传递一个json格式的字节数组，帮助用户构建类化的消息内容。
     *
     * @param bytes 消息的json格式的字节数组
     */
    @Throws(JSONException::class)
    constructor(bytes: ByteArray) : this() {
        // Throws JSONException when the bytes are not a valid JSON object.
        val jsonObj = JSONObject(String(bytes, Charsets.UTF_8))

        if (jsonObj.has("feelModel"))
            feelModel = JSON.parseObject(jsonObj.optString("feelModel"), Feeling::class.java)

        if (jsonObj.has("userModel"))
            userModel = JSON.parseObject(jsonObj.optString("userModel"), User::class.java)

        if (jsonObj.has("activityId")) {
            activityId = jsonObj.optString("activityId")
        }
        if (jsonObj.has("activityUrl")) {
            activityUrl = jsonObj.optString("activityUrl")
        }
        if (jsonObj.has("activityName")) {
            activityName= jsonObj.optString("activityName")
        }
        if (jsonObj.has("user"))
            // getJSONObject throws JSONException if "user" is present but is not a JSON object.
            setUserInfo(parseJsonToUserInfo(jsonObj.getJSONObject("user")))
    }
    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one order without
     * the other would assign values to the wrong fields.
     */
    constructor(parcel: Parcel) : this() {
        feelModel=ParcelUtils.readFromParcel(parcel, Feeling::class.java)
        userModel=ParcelUtils.readFromParcel(parcel,User::class.java)
        activityId=ParcelUtils.readFromParcel(parcel)
        activityUrl=ParcelUtils.readFromParcel(parcel)
        activityName=ParcelUtils.readFromParcel(parcel)
    }
    /**
     * Creator is used to write and read a Parcelable from a parcel.
     * It must implements <code>Parcelable.Creator&lt;T&gt;</code> interface
     */
    companion object CREATOR : Parcelable.Creator<FeedMessage> {
        override fun createFromParcel(parcel: Parcel): FeedMessage {
            return FeedMessage(parcel)
        }

        override fun newArray(size: Int): Array<FeedMessage?> {
            return arrayOfNulls(size)
        }
    }
}
