package com.fenlatro.simul.view.common

import android.graphics.Color
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.Observer
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.Moment
import com.fenlatro.simul.model.QrCode
import com.orhanobut.logger.Logger
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import de.hdodenhof.circleimageview.CircleImageView
import app.common.arch.mvvm.ApiException
import app.core.viewmodel.EventViewModel
import app.util.DimenUtils
import app.util.FileUtils2
import app.util.ToastUtils
import app.util.ViewCapture
import app.util.buildThumbnailUrl
import app.widget.LoadingDialog
import app.viewmodel.QrCodeViewModel
import java.io.File

/**
 * Share image for a moment of any type (see ShareFeelingActivity for the feeling card): the card on
 * screen shows the author, the text and the first image, then the QR code; once the QR code has
 * loaded the card is captured to a file, which can be saved to the gallery or sent to WeChat.
 * The share and save buttons only act once imagePath is set.
 */
class ShareMomentActivity : BaseActivity() {

    private var moment: Moment? = null

    private lateinit var api: IWXAPI

    private lateinit var cardView: ScrollView
    private lateinit var qrCodeImage: ImageView
    private var imagePath: String? = null

    private lateinit var qrCodeViewModel: QrCodeViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_moment)

        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false)
        cardView = findViewById(R.id.share_card)
        qrCodeImage = findViewById(R.id.qrcode_image)
        moment = intent.getParcelableExtra("moment")
        moment?.apply {
            buildCard()
        } ?: run {
            ToastUtils.showToast("moment信息缺失")
        }

        findViewById<LinearLayout>(R.id.share_to_friend_layout).setOnClickListener {
            if(imagePath.isNullOrBlank()) {
                ToastUtils.showToast("分享参数缺失")
            } else {
                shareImage(true)
            }
        }

        findViewById<LinearLayout>(R.id.share_to_moment_layout).setOnClickListener {
            if(imagePath.isNullOrBlank()) {
                ToastUtils.showToast("分享参数缺失")
            } else {
                shareImage(false)
            }
        }

        findViewById<LinearLayout>(R.id.save_image_layout).setOnClickListener {
            if(imagePath.isNullOrBlank()) {
                ToastUtils.showToast("分享参数缺失")
            } else {
                val saved = MediaStore.Images.Media.insertImage(
                    contentResolver,
                    File(imagePath).absolutePath,
                    File(imagePath).name,
                    "分享图片"
                )
                ToastUtils.showToast(if (saved != null) "已保存到本地相册" else "保存失败")
            }
        }

        findViewById<TextView>(R.id.cancel_text).setOnClickListener {
            imagePath?.let {
                if(it.isNotEmpty()) {
                    FileUtils2.deleteFile(it)
                }
            }
            finish()
        }
    }

    /**
     * A POST moment holds its content in post, a FEELING one in feeling; a SIMUL moment shows the
     * post or feeling it simuls. Avatar, then first image, then the QR code request; a failing
     * first image ends the chain, a failing avatar falls back to the default picture.
     */
    private fun buildCard() {
        val postPreview = moment?.post ?: moment?.simul?.simuledPost
        val feelingPreview = moment?.feeling ?: moment?.simul?.simuledFeeling
        val user = postPreview?.user ?: feelingPreview?.user
        val id = postPreview?.post?.id ?: feelingPreview?.feeling?.id
        val type = if(postPreview?.post != null) "POST" else "FEELING"
        val content = postPreview?.post?.content ?: feelingPreview?.feeling?.content
        val firstImage = (postPreview?.post?.media ?: feelingPreview?.feeling?.media)?.firstOrNull()?.thumbnailUrl

        val avatar = findViewById<CircleImageView>(R.id.av_avatar)
        val singleImage = findViewById<ImageView>(R.id.iv_image)
        findViewById<TextView>(R.id.tv_name).text = user?.nickname
        findViewById<TextView>(R.id.tv_content).run {
            text = content
            visibility = if(content.isNullOrBlank()) View.GONE else View.VISIBLE
        }
        singleImage.visibility = if(firstImage.isNullOrBlank()) View.GONE else View.VISIBLE

        if(id.isNullOrBlank()) {
            ToastUtils.showToast("分享参数缺失")
            return
        }
        LoadingDialog.show(this, "正在生成图片，请稍候...")
        val avatarSize = "${DimenUtils.dpToPx(70)}x${DimenUtils.dpToPx(70)}"
        val avatarCallback = object : Callback {
            override fun onSuccess() {
                loadFirstImage()
            }

            override fun onError(e: Exception?) {
                Logger.d("用户头像 ${user?.avatarUrl} 加载失败 ${e?.message}")
                avatar.setImageResource(when(user?.type) {
                    1 -> R.drawable.empty_user_icon_girl
                    2, 3 -> R.drawable.empty_user_icon_wechat
                    else -> R.drawable.empty_user_icon
                })
                loadFirstImage()
            }

            private fun loadFirstImage() {
                if(firstImage.isNullOrBlank()) {
                    qrCodeViewModel.generateQrCode(id, type)
                    return
                }
                val imageSize = "${DimenUtils.dpToPx(325)}x${DimenUtils.dpToPx(325)}"
                Picasso.get().load(buildThumbnailUrl(firstImage, imageSize, imageSize)).into(singleImage, object : Callback {
                    override fun onSuccess() {
                        qrCodeViewModel.generateQrCode(id, type)
                    }

                    override fun onError(e: Exception?) {
                        Logger.d("图片 $firstImage 加载失败 ${e?.message}")
                        ToastUtils.showToast("图片加载失败，请重试")
                        LoadingDialog.dismiss()
                    }
                })
            }
        }
        // Without a user there is no avatar to load: straight to the default picture.
        if(user == null) {
            avatarCallback.onError(null)
        } else {
            Picasso.get().load(buildThumbnailUrl(user.avatarUrl(), avatarSize, avatarSize)).into(avatar, avatarCallback)
        }
    }

    private fun shareImage(isSceneSession: Boolean) {
        val msg = WXMediaMessage()
        val imageObject = WXImageObject()
        imageObject.imagePath = imagePath
        msg.mediaObject = imageObject
        val req = SendMessageToWX.Req()
        req.transaction = "img${System.currentTimeMillis()}"
        req.message = msg
        req.scene = if(isSceneSession) SendMessageToWX.Req.WXSceneSession else SendMessageToWX.Req.WXSceneTimeline
        api.sendReq(req)
        finish()
    }

    /** The QR code is the last link of the chain; once its image is in, the card is captured. */
    override fun getViewModel(): EventViewModel {
        qrCodeViewModel = obtainViewModel(QrCodeViewModel::class.java)
        qrCodeViewModel.qrCode.observe(this, Observer<QrCode> {
            val qrSize = "${DimenUtils.dpToPx(66)}x${DimenUtils.dpToPx(66)}"
            Picasso.get().load(buildThumbnailUrl(it.url!!, qrSize, qrSize)).into(qrCodeImage, object : Callback {
                override fun onSuccess() {
                    // Posted so the card is laid out again with the QR image before it is drawn.
                    cardView.post {
                        LoadingDialog.dismiss()
                        val bitmap = ViewCapture.captureScrollView(cardView, Color.WHITE)
                        imagePath = ViewCapture.saveBitmap(this@ShareMomentActivity, bitmap, "${moment?.createTime}.jpg")
                        Logger.d(imagePath.toString())
                    }
                }

                override fun onError(e: Exception?) {
                    LoadingDialog.dismiss()
                    ToastUtils.showToast("小程序二维码图片加载失败，请重试")
                    Logger.d("小程序二维码图片 ${it.url} 加载失败 ${e?.message}")
                }
            })
        })
        qrCodeViewModel.error.observe(this, Observer<ApiException> {
            LoadingDialog.dismiss()
            ToastUtils.showToast("${it.message}")
        })
        return qrCodeViewModel
    }
}
