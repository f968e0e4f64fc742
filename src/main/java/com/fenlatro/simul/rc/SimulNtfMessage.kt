/*
 * Carries a group notification message with three optional text fields. For sending, it is encoded
 * as a UTF-8 JSON object; for passing within Android, it is written field by field to a Parcel.
 * The byte constructor reverses encode and the Parcel constructor reverses writeToParcel, so each
 * pair must keep the same keys or the same field order.
 */
package com.fenlatro.simul.rc

import android.os.Parcel
import android.os.Parcelable
import io.rong.common.ParcelUtils
import io.rong.imlib.MessageTag
import io.rong.imlib.model.MessageContent
import org.json.JSONException
import org.json.JSONObject

@MessageTag(value = "SI:GrpNtf", flag = 1)
public class SimulNtfMessage : MessageContent {
    /**
     * Kotlin exposes this to Java as the static CREATOR field that Parcelable requires, and it
     * rebuilds instances through the Parcel constructor.
     */
    public companion object CREATOR : Parcelable.Creator<SimulNtfMessage> {
        override fun createFromParcel(parcel: Parcel): SimulNtfMessage {
            return SimulNtfMessage(parcel)
        }

        override fun newArray(size: Int): Array<SimulNtfMessage?> {
            return arrayOfNulls(size)
        }

    }

    public var operation: String? = null
    public var operatorUserId: String? = null
    public var message: String? = null

    override fun encode(): ByteArray? {
        val jsonObj = JSONObject()
        // Putting a null value removes the key, so null fields are left out of the JSON instead of
        // being written as null.
        jsonObj.put("operation", operation)
        jsonObj.put("operatorUserId", operatorUserId)
        jsonObj.put("message", message)
        return jsonObj.toString().toByteArray()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        ParcelUtils.writeToParcel(parcel, operation)
        ParcelUtils.writeToParcel(parcel, operatorUserId)
        ParcelUtils.writeToParcel(parcel, message)
    }

    public constructor() {

    }

    @Throws(JSONException::class)
    public constructor(bytes: ByteArray) : this() {
        val jsonObj = JSONObject(String(bytes))
        // A missing key leaves the field null, which matches how encode leaves out null fields.
        if (jsonObj.has("operation")) {
            this.operation = jsonObj.optString("operation")
        }
        if (jsonObj.has("operatorUserId")) {
            this.operatorUserId = jsonObj.optString("operatorUserId")
        }
        if (jsonObj.has("message")) {
            this.message = jsonObj.optString("message")
        }
    }

    public constructor(parcel: Parcel) : this() {
        operation = ParcelUtils.readFromParcel(parcel)
        operatorUserId = ParcelUtils.readFromParcel(parcel)
        message = ParcelUtils.readFromParcel(parcel)
    }


}
