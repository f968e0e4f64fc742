/*
 * SimulClickableNtfMessage is a chat SDK message content that carries a notice text, an operation,
 * the operator user id and optional HighLights. It can be serialized in two ways: as JSON bytes,
 * through the bytes constructor and encode, or as a Parcel, through the parcel constructor,
 * writeToParcel and CREATOR. The extra field travels as a nested JSON string that fastjson
 * converts to and from HighLights. Fields missing from the incoming JSON stay null.
 */
package com.fenlatro.simul.rc

import android.os.Parcel
import android.os.Parcelable

import com.alibaba.fastjson.JSON

import io.rong.common.ParcelUtils
import io.rong.imlib.MessageTag
import io.rong.imlib.model.MessageContent

import org.json.JSONException
import org.json.JSONObject

@MessageTag(value = "SI:CumPmt", flag = 3)
class SimulClickableNtfMessage : MessageContent {

    var operation: String? = null
    var operatorUserId: String? = null
    var message: String? = null
    var extra: HighLights? = null

    @Throws(JSONException::class)
    constructor(bytes: ByteArray) : this() {
        val jsonStr = String(bytes)

        val jsonObj = JSONObject(jsonStr)

        if (jsonObj.has("operation"))
            operation = jsonObj.optString("operation")
        if (jsonObj.has("operatorUserId"))
            operatorUserId = jsonObj.optString("operatorUserId")
        if (jsonObj.has("message"))
            message = jsonObj.optString("message")
        if (jsonObj.has("extra")) {
            // Because extra is stored as a string inside the outer object, it is parsed a second
            // time here, for example {"extra":"{\"highLights\":[...]}"}.
            extra = JSON.parseObject(jsonObj.optString("extra"), HighLights::class.java)
        }
    }

    constructor() {
    }

    override fun encode(): ByteArray? {
        val jsonObj = JSONObject()

        // org.json drops a key whose value is null, so null fields are left out and the bytes
        // constructor leaves them null on decode.
        jsonObj.put("operation", operation)
        jsonObj.put("operatorUserId", operatorUserId)
        jsonObj.put("message", message)
        // HighLights is turned into a string first, so the bytes constructor can read it back with
        // optString.
        jsonObj.put("extra", extra?.let { JSON.toJSONString(it) })

        return jsonObj.toString().toByteArray()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The reads must follow the exact order of writeToParcel; reordering either side swaps field
     * values.
     */
    constructor(parcel: Parcel) : this() {
        operation = ParcelUtils.readFromParcel(parcel)
        operatorUserId = ParcelUtils.readFromParcel(parcel)
        message = ParcelUtils.readFromParcel(parcel)
        extra = ParcelUtils.readFromParcel(parcel, HighLights::class.java)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        ParcelUtils.writeToParcel(dest, operation)
        ParcelUtils.writeToParcel(dest, operatorUserId)
        ParcelUtils.writeToParcel(dest, message)
        ParcelUtils.writeToParcel(dest, extra)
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
