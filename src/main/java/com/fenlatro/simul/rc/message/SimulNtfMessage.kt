/*
 * Carries the same three-field notification payload as SimulClickableNtfMessage, but registered as
 * SI:GrpNtf and without the extra field, which is neither encoded nor parcelled here. The JSON and
 * Parcel paths mirror each other. The Parcel constructor must read operation, operatorUserId and
 * message in the order writeToParcel writes them.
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
 * ISPERSISTED stores the message without adding it to the unread count.
 */
@MessageTag(value = "SI:GrpNtf", flag = MessageTag.ISPERSISTED)
class SimulNtfMessage() : MessageContent() {
    var operation: String? = null
    var operatorUserId: String? = null
    var message: String? = null

    @Throws(JSONException::class)
    constructor(bytes: ByteArray) : this() {
        // The bytes are read as UTF-8, matching the default charset of toByteArray in encode.
        val jsonObject = JSONObject(String(bytes, Charsets.UTF_8))
        if (jsonObject.has("operation")) {
            this.operation = jsonObject.optString("operation")
        }
        if (jsonObject.has("operatorUserId")) {
            this.operatorUserId = jsonObject.optString("operatorUserId")
        }
        if (jsonObject.has("message")) {
            this.message = jsonObject.optString("message")
        }
    }

    constructor(parcel: Parcel) : this() {
        operation = ParcelUtils.readFromParcel(parcel)
        operatorUserId = ParcelUtils.readFromParcel(parcel)
        message = ParcelUtils.readFromParcel(parcel)
    }

    override fun encode(): ByteArray? {
        val jsonObject = JSONObject()
        // org.json leaves a null field out of the JSON, so the decoder keeps it null.
        jsonObject.put("operation", operation)
        jsonObject.put("operatorUserId", operatorUserId)
        jsonObject.put("message", message)
        return jsonObject.toString().toByteArray()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        ParcelUtils.writeToParcel(parcel, operation)
        ParcelUtils.writeToParcel(parcel, operatorUserId)
        ParcelUtils.writeToParcel(parcel, message)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SimulNtfMessage> {
        override fun createFromParcel(parcel: Parcel): SimulNtfMessage {
            return SimulNtfMessage(parcel)
        }

        override fun newArray(size: Int): Array<SimulNtfMessage?> {
            return arrayOfNulls(size)
        }
    }
}
