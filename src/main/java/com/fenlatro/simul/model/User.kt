/*
 * A parcelable user profile whose identity rests on id alone: equals and hashCode ignore every
 * other field, so two records with the same id match in sets and maps even when their other fields
 * differ. Display and light flags are stored as nullable ints and read through helpers that treat
 * only 1 as true, and avatarUrl() falls back to a fixed default when the stored url is blank.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import android.text.TextUtils
import kotlinx.android.parcel.Parcelize

@Parcelize
data class User(

        var entityId: String?,

        var id: String? = null,

        //昵称
        var nickname: String?,
        //头像
        var avatarUrl: String? = null,
        //手机号码
        var phone: String?,
        //区域码
        var areaCode: String?,

        //VIP等级
        var vipLevel: Int = 0,

        //VIP标题
        var vipTitle: String?,

        //个人介绍
        var signature: String?,

        //Simul ID
        var simulId: String?,

        //用户标签
        var tags: String?,

        //用户标签id
        var tagIds: String?,

        //性别
        var sex: Int = 0,

        var type: Int = 0,

        //用户所在省
        var province: String?,
        //用户所在国家
        var country: String?,
        //用户所在城市
        var city: String?,

        //年龄
        val age: Int? = null,
        //生日
        val birthDate: Long = 0,
        //星座
        val constellation: String? = null,
        val love: Int = 0,
        val loveDisplay: Int? = null,
        //职业
        val profession: String? = null,
        val professionDisplay: Int? = null,
        val sexDisplay: Int? = null,

        val sexLight: Int? = null,

        var sign: String? = null,

        val signDisplay: Int? = null,

        //封面相册的媒体数
        var albumSize: Int = 0,
        //被 biu 的次数
        var biuedVal: Int = 0,

        var profileSupplement: ProfileSupplement? = null

) : Parcelable {

    override fun equals(other: Any?): Boolean {
        if (other is User) {
            // Two users whose ids are both null are equal, and ids are compared by string content.
            return (other as User).id == id
        } else {
            return false
        }
    }

    // Consistent with equals, which compares only the id
    override fun hashCode(): Int {
        return id?.hashCode() ?: 0
    }

    fun isLoveDisplay(): Boolean {
        // Null, 0 or any value other than 1 counts as false; the other flag helpers below follow
        // the same rule.
        return loveDisplay == 1
    }

    fun isSexLight(): Boolean {
        return sexLight == 1

    }

    fun isSexDisplay(): Boolean {
        return sexDisplay == 1
    }

    fun isProfessionDisplay(): Boolean {
        return professionDisplay == 1
    }

    fun avatarUrl(): String {
        // Trimming first means a whitespace-only url such as "  " also gets the default, while a
        // non-blank url is returned untrimmed.
        return if (TextUtils.isEmpty(avatarUrl?.trim())) "https://cdn.example/avatar/default-avatar-1.jpg" else avatarUrl!!
    }
}
