/*
 * Parcelable draft bundling user, content, activity, hashtags, local media, artists and links;
 * identity rests on id alone, so equals and hashCode ignore every other field.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import com.luck.picture.lib.entity.LocalMedia
import com.shuyu.textutillib.model.TopicModel
import kotlinx.android.parcel.Parcelize

@Parcelize
data class DraftModel(
        var id: Long? = null,
        var type: String? = null,
        var user: User? = null,
        var content: String? = null,
        var contentType: String? = null,
        var zenvanexPath:String? = null,
        var activity: ActivityDetail? = null,
        var hashtags: List<TopicModel>? = null,
        var localMedias: List<LocalMedia>? = null,
        var artists: List<Artist>? = null,
        var links:List<Link>? = null
) : Parcelable {

    /**
     * 比较两个草稿（同一个id 视为 同一条 草稿记录，不考虑类型）
     * @return true 同一条草稿
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Rejects null and other classes before the cast below.
        if (other == null || javaClass != other.javaClass) return false

        other as DraftModel
        // Two drafts whose ids are both null count as equal.
        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        // Hash agrees with equals; a null id hashes to 0.
        return id?.hashCode()?:0
    }
}
