/*
 * Carries a group update message: the three text fields of SimulNtfMessage plus a member count, a
 * group name and a dismiss time. encode writes the non-null fields into a UTF-8 JSON object, which
 * the byte constructor parses back. writeToParcel writes all six fields in a fixed order, and the
 * Parcel constructor must read them in that same order.
 */
package com.fenlatro.simul.rc

import android.os.Parcel
import android.os.Parcelable
import io.rong.common.ParcelUtils
import io.rong.imlib.MessageTag
import io.rong.imlib.model.MessageContent
import org.json.JSONException
import org.json.JSONObject

/**
 * No flag is given here, so the annotation's default applies, unlike the flag 1 on
 * SimulNtfMessage.
 */
@MessageTag(value = "SI:GrpUpd")
public class SimulUpdMessage : MessageContent {
    public companion object CREATOR : Parcelable.Creator<SimulUpdMessage> {
        override fun createFromParcel(parcel: Parcel): SimulUpdMessage {
            return SimulUpdMessage(parcel)
        }

        override fun newArray(size: Int): Array<SimulUpdMessage?> {
            return arrayOfNulls(size)
        }

    }

    public var operation: String? = null
    public var operatorUserId: String? = null
    public var message: String? = null
    public var memberCount: Int? = null
    public var groupName: String? = null
    public var dismissTime: Long? = null

    override fun encode(): ByteArray? {
        val jsonObj = JSONObject()
        jsonObj.put("operation", operation)
        jsonObj.put("operatorUserId", operatorUserId)
        jsonObj.put("message", message)
        // memberCount and dismissTime are boxed, so a null value removes the key just as it does
        // for the strings, and a set value is written as a JSON number.
        jsonObj.put("memberCount", memberCount)
        jsonObj.put("groupName", groupName)
        jsonObj.put("dismissTime", dismissTime)
        return jsonObj.toString().toByteArray()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        ParcelUtils.writeToParcel(parcel, operation)
        ParcelUtils.writeToParcel(parcel, operatorUserId)
        ParcelUtils.writeToParcel(parcel, message)
        ParcelUtils.writeToParcel(parcel, memberCount)
        ParcelUtils.writeToParcel(parcel, groupName)
        ParcelUtils.writeToParcel(parcel, dismissTime)
    }

    public constructor() {

    }

    @Throws(JSONException::class)
    public constructor(bytes: ByteArray) : this() {
        val jsonObj = JSONObject(String(bytes))
        if (jsonObj.has("operation")) {
            this.operation = jsonObj.optString("operation")
        }
        if (jsonObj.has("operatorUserId")) {
            this.operatorUserId = jsonObj.optString("operatorUserId")
        }
        if (jsonObj.has("message")) {
            this.message = jsonObj.optString("message")
        }
        if (jsonObj.has("memberCount")) {
            // optInt and optLong parse numeric strings and fall back to 0 when the value is not a
            // number, so a key that is present but malformed gives 0, not null.
            this.memberCount = jsonObj.optInt("memberCount")
        }
        if (jsonObj.has("groupName")) {
            this.groupName = jsonObj.optString("groupName")
        }
        if (jsonObj.has("dismissTime")) {
            this.dismissTime = jsonObj.optLong("dismissTime")
        }
    }

    public constructor(parcel: Parcel) : this() {
        operation = ParcelUtils.readFromParcel(parcel)
        operatorUserId = ParcelUtils.readFromParcel(parcel)
        message = ParcelUtils.readFromParcel(parcel)
        // The two numeric fields use the typed Int and Long helpers, and any new field must take
        // the same position here and in writeToParcel.
        memberCount = ParcelUtils.readIntFromParcel(parcel)
        groupName = ParcelUtils.readFromParcel(parcel)
        dismissTime = ParcelUtils.readLongFromParcel(parcel)
    }


}
