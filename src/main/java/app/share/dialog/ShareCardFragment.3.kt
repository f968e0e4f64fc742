package app.share.dialog

import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Artist
import com.fenlatro.simul.model.Brand
import com.fenlatro.simul.model.QrCode
import com.fenlatro.simul.model.Venue
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import app.base.BaseViewFragment
import app.util.DimenUtils
import app.util.ToastUtils
import app.util.SimpleUtils
import app.widget.LoadingDialog
import java.io.File
import java.util.HashMap

class ShareCardFragment : BaseViewFragment() {

    private var viewCache: HashMap<Int, View?>? = null
    private var artist: Artist? = null
    private var venue: Venue? = null
    private var brand: Brand? = null
    private var qrCode: QrCode? = null
    private lateinit var api: IWXAPI
    private var wxMediaMessage: WXMediaMessage? = null
    private var sceneSession = false
    private lateinit var cardView: View
    private var contentContainer: FrameLayout? = null
    private var activityCountText: TextView? = null
    private var coverImage: ImageView? = null


    fun saveCardAndShow(bid: String) {
        SimpleUtils.setSize(cardView, DimenUtils.getScreenWidth(), DimenUtils.getScreenHeight())
        // cardView must be a ScrollView or this cast throws. It is resized to the full screen
        // width and height first, so the capture uses those bounds.
        val bitmap = SimpleUtils.shotScrollView(cardView as ScrollView)
        // The dialog opens only when saveBitmap reports success. On failure nothing is shown and
        // this fragment stays open.
        if (SimpleUtils.saveBitmap(mContext, bitmap, bid)) {
            ShareCardDialog.newInstance(artist, venue, brand).show(childFragmentManager, "share_card")
        }
    }

    fun sendToWeChat(wxMediaMessage: WXMediaMessage, isSceneSession: Boolean) {
        val req = SendMessageToWX.Req()
        req.transaction = createUniqueId("miniProgram")
        req.message = wxMediaMessage
        // true sends to a single chat session, false posts to the Timeline.
        req.scene = if (isSceneSession) SendMessageToWX.Req.WXSceneSession else SendMessageToWX.Req.WXSceneTimeline
        api.sendReq(req)
        // The sendReq result is not checked, so this fragment closes whether or not the request
        // was handed off.
        dismiss()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(mContext, "YOUR_WECHAT_APP_ID", false)
        // With no arguments, all three stay null and onResume shows the missing-parameter toast.
        arguments?.let {
            artist = it.getParcelable("artist")
            venue = it.getParcelable("venue")
            brand = it.getParcelable("brand")
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_share_card, container, false)
    }

    override fun onResume() {
        // Only the first non-null of artist, venue and brand is checked, the same priority the
        // click handlers use. The image path is the external storage root plus /simul/<id>.jpg.
        super.onResume()
        // Remove a previously saved card image and close the dialog
        if (artist != null) {
            var imgPath = Environment.getExternalStorageDirectory().toString() + "/simul/" + artist?.id + ".jpg"
            val file = File(imgPath)
            if (file.exists()) {
                file.delete()
                dismiss()
            }
        } else if (venue != null) {
            var imgPath = Environment.getExternalStorageDirectory().toString() + "/simul/" + venue?.id + ".jpg"
            val file = File(imgPath)
            if (file.exists()) {
                file.delete()
                dismiss()
            }
        } else if (brand != null) {
            var imgPath = Environment.getExternalStorageDirectory().toString() + "/simul/" + brand?.id + ".jpg"
            val file = File(imgPath)
            if (file.exists()) {
                file.delete()
                dismiss()
            }
        } else {
            ToastUtils.showToast("分享参数缺失")
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (getCachedView(R.id.title) as TextView).text = "分享主页"
        (getCachedView(R.id.share_to_chat_layout) as LinearLayout).visibility = View.GONE
        (getCachedView(R.id.share_to_friend_layout) as LinearLayout).visibility = View.VISIBLE
        (getCachedView(R.id.share_to_friend_layout) as LinearLayout).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // Records the chat-session scene before binding the share info.
                        sceneSession = true
                        if (artist != null) {
                            // The id and name must be non-null here; the !! throws otherwise. The
                            // cover may be null.
                            bindShareInfo("artist", artist?.id!!, artist?.name!!, artist?.cover?.thumbnailUrl)
                        } else if (venue != null) {
                            bindShareInfo("venue", venue?.id!!, venue?.name!!, venue?.cover?.thumbnailUrl)
                        } else if (brand != null) {
                            bindShareInfo("brand", brand?.id!!, brand?.name!!, brand?.cover?.thumbnailUrl)
                        } else {
                            ToastUtils.showToast("分享参数缺失")
                        }
                    }
                }
        )
        (getCachedView(R.id.create_image_layout) as LinearLayout).visibility = View.VISIBLE
        (getCachedView(R.id.create_image_layout) as LinearLayout).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // false here marks the image-card path rather than the chat-session one.
                        sceneSession = false
                        if (artist != null) {
                            LoadingDialog.show(mContext, "正在生成艺术家名片...")
                            // The id must be non-null. The loading dialog is shown before the
                            // request starts.
                            qrCodeViewModel.generateQrCode(artist!!.id!!, "ARTIST")
                        } else if (venue != null) {
                            LoadingDialog.show(mContext, "正在生成场地名片...")
                            qrCodeViewModel.generateQrCode(venue!!.id!!, "VENUE")
                        } else if (brand != null) {
                            LoadingDialog.show(mContext, "正在生成品牌名片...")
                            qrCodeViewModel.generateQrCode(brand!!.id!!, "BRAND")
                        } else {
                            ToastUtils.showToast("分享参数缺失")
                        }
                    }
                }
        )
        (getCachedView(R.id.share_to_moment_layout) as LinearLayout).visibility = View.GONE
        (getCachedView(R.id.share_to_moment_layout) as LinearLayout).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        dismiss()
                        ToastUtils.showToast("下版本加")
                    }
                }
        )

        (getCachedView(R.id.cancel) as TextView).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        dismiss()
                    }
                }
        )
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Drops views from the destroyed hierarchy so a recreated view never gets stale
        // references.
        clearViewCache()
    }

    override fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * Returns null until onCreateView has produced a root view. A null lookup is stored but
     * retried on the next call, since null counts as a miss. The callers cast the result with as,
     * so they must run after onCreateView.
     */
    fun getCachedView(id: Int): View? {
        if (this.viewCache == null) {
            this.viewCache = HashMap()
        }
        var view: View? = this.viewCache!![id]
        if (view == null) {
            var rootView = this.getView()
            if (rootView == null) {
                return null
            }
            view = rootView.findViewById(id)
            this.viewCache!![id] = view
        }
        return view
    }

    companion object {

        @JvmStatic
        fun newInstance(
                artist: Artist? = null,
                venue: Venue? = null,
                brand: Brand? = null
        ): ShareCardFragment {
            // All three keys are always written, even when null, so onCreate reads back exactly
            // what was passed.
            return ShareCardFragment().apply {
                this.arguments = Bundle().apply {
                    putParcelable("artist", artist)
                    putParcelable("venue", venue)
                    putParcelable("brand", brand)
                }
            }
        }

    }

}
