/*
 * Converts the app's User and Group models into Rong IM UserInfo, Group and GroupUserInfo objects.
 * Each method first copies the app model into its rc.model counterpart and builds the Rong object
 * from that copy. User data is also serialized with fastjson into the extra string under the key
 * "user", and under "group" too when a group is given. buildUserInfo only returns its result,
 * while setGroupInfo and setUserInfo push theirs straight into RongIM's caches.
 */
package com.fenlatro.simul.rc

import android.net.Uri

import com.alibaba.fastjson.JSONObject
import com.fenlatro.simul.model.Group
import com.fenlatro.simul.model.User

import app.util.log.Logger2

import io.rong.imkit.RongIM
import io.rong.imkit.model.GroupUserInfo
import io.rong.imlib.model.UserInfo
import io.rong.imlib.model.Group as Groups

import kotlin.jvm.JvmStatic

object RcUserExtraSet {
    @JvmStatic
    fun buildUserInfo(user_: User, group_: Group? = null): UserInfo {
        val r_user = com.fenlatro.simul.rc.model.User(user_.id, user_.entityId, user_.nickname, user_.avatarUrl,
            user_.vipLevel, user_.vipTitle, user_.type, user_.sex)

        // A null or empty avatar URL gives a null portrait URI, so an empty string is never
        // parsed.
        val userInfo = UserInfo(
        r_user.id, r_user.nickname, if (r_user.avatarUrl.isNullOrEmpty()) null else Uri.parse(r_user.avatarUrl)
        )
        val extraJson = JSONObject()
        extraJson.put("user", r_user)
        // The "group" key is written only when a group is passed, so code reading extra must
        // handle its absence.
        group_?.let {
            val r_group = com.fenlatro.simul.rc.model.Group(it.id, it.name, it.logo, it.createTime, it.dismissTime, it.memberCount, it.enable, it.activityId,it.groupNickname
            )
            extraJson.put("group", r_group)
        }
        // The extra string is a JSON object such as {"user":{...}} or
        // {"user":{...},"group":{...}}.
        userInfo.extra = extraJson.toJSONString()
        Logger2.tag("extra").print(userInfo.extra.toString())
        return userInfo
    }

    /** 设置群 和 用户信息 */
    @JvmStatic
    fun setGroupInfo(user_: User? = null, group_: Group) {

        val r_group = com.fenlatro.simul.rc.model.Group(group_.id, group_.name, group_.logo, group_.createTime, group_.dismissTime, group_.memberCount, group_.enable, group_.activityId,group_.groupNickname
        )
        val rcG = Groups(r_group.id, r_group.name, Uri.parse(r_group.logo))
        // This replaces RongIM's cached name and logo for this group id, so conversation views can
        // show the new values without a lookup.
        RongIM.getInstance().refreshGroupInfoCache(rcG)

        // Group-specific user info is refreshed only when a user is supplied. A set group nickname
        // takes the place of the user's nickname as the display name.
        user_?.let { u ->
            val r_user = com.fenlatro.simul.rc.model.User(u.id, u.entityId, u.nickname, u.avatarUrl, u.vipLevel, u.vipTitle, u.type, u.sex)

            /** 同时设置群用户信息 */

            val group_user_info = GroupUserInfo(r_group.id,r_user.id,r_group.groupNickname?:r_user.nickname)

            RongIM.getInstance().refreshGroupUserInfoCache(group_user_info)
        }
    }

    @JvmStatic
    fun setUserInfo(user_: User) {

        val r_user = com.fenlatro.simul.rc.model.User(user_.id, user_.entityId, user_.nickname, user_.avatarUrl, user_.vipLevel, user_.vipTitle, user_.type, user_.sex)
        val rcU = UserInfo(
            r_user.id, r_user.nickname, if (r_user.avatarUrl.isNullOrEmpty()) null else Uri.parse(r_user.avatarUrl))
        val extraJson = JSONObject()
        extraJson.put("user", r_user)
        // The extra layout matches buildUserInfo with only the "user" key.
        rcU.extra = extraJson.toJSONString()
        Logger2.tag("extra").print(rcU.extra.toString())
        RongIM.getInstance().refreshUserInfoCache(rcU)
    }
}
