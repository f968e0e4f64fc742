/*
 * Builds a shareable profile card image for the user passed in the launching intent, then lets the
 * viewer send it to a WeChat chat or Moments, save it to the gallery, or cancel. Loading runs as a
 * chain of observers: recent content arrives, which triggers the g parameter request, which
 * triggers the experience activity request, whose result calls renderCard. renderCard inflates an
 * off-screen card, fills it, waits, captures it to a JPEG and stores the path in sharePath. Every
 * button handler depends on sharePath, so nothing can be shared or saved until that capture has
 * finished.
 */
package com.fenlatro.simul.view.common

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.arch.mvvm.ApiException
import app.core.viewmodel.EventViewModel as BaseViewModel
import app.widget.LoadingDialog as LoadingDialogHelper
import app.util.ImageUrlUtils
import app.util.resizeUrl
import app.util.resizeUrlWithOption
import app.util.FileUtils2
import app.util.QrCodeUtils
import app.util.ScreenUtils
import app.util.ToastUtils
import app.util.ViewCapture
import app.viewmodel.NavigationViewModel
import app.viewmodel.UserViewModel
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.ExpActivity
import com.fenlatro.simul.model.GParam
import com.fenlatro.simul.model.RecentContent
import com.fenlatro.simul.model.UserProfile
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import java.io.File

class ShareUserProfileActivity : BaseActivity() {
    // Data
    private var userProfile: UserProfile? = null
    /**
     * Set by the recent content observer; its template type picks which card branch renderCard
     * draws, and its view fields supply the titles, text and cover image.
     */
    private var recentContent: RecentContent? = null
    /**
     * Set by the g parameter observer; its g value is appended to the address encoded in the
     * card's QR code.
     */
    private var gParam: GParam? = null
    /**
     * Stays null until the delayed capture at the end of renderCard writes the card image; the
     * share, save and cancel handlers all check it before using it.
     */
    private var sharePath: String? = null
    /**
     * Created in onCreate before any button can be tapped, so shareImage and the support check can
     * use it without an initialization check.
     */
    private lateinit var wxApi: IWXAPI
    /**
     * Returns the activity itself, used wherever a Context is needed, including inside lambdas
     * where this would refer to something else.
     */
    private fun getLContext() = this

    // ViewModel
    private lateinit var userViewModel: UserViewModel
    private lateinit var navigationViewModel: NavigationViewModel
    /**
     * Creates both view models and wires the observer chain; onCreate calls
     * userViewModel.loadRecentContent, so this method must have run first or the lateinit access
     * throws.
     */
    override fun getViewModelList(): List<BaseViewModel>? {
        val viewModels = ArrayList<BaseViewModel>()
        userViewModel = obtainViewModel(UserViewModel::class.java)
        viewModels.add(userViewModel)
        // The lambda runs only when the content arrives, by which time navigationViewModel has
        // been assigned further down in this method.
        userViewModel.getRecentContentLiveData().observe(this) { content: RecentContent? ->
            recentContent = content
            // Second step of the chain: the g parameter request uses the same user id and the
            // fixed type USER, with no third argument.
            navigationViewModel.loadGParam(userProfile?.user?.id, "USER", null)
        }
        // Last step of the chain: the card can only be drawn once recent content, g parameter and
        // experience data have all arrived.
        userViewModel.getExpActivityLiveData().observe(this) { expActivity: ExpActivity ->
            renderCard(expActivity)
        }
        // An error at any step shows its message and closes the loading dialog; the chain stops
        // there, so sharePath stays null.
        userViewModel.errorLiveData.observe(this) { e: ApiException ->
            ToastUtils.showToast(e.message.toString())
            LoadingDialogHelper.dismiss()
        }
        navigationViewModel = obtainViewModel(NavigationViewModel::class.java)
        viewModels.add(navigationViewModel)
        navigationViewModel.getGParamLiveData().observe(this) { param: GParam? ->
            gParam = param
            // Third step; the id is force-unwrapped, so this relies on the user id having been
            // present when the chain started.
            userViewModel.loadExpActivity(userProfile?.user?.id!!)
        }
        // Mirrors the user view model's error handling, so either request failing ends the loading
        // state.
        navigationViewModel.getErrorLiveData().observe(this) { e: ApiException ->
            ToastUtils.showToast(e.message.toString())
            LoadingDialogHelper.dismiss()
        }
        return viewModels
    }

    /**
     * Sets up the layout and the WeChat API, then starts the loading chain only when a user
     * profile was passed in.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)
        // The API object is created with a fixed app id string and no signature check.
        wxApi = WXAPIFactory.createWXAPI(getLContext(), "YOUR_WECHAT_APP_ID", false)
        // Reads the profile under the key user; if it is missing, only a toast is shown, nothing
        // loads, and the share and save buttons never get a path to work with.
        userProfile = intent.getParcelableExtra("user")
        if (userProfile != null) {
            LoadingDialogHelper.show(getLContext(), "名片生成中...")
            // An absent id becomes an empty string here, but later steps force-unwrap the same id.
            userViewModel.loadRecentContent(userProfile?.user?.id ?: "", "USERCARD")
        } else {
            ToastUtils.showToast("信息缺失")
        }

        // 分享到微信好友
        findViewById<LinearLayout>(R.id.share_to_friend_layout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.share_to_friend_layout).setOnClickListener {
            // A blank or null path means the card has not been captured yet, so a toast is shown
            // instead of sharing.
            if (sharePath.isNullOrBlank() == true) {
                ToastUtils.showToast("分享参数缺失")
            } else {
                shareImage(true)
            }
        }
        // 保存图片
        findViewById<LinearLayout>(R.id.save_image_layout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.save_image_layout).setOnClickListener {
            // Unlike the share buttons, saving before the capture has finished does nothing and
            // shows no message.
            if (sharePath.isNullOrBlank() == true) return@setOnClickListener
            // insertImage copies the JPEG into the shared image collection and returns the new
            // entry's URI string, or null if the insert failed, which decides the toast below.
            val saved = MediaStore.Images.Media.insertImage(
                    getLContext().contentResolver,
                    File(sharePath).absolutePath,
                    File(sharePath).name,
                    "分享图片"
            )
            ToastUtils.showToast(if (saved != null) "已保存到本地相册" else "保存失败")
        }
        // 分享到微信朋友圈
        findViewById<LinearLayout>(R.id.share_to_moment_layout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.share_to_moment_layout).setOnClickListener {
            if (sharePath.isNullOrBlank() == true) {
                ToastUtils.showToast("分享参数缺失")
            } else {
                shareImage(false)
            }
        }
        // 点击“取消”
        findViewById<TextView>(R.id.cancel_text).setOnClickListener {
            // Cancel deletes the exported card file before closing; when no card has been
            // captured, it just closes.
            if (sharePath.isNullOrEmpty() != true) {
                FileUtils2.deleteFile(sharePath!!)
            }
            finish()
        }
    }

    /**
     * Wraps the captured JPEG in a WeChat image message; callers have already checked sharePath,
     * so the force-unwrap depends on that check.
     */
    fun shareImage(friend: Boolean) {
        val imageObject = WXImageObject()
        // Both checks must pass. For example, on Android 10 with a new WeChat the raw file path is
        // still sent, and on Android 11 or later with an older WeChat the raw path is sent as
        // well.
        if (isFileUriShareSupported() && requiresScopedStorage()) {
            // 微信版本支持且系统为 Android 11 及以上时，改用 content: uri 分享
            imageObject.imagePath = getFileUri(File(sharePath!!))
        } else {
            imageObject.imagePath = sharePath
        }

        val msg = WXMediaMessage()
        msg.mediaObject = imageObject
        sendToWeChat(msg, friend)
    }

    fun isFileUriShareSupported(): Boolean {
        // Compares the installed WeChat's reported API level against a fixed threshold; a higher
        // or equal value enables sharing by content URI.
        return wxApi.getWXAppSupportAPI() >= 654314752
    }

    fun requiresScopedStorage(): Boolean {
        // True from API level 30 (Android 11, version code R) onward.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
    }

    /**
     * Produces the type followed by the current time in milliseconds, for example img followed by
     * a run of digits, so each request gets a distinct transaction string.
     */
    fun createTransaction(type: String): String {
        return type + System.currentTimeMillis()
    }

    /**
     * Grant 'content:' uri permission and return the 'content:' uri instead of the absolute file path
     */
    fun getFileUri(file: File): String {
        // The authority string has to match a FileProvider declared in the app manifest, and the
        // file has to lie under one of that provider's configured paths, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(getLContext(), "com.fenlatro.simul.FileProvider", file)

        // 授予微信应用读取URI的权限
        getLContext().grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The URI string, not the file path, becomes the image path in the message, and WeChat can
        // read it only because of the grant above.
        return uri.toString()
    }

    /**
     * friend selects a one-to-one chat; otherwise the image goes to Moments.
     */
    fun sendToWeChat(msg: WXMediaMessage, friend: Boolean) {
        val req = SendMessageToWX.Req()
        req.transaction = createTransaction("img")
        req.message = msg
        req.scene = if (friend) SendMessageToWX.Req.WXSceneSession else SendMessageToWX.Req.WXSceneTimeline
        wxApi.sendReq(req)
        // The activity closes right after the request is handed off, whatever WeChat does with it.
        finish()
    }

    /**
     * 渲染名片视图并导出为图片
     */
    fun renderCard(expActivity: ExpActivity) {
        // Draws the whole card off-screen; all text and images must be set before the delayed
        // capture at the end runs.
        val inflater = LayoutInflater.from(getLContext())
        // Inflated with no parent, so the card is never attached to the window; it is sized only
        // by ViewCapture.layoutView below.
        val view = inflater.inflate(R.layout.share_user_card, null, false)
        // 构建动态模块
        val iv_cover = view.findViewById<ImageView>(R.id.iv_cover)
        val llLive = view.findViewById<LinearLayout>(R.id.ll_live_content)
        val tvCount = view.findViewById<TextView>(R.id.tv_label)
        val tvSimuleValue = view.findViewById<TextView>(R.id.tv_simule_value)
        val tvLabel = view.findViewById<TextView>(R.id.tv_label2)
        val flThumbnail = view.findViewById<FrameLayout>(R.id.fl_thumbnail)
        val llEntry = view.findViewById<LinearLayout>(R.id.ll_live_entry)
        // Template 05 shows the live content block with count, value, titles and cover; template
        // 06 hides it; any other type leaves these views in their layout defaults.
        if (recentContent?.template?.type == "livelifeEntryTemplate05") {
            llLive.visibility = View.VISIBLE
            tvLabel.visibility = View.VISIBLE
            flThumbnail.visibility = View.VISIBLE
            llEntry.visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.tv_label5).visibility = View.GONE
            // 经历现场个数
            tvCount.text = expActivity.activityCount.toString()
            // 模拟值
            tvSimuleValue.text = userProfile?.st?.simuledVal.toString()
            // 副标题
            view.findViewById<TextView>(R.id.tv_live_title).text =
                    recentContent?.view?.subTitle
            // 副内容
            view.findViewById<TextView>(R.id.tv_sub_title).text =
                    recentContent?.view?.subContent
            // 标题
            view.findViewById<TextView>(R.id.tv_live_title2).text =
                    recentContent?.view?.title
            // 正文
            view.findViewById<TextView>(R.id.tv_sub_title2).text =
                    recentContent?.view?.content
            // 主图
            val thumbnails = recentContent?.view?.thumbnails
            // For example, if getScreenWidth returns 1080 and dp2px(260) returns 780, imageSize is
            // 1080x780 and is passed as both size arguments.
            val imageSize = ScreenUtils.getScreenWidth().toString() + "x" + ScreenUtils.dp2px(260).toString()
            // With no thumbnail list, the single thumbnail's URL is used; otherwise only the first
            // list entry is drawn.
            if (thumbnails.isNullOrEmpty()) {
                // 单图
                Picasso.get()
                        .load(ImageUrlUtils.resizeUrl(recentContent?.view?.thumbnail?.url!!,
                                        imageSize, imageSize))
                        .fetch()
                // fetch only downloads into Picasso's cache. Each pause here blocks the calling
                // thread for 500 ms before the same URL is loaded into the view, and into itself
                // completes asynchronously.
                Thread.sleep(500)
                Picasso.get()
                        .load(ImageUrlUtils.resizeUrl(recentContent?.view?.thumbnail?.url!!,
                                        imageSize, imageSize))
                        .placeholder(R.drawable.shape_placeholder_44)
                        .into(iv_cover)
                Thread.sleep(500)
            } else {
                // 多图
                Picasso.get()
                        .load(ImageUrlUtils.resizeUrl(thumbnails[0].url!!,
                                        imageSize, imageSize))
                        .fetch()
                Thread.sleep(500)
                Picasso.get()
                        .load(ImageUrlUtils.resizeUrl(thumbnails[0].url!!,
                                        imageSize, imageSize))
                        .placeholder(R.drawable.shape_placeholder_44)
                        .into(iv_cover)
                Thread.sleep(500)
            }
        } else if (recentContent?.template?.type == "livelifeEntryTemplate06") {
            llLive.visibility = View.GONE
            tvLabel.visibility = View.GONE
            flThumbnail.visibility = View.GONE
            llEntry.visibility = View.GONE
            view.findViewById<TextView>(R.id.tv_label5).visibility = View.VISIBLE
            // 主图
            val thumbnails = recentContent?.view?.thumbnails
            val imageSize = ScreenUtils.getScreenWidth().toString() + "x" + ScreenUtils.dp2px(260).toString()
            if (thumbnails.isNullOrEmpty()) {
                // 单图
                Picasso.get()
                        .load(ImageUrlUtils.resizeUrlWithOption(recentContent?.view?.thumbnail?.url!!,
                                        imageSize, imageSize, "50x20"))
                        .fetch()
                Thread.sleep(500)
                Picasso.get()
                        .load(ImageUrlUtils.resizeUrlWithOption(recentContent?.view?.thumbnail?.url!!,
                                        imageSize, imageSize, "50x20"))
                        .placeholder(R.drawable.shape_placeholder_44)
                        .into(iv_cover)
                Thread.sleep(500)
            } else {
                // 多图
                Picasso.get()
                        .load(ImageUrlUtils.resizeUrlWithOption(thumbnails[0].url!!,
                                        imageSize, imageSize, "50x20"))
                        .fetch()
                Thread.sleep(500)
                Picasso.get()
                        .load(ImageUrlUtils.resizeUrlWithOption(thumbnails[0].url!!,
                                        imageSize, imageSize, "50x20"))
                        .placeholder(R.drawable.shape_placeholder_44)
                        .into(iv_cover)
                Thread.sleep(500)
            }
        }
        // 构建头像
        val iv_avatar = view.findViewById<ImageView>(R.id.iv_avatar)
        // The avatar is requested at dp2px(100) in both width and height, for example 300x300 if
        // dp2px returns 300.
        val avatarSize = ScreenUtils.dp2px(100).toString() + "x" + ScreenUtils.dp2px(100).toString()
        Picasso.get()
                .load(ImageUrlUtils.resizeUrl(userProfile?.user?.avatarUrl()!!, avatarSize, avatarSize))
                .fetch()
        Thread.sleep(500)
        Picasso.get()
                .load(ImageUrlUtils.resizeUrl(userProfile?.user?.avatarUrl()!!, avatarSize, avatarSize))
                .into(iv_avatar)
        // The background image reuses the same resized avatar URL without a prefetch pause.
        val ivBackground = view.findViewById<ImageView>(R.id.iv_background)
        Picasso.get()
                .load(ImageUrlUtils.resizeUrl(userProfile?.user?.avatarUrl()!!, avatarSize, avatarSize))
                .into(ivBackground)
        // 昵称
        view.findViewById<TextView>(R.id.tv_nickname).text = userProfile?.user?.nickname
        // 性别
        val ivGender = view.findViewById<ImageView>(R.id.iv_gender)
        val tvSign = view.findViewById<TextView>(R.id.tv_sign)
        // Sex values 1, 2 and 3 each choose a gender icon and a signature background drawable; any
        // other value, including null, hides the icon and the signature.
        when (userProfile?.user?.sex) {
            1 -> {
                ivGender.visibility = View.VISIBLE
                ivGender.setImageResource(R.drawable.ic_sex_man)
                // In template 05, tv_label5 is always gone, and a blank signature is made
                // INVISIBLE so it still keeps its space in the layout.
                if (recentContent?.template?.type == "livelifeEntryTemplate05") {
                    view.findViewById<TextView>(R.id.tv_label5).visibility = View.GONE
                    if (userProfile?.user?.sign.isNullOrBlank()) {
                        // 已设置状态为“空”，不用更改布局，隐藏即可
                        tvSign.visibility = View.INVISIBLE
                    } else {
                        tvSign.visibility = View.VISIBLE
                        tvSign.text = userProfile?.user?.sign
                        tvSign.setBackgroundResource(R.drawable.shape_gradient_ffffff_dfe5ee)
                    }
                } else if (recentContent?.template?.type == "livelifeEntryTemplate06") {
                    // In template 06, tv_label5 appears only when the signature is blank, taking
                    // the signature's place.
                    if (userProfile?.user?.sign.isNullOrBlank()) {
                        // 没有设置，需要切换布局
                        view.findViewById<TextView>(R.id.tv_label5).visibility = View.VISIBLE
                        tvSign.visibility = View.INVISIBLE
                    } else {
                        view.findViewById<TextView>(R.id.tv_label5).visibility = View.GONE
                        tvSign.visibility = View.VISIBLE
                        tvSign.text = userProfile?.user?.sign
                        tvSign.setBackgroundResource(R.drawable.shape_gradient_ffffff_dfe5ee)
                    }
                }
            }
            2 -> {
                ivGender.visibility = View.VISIBLE
                ivGender.setImageResource(R.drawable.ic_sex_women)
                if (recentContent?.template?.type == "livelifeEntryTemplate05") {
                    view.findViewById<TextView>(R.id.tv_label5).visibility = View.GONE
                    if (userProfile?.user?.sign.isNullOrBlank()) {
                        // 已设置状态为“空”，不用更改布局，隐藏即可
                        tvSign.visibility = View.INVISIBLE
                    } else {
                        tvSign.visibility = View.VISIBLE
                        tvSign.text = userProfile?.user?.sign
                        tvSign.setBackgroundResource(R.drawable.shape_gradient_ffffff_ffdede)
                    }
                } else if (recentContent?.template?.type == "livelifeEntryTemplate06") {
                    if (userProfile?.user?.sign.isNullOrBlank()) {
                        // 没有设置，需要切换布局
                        view.findViewById<TextView>(R.id.tv_label5).visibility = View.VISIBLE
                        tvSign.visibility = View.INVISIBLE
                    } else {
                        view.findViewById<TextView>(R.id.tv_label5).visibility = View.GONE
                        tvSign.visibility = View.VISIBLE
                        tvSign.text = userProfile?.user?.sign
                        tvSign.setBackgroundResource(R.drawable.shape_gradient_ffffff_ffdede)
                    }
                }
            }
            3 -> {
                ivGender.visibility = View.VISIBLE
                ivGender.setImageResource(R.drawable.ic_sex_boy_girl)
                if (recentContent?.template?.type == "livelifeEntryTemplate05") {
                    view.findViewById<TextView>(R.id.tv_label5).visibility = View.GONE
                    if (userProfile?.user?.sign.isNullOrBlank()) {
                        // 已设置状态为“空”，不用更改布局，隐藏即可
                        tvSign.visibility = View.INVISIBLE
                    } else {
                        tvSign.visibility = View.VISIBLE
                        tvSign.text = userProfile?.user?.sign
                        tvSign.setBackgroundResource(R.drawable.shape_gradient_ffffff_f5deff)
                    }
                } else if (recentContent?.template?.type == "livelifeEntryTemplate06") {
                    if (userProfile?.user?.sign.isNullOrBlank()) {
                        // 没有设置，需要切换布局
                        view.findViewById<TextView>(R.id.tv_label5).visibility = View.VISIBLE
                        tvSign.visibility = View.INVISIBLE
                    } else {
                        view.findViewById<TextView>(R.id.tv_label5).visibility = View.GONE
                        tvSign.visibility = View.VISIBLE
                        tvSign.text = userProfile?.user?.sign
                        tvSign.setBackgroundResource(R.drawable.shape_gradient_ffffff_f5deff)
                    }
                }
            }
            else -> {
                tvSign.visibility = View.INVISIBLE
                ivGender.visibility = View.GONE
            }
        }
        // 会员标识
        val ivVip = view.findViewById<ImageView>(R.id.iv_vip)
        val tvVip = view.findViewById<TextView>(R.id.tv_vip)
        // The VIP icon ends up visible in both branches; only the title text depends on vipLevel
        // being 2 and vipTitle being non-blank.
        if (userProfile?.user?.vipLevel == 2) {
            ivVip.visibility = View.VISIBLE
            ivVip.setImageResource(R.drawable.ic_vip_squae)
            if (userProfile?.user?.vipTitle.isNullOrBlank()) {
                tvVip.visibility = View.GONE
            } else {
                tvVip.visibility = View.VISIBLE
                tvVip.text = userProfile?.user?.vipTitle
            }
        } else {
            ivVip.visibility = View.VISIBLE
            tvVip.visibility = View.GONE
        }
        // 去过的现场缩略图
        val tvLiveCountTitle = view.findViewById<TextView>(R.id.tv_live_count_title)
        val rvThumbnailActivity = view.findViewById<RecyclerView>(R.id.rv_thumbnail_activity)
        // A null activityCount counts as 0, which hides the count title and the thumbnail strip.
        if ((expActivity.activityCount ?: 0) > 0) {
            tvLiveCountTitle.visibility = View.VISIBLE
            // For example, a count of 3 gives 共去过3次现场.
            tvLiveCountTitle.text = "共去过" + expActivity.activityCount + "次现场"
            rvThumbnailActivity.visibility = View.VISIBLE
            rvThumbnailActivity.layoutManager = LinearLayoutManager(getLContext(), RecyclerView.HORIZONTAL, false)
            val decoration = DividerItemDecoration(getLContext(), RecyclerView.HORIZONTAL)
            // The divider drawable sets the spacing between horizontal thumbnails; getDrawable is
            // force-unwrapped, so the resource must exist.
            decoration.setDrawable(ContextCompat.getDrawable(getLContext(), R.drawable.thumbnail_live_school_space)!!)
            rvThumbnailActivity.addItemDecoration(decoration)
            // Covers are requested at 45 by 60 dp in pixels, and that same string is passed for
            // both size arguments.
            val targetSize = ScreenUtils.dp2px(45).toString() + "x" + ScreenUtils.dp2px(60).toString()
            if (expActivity.expActivities != null) {
                for (item in expActivity.expActivities!!) {
                    Picasso.get()
                            .load(ImageUrlUtils.resizeUrl(item.coverUrl!!, targetSize, targetSize))
                            .fetch()
                }
            }
            // One pause of 1000 ms follows the prefetch of all covers, not one pause per cover.
            Thread.sleep(1000)
            // The adapter starts with null data and receives the cover URLs through setData, in
            // the same order as expActivities.
            val mAdapter = ActivityThumbnailAdapter(getLContext(), null)
            rvThumbnailActivity.adapter = mAdapter
            val activityUrls = ArrayList<String>()
            // Unlike the prefetch loop above, this loop force-unwraps the list without a null
            // check.
            for (item in expActivity.expActivities!!) {
                activityUrls.add(item.coverUrl!!)
            }
            mAdapter.setData(activityUrls)
        } else {
            tvLiveCountTitle.visibility = View.GONE
            rvThumbnailActivity.visibility = View.GONE
        }
        // 二维码
        val ivQrCode = view.findViewById<ImageView>(R.id.iv_qr_code)
        // The QR code is drawn only if the card layout contains iv_qr_code.
        if (ivQrCode != null) {
            // If gParam or its g value is null, Kotlin string concatenation appends the text null.
            val viewUrl = "https://card.example/html/card.html?g=" + gParam?.g
            ivQrCode.setImageBitmap(QrCodeUtils.createQrCode(viewUrl, ScreenUtils.dp2px(68), ScreenUtils.dp2px(68)))
        }

        // 保存为图片
        ViewCapture.layoutView(view, ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight())
        // Measurement and layout happen immediately, but the capture waits 2000 ms on the window's
        // decor view so the asynchronous image loads can finish first; this comes on top of the
        // pauses above.
        window.decorView.postDelayed({
        LoadingDialogHelper.dismiss()
        // The cast requires the root of share_user_card to be a ScrollView, otherwise a
        // ClassCastException is thrown; the capture uses a white background.
        val bitmap = ViewCapture.captureScrollView(
                view as ScrollView,
                ContextCompat.getColor(getLContext(), R.color.white)
        )
        // The file is named after the user id plus .jpg, and a null id gives null.jpg; the
        // returned path enables the share and save buttons.
        sharePath = ViewCapture.saveBitmap(getLContext(), bitmap, userProfile?.user?.id + ".jpg")
        if (!sharePath.isNullOrBlank()) {
            com.orhanobut.logger.Logger.d(sharePath.toString())
            // NO_CACHE makes the preview read the file freshly from disk, instead of a
            // memory-cached bitmap from an earlier capture at the same path.
            Picasso.get()
                    .load("file://" + sharePath)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(findViewById<ImageView>(R.id.share_image))
        }
        }, 2000)
    }
}
