/*
 * Draws a share poster from H5Data, captures the poster view to a JPEG file on the first button
 * tap, then sends that file to WeChat or inserts it into the gallery. onCreate reads h5Data and
 * position from the intent and binds the poster. Every action button calls saveCard first, which
 * sets imagePath once; shareImage and the gallery insert both read imagePath, so they must run
 * after saveCard.
 */
package com.fenlatro.simul.view.common

import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.util.DimenUtils
import app.util.QrCodeUtils
import app.util.SimpleUtils
import app.util.ToastUtils
import app.util.buildThumbnailUrl
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.H5Data
import com.squareup.picasso.Picasso
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import android.os.Environment
import java.io.File

/**
 * H5 分享海报：ShareH5Dialog 选中的海报样式（"position"，0 网页版，1 小程序版）画出 "h5_data" 的
 * 封面、标题、简介和页面二维码，可发给微信好友、朋友圈或保存到相册。
 */
class ShareH5Activity : BaseActivity() {

    private lateinit var api: IWXAPI
    private var h5Data: H5Data? = null
    /**
     * 1 selects the mini-program tip; any other value selects the web page tip.
     */
    private var position = 0
    /**
     * Null until saveCard first succeeds; after that, every button reuses the same file without
     * capturing again.
     */
    private var imagePath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_h5)
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false)
        h5Data = intent.getParcelableExtra("h5_data")
        position = intent.getIntExtra("position", 0)

        // When the data is missing the poster keeps its layout state, and every button shows the
        // same toast because saveCard then returns false.
        h5Data?.let { bindPoster(it) } ?: ToastUtils.showToast("分享参数缺失")

        findViewById<LinearLayout>(R.id.share_to_friend_layout).setOnClickListener {
            // saveCard runs first so that imagePath holds the file before shareImage hands it to
            // WeChat.
            if (saveCard()) shareImage(true) else ToastUtils.showToast("分享参数缺失")
        }
        findViewById<LinearLayout>(R.id.share_to_moment_layout).setOnClickListener {
            if (saveCard()) shareImage(false) else ToastUtils.showToast("分享参数缺失")
        }
        findViewById<LinearLayout>(R.id.save_image_layout).setOnClickListener {
            if (saveCard()) {
                // The !! relies on saveCard returning true only once imagePath is set. insertImage
                // returns the new entry's uri string, or null on failure, which picks the toast.
                val saved = MediaStore.Images.Media.insertImage(
                    contentResolver, File(imagePath!!).absolutePath, File(imagePath!!).name, "分享图片"
                )
                ToastUtils.showToast(if (saved != null) "已保存到本地相册" else "保存失败")
            } else {
                ToastUtils.showToast("分享参数缺失")
            }
        }
        findViewById<TextView>(R.id.cancel_text).setOnClickListener { finish() }
    }

    override fun onDestroy() {
        super.onDestroy()
        h5Data = null
    }

    private fun bindPoster(data: H5Data) {
        findViewById<TextView>(R.id.title_text).text = data.title
        findViewById<TextView>(R.id.introduction_text).text = data.introduction
        // 0 网页版：扫码打开网页；1 小程序版：扫码在小程序里查看
        findViewById<TextView>(R.id.qrcode_tips_text).text =
            if (position == 1) "微信扫码，在小程序中查看" else "长按识别二维码，打开网页"
        // A blank cover url loads nothing, and the image view keeps its layout content.
        if (!data.coverUrl.isNullOrBlank()) {
            // At a density of 3, dp(300) is 900, which gives "900x900" for both size arguments.
            val size = "${DimenUtils.dp(300)}x${DimenUtils.dp(300)}"
            Picasso.get().load(buildThumbnailUrl(data.coverUrl!!, size, size))
                .into(findViewById<ImageView>(R.id.cover_image))
        }
        if (!data.url.isNullOrBlank()) {
            val qrSize = DimenUtils.dp(80)
            // The QR bitmap encodes data.url at 80 dp square; a blank url leaves the QR view as it
            // is.
            findViewById<ImageView>(R.id.qrcode_image).setImageBitmap(QrCodeUtils.createQrCode(data.url, qrSize, qrSize))
        }
    }

    /** 把屏幕上的海报存成 <external storage>/simul/h5_<时间>.jpg；没有数据时不存。 */
    private fun saveCard(): Boolean {
        if (h5Data == null) return false
        // The capture is cached, so changes to the poster after the first capture are not in the
        // file.
        if (imagePath != null) return true
        // The name comes from the current time in milliseconds, so captures made on different
        // screens get different files.
        val name = "h5_" + System.currentTimeMillis()
        val bitmap = SimpleUtils.getCacheBitmapFromView(findViewById<View>(R.id.poster_layout))
        if (SimpleUtils.saveBitmap(this, bitmap, name)) {
            // The path is rebuilt from the same name, in the simul folder under external storage
            // with a .jpg suffix. It has to match where SimpleUtils.saveBitmap writes, because
            // sharing and the gallery insert read this path.
            imagePath = "${Environment.getExternalStorageDirectory()}/simul/$name.jpg"
        }
        return imagePath != null
    }

    private fun shareImage(isSceneSession: Boolean) {
        val imageObject = WXImageObject()
        imageObject.imagePath = imagePath
        val msg = WXMediaMessage()
        msg.mediaObject = imageObject
        val req = SendMessageToWX.Req()
        // The time-based transaction string tags this request.
        req.transaction = "img" + System.currentTimeMillis()
        req.message = msg
        // WXSceneSession sends to a chat with a friend; WXSceneTimeline posts to 朋友圈.
        req.scene = if (isSceneSession) SendMessageToWX.Req.WXSceneSession else SendMessageToWX.Req.WXSceneTimeline
        api.sendReq(req)
        // The screen closes right after sending and does not wait for WeChat's result.
        finish()
    }
}
