/*
 * Offers three actions for an ActivityDetail passed through arguments: send an image to a WeChat
 * chat, send it to the WeChat timeline, or save it to the system photo library. The image is a jpg
 * under external storage named after the activity id; onViewCreated computes its location into
 * path, and this class only reads that file. Both share rows go through shareImage, which wraps
 * the path in a WXImageObject, and then sendToWeChat, which sends it with the chosen scene, closes
 * the dialog and posts ActivitySharedEvent. ShareViewModel is created in getViewModelList, and its
 * message and error streams are only logged.
 */
package app.share.dialog

import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import app.common.arch.mvvm.ApiException
import app.base.BaseViewFragment
import app.core.viewmodel.EventViewModel
import app.event.ActivitySharedEvent
import app.util.ToastUtils
import app.viewmodel.ShareViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.model.ActivityDetail
import com.fenlatro.simul.model.Msg
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.orhanobut.logger.Logger
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.io.FileNotFoundException

class ShareDialog : BaseViewFragment() {

    private var activityDetail: ActivityDetail? = null
    /**
     * Created in onCreate, which must run before shareImage or sendToWeChat is called.
     */
    private lateinit var api: IWXAPI
    private lateinit var stViewModel: ShareViewModel
    /**
     * A getter, so getContext2 is called again on each access.
     */
    private val mContext get() = getContext2()

    /**
     * Assigned in onViewCreated only when activityDetail is set; each handler checks
     * activityDetail first, so path is read only after that assignment.
     */
    private lateinit var path: String

    /**
     * Singleton observers that only log; every ShareDialog instance shares the same objects.
     */
    object MsgObserver: Observer<Msg> {

        override fun onChanged(t: Msg) {
            Logger.d(t.msg)
        }
    }

    object ErrorObserver: Observer<ApiException> {

        override fun onChanged(t: ApiException) {
            Logger.d(t.message)
        }
    }

    override fun getViewModelList(): MutableList<EventViewModel>? {
        val models = mutableListOf<EventViewModel>()
        // The observers are bound to this fragment's lifecycle, so LiveData stops delivering to
        // them once the fragment is destroyed.
        stViewModel = getViewModel(ShareViewModel::class.java)
        models.add(stViewModel)

        stViewModel.shareMsg.observe(this, MsgObserver)
        stViewModel.error.observe(this, ErrorObserver)


        return models
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(mContext, "YOUR_WECHAT_APP_ID", false)
        arguments?.let {
            activityDetail = it.getParcelable("activity_detail")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_share_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (activityDetail != null) {
            // Example: activity id 42 gives <external storage>/simul/42.jpg; a missing activity or
            // id puts null into the file name.
            path = Environment.getExternalStorageDirectory().toString() + "/simul/${activityDetail?.activity?.id}.jpg"
        }

        // The chat row stays hidden; the friend row below is the one that sends to a chat, through
        // shareImage(true).
        requireView().findViewById<LinearLayout>(R.id.share_to_chat_layout).setVisibility(View.GONE);
        requireView().findViewById<LinearLayout>(R.id.share_to_friend_layout).setVisibility(View.VISIBLE);
        requireView().findViewById<LinearLayout>(R.id.share_to_friend_layout).setOnClickListener {
            if (activityDetail != null) {
                shareImage(true)
            } else {
                ToastUtils.showToast("分享参数缺失")
            }
        }

        requireView().findViewById<LinearLayout>(R.id.save_image_layout).setVisibility(View.VISIBLE)
        requireView().findViewById<LinearLayout>(R.id.save_image_layout).setOnClickListener {
            if (activityDetail == null) {
                ToastUtils.showToast("分享参数缺失")
                return@setOnClickListener
            }
            val savedUri = try {
                // Copies the file at path into MediaStore and uses its file name as the title. A
                // missing file throws FileNotFoundException, which is caught here as null, so the
                // failure toast shows; either way the dialog closes.
                MediaStore.Images.Media.insertImage(mContext.contentResolver, File(path).absolutePath, File(path).name, "分享图片")
            } catch (e: FileNotFoundException) {
                null
            }

            if (savedUri != null) {
                ToastUtils.showToast("已保存到本地相册")
            } else {
                ToastUtils.showToast("保存失败")
            }

            dismiss()
        }
        requireView().findViewById<LinearLayout>(R.id.share_to_moment_layout).setVisibility(View.VISIBLE)
        requireView().findViewById<LinearLayout>(R.id.share_to_moment_layout).setOnClickListener {
            if (activityDetail != null) {
                shareImage(false)
            } else {
                ToastUtils.showToast("分享参数缺失")
            }
        }

        requireView().findViewById<TextView>(R.id.cancel).setOnClickListener {
            dismiss()
        }
    }

    fun shareImage(isSceneSession: Boolean) {

        val imageObject = WXImageObject()
        imageObject.imagePath = path
        val msg = WXMediaMessage().apply {
            mediaObject = imageObject
        }

        sendToWeChat(msg, isSceneSession);

    }

    fun sendToWeChat(wxMediaMessage: WXMediaMessage, isSceneSession: Boolean) {
        val req = SendMessageToWX.Req()
        req.transaction = buildTransactionId("img")
        req.message = wxMediaMessage
        // Session shares to a chat, otherwise to the moments timeline
        req.scene = if (isSceneSession) SendMessageToWX.Req.WXSceneSession else SendMessageToWX.Req.WXSceneTimeline
        // The dialog closes and ActivitySharedEvent is posted right after the request is handed to
        // the SDK, whatever sendReq returns and without waiting for any reply from WeChat.
        api.sendReq(req);

        dismiss()

        EventBus.getDefault().post(ActivitySharedEvent(0, null))
    }

    fun buildTransactionId(type: String): String {
        // For example, "img" plus 1234 milliseconds gives "img1234"; two requests in the same
        // millisecond get equal ids.
        return type + System.currentTimeMillis().toString()
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object Factory {
        @JvmStatic
        fun newInstance(activityDetail: ActivityDetail): ShareDialog {
            return ShareDialog().apply {
                arguments = Bundle().apply {
                    // The key must match the one onCreate reads, or activityDetail stays null and
                    // every action shows the missing-parameter toast.
                    putParcelable("activity_detail", activityDetail)
                }
            }
        }
    }
}
