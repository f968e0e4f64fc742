package app.share.dialog

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.activity.list.ActivityCardAdapter
import app.base.BaseViewFragment
import app.viewmodel.ArtistViewModel
import app.viewmodel.BrandViewModel
import app.viewmodel.QrCodeViewModel
import app.viewmodel.ShareViewModel
import app.viewmodel.VenueViewModel
import com.fenlatro.simul.model.Artist
import com.fenlatro.simul.model.Brand
import com.fenlatro.simul.model.QrCode
import com.fenlatro.simul.model.Venue
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.openapi.IWXAPI

class ShareCardFragment : BaseViewFragment() {
    private lateinit var qrCodeImage: ImageView
    private var adapter: ActivityCardAdapter? = null
    private val eventListener = FollowedActivityListener()

    private var artist: Artist? = null
    private var venue: Venue? = null
    private var brand: Brand? = null
    private var qrCode: QrCode? = null

    /**
     * This is public and lateinit, so it must be assigned before first use or reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var wxApi: IWXAPI
    private lateinit var shareViewModel: ShareViewModel
    private lateinit var qrCodeViewModel: QrCodeViewModel
    private lateinit var artistViewModel: ArtistViewModel
    private lateinit var venueViewModel: VenueViewModel
    private lateinit var brandViewModel: BrandViewModel
    private lateinit var wxMediaMessage: WXMediaMessage
    private var sceneSession = false

    private lateinit var cardView: View
    private lateinit var summaryText: TextView
    private var titleText: TextView? = null
    private var contentContainer: FrameLayout? = null
    private lateinit var recentActivityCountText: TextView
    private lateinit var recyclerView: RecyclerView

    private lateinit var coverImage: ImageView
    private lateinit var logoImage: ImageView

    companion object {

        /**
         * Creates the share card for the given artist, venue or brand; the values are
         * passed to the fragment as its arguments.
         *
         * @return ShareCardFragment
         */
        @JvmStatic
        fun newInstance(artist: Artist? = null, venue: Venue? = null,
                        brand: Brand? = null): ShareCardFragment {
            val fragment = ShareCardFragment()
            val bundle = Bundle()
            // A null value is still stored under its key, so all three keys are always present and
            // any of them may hold null. A renamed key must change wherever it is read.
            bundle.putParcelable("artist", artist)
            bundle.putParcelable("venue", venue)
            bundle.putParcelable("brand", brand)
            // Values go in through arguments rather than fields because the framework restores
            // arguments when it recreates the fragment with its no-argument constructor, while
            // fields set here would be lost.
            fragment.arguments = bundle

            return fragment
        }
    }
}
