/*
 * Carries a group update payload registered as SI:GrpUpd: operation, operator user id, message
 * text, member count, group name and dismiss time, each nullable. The JSON bytes are decoded field
 * by field, only for keys that are present. encode writes the fields back, with nulls dropped by
 * org.json. The Parcel constructor reads the six fields in the same order writeToParcel writes
 * them, and reordering either side shifts every later value.
 */
package com.fenlatro.simul.rc.message

import android.os.Parcel
import android.os.Parcelable
import io.rong.common.ParcelUtils
import io.rong.imlib.MessageTag
import io.rong.imlib.model.MessageContent
import org.json.JSONException
import org.json.JSONObject

@MessageTag("SI:GrpUpd")
class SimulUpdMessage() : MessageContent() {
    var operation: String? = null
    var operatorUserId: String? = null
    var message: String? = null
    /**
     * The boxed nullable types let an absent count or time stay null rather than becoming 0.
     */
    var memberCount: Int? = null
    var groupName: String? = null
    var dismissTime: Long? = null

    @Throws(JSONException::class)
    constructor(bytes: ByteArray) : this() {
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
        if (jsonObject.has("memberCount")) {
            // optInt and optLong coerce numeric strings and return 0 for a value that is not a
            // number, so a present but malformed memberCount becomes 0, not null.
            this.memberCount = jsonObject.optInt("memberCount")
        }
        if (jsonObject.has("groupName")) {
            this.groupName = jsonObject.optString("groupName")
        }
        if (jsonObject.has("dismissTime")) {
            this.dismissTime = jsonObject.optLong("dismissTime")
        }
    }

    constructor(parcel: Parcel) : this() {
        operation = ParcelUtils.readFromParcel(parcel)
        operatorUserId = ParcelUtils.readFromParcel(parcel)
        message = ParcelUtils.readFromParcel(parcel)
        // Int and Long use their own ParcelUtils readers, paired with the matching writeToParcel
        // overloads below.
        memberCount = ParcelUtils.readIntFromParcel(parcel)
        groupName = ParcelUtils.readFromParcel(parcel)
        dismissTime = ParcelUtils.readLongFromParcel(parcel)
    }

    override fun encode(): ByteArray? {
        val jsonObject = JSONObject()
        jsonObject.put("operation", operation)
        jsonObject.put("operatorUserId", operatorUserId)
        jsonObject.put("message", message)
        // memberCount and dismissTime go in as boxed numbers, or are omitted when null.
        jsonObject.put("memberCount", memberCount)
        jsonObject.put("groupName", groupName)
        jsonObject.put("dismissTime", dismissTime)
        return jsonObject.toString().toByteArray()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        ParcelUtils.writeToParcel(parcel, operation)
        ParcelUtils.writeToParcel(parcel, operatorUserId)
        ParcelUtils.writeToParcel(parcel, message)
        ParcelUtils.writeToParcel(parcel, memberCount)
        ParcelUtils.writeToParcel(parcel, groupName)
        ParcelUtils.writeToParcel(parcel, dismissTime)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SimulUpdMessage> {
        override fun createFromParcel(parcel: Parcel): SimulUpdMessage {
            return SimulUpdMessage(parcel)
        }

        override fun newArray(size: Int): Array<SimulUpdMessage?> {
            return arrayOfNulls(size)
        }
    }
}
