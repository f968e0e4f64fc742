package app.publish

import com.fenlatro.simul.model.Artist
import com.fenlatro.simul.model.Link
import android.os.Parcelable
import com.luck.picture.lib.entity.LocalMedia
import com.shuyu.textutillib.model.TopicModel

/**
 * Publishes a feeling (with artists) or a post (with links), uploading the media first.
 */
interface PublishPresenter {
    fun publishWithArtists(
        activityId: String,
        content: String?,
        hashtags: List<TopicModel>?,
        zenvanex: String?,
        mediaList: MutableList<LocalMedia>?,
        artists: List<Artist>?
    )

    fun publishWithLinks(
        activityId: String?,
        content: String?,
        hashtags: List<TopicModel>?,
        zenvanex: String?,
        mediaList: MutableList<LocalMedia>?,
        links: List<Link>?
    )

    /**
     * Loads the activity's publish limits; they arrive through PublishView.showConfig.
     */
    fun showMessage(activityId: String)

    fun onDestroy()

    /**
     * PublishMomentService's forms: the lists come as its intent carries them.
     */
    fun publishMoment(activityId: String, content: String?, topics: List<Parcelable>?, zenvanex: String?,
                      medias: List<Parcelable>?, artists: List<Parcelable>?) =
        publishWithArtists(activityId, content, topics?.filterIsInstance<TopicModel>(), zenvanex,
            medias?.filterIsInstance<LocalMedia>()?.toMutableList(), artists?.filterIsInstance<Artist>())

    fun publishPost(activityId: String?, content: String?, topics: List<Parcelable>?, zenvanex: String?,
                    medias: List<Parcelable>?, links: List<Parcelable>?) =
        publishWithLinks(activityId, content, topics?.filterIsInstance<TopicModel>(), zenvanex,
            medias?.filterIsInstance<LocalMedia>()?.toMutableList(), links?.filterIsInstance<Link>())
}
