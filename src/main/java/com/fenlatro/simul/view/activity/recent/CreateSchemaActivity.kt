/*
 * Builds a shareable card image of a venue's schedule for one schedule id, and lets the user share
 * it to WeChat, save it to the gallery or change its background. Data loads as a chain: generating
 * a QR code gives the id for the venue profile, the profile's venue id then loads the activities,
 * and only after that is the card rendered. renderCard inflates an off-screen layout and loads the
 * logo and then the QR code with Picasso. Only after both succeed does it draw the view to a
 * bitmap, save it and show it in the preview. Background choices arrive over EventBus and
 * re-render the card from the stored profile, QR code and activities.
 */
package com.fenlatro.simul.view.activity.recent

import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.ActivityDetail
import com.fenlatro.simul.model.QrCode
import com.fenlatro.simul.model.VenueProfile
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import app.activity.list.ActivityDayAdapter
import app.activity.list.ImagePickerDialog
import app.common.arch.mvvm.ApiException
import app.core.viewmodel.EventViewModel
import app.widget.LoadingDialog
import app.event.BgSelectEvent
import app.util.DateUtils
import app.util.DensityUtils
import app.util.DimenUtils
import app.util.FileUtils2
import app.util.ImageUrlBuilder
import app.util.SimpleUtils
import app.viewmodel.QrCodeViewModel
import app.viewmodel.VenueViewModel
import com.orhanobut.logger.Logger
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CreateSchemaActivity : BaseActivity() {

    /**
     * Read from the "id" intent extra; it also names the saved card file in imagePath.
     */
    private lateinit var scheduleId: String

    private lateinit var qrCodeViewModel: QrCodeViewModel

    private lateinit var venueViewModel: VenueViewModel

    /**
     * Local file path of a user-chosen background; null means a random bundled drawable is used
     * instead.
     */
    private var bgImagePath: String? = null

    /**
     * Assigned only after the card bitmap saves successfully; it gates the save-to-gallery action
     * and the file is deleted in onDestroy.
     */
    private var imagePath: String? = null

    private lateinit var wxApi: IWXAPI

    /**
     * Set by the QR observer before the venue profile is requested, so it is non-null whenever
     * venueProfile is.
     */
    private var qrCode: QrCode? = null

    private var venueProfile: VenueProfile? = null

    /**
     * Re-inflated on every renderCard call, so each render replaces the previous off-screen view.
     */
    private lateinit var cardView: View

    private lateinit var cardImage: ImageView

    /**
     * Kept so that a background change can rebuild the card with the same days; the activities
     * observer appends to it.
     */
    private val activityDetails = mutableListOf<ActivityDetail>()

    /**
     * Pool that renderCard picks from at random when no custom background is set.
     */
    private val bgResIds = intArrayOf(
        R.drawable.bg01,
        R.drawable.bg02,
        R.drawable.bg03,
        R.drawable.bg04,
        R.drawable.bg05,
        R.drawable.bg06,
        R.drawable.bg07
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_schema)

        EventBus.getDefault().register(this)

        wxApi = WXAPIFactory.createWXAPI(getContext2(), "YOUR_WECHAT_APP_ID", false)

        // The !! throws if the starting intent lacks an "id" extra. qrCodeViewModel is lateinit
        // and must already be assigned by getViewModelList before this call, or the access throws.
        scheduleId = intent.getStringExtra("id")!!
        qrCodeViewModel.generateQrCode(scheduleId, "VENUE")

        // Stays up until the card is finished; every error observer and Picasso onError path below
        // dismisses it.
        LoadingDialog.show(this, "正在生成场地日历...")

        findViewById<Button>(R.id.change_bg_button).setOnClickListener {
            ImagePickerDialog.newInstance(scheduleId).show(supportFragmentManager, "select_bg")
        }

        findViewById<LinearLayout>(R.id.share_to_friend_layout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.share_to_friend_layout).setOnClickListener {
            sendImageToWeChat(true)
        }

        findViewById<LinearLayout>(R.id.save_image_layout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.save_image_layout).setOnClickListener {
            // Nothing is saved until renderCard has written the card file and set imagePath.
            val path = imagePath ?: return@setOnClickListener
            getContext2().let {
                // insertImage copies the file into the MediaStore gallery and returns null on
                // failure, which selects the toast below.
                val saved = MediaStore.Images.Media.insertImage(
                    it.contentResolver,
                    File(path).absolutePath,
                    File(path).name,
                    "分享图片"
                )
                Toast.makeText(this, if (saved != null) "已保存到本地相册" else "保存失败", Toast.LENGTH_SHORT).show()
            }
        }

        findViewById<LinearLayout>(R.id.share_to_moment_layout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.share_to_moment_layout).setOnClickListener {
            sendImageToWeChat(false)
        }


        findViewById<TextView>(R.id.cancel).setOnClickListener {
            finish()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)

        // Removes the generated card file so it does not remain once the screen is closed.
        if (!imagePath.isNullOrEmpty()) {
            FileUtils2.deleteFile(imagePath!!)
        }

    }

    /**
     * Creates both view models and wires the observer chain. Each successful result triggers the
     * next request, so loads run in the order QR code, venue profile, activities. Either view
     * model's error stops the chain with a toast.
     */
    override fun getViewModelList(): MutableList<EventViewModel>? {
        val eventViewModels = mutableListOf<EventViewModel>()

        qrCodeViewModel = obtainViewModel(QrCodeViewModel::class.java)
        eventViewModels.add(qrCodeViewModel)
        qrCodeViewModel.qrCode.observe(this, object : Observer<QrCode> {
            override fun onChanged(t: QrCode) {
                Logger.d(t)
                qrCode = t
                // The QR code's id is the key for the venue profile; the !! throws if it is null.
                venueViewModel.loadVenueProfile(t.id!!)
            }
        })
        qrCodeViewModel.error.observe(this, object : Observer<ApiException> {
            override fun onChanged(t: ApiException) {
                LoadingDialog.dismiss()
                Toast.makeText(this@CreateSchemaActivity, t.message.toString(), Toast.LENGTH_SHORT).show()
            }
        })

        venueViewModel = obtainViewModel(VenueViewModel::class.java)
        eventViewModels.add(venueViewModel)
        venueViewModel.venueProfile.observe(this, object : Observer<VenueProfile> {
            override fun onChanged(t: VenueProfile) {
                venueProfile = t
                // The venue?.id!! throws if the profile has no venue or venue id.
                venueViewModel.loadActivities(false, t.venue?.id!!, "All")
            }
        })
        venueViewModel.activities.observe(this, object : Observer<List<ActivityDetail>> {
            override fun onChanged(t: List<ActivityDetail>) {
                activityDetails.addAll(t)
                // Rendering starts only here, once all three loads have completed.
                renderCard()
            }
        })
        venueViewModel.error.observe(this, object : Observer<ApiException> {
            override fun onChanged(t: ApiException) {
                LoadingDialog.dismiss()
                Toast.makeText(this@CreateSchemaActivity, t.message.toString(), Toast.LENGTH_SHORT).show()
            }
        })
        return eventViewModels
    }

    /**
     * Rebuilds the card from scratch on each call. If venueProfile is still null, the run block is
     * skipped, so only the background and day list are set and no image is produced.
     */
    private fun renderCard() {

        val inflater = LayoutInflater.from(getContext2())
        cardView = inflater.inflate(R.layout.layout_share_venue_schema, null, false)
        cardImage = cardView.findViewById<ImageView>(R.id.card_image)
        if (bgImagePath != null) {
            Picasso.get().load("file://$bgImagePath").into(cardImage)
        } else {
            cardImage.setImageResource(
                bgResIds.random()
            )
        }
        val logoImage = cardView.findViewById<ImageView>(R.id.logo_image)
        val name = cardView.findViewById<TextView>(R.id.name)
        val period = cardView.findViewById<TextView>(R.id.period)
        val daysView = cardView.findViewById<RecyclerView>(R.id.days)
        daysView.layoutManager = LinearLayoutManager(getContext2())
        val dividerItemDecoration = DividerItemDecoration(getContext2(), DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(
            ContextCompat.getDrawable(
                getContext2(),
                R.drawable.activity_day_divider_main_dark
            )!!
        )
        daysView.addItemDecoration(dividerItemDecoration)
        val adapter = ActivityDayAdapter(getContext2())
        daysView.adapter = adapter
        // The adapter gets the shared list itself, so it shows every activity received so far.
        adapter.setData(activityDetails)
        val tips = cardView.findViewById<TextView>(R.id.tips)
        val qrCodeImage = cardView.findViewById<ImageView>(R.id.qr_code_image)
        venueProfile?.run {
            name.setText("${venue?.city} ${venue?.name}")

            val startDate = System.currentTimeMillis()
            // 3 * 24 * 60 * 60 * 1000 * 2 is 518,400,000 ms, or six days. The product is evaluated
            // as Int and stays below Int.MAX_VALUE before it is added to the Long.
            val endDate = System.currentTimeMillis() + 3 * 24 * 60 * 60 * 1000 * 2
            period.setText(DateUtils.formatDateRange(startDate, endDate, true))

            tips.setText("关注主页，记录更多你在${venue?.city} ${venue?.name} 的回忆")


            // The logo and the QR code load one after the other. The QR load starts only in the
            // logo's onSuccess, so the bitmap is captured only after both images are in place.
            Picasso.get().load(
                ImageUrlBuilder.buildImageUrl(
                    venueProfile?.venue?.logo,
                    0,
                    0,
                    false,
                    DensityUtils.dp2px(getContext2(), 8f),
                    0,
                    0
                )
            ).error(R.drawable.loading_square_border)
                .placeholder(R.drawable.loading_square_border).into(
                    logoImage,
                    object : Callback {
                        override fun onSuccess() {

                            Logger.d("场地Logo获取成功")

                            // qrCode!! holds here because venueProfile, which guards this block,
                            // is only requested after qrCode has been set.
                            Picasso.get().load(
                                ImageUrlBuilder.buildImageUrl(qrCode!!.url, 0, 0, true, 0, 0, 0)
                            ).error(
                                R.drawable.loading_square_border
                            ).placeholder(R.drawable.loading_square_border).into(
                                qrCodeImage,
                                object : Callback {
                                    override fun onSuccess() {
                                        Logger.d("二维码获取成功")
                                        LoadingDialog.dismiss()

                                        // Lay out the off-screen card at screen width and save it as an image
                                        SimpleUtils.layoutView(
                                            cardView,
                                            DimenUtils.getScreenWidth(),
                                            DensityUtils.dp2px(getContext2(), 550f)
                                        )
                                        // The view is detached from any window, so the explicit
                                        // layout above is what gives it a size to draw. Without it
                                        // the bitmap would have no content.
                                        val bitmap = SimpleUtils.getCacheBitmapFromView(cardView)
                                        if (SimpleUtils.saveBitmap(getContext2(), bitmap, scheduleId)) {
                                            // The path is rebuilt here rather than returned by
                                            // saveBitmap, and it is assigned only when saveBitmap
                                            // reports success.
                                            imagePath =
                                                "${Environment.getExternalStorageDirectory()}/simul/$scheduleId.jpg"
                                            Logger.d(imagePath.toString())
                                            // Re-renders write to the same file name, so the
                                            // memory-cached bitmap for this URI is dropped and the
                                            // new card is shown.
                                            Picasso.get().invalidate("file://$imagePath")
                                            Picasso.get().load("file://$imagePath")
                                                .into(findViewById<ImageView>(R.id.venue_card_image))
                                        }

                                    }

                                    // Any earlier imagePath is left unchanged, so a failed
                                    // re-render keeps the previous card available for sharing.
                                    override fun onError(e: Exception?) {
                                        Logger.d("qrcode load failed ${e?.message}")
                                        Toast.makeText(
                                            this@CreateSchemaActivity,
                                            "场地小程序二维码获取失败，请重试",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                        LoadingDialog.dismiss()
                                    }
                                }
                            )

                        }

                        override fun onError(e: Exception?) {
                            Logger.d("logo load failed ${e?.message}")
                            Toast.makeText(this@CreateSchemaActivity, "场地Logo获取失败，请重试", Toast.LENGTH_SHORT).show()
                            LoadingDialog.dismiss()
                        }
                    }
                )
        }
    }


    /**
     * Shares the saved card by file path rather than by bitmap bytes. true targets a chat session
     * and false targets the Timeline.
     */
    private fun sendImageToWeChat(isSceneSession: Boolean) {
        val imgObj = WXImageObject()
        imgObj.imagePath = imagePath
        val msg = WXMediaMessage()
        msg.mediaObject = imgObj
        sendMessageToWeChat(msg, isSceneSession)
    }

    private fun sendMessageToWeChat(msg: WXMediaMessage, isSceneSession: Boolean) {
        // 构造一个请求来发送我们的消息
        val req = SendMessageToWX.Req()
        req.apply {
            // Uses a "img" prefix plus the current epoch millis, so two shares within the same
            // millisecond get the same id.
            transaction = createUniqueId("img")
            message = msg
            scene = if (isSceneSession) {
                SendMessageToWX.Req.WXSceneSession
            } else {
                SendMessageToWX.Req.WXSceneTimeline
            }
        }
        wxApi.sendReq(req)
    }

    /**
     * Prefix followed directly by System.currentTimeMillis(), with no separator.
     */
    private fun createUniqueId(type: String) = "$type${System.currentTimeMillis()}"

    /**
     * Delivered on the main thread because renderCard touches views. A null or blank source
     * reverts to a random bundled background.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changeRandomBgEvent(event: BgSelectEvent) {
        bgImagePath = if (event.source.isNullOrBlank()) {
            null
        } else {
            event.source
        }
        // Re-rendering restarts the logo and QR loads and rewrites the saved card file.
        renderCard()
    }
}
