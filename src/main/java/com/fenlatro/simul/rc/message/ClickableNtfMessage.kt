/*
 * Defines a persisted, counted notification message holding an operation, an operator id, message
 * text and the base class's extra string. encode writes them as JSON bytes with org.json, and the
 * byte-array constructor reads them back. The parcel methods copy the same four fields in a fixed
 * order. Unlike the share messages, decoding does not catch JSONException; it passes to the
 * caller.
 */
package com.fenlatro.simul.rc.message

import android.os.Parcel
import android.os.Parcelable

import io.rong.common.ParcelUtils
import io.rong.imlib.MessageTag
import io.rong.imlib.model.MessageContent

import org.json.JSONException
import org.json.JSONObject

/**
 * 链接通知消息
 */
@MessageTag(value = "SI:CommonCumPmt", flag = MessageTag.ISPERSISTED or MessageTag.ISCOUNTED)
class ClickableNtfMessage : MessageContent {
    private var operation: String? = null
    private var operatorUserId: String? = null
    var message: String? = null
    companion object CREATOR : Parcelable.Creator<ClickableNtfMessage> {
        override fun createFromParcel(parcel: Parcel): ClickableNtfMessage {
            return ClickableNtfMessage(parcel)
        }

        override fun newArray(size: Int): Array<ClickableNtfMessage?> {
            return arrayOfNulls(size)
        }
    }

    constructor():super()

    /**
     * org.json's put removes a key whose value is null, so unset fields are absent from the bytes
     * rather than written as null.
     */
    override fun encode(): ByteArray? {
        val jsonObj = JSONObject()
        jsonObj.put("operation",operation)
        jsonObj.put("operatorUserId",operatorUserId)
        jsonObj.put("message",message)
        jsonObj.put("extra",extra)
        return jsonObj.toString().toByteArray()
    }
    /**
     * Order is operation, operatorUserId, message, extra, and the parcel constructor must match
     * it.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        ParcelUtils.writeToParcel(parcel,operation)
        ParcelUtils.writeToParcel(parcel,operatorUserId)
        ParcelUtils.writeToParcel(parcel,message)
        ParcelUtils.writeToParcel(parcel,extra)
    }

    override fun describeContents(): Int {
        return 0
    }

    constructor(parcel: Parcel) : this() {
        operation = ParcelUtils.readFromParcel(parcel)
        operatorUserId = ParcelUtils.readFromParcel(parcel)
        message = ParcelUtils.readFromParcel(parcel)
        extra = ParcelUtils.readFromParcel(parcel)
    }


    /**
     * Throws when the bytes are not a JSON object, for example an empty array or plain text.
     */
    @Throws(JSONException::class)
    constructor(data: ByteArray) : this() {
        val jsonStr = String(data)
        val jsonObj = JSONObject(jsonStr)
        // has() leaves absent keys null, while optString turns other types into text, so
        // "operation":3 decodes as "3".
        if (jsonObj.has("operation")) {
            operation = jsonObj.optString("operation")
        }
        if (jsonObj.has("operatorUserId")) {
            operatorUserId = jsonObj.optString("operatorUserId")
        }
        if (jsonObj.has("message")) {
            message = jsonObj.optString("message")
        }
        if (jsonObj.has("extra")) {
            extra = jsonObj.optString("extra")
        }
    }
}
