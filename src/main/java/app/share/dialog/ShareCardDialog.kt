package app.share.dialog

import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.base.BaseViewFragment
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Artist
import com.fenlatro.simul.model.Brand
import com.fenlatro.simul.model.Venue
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 名片图片：ShareCardFragment 保存的 <external storage>/simul/<id>.jpg，分享到微信好友或朋友圈。
 */
class ShareCardDialog : BaseViewFragment() {

    private var imagePath = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dialog_share_card, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = requireArguments()
        val id = args.getParcelable<Artist>("artist")?.id ?: args.getParcelable<Venue>("venue")?.id
            ?: args.getParcelable<Brand>("brand")?.id
        imagePath = Environment.getExternalStorageDirectory().toString() + "/simul/" + id + ".jpg"
        view.findViewById<ImageView>(R.id.card_image).setImageBitmap(BitmapFactory.decodeFile(imagePath))
        view.findViewById<View>(R.id.share_to_friend_layout).setOnClickListener { shareImage(true) }
        view.findViewById<View>(R.id.share_to_moment_layout).setOnClickListener { shareImage(false) }
        view.findViewById<View>(R.id.cancel).setOnClickListener { dismiss() }
    }

    private fun shareImage(isSceneSession: Boolean) {
        val imageObject = WXImageObject()
        imageObject.imagePath = imagePath
        val req = SendMessageToWX.Req()
        req.transaction = "img" + System.currentTimeMillis()
        req.message = WXMediaMessage(imageObject)
        req.scene = if (isSceneSession) SendMessageToWX.Req.WXSceneSession else SendMessageToWX.Req.WXSceneTimeline
        WXAPIFactory.createWXAPI(getContext2(), "YOUR_WECHAT_APP_ID", false).sendReq(req)
        dismiss()
    }

    companion object {
        @JvmStatic
        fun newInstance(artist: Artist? = null, venue: Venue? = null, brand: Brand? = null) = ShareCardDialog().apply {
            arguments = Bundle().apply {
                putParcelable("artist", artist)
                putParcelable("venue", venue)
                putParcelable("brand", brand)
            }
        }
    }
}
