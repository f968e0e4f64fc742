package app.share.dialog

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.fenlatro.simul.R
import app.base.BaseViewFragment
import app.widget.LoadingDialog
import app.util.log.Logger2
import app.util.BitmapCompressor
import app.util.DimenUtils
import app.util.SimpleUtils
import app.viewmodel.ArtistViewModel
import app.viewmodel.BrandViewModel
import app.viewmodel.VenueViewModel
import com.fenlatro.simul.model.Artist
import com.fenlatro.simul.model.Brand
import com.fenlatro.simul.model.Venue
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlin.jvm.JvmStatic

/**
 * Builds a WeChat mini-program share card for one artist, venue or brand. prepareShare fills the
 * message, inflates an off-screen card, and starts an activity load behind a loading dialog.
 * shareCardImage then renders the card into the message thumbnail, sends it and dismisses this
 * fragment.
 */
class ProfileShareDialog : BaseViewFragment() {

    companion object {
        @JvmStatic
        fun newInstance(
            artist: Artist? = null,
            venue: Venue? = null,
            brand: Brand? = null,
        ) =
            ProfileShareDialog().apply {
                // Each entity goes under its own key, and a null argument is stored as a null
                // entry; prepareShare reads the same three keys back.
                arguments = Bundle().apply {
                    putParcelable("artist", artist)
                    putParcelable("venue", venue)
                    putParcelable("brand", brand)
                }
            }
    }

    /**
     * These view models are lateinit and are not assigned in this class, so the one used by a
     * branch of prepareShare must be set before that call, or access throws
     * UninitializedPropertyAccessException.
     */
    lateinit var artistViewModel: ArtistViewModel
    lateinit var venueViewModel: VenueViewModel
    lateinit var brandViewModel: BrandViewModel

    /**
     * The type string picks the entity, layout and loader. A type other than "artist", "venue" or
     * "brand" matches no branch, so no card is inflated and no load starts. id and name feed the
     * path and title, while the card text comes from the entity in the arguments.
     */
    private fun prepareShare(type: String, id: String, name: String, thumbnailUrl: String) {
        val miniProgramObj = WXMiniProgramObject()
        miniProgramObj.webpageUrl = "https://webpage.example"
        miniProgramObj.miniprogramType = 0
        miniProgramObj.userName = "YOUR_MINIPROGRAM_ORIGINAL_ID" // 小程序原始id
        miniProgramObj.withShareTicket = true

        // The message wraps this same object, so the path set inside the when below still reaches
        // the sent message.
        wxMediaMessage = WXMediaMessage(miniProgramObj)

        // All three are read again from the bundle written by newInstance on every call.
        artist = arguments?.getParcelable("artist")
        venue = arguments?.getParcelable("venue")
        brand = arguments?.getParcelable("brand")

        when (type) {
            "artist" -> {
                miniProgramObj.path =
                    "/pages/artist/artist?artistId=$id&source=app" // 小程序页面路径
                wxMediaMessage.title = "分享艺术家：$name"

                // Inflated with no parent, so the card stays off screen and takes its size only
                // from shareCardImage.
                cardView = LayoutInflater.from(getContext2()).inflate(R.layout.share_artist_cover, null, false)
                coverImage = cardView.findViewById(R.id.cover_image)
                logoImage = cardView.findViewById(R.id.logo_image)

                val nameText = cardView.findViewById<TextView>(R.id.nameText)
                nameText.text = artist?.name

                // When this check passes, the certificate icon goes at the right end of the name;
                // otherwise all four compound drawables are cleared.
                if (artist?.vipLevel ?: 0 == 1) {
                    nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_certificate, 0)
                } else {
                    nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                }

                // Kept in a field, unlike nameText, so it stays reachable after this method
                // returns.
                activityCountText = cardView.findViewById(R.id.recent_activity_count_text)

                // The dialog stays open until shareCardImage hides it.
                LoadingDialog.show(getContext2(), "数据加载中...")
                // The !! throws NullPointerException when no artist was passed in the arguments.
                artistViewModel.loadArtistActivities(false, artist?.id!!, "All")
            }

            "venue" -> {
                miniProgramObj.path =
                    "/pages/venue/venue?venueId=$id&source=app" // 小程序页面路径
                wxMediaMessage.title = "分享场地：$name"

                cardView = LayoutInflater.from(getContext2()).inflate(R.layout.share_venue_cover, null, false)
                coverImage = cardView.findViewById(R.id.cover_image)
                logoImage = cardView.findViewById(R.id.logo_image)

                val nameText = cardView.findViewById<TextView>(R.id.nameText)
                nameText.text = venue?.name

                if (venue?.vipLevel ?: 0 == 1) {
                    nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_certificate, 0)
                } else {
                    nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                }

                activityCountText = cardView.findViewById(R.id.recent_activity_count_text)

                LoadingDialog.show(getContext2(), "数据加载中...")
                venueViewModel.loadActivities(false, venue?.id!!, "All")
            }

            "brand" -> {
                miniProgramObj.path =
                    "/pages/brand/brand?brandId=$id&source=app" // 小程序页面路径
                wxMediaMessage.title = "分享品牌：$name"

                cardView = LayoutInflater.from(getContext2()).inflate(R.layout.share_brand_cover, null, false)
                coverImage = cardView.findViewById(R.id.cover_image)
                logoImage = cardView.findViewById(R.id.logo_image)

                val nameText = cardView.findViewById<TextView>(R.id.nameText)
                nameText.text = brand?.name

                if (brand?.vipLevel ?: 0 == 1) {
                    nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_certificate, 0)
                } else {
                    nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                }

                activityCountText = cardView.findViewById(R.id.recent_activity_count_text)

                LoadingDialog.show(getContext2(), "数据加载中...")
                brandViewModel.loadBrandActivities(false, brand?.id!!, "All")
            }
        }
        // Logs the path set by the matching branch.
        Logger2.log(miniProgramObj.path)
        wxMediaMessage.description = ""
    }

    /**
     * With a clock of 1000 ms, createUniqueId("img") gives "img1000"; two calls in the same
     * millisecond give the same id.
     */
    private fun createUniqueId(type: String) = type + System.currentTimeMillis()

    private var artist: Artist? = null
    private var venue: Venue? = null
    private var brand: Brand? = null
    private lateinit var wxMediaMessage: WXMediaMessage
    private var sceneSession = false // 分享位置

    /**
     * Built by prepareShare and rendered by shareCardImage, so prepareShare must run first or
     * access throws.
     */
    private lateinit var cardView: View

    private lateinit var activityCountText: TextView

    private lateinit var coverImage: ImageView
    private lateinit var logoImage: ImageView

    // 将卡片视图渲染为缩略图后分享到微信
    private fun shareCardImage() {
        // VIEW改变大小
        SimpleUtils.setViewSize(cardView, DimenUtils.toPx(213), DimenUtils.toPx(170))

        // The card was just resized to 213 by 170 dp converted to pixels, so the bitmap's pixel
        // size depends on screen density.
        val bitmap: Bitmap = SimpleUtils.getCacheBitmapFromView(cardView)
        val thumbData = BitmapCompressor.compressBelow128k(bitmap, false)
        // Integer division floors the size, so 130000 bytes is logged as 126 KB.
        Logger2.log("压缩后图片的大小" + (thumbData.size / 1024).toString() + "KB ")
        wxMediaMessage.thumbData = thumbData
        // Hidden before sending, closing the dialog shown in prepareShare.
        LoadingDialog.hide()
        // The true flag sends to a chat session, not the timeline.
        sendToWeChat(wxMediaMessage, true)
    }

    private fun sendToWeChat(msg: WXMediaMessage, isSceneSession: Boolean) {
        // A new API instance is made on each send; the false argument turns off signature
        // checking.
        val api = WXAPIFactory.createWXAPI(getContext2(), "YOUR_WECHAT_APP_ID", false)
        val req = SendMessageToWX.Req()
        req.transaction = createUniqueId("img")
        req.message = msg
        //分享到朋友or朋友圈
        req.scene = if (isSceneSession) SendMessageToWX.Req.WXSceneSession else SendMessageToWX.Req.WXSceneTimeline
        // The return value of sendReq is not checked, and the fragment is dismissed right after
        // whatever the outcome.
        api.sendReq(req)
        dismiss()
    }
}
