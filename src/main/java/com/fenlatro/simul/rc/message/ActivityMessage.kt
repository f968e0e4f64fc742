/*
 * Defines a persisted, counted chat message that carries one activity Share, plus the user and
 * mention info handled by the base class. encode turns these into JSON bytes with fastjson, and
 * the byte-array constructor reads them back. writeToParcel and the parcel constructor copy the
 * same three fields in the same order. Both JSON paths catch every exception, log it and send a
 * custom crash log instead of throwing.
 */
package com.fenlatro.simul.rc.message

import android.os.Parcel
import android.os.Parcelable

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.fenlatro.simul.rc.model.Share
import com.umeng.umcrash.UMCrash

import app.util.log.Logger

import io.rong.common.ParcelUtils
import io.rong.imlib.MessageTag
import io.rong.imlib.model.MentionedInfo
import io.rong.imlib.model.UserInfo

/**
 * 活动分享
 */
@MessageTag(value = "SI:ActivityMsg", flag = MessageTag.ISPERSISTED or MessageTag.ISCOUNTED)
class ActivityMessage : SIMessageContent{
    var share: Share? = null
    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Parcelable lookup
     * expects; obtain just returns an empty message.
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

    constructor():super()

    override fun encode(): ByteArray? {
        var data: ByteArray? = null

        try {
            val jsonObj = JSONObject()
            jsonObj.put("share",share)

            // The user and mentionedInfo keys are added only when the base class yields a non-null
            // JSON form. Otherwise a debug line is logged and the key is left out.
            fastJSONUserInfo?.also {
                jsonObj.put("user",it)
            }?: Logger.debug("序列化消息时没有携带userInfo信息")

            fastJSONMentionedInfo?.also {
                jsonObj.put("mentionedInfo",it)
            }?: Logger.debug("序列化消息时没有携带mentionedInfo信息")

            Logger.debug(jsonObj.toString())
            // toByteArray and String(data) both default to UTF-8, so encoding and decoding agree.
            data = jsonObj.toString().toByteArray()
        } catch (e: Exception) {
            Logger.error("JSONException " + e.message)
            UMCrash.generateCustomLog(e,"自定义消息序列化异常")
        }

        // Stays null if anything above threw, because data is assigned only after the whole JSON
        // object is built.
        return data
    }

    /**
     * Order here is share, userInfo, mentionedInfo, and the parcel constructor must read in
     * exactly this order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        ParcelUtils.writeToParcel(parcel,share)
        ParcelUtils.writeToParcel(parcel,userInfo)
        ParcelUtils.writeToParcel(parcel,mentionedInfo)
    }


    override fun describeContents(): Int {
        return 0
    }

    /**
     * Every key is optional, and a missing key leaves its field null. A parse error part way
     * through keeps the fields already set rather than throwing.
     */
    constructor(data: ByteArray) : this() {
        try {
            val jsonStr = String(data)
            Logger.debug(jsonStr)
            val jsonObj = JSON.parseObject(jsonStr)
            if (jsonObj.containsKey("share")) {
                // The share value is turned back into text and parsed again, so a nested JSON
                // object becomes a typed Share.
                share = JSON.parseObject("${jsonObj["share"]}",Share::class.java)
            }
            if (jsonObj.containsKey("user")) {
                val userJson: JSONObject = jsonObj.getJSONObject("user")
                userInfo = parseFastJsonToUserInfo(userJson)
            }else{
                Logger.debug("消息bytes中没有携带userInfo信息")
            }
            if (jsonObj.containsKey("mentionedInfo")) {
                val mentionedJson: JSONObject = jsonObj.getJSONObject("mentionedInfo")
                mentionedInfo = parseFastJsonToMentionedInfo(mentionedJson)
            }
        } catch (e: Exception) {
            Logger.error("JSONException " + e.message)
            UMCrash.generateCustomLog(e,"自定义消息序列化异常")
        }
    }


    /**
     * Reads in writeToParcel's order; reordering either side would put values into the wrong
     * fields.
     */
    constructor(parcel: Parcel) : this() {
        share   = ParcelUtils.readFromParcel(parcel,Share::class.java)
        userInfo        = ParcelUtils.readFromParcel(parcel,UserInfo::class.java)
        mentionedInfo   = ParcelUtils.readFromParcel(parcel,MentionedInfo::class.java)
    }




}
