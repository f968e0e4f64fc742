/*
 * Carries a notification payload with an operation, the operator's user id, a text and the
 * inherited extra field, registered under the SI:CumPmt tag. The byte-array constructor decodes
 * the JSON that encode produces. The Parcel constructor reads the four fields in the exact order
 * writeToParcel writes them, so any new field must go into all four places at the same position.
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
 * ISCOUNTED makes the message stored and counted toward unread, unlike the ISPERSISTED
 * notification in SimulNtfMessage.
 */
@MessageTag(value = "SI:CumPmt", flag = MessageTag.ISCOUNTED)
class SimulClickableNtfMessage() : MessageContent() {
    var operation: String? = null
    var operatorUserId: String? = null
    var message: String? = null

    @Throws(JSONException::class)
    constructor(bytes: ByteArray) : this() {
        val jsonObject = JSONObject(String(bytes, Charsets.UTF_8))
        // The has() check keeps the field null when the key is absent, instead of the empty string
        // optString would return.
        if (jsonObject.has("operation")) {
            this.operation = jsonObject.optString("operation")
        }
        if (jsonObject.has("operatorUserId")) {
            this.operatorUserId = jsonObject.optString("operatorUserId")
        }
        if (jsonObject.has("message")) {
            this.message = jsonObject.optString("message")
        }
        if (jsonObject.has("extra")) {
            this.extra = jsonObject.optString("extra")
        }

    }

    constructor(parcel: Parcel) : this() {
        operation = ParcelUtils.readFromParcel(parcel)
        operatorUserId = ParcelUtils.readFromParcel(parcel)
        message = ParcelUtils.readFromParcel(parcel)
        extra = ParcelUtils.readFromParcel(parcel)
    }

    override fun encode(): ByteArray? {
        val jsonObject = JSONObject()
        // org.json drops a key whose value is null, so unset fields are omitted and decode back to
        // null.
        jsonObject.put("operation", operation)
        jsonObject.put("operatorUserId", operatorUserId)
        jsonObject.put("message", message)
        jsonObject.put("extra", extra)
        return jsonObject.toString().toByteArray()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        ParcelUtils.writeToParcel(parcel, operation)
        ParcelUtils.writeToParcel(parcel, operatorUserId)
        ParcelUtils.writeToParcel(parcel, message)
        ParcelUtils.writeToParcel(parcel, extra)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SimulClickableNtfMessage> {
        override fun createFromParcel(parcel: Parcel): SimulClickableNtfMessage {
            return SimulClickableNtfMessage(parcel)
        }

        override fun newArray(size: Int): Array<SimulClickableNtfMessage?> {
            return arrayOfNulls(size)
        }
    }
}
