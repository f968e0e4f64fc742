/*
 * Shows a dialog that previews a moment's image from local storage and lets the user send it to a
 * WeChat chat or the WeChat timeline, save it to the gallery, or close. newInstance stores the
 * Moment in the arguments. onCreate derives the file path from its createTime and creates the
 * WeChat API object. onViewCreated loads the preview and wires the four buttons. Both share
 * buttons go through sendImage and sendWxMessage, which pass the file path to WeChat and then
 * dismiss; closing deletes the file first.
 */
package share

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import app.base.BaseSupportFragment
import app.util.FileUtils2
import app.util.ToastUtils
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Moment
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.orhanobut.logger.Logger
import com.squareup.picasso.Picasso
import java.io.File
import java.io.FileNotFoundException

class ShareFragment : BaseSupportFragment() {

    private var moment: Moment? = null

    /**
     * Set once in onCreate and read by every button; it stays null when the arguments carry no
     * Moment, and each action then shows the missing-parameter toast instead.
     */
    private var imagePath: String? = null

    /**
     * Created in onCreate, which runs before onViewCreated wires the buttons that reach it through
     * sendWxMessage.
     */
    private lateinit var api : IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(getContext2(), "YOUR_WECHAT_APP_ID", false)
        arguments?.let {
            moment = it.getParcelable("moment")
            // The elvis applies to the whole let block, whose value is never null, so the toast
            // appears only when moment itself is null.
            moment?.let {
                // For example, a createTime of 42 gives "<external storage root>/simul/42.jpg";
                // nothing here writes that file, so it has to exist already.
                imagePath = Environment.getExternalStorageDirectory().toString() + "/simul/" + moment?.createTime + ".jpg"
                Logger.d("${imagePath}")
            } ?: ToastUtils.showToast("moment信息缺失")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The dialog can be cancelled with back but not by tapping outside, and the transparent
        // window background lets the layout's own shape show.
        val window = dialog?.window
        dialog?.setCancelable(true)
        dialog?.setCanceledOnTouchOutside(false)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return inflater.inflate(R.layout.activity_share_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (imagePath.isNullOrEmpty()) {
            ToastUtils.showToast("分享参数缺失")
        } else {
            Picasso.get().load("file://$imagePath").into(view.findViewById<ImageView>(R.id.share_image))
        }

        val shareToFriendLayout: LinearLayout = view.findViewById(R.id.share_to_friend_layout)
        shareToFriendLayout.visibility = View.VISIBLE
        shareToFriendLayout.setOnClickListener {
            if (imagePath.isNullOrBlank()) {
                ToastUtils.showToast("分享参数缺失")
            } else {
                sendImage(true)
            }
        }

        val saveImageLayout: LinearLayout = view.findViewById(R.id.save_image_layout)
        saveImageLayout.visibility = View.VISIBLE
        saveImageLayout.setOnClickListener {
            val path = imagePath
            // Unlike the share buttons, saving also checks that the file exists, because
            // insertImage reads it directly.
            if (path.isNullOrBlank() || !File(path).exists()) {
                ToastUtils.showToast("分享参数缺失")
            } else {
                val url = try {
                    // insertImage copies the file into the gallery and returns its content URI as
                    // a string, or null on failure; a FileNotFoundException is mapped to null, so
                    // both failures end in the same toast.
                    MediaStore.Images.Media.insertImage(getContext2().contentResolver,
                            File(path).absolutePath, File(path).name, "分享图片")
                } catch (e: FileNotFoundException) {
                    null
                }
                if (url != null) {
                    ToastUtils.showToast("已保存到本地相册")
                } else {
                    ToastUtils.showToast("保存失败")
                }
            }
        }

        val shareToMomentLayout: LinearLayout = view.findViewById(R.id.share_to_moment_layout)
        shareToMomentLayout.visibility = View.VISIBLE
        shareToMomentLayout.setOnClickListener {
            if (imagePath.isNullOrBlank()) {
                ToastUtils.showToast("分享参数缺失")
            } else {
                sendImage(false)
            }
        }

        val closeImage: ImageView = view.findViewById(R.id.close_image)
        closeImage.setOnClickListener {
            if (!imagePath.isNullOrEmpty()) {
                // Only closing deletes the image; the share buttons dismiss through sendWxMessage
                // and never reach this listener.
                FileUtils2.deleteFile(imagePath!!)
            }
            dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * 转发图片
     */
    private fun sendImage(isSceneSession: Boolean) {
        // The image goes to WeChat as a file path, not as attached bytes, so the file has to be in
        // place when the request is sent.
        val imgObj = WXImageObject().apply {
            this.imagePath = this@ShareFragment.imagePath
        }
        val msg = WXMediaMessage().apply {
            mediaObject = imgObj
        }
        sendWxMessage(msg, isSceneSession)
    }


    /**
     * Gives each request an id of "img" followed by the current milliseconds; for example, 1234
     * gives "img1234".
     */
    private fun buildTransaction(type: String): String = type + System.currentTimeMillis()

    private fun sendWxMessage(wxMediaMessage: WXMediaMessage, isSceneSession: Boolean) {
        val req = SendMessageToWX.Req().apply {
            transaction = buildTransaction("img")
            message = wxMediaMessage
            // true picks a one-to-one chat and false the timeline; the friend button passes true
            // and the moment button passes false.
            scene = if (isSceneSession) SendMessageToWX.Req.WXSceneSession else SendMessageToWX.Req.WXSceneTimeline
        }

        api.sendReq(req)

        // The dialog closes as soon as the request is handed to the API, whatever happens
        // afterwards in WeChat.
        dismiss()
    }

    companion object {
        @JvmStatic
        fun newInstance(moment: Moment): ShareFragment {
            return ShareFragment().apply {
                arguments = Bundle().also {
                    it.putParcelable("moment", moment)
                }
            }
        }
    }
}
