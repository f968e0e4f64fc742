/*
 * Builds a weekly schedule card for a venue and lets the user share it to WeChat chats or Moments,
 * or save it to the gallery. Data arrives as a chain of observers: the venue's QR code triggers
 * the venue profile load, the profile triggers the activities load, and the activities trigger
 * buildCardView. buildCardView inflates an off-screen card and fills it. It loads the logo, then
 * the QR image, and only after both succeed lays out and captures the card into a file at
 * savedImagePath. Sharing and saving read that path, and a ChangeBgEvent sets bgPath and rebuilds
 * the card.
 */
package com.fenlatro.simul.view.activity.recent

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.ActivityDetail
import com.fenlatro.simul.model.QrCode
import com.fenlatro.simul.model.VenueProfile
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import app.lib.core.base.viewmodel.BaseViewModel
import app.lib.core.event.ChangeBgEvent
import app.lib.core.ui.share.week.SelectBackgroundDialog
import app.lib.core.ui.share.week.WeekSchemaAdapter
import app.lib.core.util.DateUtils
import app.lib.core.util.DensityUtils
import app.lib.core.util.ImageUrlUtils
import app.lib.core.util.NavigationHelper2
import app.lib.core.util.ScreenUtils
import app.lib.core.util.ToastUtils
import app.lib.core.util.ViewCapture
import app.lib.core.viewmodel.QrCodeViewModel
import app.lib.core.viewmodel.VenueViewModel
import app.lib.core.widget.LoadingDialogHelper
import com.orhanobut.logger.Logger
import com.squareup.picasso.Target
import com.squareup.picasso.Callback
import org.greenrobot.eventbus.EventBus
import androidx.core.content.ContextCompat
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso

import java.io.File

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ShareWeekSchemaActivity : BaseActivity() {
    private lateinit var qrCodeViewModel: QrCodeViewModel
    private lateinit var venueViewModel: VenueViewModel
    private lateinit var wxApi: IWXAPI

    /**
     * Read from the "id" extra; it keys the QR request and the background dialog, and names the
     * captured file "<venueId>.jpg".
     */
    private var venueId: String? = null
    private var bgPath: String? = null
    /**
     * Null until a capture is saved; save and share read it, and onDestroy deletes the file it
     * names.
     */
    private var savedImagePath: String? = null
    /**
     * Picasso holds a Target only weakly, so this field keeps the background target reachable
     * until its bitmap arrives.
     */
    private var bgTarget: Target? = null

    private var qrCode: QrCode? = null
    private var venueProfile: VenueProfile? = null
    /**
     * Re-inflated on every buildCardView and never attached to the window; it exists only to be
     * laid out and captured.
     */
    private lateinit var cardView: View
    private var cardImageView: ImageView? = null
    /**
     * Each activities emission is appended, not replaced, and the adapter receives this same list.
     */
    private var activityDetails: MutableList<ActivityDetail> = mutableListOf()

    /**
     * One of these is picked at random on every build with a null bgPath, so two rebuilds may show
     * different backgrounds.
     */
    private val bgResIds = intArrayOf(
        R.drawable.share_image_bg_1,
        R.drawable.share_image_bg_2,
        R.drawable.share_image_bg_3,
        R.drawable.share_image_bg_4,
        R.drawable.share_image_bg_5,
        R.drawable.share_image_bg_6,
        R.drawable.share_image_bg_7
    )

    /**
     * Creates both view models and wires the load chain. The QR observer calls venueViewModel,
     * which is assigned a few lines later. This works because LiveData delivers to a lifecycle
     * owner only once it is started, after both fields are set. qrCodeViewModel is lateinit, so
     * this method must have run before onCreate calls loadQrCode.
     */
    override fun getViewModels(): List<BaseViewModel>? {
        val viewModels = mutableListOf<BaseViewModel>()
        qrCodeViewModel = getViewModel(QrCodeViewModel::class.java)
        viewModels.add(qrCodeViewModel)
        // Step one of the chain: the QR code's id is used to request the venue profile.
        qrCodeViewModel.getQrCodeData().observe(this) {
            Logger.d(it)
            qrCode = it
            venueViewModel.loadVenueProfile(it.id!!)
        }
        // Either view model's error ends the chain, so the loading dialog shown in onCreate is
        // closed here.
        qrCodeViewModel.getError().observe(this) {
            LoadingDialogHelper.dismissLoading()
            ToastUtils.showToast("${it.message}")
        }
        venueViewModel = getViewModel(VenueViewModel::class.java)
        viewModels.add(venueViewModel)
        // Step two: the profile's venue id requests all of that venue's activities.
        venueViewModel.getVenueProfileData().observe(this) {
            venueProfile = it
            venueViewModel.loadVenueActivities(false, it.venue?.id!!, "All")
        }
        // Step three: with activities in hand, the card can be built and captured.
        venueViewModel.getActivitiesData().observe(this) {
            activityDetails.addAll(it)
            buildCardView()
        }
        venueViewModel.getError().observe(this) {
            LoadingDialogHelper.dismissLoading()
            ToastUtils.showToast("${it.message}")
        }
        return viewModels
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_week_schema)
        // Registration lets changeRandomBgEvent receive events; onDestroy unregisters to match.
        EventBus.getDefault().register(this)

        this.wxApi = WXAPIFactory.createWXAPI(getLContext(), "YOUR_WECHAT_APP_ID", false)

        venueId = intent.getStringExtra("id")
        // With a blank or missing id nothing loads and the action rows keep their layout
        // visibility; only cancel is wired.
        if (!venueId.isNullOrBlank()) {
            qrCodeViewModel.loadQrCode(venueId!!, "VENUE")
            // This dialog is closed by an error observer or by the image callbacks in
            // buildCardView.
            LoadingDialogHelper.showLoading(this, "正在生成场地日历...")

            findViewById<Button>(R.id.change_bg_button).setOnClickListener {
                SelectBackgroundDialog.newInstance(venueId!!, false).show(supportFragmentManager, "select_bg")
            }

            findViewById<LinearLayout>(R.id.share_to_friend_layout).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.share_to_friend_layout).setOnClickListener {
                shareImage(true)
            }

            findViewById<LinearLayout>(R.id.save_image_layout).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.save_image_layout).setOnClickListener {
                // Does nothing until a capture has produced savedImagePath.
                if (savedImagePath.isNullOrBlank()) return@setOnClickListener
                // insertImage copies the file into the gallery and returns its URI string, or null
                // on failure; for venueId 42 the title is "42.jpg".
                val saved = MediaStore.Images.Media.insertImage(
                    getLContext().contentResolver,
                    File(savedImagePath!!).absolutePath,
                    File(savedImagePath!!).name,
                    "分享图片"
                )
                ToastUtils.showToast(if (saved != null) "已保存到本地相册" else "保存失败")
            }

            findViewById<LinearLayout>(R.id.share_to_moment_layout).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.share_to_moment_layout).setOnClickListener {
                shareImage(false)
            }
        }


        findViewById<TextView>(R.id.cancel).setOnClickListener { finish() }
    }

    /**
     * Chooses the path form WeChat receives. On Android 11 or later with a new enough WeChat, it
     * sends a FileProvider content URI. Otherwise it sends the raw file path.
     */
    fun shareImage(isSceneSession: Boolean) {
        var imageObject: WXImageObject = WXImageObject()
        if (isWxShareSupported() && isAndroid11OrLater()) {
            imageObject.imagePath = toContentUri(File(savedImagePath!!))
        } else {
            imageObject.imagePath = savedImagePath
        }

        val wxMediaMessage = WXMediaMessage()
        wxMediaMessage.mediaObject = imageObject
        sendWxMessage(wxMediaMessage, isSceneSession)
    }

    /**
     * Appends the current time in milliseconds to the type, e.g. "img" at time 12345 gives
     * "img12345".
     */
    fun createTransaction(type: String): String {
        return type + System.currentTimeMillis()
    }

    fun isAndroid11OrLater(): Boolean {
        // VERSION_CODES.R is API level 30.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
    }

    // WeChat version from which shared images may be passed as content URIs
    fun isWxShareSupported(): Boolean {
        return this.wxApi.wxAppSupportAPI >= 654314752
    }

    /**
     * Rebuilds the whole card from the current bgPath, venueProfile, qrCode and activityDetails.
     * Both branches fill the same views and run the same logo, then QR, then capture sequence.
     * They differ only in where the background comes from.
     */
    fun buildCardView() {
        // A null parent keeps the card detached; it is sized later by ViewCapture.layoutView.
        cardView = LayoutInflater.from(getLContext()).inflate(R.layout.bsd_share_venue_schema, null, false)

        cardImageView = cardView.findViewById(R.id.card_background)
        val venueLOGOImageView = cardView.findViewById<ImageView>(R.id.venue_logo)
        val venueNameTextView = cardView.findViewById<TextView>(R.id.venue_name_text)
        val dateText = cardView.findViewById<TextView>(R.id.date_text)
        val recyclerView = cardView.findViewById<RecyclerView>(R.id.card_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(getLContext())
        val divider = b.w.a.f_2(getLContext(), LinearLayoutManager.VERTICAL)
        divider.c(ContextCompat.getDrawable(getLContext(), R.drawable.list_divider)!!)
        recyclerView.addItemDecoration(divider)
        val adapter = WeekSchemaAdapter(getLContext())
        recyclerView.adapter = adapter
        // Hands the adapter the shared list, so later appends to activityDetails are the same
        // objects it holds.
        adapter.setData(activityDetails)
        if (bgPath == null) {
            cardImageView?.setImageResource(bgResIds.random())
            val descTextView = cardView.findViewById<TextView>(R.id.desc_text)
            var qrCodeImageView = cardView.findViewById<ImageView>(R.id.card_qr_code)
            // With a null venueProfile nothing below runs, so no capture happens and the loading
            // dialog stays open.
            venueProfile?.let {
                venueNameTextView.text = "${it.venue?.city} ${it.venue?.name}"
                // The range spans today plus six days: 6 * 86400000 = 518,400,000 ms, a seven-day
                // week.
                dateText.text = DateUtils.formatDateRange(
                    System.currentTimeMillis(),
                    System.currentTimeMillis() + 6 * 86400000,
                    true
                )
                descTextView.text = "关注主页，记录更多你在${it.venue?.city} ${it.venue?.name} 的回忆"
                // If dpToPx(60) returns 180, size is "180x180", passed as both dimensions of the
                // resized URL.
                val size = "${ScreenUtils.dpToPx(60)}x${ScreenUtils.dpToPx(60)}"
                // The logo loads first; the QR request is issued only from its success callback,
                // so the capture waits for both images.
                Picasso.get().load(ImageUrlUtils.buildResizedUrl(venueProfile?.venue?.logo!!, size, size))
                    .placeholder(R.drawable.place_holder_product)
                    .error(R.drawable.place_holder_product)
                    .into(venueLOGOImageView,object :Callback{
                        override fun onError(e: Exception?) {
                            Logger.d("logo load failed ${e?.message}")
                            ToastUtils.showToast("场地Logo获取失败，请重试")
                            LoadingDialogHelper.dismissLoading()
                        }

                        override fun onSuccess() {
                            Logger.d("场地Logo获取成功")
                            u.h().l(ImageUrlUtils.buildResizedUrl(qrCode?.url!!, size, size))
                                .m(R.drawable.place_holder_product)
                                .d(R.drawable.place_holder_product)
                                .i(qrCodeImageView,object :Callback{
                                    override fun onError(e: Exception?) {
                                        Logger.d("qrcode load failed ${e?.message}")
                                        ToastUtils.showToast("场地小程序二维码获取失败，请重试")
                                        LoadingDialogHelper.dismissLoading()
                                    }
                                    override fun onSuccess() {
                                        Logger.d("二维码获取成功")
                                        Thread.sleep(500)
                                        LoadingDialogHelper.dismissLoading()
                                        // A detached view has no size, so it is measured to the
                                        // screen width and 550 dp converted by DensityUtils.dip2px
                                        // before capture.
                                        ViewCapture.layoutView(cardView, ScreenUtils.getScreenWidth(), DensityUtils.dip2px(getLContext(), 550F))
                                        // If the capture returns null, savedImagePath keeps its
                                        // previous value.
                                        val cardBitmap = ViewCapture.captureView(cardView)
                                        cardBitmap?.let {
                                            savedImagePath =
                                                ViewCapture.saveBitmap(getLContext(), it, "$venueId.jpg")
                                            if (!savedImagePath.isNullOrBlank()) {
                                                Logger.d("$savedImagePath")
                                                // MemoryPolicy.NO_CACHE matters because the path
                                                // repeats across rebuilds; a memory-cached bitmap
                                                // for it would show an earlier card.
                                                u.h().l("file://$savedImagePath")
                                                    .k(MemoryPolicy.NO_CACHE)
                                                    .h(findViewById(R.id.venue_card_image))
                                            }
                                        }
                                    }
                                })
                        }
                    })
            }
        } else {
            // Custom background branch: once the file bitmap is set, the same logo, QR and capture
            // sequence as above runs.
            bgTarget = object : Target {
                override fun onBitmapLoaded(bitmap: Bitmap?, error: Picasso.LoadedFrom?) {
                    cardImageView?.setImageBitmap(bitmap)

                    val descTextView = cardView.findViewById<TextView>(R.id.desc_text)
                    var qrCodeImageView = cardView.findViewById<ImageView>(R.id.card_qr_code)
                    venueProfile?.let {
                        venueNameTextView.text = "${it.venue?.city} ${it.venue?.name}"
                        dateText.text = DateUtils.formatDateRange(
                            System.currentTimeMillis(),
                            System.currentTimeMillis() + 6 * 86400000,
                            true
                        )
                        descTextView.text = "关注主页，记录更多你在${it.venue?.city} ${it.venue?.name} 的回忆"
                        val size = "${ScreenUtils.dpToPx(60)}x${ScreenUtils.dpToPx(60)}"
                        u.h().l(ImageUrlUtils.buildResizedUrl(venueProfile?.venue?.logo!!, size, size))
                            .m(R.drawable.place_holder_product)
                            .d(R.drawable.place_holder_product)
                            .i(venueLOGOImageView,object :Callback{
                                override fun onError(e: Exception?) {
                                    Logger.d("logo load failed ${e?.message}")
                                    ToastUtils.showToast("场地Logo获取失败，请重试")
                                    LoadingDialogHelper.dismissLoading()
                                }

                                override fun onSuccess() {
                                    Logger.d("场地Logo获取成功")
                                    u.h().l(ImageUrlUtils.buildResizedUrl(qrCode?.url!!, size, size))
                                        .m(R.drawable.place_holder_product)
                                        .d(R.drawable.place_holder_product)
                                        .i(qrCodeImageView,object :Callback{
                                            override fun onError(e: Exception?) {
                                                Logger.d("qrcode load failed ${e?.message}")
                                                ToastUtils.showToast("场地小程序二维码获取失败，请重试")
                                                LoadingDialogHelper.dismissLoading()
                                            }
                                            override fun onSuccess() {
                                                Logger.d("二维码获取成功")
                                                Thread.sleep(500)
                                                LoadingDialogHelper.dismissLoading()
                                                ViewCapture.layoutView(cardView, ScreenUtils.getScreenWidth(), DensityUtils.dip2px(getLContext(), 550F))
                                                val cardBitmap = ViewCapture.captureView(cardView)
                                                cardBitmap?.let {
                                                    savedImagePath =
                                                        ViewCapture.saveBitmap(getLContext(), it, "$venueId.jpg")
                                                    if (!savedImagePath.isNullOrBlank()) {
                                                        Logger.d("$savedImagePath")
                                                        u.h().l("file://$savedImagePath")
                                                            .k(MemoryPolicy.NO_CACHE)
                                                            .h(findViewById(R.id.venue_card_image))
                                                    }
                                                }
                                            }
                                        })
                                }
                            })
                    }
                }

                // Falls back to a built-in background; with bgPath null the recursive call takes
                // the other branch, so it does not loop.
                override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                    Logger.d("bg load failed ${e?.message}")
                    ToastUtils.showToast("背景图片获取失败，请重试")
                    bgPath = null
                    buildCardView()
                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

                }
            }.also { Picasso.get().load("file://$bgPath").into(it) }
        }
    }

    fun toContentUri(file: File): String {
        // The authority string must match the FileProvider declared in the app manifest, or
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(getLContext(), "com.fenlatro.simul.FileProvider", file)
        // Grants WeChat's package read access to this one URI so it can open the image.
        getLContext().grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return uri.toString()
    }

    /**
     * Wraps the message in a request tagged with a fresh transaction id. It sends the request to a
     * chat when isSceneSession is true and to Moments otherwise.
     */
    fun sendWxMessage(wxMediaMessage: WXMediaMessage, isSceneSession: Boolean) {
        val req = SendMessageToWX.Req().also {
            it.transaction = createTransaction("img")
            it.message = wxMediaMessage
            it.scene = if (isSceneSession) SendMessageToWX.Req.WXSceneSession else SendMessageToWX.Req.WXSceneTimeline
        }
        wxApi.sendReq(req)
    }

    /**
     * Runs on the main thread because it rebuilds views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changeRandomBgEvent(event: ChangeBgEvent) {
        bgPath = event.getPath()
        // A blank path such as "" becomes null, selecting a random built-in background; a real
        // path such as "/x/bg.jpg" is kept.
        if (event.getPath()?.isBlank() == true) {
            bgPath = null
        }
        buildCardView()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // Removes the captured card file; nothing is deleted if no capture was saved.
        if (!savedImagePath.isNullOrEmpty()) {
            NavigationHelper2.deleteFile(savedImagePath!!)
        }
    }
}
