/*
 * Shows a card image for an artist, venue or brand and lets the user send it to a WeChat chat or
 * to Moments, save it to the gallery, or cancel. The create factory packs the three items into the
 * arguments, and onCreate reads them back. onViewCreated takes the first non-null item, builds the
 * image path from its id and shows the decoded bitmap. The click handlers all depend on that path.
 * sendImage and sendToWeChat wrap the file in a WeChat request, send it through api and dismiss.
 * getViewModelList registers ShareViewModel and attaches logging observers.
 */
package app.share.dialog

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Artist
import com.fenlatro.simul.model.Brand
import com.fenlatro.simul.model.Venue
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import app.base.BaseViewFragment
import app.core.viewmodel.EventViewModel
import app.viewmodel.ShareViewModel
import app.util.FileUtils2
import app.util.ToastUtils
import kotlinx.android.synthetic.main.dialog_share2.*
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException

class ShareDialog2 : BaseViewFragment(){

    private lateinit var stViewModel: ShareViewModel
    /**
     * Set only in onViewCreated, and only when one of artist, venue or brand is non-null, so
     * readers outside sendImage check isInitialized first.
     */
    private lateinit var path: String
    // 分享的内容
    private var artist: Artist? = null
    private var venue: Venue? = null
    private var brand: Brand? = null
    private lateinit var api: IWXAPI


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // api must exist before any click reaches sendToWeChat, which uses this lateinit field.
        api = WXAPIFactory.createWXAPI(getContext2(), "YOUR_WECHAT_APP_ID", false)

        // Without arguments all three items stay null and onViewCreated shows the
        // missing-parameters toast instead of a card.
        arguments?.let {
            artist = it.getParcelable("artist")
            venue = it.getParcelable("venue")
            brand = it.getParcelable("brand")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_share2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // load image card
        if(artist!=null){
            // The artist is checked before the venue and the brand, so it wins when several are
            // set. For example, artist id 42 gives "<external storage>/simul/42.jpg".
            path = Environment.getExternalStorageDirectory().toString() + "/simul/"+artist?.id+".jpg"
            // A missing file makes decodeBitmap return null, which leaves card_image without a
            // bitmap.
            val bitmap = decodeBitmap(path)
            card_image.setImageBitmap(bitmap)
        } else if (venue != null){
            path = Environment.getExternalStorageDirectory().toString() + "/simul/"+venue?.id+".jpg"
            val bitmap = decodeBitmap(path)
            card_image.setImageBitmap(bitmap)
        } else if (brand !=null){
            path = Environment.getExternalStorageDirectory().toString() + "/simul/"+brand?.id+".jpg"
            val bitmap = decodeBitmap(path)
            card_image.setImageBitmap(bitmap)
        } else {
            // path stays unset on this branch, which is why the save and cancel handlers test
            // ::path.isInitialized.
            ToastUtils.showToast("分享参数缺失")
        }
        // disable share to chat
        share_to_chat_layout.visibility = View.GONE
        // set click listener
        share_to_friend_layout.visibility = View.VISIBLE
        // true selects WXSceneSession in sendToWeChat. path is always set here because one of the
        // three items is non-null.
        share_to_friend_layout.setOnClickListener{
            when{
                artist != null -> sendImage(true)
                venue != null -> sendImage(true)
                brand != null -> sendImage(true)
                else -> ToastUtils.showToast("分享参数缺失")
            }
        }
        // set click listener
        save_image_layout.visibility = View.VISIBLE
        save_image_layout.setOnClickListener{
            // Reading an unset lateinit path would throw UninitializedPropertyAccessException.
            if(!::path.isInitialized) { ToastUtils.showToast("分享参数缺失"); return@setOnClickListener }
            val saved = try {
                // insertImage returns the new image's URI string, or null when storing fails. A
                // missing file is also mapped to null, so both cases show the failure toast.
                MediaStore.Images.Media.insertImage(getContext2().getContentResolver(),
                        File(path).absolutePath,
                        File(path).getName(),
                        "分享图片")
            } catch (e: FileNotFoundException) {
                null
            }
            ToastUtils.showToast(if (saved != null) "已保存到本地相册" else "保存失败")
        }
        // set click listener
        share_to_moment_layout.visibility = View.VISIBLE
        // false selects WXSceneTimeline, so the image is posted to Moments.
        share_to_moment_layout.setOnClickListener{
            when{
                artist != null -> sendImage(false)
                venue != null -> sendImage(false)
                brand != null -> sendImage(false)
                else -> ToastUtils.showToast("分享参数缺失")
            }
        }
        // dismiss dialog
        cancel.setOnClickListener {
            // Only the cancel button deletes the card file; sendToWeChat dismisses without
            // deleting it.
            if(::path.isInitialized && !path.isNullOrEmpty()) FileUtils2.deleteFile((path))
            dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * 发送图片到微信
     * @param isSceneSession: true分享到好友，false分享到朋友圈
     */
    private fun sendImage(isSceneSession: Boolean) {
        // The image is passed by file path rather than bytes, so the file at path has to exist
        // when the request is sent.
        val imgObj = WXImageObject()
        imgObj.imagePath = path
        val msg = WXMediaMessage()
        msg.mediaObject = imgObj
        sendToWeChat(msg, isSceneSession)
    }

    /**
     * 生成唯一标志
     * @param type 消息type name
     */
    fun uniqueName(type: String): String {
        // Two calls within the same millisecond return the same name.
        return type + System.currentTimeMillis()
    }

    /**
     * Returns null when the file is absent. BitmapFactory.decodeStream also returns null for data
     * it cannot decode. The use block closes the stream.
     */
    private fun decodeBitmap(url: String): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            bitmap = FileInputStream(url).use { BitmapFactory.decodeStream(it) }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
        return bitmap
    }

    private fun sendToWeChat(msg: WXMediaMessage, isSceneSession: Boolean) {
        val req = SendMessageToWX.Req()
        //设置唯一标志
        req.transaction = uniqueName("img")
        req.message = msg
        //分享到朋友or朋友圈
        req.scene = if (isSceneSession) SendMessageToWX.Req.WXSceneSession else SendMessageToWX.Req.WXSceneTimeline
        // The dialog is dismissed straight after the request is handed to WeChat, whatever the
        // outcome.
        api.sendReq(req)
        dismiss()
    }

    override fun getViewModelList(): MutableList<EventViewModel> {
        val list = mutableListOf<EventViewModel>()
        // Both observers are tied to this fragment's lifecycle and only pass text or errors to
        // Logger.d.
        stViewModel = getViewModel(ShareViewModel::class.java)
        list.add(stViewModel)
        stViewModel.shareMsg.observe(this, MsgObserver)
        stViewModel.error.observe(this,  ShareErrorObserver)
        return list
    }

    companion object Factory {

        /** The name ShareCardFragment calls it by. */
        @JvmStatic
        fun newInstance(artist: Artist?, venue: Venue?, brand: Brand?): ShareDialog2 = create(artist, venue, brand)

        @JvmStatic
        fun create(artist: Artist?, venue: Venue?, brand: Brand?): ShareDialog2 {
            // The keys must match the ones onCreate reads. Null items are stored as null, so they
            // stay null after reading.
            return ShareDialog2().apply {
                arguments = Bundle().apply {
                    putParcelable("artist", artist)
                    putParcelable("venue", venue)
                    putParcelable("brand", brand)
                }
            }
        }
    }
}
