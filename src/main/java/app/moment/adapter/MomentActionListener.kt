/*
 * Callbacks for user actions on moments and the items shown with them: opening a user, an artist
 * or a feeling preview, and moment actions such as like, comment, share, report, hide, pin, save
 * and delete. Most moment callbacks also pass a position, while onMomentDelete passes only the
 * moment.
 */
package app.moment.adapter

import com.fenlatro.simul.model.ArtistProfile
import com.fenlatro.simul.model.FeelingPreview
import com.fenlatro.simul.model.Moment
import com.fenlatro.simul.model.User

interface MomentActionListener {

    fun onUserClick(user: User)

    fun onArtistClick(artistProfile: ArtistProfile)

    fun onMomentLike(moment: Moment, position: Int)

    fun onMomentUnlike(moment: Moment, position: Int)

    fun onMomentComment(moment: Moment, position: Int)

    fun onMomentDelete(moment: Moment)

    fun onMomentShare(moment: Moment, position: Int)

    fun onMomentReport(moment: Moment, position: Int)

    fun onMomentHide(moment: Moment, position: Int)

    fun onMomentPin(moment: Moment, position: Int)

    fun onMomentSave(moment: Moment, position: Int)

    fun onMomentFavorite(moment: Moment, position: Int)

    fun onFeelingPreviewClick(feelingPreview: FeelingPreview)

    fun onMomentImageClick(moment: Moment, position: Int)

    fun onMomentMore(moment: Moment, position: Int)

    fun onMomentVisibilityChanged(moment: Moment, position: Int, visible: Boolean)
}
