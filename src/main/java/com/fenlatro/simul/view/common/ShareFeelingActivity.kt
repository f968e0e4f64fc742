/*
 * Builds an off-screen share card for a feeling passed in the launching intent, renders it to a
 * JPEG, and lets the user send that image to a WeChat chat or timeline, save it to the gallery, or
 * cancel. onCreate loads the cached Zenvanex table, reads the moment and calls buildCard.
 * buildCard fills the card's views according to the feeling type and starts a chain of Picasso
 * loads: avatar, then activity cover, then blurred header, then a QR request to qrCodeViewModel.
 * The QR observer registered in getViewModel loads the QR image, measures and captures the card,
 * saves it and sets imagePath. The three action buttons check imagePath, so they only act once
 * that capture has succeeded.
 */
package com.fenlatro.simul.view.common

import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.koudai.styletextview.RichTextView
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.Moment
import com.fenlatro.simul.model.QrCode
import com.fenlatro.simul.model.Zenvanex
import com.fenlatro.simul.widget.SquareLayout
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import de.hdodenhof.circleimageview.CircleImageView
import androidx.lifecycle.Observer
import com.orhanobut.logger.Logger
import com.squareup.picasso.Callback
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import app.common.arch.mvvm.ApiException
import app.core.viewmodel.EventViewModel
import app.util.DateUtils
import app.util.DimenUtils
import app.util.FileUtils2
import app.util.SimpleUtils
import app.util.ToastUtils
import app.util.buildThumbnailUrl
import app.checkin.list.ThumbnailGridAdapter
import app.checkin.list.VideoThumbAdapter
import app.text.LinkHighlighter
import app.widget.LoadingDialog
import app.viewmodel.QrCodeViewModel
import app.widget.decoration.GridSpacingItemDecoration
import java.io.File

class ShareFeelingActivity : BaseActivity() {

    /**
     * The moment being shared, read from the "moment" parcelable extra. When it is absent no card
     * is built and only a toast appears. Its createTime names the saved image file, and its type
     * and inner feeling id are sent with the QR request.
     */
    private var moment: Moment? = null

    /**
     * WeChat API handle created in onCreate and used only by sendToWx. It is lateinit, so nothing
     * may reach sendToWx before onCreate has assigned it.
     */
    private lateinit var api: IWXAPI

    /**
     * Last QR object delivered by qrCodeViewModel. It is kept so the image load error callback can
     * log its url.
     */
    private var qrCode: QrCode? = null
    /**
     * Root of the inflated share_feeling_card layout. The capture step casts it to ScrollView, so
     * the root of that layout has to be a ScrollView or the cast throws.
     */
    private lateinit var cardView: View
    /**
     * QR target view inside cardView. It is found in buildCard and filled later by the observer in
     * getViewModel, which is why it is a field and not a local.
     */
    private lateinit var qrCodeImage: ImageView
    /**
     * Path of the rendered JPEG. It stays null until saveBitmap succeeds, and the share, save and
     * cancel handlers all key off it: blank means nothing to share and nothing to delete.
     */
    private var imagePath: String? = null

    /**
     * Assigned only in getViewModel. Every image chain started by buildCard ends in generateQrCode
     * on this property, so getViewModel must have run before the first chain finishes.
     */
    private lateinit var qrCodeViewModel: QrCodeViewModel

    /**
     * Parsed theme table holding themes and a name-to-entry mapping, read by loadZenvanexImage.
     * When it is null, or either collection is empty, the icon is hidden.
     */
    private var zenvanex: Zenvanex? = null
    /**
     * Raw JSON text of the cached zenvanex.json file, used only as the source for zenvanex.
     */
    private var zenvanexJson: String? = null

    /** Called before each step of this screen; there is nothing to get ready beforehand here. */
    private fun prepare() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The sharing controls live in the activity layout, while the image being shared is
        // rendered from a separate card layout that is never shown on screen.
        setContentView(R.layout.activity_share_feeling)

        prepare()
        // The Zenvanex table has to be loaded before buildCard runs, because loadZenvanexImage reads
        // this.zenvanex while the card is filled. When it is null or has no themes or mapping, the
        // zenvanex icon is hidden.
        zenvanexJson = FileUtils2.readCacheFile(this, "zenvanex.json")
        zenvanex = JSON.parseObject(zenvanexJson, Zenvanex::class.java)

        prepare()
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false)
        moment = intent.getParcelableExtra("moment")
        // apply returns its non-null receiver, so the run block runs only when the extra is
        // missing. buildCard reads the moment field itself rather than the receiver.
        moment?.apply {
            buildCard()
       } ?: run {
            ToastUtils.showToast("moment信息缺失")
        }

        // Share to a chat. Passing true to shareImage selects WXSceneSession in sendToWx.
        findViewById<LinearLayout>(R.id.share_to_friend_layout).run {
            visibility = View.VISIBLE
            setOnClickListener {
                // Taps made before the capture finishes, or after it failed, only show a toast,
                // because imagePath is still null at that point.
                if(imagePath.isNullOrBlank()) {
                    ToastUtils.showToast("分享参数缺失")
                } else {
                    shareImage(true)
                }
            }
        }

        findViewById<LinearLayout>(R.id.save_image_layout).run {
            visibility = View.VISIBLE
            setOnClickListener {
                if(imagePath.isNullOrBlank()) {
                    ToastUtils.showToast("分享参数缺失")
                } else {
                    prepare()
                    // insertImage copies the JPEG into the system gallery, using the file name as
                    // title and a fixed description, and returns a content URI string or null.
                    // Null is reported as a failed save. The local file stays where it is either
                    // way.
                    val saved = MediaStore.Images.Media.insertImage(
                        contentResolver,
                        File(imagePath).absolutePath,
                        File(imagePath).name,
                        "分享图片"
                    )
                    ToastUtils.showToast(if (saved != null) "已保存到本地相册" else "保存失败")
                }
            }
        }

        // Share to the timeline. Passing false selects WXSceneTimeline.
        findViewById<LinearLayout>(R.id.share_to_moment_layout).run {
            visibility = View.VISIBLE
            setOnClickListener {
                if(imagePath.isNullOrBlank()) {
                    ToastUtils.showToast("分享参数缺失")
                } else {
                    shareImage(false)
                }
            }
        }

        // Cancel removes the rendered JPEG if one was written, then closes. Sharing through
        // sendToWx also closes the screen but leaves the file on disk.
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
     * Hands WeChat the file path instead of the bitmap bytes, so the file at imagePath must still
     * exist when WeChat reads it.
     */
    private fun shareImage(isSceneSession: Boolean) {
        val msg = WXMediaMessage()
        val imageObject = WXImageObject()
        imageObject.imagePath = imagePath
        msg.mediaObject = imageObject
        sendToWx(msg, isSceneSession)
    }

    /**
     * Prefixes the type to the current time in milliseconds; for example, type "img" at 12345 ms
     * gives "img12345".
     */
    private fun buildTransactionId(type: String) = "$type${System.currentTimeMillis()}"

    /**
     * Fills cardView from moment.feeling. The header (name, VIP badge and title, activity, venue,
     * zenvanex icon) is shared by every type. After that, one branch per feeling type sets the
     * media area, shows the loading dialog and starts the avatar load whose callbacks drive the
     * remaining chain. A step that fails dismisses the dialog with a toast. Otherwise the dialog
     * stays up until the QR observer or error observer in getViewModel dismisses it.
     */
    private fun buildCard() {
        prepare()
        // Inflated with no parent and never attached, so it has no size until it is measured
        // before capture in getViewModel.
        cardView = LayoutInflater.from(this).inflate(R.layout.share_feeling_card, null, false)
        // Despite its role as header, this view receives the blurred activity cover, not a media
        // item.
        val headerImage = cardView.findViewById<ImageView>(R.id.v_image_viewer)
        val mediaIndex =  cardView.findViewById<LinearLayout>(R.id.media_index)

        val avatar =  cardView.findViewById<CircleImageView>(R.id.av_avatar)
        val nicknameText =  cardView.findViewById<TextView>(R.id.tv_name)
        val vipTitleText =  cardView.findViewById<TextView>(R.id.tv_vip_title)

        val mediaTypeLayout =  cardView.findViewById<LinearLayout>(R.id.ll_feeling_type)
        val zenvanexImage =  cardView.findViewById<ImageView>(R.id.iv_zenvanex)
        val quoteImage =  cardView.findViewById<ImageView>(R.id.iv_quote)
        val contentText =  cardView.findViewById<RichTextView>(R.id.rtv_text)

        val singleImageLayout =  cardView.findViewById<SquareLayout>(R.id.sl_image)
        val singleImage =  cardView.findViewById<ImageView>(R.id.iv_image)
        val videoImage =  cardView.findViewById<ImageView>(R.id.iv_video_icon)

        val multiImageLayout =  cardView.findViewById<LinearLayout>(R.id.ll_images)
        val multiImageRecyclerView =  cardView.findViewById<RecyclerView>(R.id.rv_images)

        val activityLayout =  cardView.findViewById<LinearLayout>(R.id.activity_layout)
        val activityCoverImage =  cardView.findViewById<ImageView>(R.id.iv_activity_cover)
        val activityNameText =  cardView.findViewById<TextView>(R.id.tv_activity_name)
        val activityTagText =  cardView.findViewById<TextView>(R.id.tv_feeling_tag)
        val activityTimeText =  cardView.findViewById<TextView>(R.id.tv_feeling_date)
        val venueText =  cardView.findViewById<TextView>(R.id.tv_feeling_venue)

        // Kept in a field because the QR observer fills it long after buildCard returns.
        qrCodeImage = cardView.findViewById<ImageView>(R.id.qrcode_image)

        // The outer feeling supplies user, activity and venue. The nested feeling used below
        // supplies type, content, media and the zenvanex name.
        moment?.feeling?.apply {
            nicknameText.text = user?.nickname
            //昵称右侧添加vip标识
            when(user?.vipLevel ?: 0) {
                1 -> {
                    nicknameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.badge_gold_vip_2, 0)
                }
                2 -> {
                    nicknameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.badge_vip, 0)
                }
                else -> {
                    nicknameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                }
            }
            // The title appears only for levels 1 and 2 with a non-blank vipTitle. INVISIBLE
            // rather than GONE keeps its space in the layout in every other case.
            if(user?.vipLevel == 1 || user?.vipLevel == 2) {
                if(user?.vipTitle.isNullOrBlank()) {
                    vipTitleText.visibility = View.INVISIBLE
                } else {
                    vipTitleText.visibility = View.VISIBLE
                    vipTitleText.text = user?.vipTitle
                }
            } else {
                vipTitleText.visibility = View.INVISIBLE
            }
            activity?.apply {
                activityNameText.text = name
                activityTagText.text = showFormatTag()
                activityTimeText.text = DateUtils.formatDateRange(beginTime, endTime, true)
            }
            venue?.apply {
                // Joins the venue's city and name with a middle dot, for example "CityA · HallB".
                venueText.text = "${venue?.city} · ${venue?.name}"
            }

            // Inside this block the inner feeling's members shadow the outer ones, so zenvanex here
            // is the feeling's zenvanex name, not the activity's Zenvanex table that loadZenvanexImage
            // reads.
            feeling?.apply {
                if(zenvanex.isNullOrBlank()) {
                    zenvanexImage.visibility = View.GONE
                } else {
                    zenvanexImage.visibility = View.VISIBLE
                    loadZenvanexImage(zenvanexImage, this.zenvanex)
                }
                // A type other than the three handled here leaves the card as inflated and starts
                // no loads. The dialog never appears and no image is produced, so the action
                // buttons only toast.
                when(type) {
                    // 文本类型
                    "TEXT" -> {
                        // TEXT shows quoted text only. multiImageLayout is made INVISIBLE rather
                        // than GONE, so its space stays in the card.
                        mediaTypeLayout.visibility = View.GONE
                        activityLayout.visibility = View.GONE
                        singleImageLayout.visibility = View.GONE
                        multiImageLayout.visibility = View.INVISIBLE

                        quoteImage.visibility = View.VISIBLE
                        contentText.visibility = View.VISIBLE
                        // Text-only cards allow 11 lines. The branches that also show media cap
                        // the text at 6.
                        contentText.maxLines = 11
                        contentText.addRichTextStyle(LinkHighlighter())
                        contentText.setContentText(moment?.feeling?.feeling?.content)
                        contentText.applyStyles()
                        prepare()
                        LoadingDialog.show(this@ShareFeelingActivity, "正在生成图片，请稍候...")
                        // The avatar is requested as a 70 dp square. avatarUrl() must return
                        // non-null, because the !! throws before any load starts.
                        Picasso.get().load(buildThumbnailUrl(user?.avatarUrl()!!, "${DimenUtils.dpToPx(70)}x${DimenUtils.dpToPx(70)}", "${DimenUtils.dpToPx(70)}x${DimenUtils.dpToPx(70)}")).into(avatar, object: Callback {
                            // A failed avatar gets a placeholder chosen by user.type (1 girl, 2 or
                            // 3 WeChat, anything else the default). The chain then continues
                            // exactly as on success, so a missing avatar alone does not stop the
                            // card.
                            override fun onError(e: Exception?) {
                                Logger.d("用户头像 ${user?.avatarUrl} 加载失败 ${e?.message}")
                                avatar.setImageResource(when(user?.type) {
                                    1 -> R.drawable.empty_user_icon_girl
                                    2, 3 -> R.drawable.empty_user_icon_wechat
                                    else -> R.drawable.empty_user_icon
                                })

                                // TEXT uses isNullOrBlank, so a whitespace-only cover URL ends the
                                // chain here. The IMAGE and VIDEO branches check only for null or
                                // empty.
                                if (activity?.coverUrl.isNullOrBlank()) {
                                    Logger.d("活动封面图 ${activity?.coverUrl} 为空")
                                    ToastUtils.showToast("活动封面图加载失败，请重试")
                                    LoadingDialog.dismiss()
                                } else {
                                    //加载活动封面
                                    Picasso.get()
                                        .load(buildThumbnailUrl(activity!!.coverUrl!!, "${DimenUtils.dpToPx(75)}x${DimenUtils.dpToPx(100)}", "${DimenUtils.dpToPx(75)}x${DimenUtils.dpToPx(100)}")).into(activityCoverImage, object:
                                            Callback {
                                            override fun onSuccess() {
                                                Logger.d("活动封面图加载成功")
                                                // Requests the same cover URL through
                                                // buildThumbnailUrl's blur parameter for the header.
                                                // Its error log, however, prints the first media
                                                // thumbnail.
                                                Picasso.get().load(buildThumbnailUrl(activity!!.coverUrl!!, blur = "20x10")).into(headerImage, object : Callback {
                                                    override fun onSuccess() {
                                                        Logger.d("图集首图加载成功")
                                                        // Starts the QR request with the inner feeling id
                                                        // and the moment type, both required non-null. The
                                                        // result arrives through the qrCode or error
                                                        // LiveData observed in getViewModel.
                                                        qrCodeViewModel.generateQrCode(moment?.feeling?.feeling?.id!!, moment?.type!!)
                                                    }

                                                    override fun onError(e: Exception?) {
                                                        Logger.d("图集首图 ${feeling?.media?.firstOrNull()?.thumbnailUrl} 加载失败 ${e?.message}")
                                                        ToastUtils.showToast("图集首图加载失败，请重试")
                                                        LoadingDialog.dismiss()
                                                    }
                                                })
                                            }

                                            override fun onError(e: Exception?) {
                                                Logger.d("活动封面图 ${activity?.coverUrl} 加载失败 ${e?.message}")
                                                ToastUtils.showToast("活动封面图加载失败，请重试")
                                                LoadingDialog.dismiss()
                                            }
                                        })
                                }
                            }

                            // Same cover, header and QR sequence as the error path, minus the
                            // placeholder.
                            override fun onSuccess() {
                                Logger.d("头像加载成功")
                                if (activity?.coverUrl.isNullOrBlank()) {
                                    Logger.d("活动封面图 ${activity?.coverUrl} 为空")
                                    ToastUtils.showToast("活动封面图加载失败，请重试")
                                    LoadingDialog.dismiss()
                                } else {
                                    //加载活动封面
                                    Picasso.get().load(buildThumbnailUrl(activity!!.coverUrl!!, "${DimenUtils.dpToPx(75)}x${DimenUtils.dpToPx(100)}", "${DimenUtils.dpToPx(75)}x${DimenUtils.dpToPx(100)}"))
                                        .into(activityCoverImage, object :
                                            Callback {
                                                override fun onSuccess() {
                                                    Logger.d("活动封面图加载成功")
                                                    Picasso.get().load(buildThumbnailUrl(activity!!.coverUrl!!, blur = "20x10")).into(headerImage, object : Callback {
                                                        override fun onSuccess() {
                                                            Logger.d("图集首图加载成功")
                                                            // This request is the last step inside buildCard;
                                                            // the card is captured only after the QR image
                                                            // arrives in getViewModel.
                                                            qrCodeViewModel.generateQrCode(moment?.feeling?.feeling?.id!!, moment?.type!!)
                                                        }

                                                        override fun onError(e: Exception?) {
                                                            Logger.d("图集首图 ${feeling?.media?.firstOrNull()?.thumbnailUrl} 加载失败 ${e?.message}")
                                                            ToastUtils.showToast("图集首图加载失败，请重试")
                                                            LoadingDialog.dismiss()
                                                        }
                                                    })
                                                }

                                                override fun onError(e: Exception?) {
                                                    Logger.d("活动封面图 ${activity?.coverUrl} 加载失败 ${e?.message}")
                                                    ToastUtils.showToast("活动封面图加载失败，请重试")
                                                    LoadingDialog.dismiss()
                                                }
                                            })
                                }
                            }
                        })
                    }

                    // 图片类型
                    "IMAGE" -> {
                        mediaTypeLayout.visibility = View.GONE
                        activityLayout.visibility = View.GONE
                        // 内容
                        if(feeling?.content.isNullOrBlank()) {
                            // 隐藏内容
                            quoteImage.visibility = View.GONE
                            contentText.visibility = View.GONE
                            // 仅一张图片
                            if(feeling?.media?.size == 1) {
                                singleImageLayout.visibility = View.VISIBLE
                                videoImage.visibility = View.GONE
                                multiImageRecyclerView.visibility = View.GONE
                                // 显示图片
                                Picasso.get()
                                    .load(buildThumbnailUrl(feeling?.media?.get(0)?.thumbnailUrl!!, "${DimenUtils.dpToPx(325)}x${DimenUtils.dpToPx(325)}", "${DimenUtils.dpToPx(325)}x${DimenUtils.dpToPx(325)}"))
                                    .into(singleImage, object : Callback {
                                        // A failed single image leaves the view blank. It does not
                                        // touch the dialog or the avatar chain, which runs
                                        // independently of this load.
                                        override fun onError(e: Exception?) {

                                        }

                                        override fun onSuccess() {
                                            Logger.d("视频缩略图加载成功")
                                        }
                                    })
                            } else {
                                // 多张图片 3列网格
                                singleImageLayout.visibility = View.GONE
                                multiImageRecyclerView.visibility = View.VISIBLE
                                val spacing = DimenUtils.dpToPx(4)
                                // Cell width is the screen width minus 40 dp, split three ways.
                                // For example, a 1080 px screen with 40 dp equal to 120 px gives
                                // (1080 - 120) / 3 = 320 px.
                                val widthImage = (DimenUtils.screenWidth() - DimenUtils.dpToPx(40)) / 3
                                // fetch() downloads each thumbnail at the cell size into Picasso's
                                // cache without a target view. Every media item must have a
                                // non-null thumbnailUrl.
                                feeling?.media?.forEach {
                                    Picasso.get()
                                        .load(buildThumbnailUrl(it.thumbnailUrl!!, "${widthImage}x$widthImage", "${widthImage}x$widthImage"))
                                        .fetch()
                                }
                                prepare()
                                // Three columns with 4 dp spacing between cells.
                                multiImageRecyclerView.layoutManager = GridLayoutManager(this@ShareFeelingActivity, 3)
                                prepare()
                                // The grid without text uses VideoThumbAdapter. The grid below,
                                // shown with text, uses ThumbnailGridAdapter.
                                val adapter = VideoThumbAdapter(this@ShareFeelingActivity, widthImage)
                                multiImageRecyclerView.adapter = adapter
                                multiImageRecyclerView.addItemDecoration(
                                    GridSpacingItemDecoration(3, spacing, false)
                                )
                                adapter.setData(feeling?.media)
                            }
                        } else {
                            // 显示内容
                            quoteImage.visibility = View.VISIBLE
                            contentText.visibility = View.VISIBLE
                            // Text is capped at 6 lines here so the grid below it still fits on
                            // the card.
                            contentText.maxLines = 6
                            contentText.addRichTextStyle(LinkHighlighter())
                            contentText.setContentText(moment?.feeling?.feeling?.content)
                            contentText.applyStyles()
                            // 显示图片
                            // 隐藏单图
                            singleImageLayout.visibility = View.GONE
                            multiImageRecyclerView.visibility = View.VISIBLE
                            val spacing = DimenUtils.dpToPx(4)
                            val widthImage = (DimenUtils.screenWidth() - DimenUtils.dpToPx(40)) / 3
                            feeling?.media?.forEach {
                                Picasso.get()
                                    .load(buildThumbnailUrl(it.thumbnailUrl!!, "${widthImage}x$widthImage", "${widthImage}x$widthImage"))
                                    .fetch()
                            }
                            prepare()
                            multiImageRecyclerView.layoutManager = GridLayoutManager(this@ShareFeelingActivity, 3)
                            prepare()
                            val adapter = ThumbnailGridAdapter(this@ShareFeelingActivity, widthImage)
                            multiImageRecyclerView.adapter = adapter
                            multiImageRecyclerView.addItemDecoration(
                                GridSpacingItemDecoration(3, spacing, false)
                            )
                            adapter.setData(feeling?.media)
                        }
                        // The dialog opens after the media area is laid out, and only the
                        // avatar-driven chain or the QR observers close it.
                        prepare()
                        LoadingDialog.show(this@ShareFeelingActivity, "正在生成图片，请稍候...")
                        Picasso.get().load(buildThumbnailUrl(user?.avatarUrl()!!, "${DimenUtils.dpToPx(70)}x${DimenUtils.dpToPx(70)}", "${DimenUtils.dpToPx(70)}x${DimenUtils.dpToPx(70)}")).into(avatar, object: Callback {
                            override fun onError(e: Exception?) {
                                Logger.d("用户头像 ${user?.avatarUrl} 加载失败 ${e?.message}")
                                avatar.setImageResource(when(user?.type) {
                                    1 -> R.drawable.empty_user_icon_girl
                                    2, 3 -> R.drawable.empty_user_icon_wechat
                                    else -> R.drawable.empty_user_icon
                                })

                                // Only a null or empty cover URL ends the chain here. A
                                // whitespace-only URL is still passed to buildThumbnailUrl.
                                if (activity?.coverUrl.isNullOrEmpty()) {
                                    Logger.d("活动封面图为空，请检查")
                                    ToastUtils.showToast("活动封面图为空，请检查")
                                    LoadingDialog.dismiss()
                                } else {
                                    //加载活动封面
                                    Picasso.get().load(buildThumbnailUrl(activity!!.coverUrl!!, "${DimenUtils.dpToPx(75)}x${DimenUtils.dpToPx(100)}", "${DimenUtils.dpToPx(75)}x${DimenUtils.dpToPx(100)}")).into(activityCoverImage, object:
                                        Callback {
                                        override fun onSuccess() {
                                            Logger.d("活动封面图加载成功")
                                            Picasso.get().load(buildThumbnailUrl(activity!!.coverUrl!!, blur = "20x10")).into(headerImage, object : Callback {
                                                override fun onSuccess() {
                                                    Logger.d("图集首图加载成功")
                                                    qrCodeViewModel.generateQrCode(moment?.feeling?.feeling?.id!!, moment?.type!!)
                                                }

                                                override fun onError(e: Exception?) {
                                                    Logger.d("图集首图 ${feeling?.media?.get(0)?.thumbnailUrl} 加载失败 ${e?.message}")
                                                    ToastUtils.showToast("图集首图加载失败，请重试")
                                                    LoadingDialog.dismiss()
                                                }
                                            })
                                        }

                                        override fun onError(e: Exception?) {
                                            Logger.d("活动封面图 ${activity?.coverUrl} 加载失败 ${e?.message}")
                                            ToastUtils.showToast("活动封面图加载失败，请重试")
                                            LoadingDialog.dismiss()
                                        }
                                    })
                                }
                            }

                            override fun onSuccess() {
                                Logger.d("头像加载成功")
                                if (activity?.coverUrl.isNullOrEmpty()) {
                                    Logger.d("活动封面图为空，请检查")
                                    ToastUtils.showToast("活动封面图为空，请检查")
                                    LoadingDialog.dismiss()
                                } else {
                                    //加载活动封面
                                    Picasso.get().load(buildThumbnailUrl(activity!!.coverUrl!!, "${DimenUtils.dpToPx(75)}x${DimenUtils.dpToPx(100)}", "${DimenUtils.dpToPx(75)}x${DimenUtils.dpToPx(100)}"))
                                        .into(activityCoverImage, object :
                                            Callback {
                                            override fun onSuccess() {
                                                Logger.d("活动封面图加载成功")
                                                Picasso.get().load(buildThumbnailUrl(activity!!.coverUrl!!, blur = "20x10")).into(headerImage, object : Callback {
                                                    override fun onSuccess() {
                                                        Logger.d("图集首图加载成功")
                                                        qrCodeViewModel.generateQrCode(moment?.feeling?.feeling?.id!!, moment?.type!!)
                                                    }

                                                    override fun onError(e: Exception?) {
                                                        Logger.d("图集首图 ${feeling?.media?.get(0)?.thumbnailUrl} 加载失败 ${e?.message}")
                                                        ToastUtils.showToast("图集首图加载失败，请重试")
                                                        LoadingDialog.dismiss()
                                                    }
                                                })
                                            }

                                            override fun onError(e: Exception?) {
                                                Logger.d("活动封面图 ${activity?.coverUrl} 加载失败 ${e?.message}")
                                                ToastUtils.showToast("活动封面图加载失败，请重试")
                                                LoadingDialog.dismiss()
                                            }
                                        })
                                }
                            }
                        })
                    }

                    // 视频
                    "VIDEO" -> {
                        // 内容
                        if(feeling?.content.isNullOrBlank()) {
                            mediaTypeLayout.visibility = View.VISIBLE
                            activityLayout.visibility = View.GONE
                            // 隐藏rtv
                            quoteImage.visibility = View.GONE
                            contentText.visibility = View.GONE
                            // 显示视频图片
                            singleImageLayout.visibility = View.VISIBLE
                            videoImage.visibility = View.VISIBLE
                            multiImageLayout.visibility = View.GONE
                            // 显示图片
                            Picasso.get()
                                .load(buildThumbnailUrl(feeling?.media?.get(0)?.thumbnailUrl!!, "${DimenUtils.dpToPx(325)}x${DimenUtils.dpToPx(325)}", "${DimenUtils.dpToPx(325)}x${DimenUtils.dpToPx(325)}"))
                                .into(singleImage, object : Callback {
                                    override fun onError(e: Exception?) {

                                    }

                                    override fun onSuccess() {
                                        Logger.d("视频缩略图加载成功")
                                    }
                                })
                        } else {
                            // VIDEO with text shows the activity block, the text and a
                            // single-column thumbnail list instead of the large image.
                            activityLayout.visibility = View.VISIBLE
                            mediaTypeLayout.visibility = View.GONE
                            // 显示rtv
                            quoteImage.visibility = View.VISIBLE
                            contentText.visibility = View.VISIBLE
                            contentText.maxLines = 6
                            contentText.addRichTextStyle(LinkHighlighter())
                            contentText.setContentText(moment?.feeling?.feeling?.content)
                            contentText.applyStyles()
                            // 隐藏图片
                            singleImageLayout.visibility = View.GONE
                            multiImageLayout.visibility = View.VISIBLE
                            val spacing = DimenUtils.dpToPx(4)
                            val widthImage = (DimenUtils.screenWidth() - DimenUtils.dpToPx(40)) / 3
                            feeling?.media?.forEach {
                                Picasso.get()
                                    .load(buildThumbnailUrl(it.thumbnailUrl!!, "${widthImage}x$widthImage", "${widthImage}x$widthImage"))
                                    .fetch()
                            }
                            prepare()
                            // One column, so each video thumbnail takes a row of its own.
                            multiImageRecyclerView.layoutManager = GridLayoutManager(this@ShareFeelingActivity, 1)
                            prepare()
                            val adapter = VideoThumbAdapter(this@ShareFeelingActivity, widthImage)
                            multiImageRecyclerView.adapter = adapter
                            multiImageRecyclerView.addItemDecoration(
                                GridSpacingItemDecoration(1, spacing, false)
                            )
                            adapter.setData(feeling?.media)
                            // Copies the existing params into LinearLayout.LayoutParams and
                            // narrows the list to one cell width, for example 320 px from the
                            // worked width above, so the column is not stretched across the card.
                            val layoutParams = LinearLayout.LayoutParams(multiImageRecyclerView.layoutParams)
                            layoutParams.width = widthImage
                            multiImageRecyclerView.layoutParams = layoutParams
                        }
                        prepare()
                        LoadingDialog.show(this@ShareFeelingActivity, "正在生成图片，请稍候...")
                        // On both avatar paths, a loaded cover leads to the blurred header before
                        // the QR request.
                        Picasso.get().load(buildThumbnailUrl(user?.avatarUrl()!!, "${DimenUtils.dpToPx(70)}x${DimenUtils.dpToPx(70)}", "${DimenUtils.dpToPx(70)}x${DimenUtils.dpToPx(70)}")).into(avatar, object: Callback {
                            // On avatar failure, the same user.type placeholder choice is made,
                            // then the cover is tried anyway.
                            override fun onError(e: Exception?) {
                                Logger.d("用户头像 ${user?.avatarUrl} 加载失败 ${e?.message}")
                                avatar.setImageResource(when(user?.type) {
                                    1 -> R.drawable.empty_user_icon_girl
                                    2, 3 -> R.drawable.empty_user_icon_wechat
                                    else -> R.drawable.empty_user_icon
                                })

                                if (activity?.coverUrl.isNullOrEmpty()) {
                                    Logger.d("活动封面图为空，请检查")
                                    ToastUtils.showToast("活动封面图为空，请检查")
                                    LoadingDialog.dismiss()
                                } else {
                                    //加载活动封面
                                    Picasso.get().load(buildThumbnailUrl(activity!!.coverUrl!!, "${DimenUtils.dpToPx(75)}x${DimenUtils.dpToPx(100)}", "${DimenUtils.dpToPx(75)}x${DimenUtils.dpToPx(100)}")).into(activityCoverImage, object:
                                        Callback {
                                        override fun onSuccess() {
                                            Logger.d("活动封面图加载成功")
                                            Picasso.get().load(buildThumbnailUrl(activity!!.coverUrl!!, blur = "20x10")).into(headerImage, object : Callback {
                                                override fun onSuccess() {
                                                    Logger.d("图集首图加载成功")
                                                    qrCodeViewModel.generateQrCode(moment?.feeling?.feeling?.id!!, moment?.type!!)
                                                }

                                                override fun onError(e: Exception?) {
                                                    // Logs the first media thumbnail when there is one.
                                                    Logger.d("图集首图 ${feeling?.media?.firstOrNull()?.thumbnailUrl} 加载失败 ${e?.message}")
                                                    ToastUtils.showToast("图集首图加载失败，请重试")
                                                    LoadingDialog.dismiss()
                                                }
                                            })
                                        }

                                        override fun onError(e: Exception?) {
                                            Logger.d("活动封面图 ${activity?.coverUrl} 加载失败 ${e?.message}")
                                            ToastUtils.showToast("活动封面图加载失败，请重试")
                                            LoadingDialog.dismiss()
                                        }
                                    })
                                }
                            }

                            // Success path, same empty-cover check and load order as the error
                            // path.
                            override fun onSuccess() {
                                Logger.d("头像加载成功")
                                if (activity?.coverUrl.isNullOrEmpty()) {
                                    Logger.d("活动封面图为空，请检查")
                                    ToastUtils.showToast("活动封面图为空，请检查")
                                    LoadingDialog.dismiss()
                                } else {
                                    //加载活动封面
                                    Picasso.get().load(buildThumbnailUrl(activity!!.coverUrl!!, "${DimenUtils.dpToPx(75)}x${DimenUtils.dpToPx(100)}", "${DimenUtils.dpToPx(75)}x${DimenUtils.dpToPx(100)}"))
                                        .into(activityCoverImage, object :
                                            Callback {
                                            override fun onSuccess() {
                                                Logger.d("活动封面图加载成功")
                                                Picasso.get().load(buildThumbnailUrl(activity!!.coverUrl!!, blur = "20x10")).into(headerImage, object : Callback {
                                                    override fun onSuccess() {
                                                        Logger.d("图集首图加载成功")
                                                        qrCodeViewModel.generateQrCode(moment?.feeling?.feeling?.id!!, moment?.type!!)
                                                    }

                                                    override fun onError(e: Exception?) {
                                                        Logger.d("图集首图 ${feeling?.media?.get(0)?.thumbnailUrl} 加载失败 ${e?.message}")
                                                        ToastUtils.showToast("图集首图加载失败，请重试")
                                                        LoadingDialog.dismiss()
                                                    }
                                                })
                                            }

                                            override fun onError(e: Exception?) {
                                                Logger.d("活动封面图 ${activity?.coverUrl} 加载失败 ${e?.message}")
                                                ToastUtils.showToast("活动封面图加载失败，请重试")
                                                LoadingDialog.dismiss()
                                            }
                                        })
                                }
                            }
                        })
                    }
                }
            }
        }
    }

    /**
     * Shows the zenvanex icon for a name by looking it up in the mapping and combining it with the
     * first theme only. A missing name, table, theme or mapping entry hides the icon rather than
     * failing.
     */
    private fun loadZenvanexImage(zenvanexImage: ImageView, zenvanexName: String?) {
        if(zenvanexName.isNullOrEmpty()) {
            zenvanexImage.visibility = View.GONE
            return
        }
        if(this.zenvanex?.themes.isNullOrEmpty() || this.zenvanex?.mapping.isNullOrEmpty()) {
            zenvanexImage.visibility = View.GONE
            return
        }
        // Only the first theme is used, even when the table lists several.
        val theme = this.zenvanex?.themes?.get(0)
        // Looks up the feeling's zenvanex name. A name that is not in the mapping returns null and
        // hides the icon below.
        val mappedValue = this.zenvanex?.mapping?.get(zenvanexName)
        if (mappedValue != null && theme != null) {
            zenvanexImage.visibility = View.VISIBLE
            prepare()
            // Theme path and mapped path are joined with nothing between them. For example, theme
            // "t1/" and entry "a.png" give "<cache>/zenvanex/t1/a.png", so one of the two must
            // carry the separator.
            val path = "${FileUtils2.getCacheDirectory(this@ShareFeelingActivity, "zenvanex")}/${theme.path}${mappedValue.path}"
            Logger.d(path)
            Picasso.get().load("file://$path").into(zenvanexImage)
        } else {
            zenvanexImage.visibility = View.GONE
        }
    }

    /**
     * Sends the prepared message to WeChat and closes this screen straight away. Whatever WeChat
     * does with the request later is not observed here.
     */
    private fun sendToWx(wxMediaMessage: WXMediaMessage, isSceneSession: Boolean) {
        val req = SendMessageToWX.Req()
        req.transaction = buildTransactionId("img")
        req.message = wxMediaMessage
        // true selects a chat (session), false selects the timeline.
        req.scene = if(isSceneSession) SendMessageToWX.Req.WXSceneSession else SendMessageToWX.Req.WXSceneTimeline
        api.sendReq(req)
        finish()
    }

    /**
     * Obtains the QR view model, attaches both observers to this activity's lifecycle and returns
     * it as the EventViewModel. It also assigns qrCodeViewModel, which the image chains in
     * buildCard depend on.
     */
    override fun getViewModel(): EventViewModel {
        qrCodeViewModel = obtainViewModel(QrCodeViewModel::class.java)
        // Each QR emission triggers a fresh QR image load followed by a capture, so a second
        // emission would re-render and overwrite the same file.
        qrCodeViewModel.qrCode.observe(this, Observer<QrCode> {
            qrCode = it
            // The QR image is requested at 66 dp square. qrCode.url must be non-null.
            Picasso.get().load(buildThumbnailUrl(qrCode?.url!!, "${DimenUtils.dpToPx(66)}x${DimenUtils.dpToPx(66)}", "${DimenUtils.dpToPx(66)}x${DimenUtils.dpToPx(66)}"))
                .into(qrCodeImage, object : Callback {
                    override fun onSuccess() {
                        Logger.d("小程序二维码图片加载成功")
                        // Waits 200 ms on the callback's thread before dismissing the dialog and
                        // capturing.
                        Thread.sleep(200)
                        LoadingDialog.dismiss()
                        // The card was inflated without a parent and never attached, so it has to
                        // be measured and laid out at screen size here before it can be drawn into
                        // a bitmap.
                        SimpleUtils.measureView(cardView, DimenUtils.screenWidth(), DimenUtils.screenHeight())
                        val bitmap =
                            SimpleUtils.shotScrollView(cardView as ScrollView, Color.BLACK)
                        prepare()
                        // The file is named after createTime; a null createTime becomes the text
                        // "null". imagePath is rebuilt here rather than returned by saveBitmap, so
                        // it must match where saveBitmap writes: external storage, folder simul,
                        // file <createTime>.jpg.
                        if(SimpleUtils.saveBitmap(this@ShareFeelingActivity, bitmap, moment?.createTime.toString())) {
                            imagePath = "${Environment.getExternalStorageDirectory()}/simul/${moment?.createTime}.jpg"
                            Logger.d(imagePath.toString())
                            // NO_CACHE makes Picasso skip its memory cache, so a file rewritten at
                            // the same path is shown with its new contents rather than a stale
                            // bitmap.
                            Picasso.get().load("file://$imagePath").apply { memoryPolicy(MemoryPolicy.NO_CACHE) }.into(findViewById<ImageView>(R.id.share_image))
                        }
                    }

                    // A failed QR image leaves imagePath null, so the share and save buttons keep
                    // showing the missing-parameter toast.
                    override fun onError(e: Exception?) {
                        LoadingDialog.dismiss()
                        ToastUtils.showToast("小程序二维码图片加载失败，请重试")
                        Logger.d("小程序二维码图片 ${qrCode?.url} 加载失败 ${e?.message}")
                    }
                })
        })
        // A failed QR request closes the dialog and shows the exception's message. No card is
        // captured in this case.
        qrCodeViewModel.error.observe(this, Observer<ApiException> {
            LoadingDialog.dismiss()
            ToastUtils.showToast("${it.message}")
        })
        return qrCodeViewModel
    }
}
