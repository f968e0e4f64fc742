/*
 * Builds a shareable poster image for an activity passed in the intent. onCreate reads the
 * ActivityDetail, fills an off-screen card layout through bindCardViews and asks QrCodeViewModel
 * for a share QR code. When the code arrives, the observer sets the price line and calls
 * buildShareCard. buildShareCard loads the background, cover and QR images one after another
 * through nested Picasso callbacks, then captures the card as a bitmap, saves it and shows the
 * saved file in share_image. The detail, the QR code and the card views are fields shared by these
 * steps, and the recommend text box feeds the card each time it is rebuilt; an ActivitySharedEvent
 * on the EventBus closes the screen.
 */
package com.fenlatro.simul.view.common

import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.ActivityDetail
import com.fenlatro.simul.model.QrCode
import app.storage.LoginAccountPrefs
import app.core.viewmodel.EventViewModel
import app.widget.LoadingDialog
import app.event.ActivitySharedEvent
import app.util.CharLimitFilter
import app.util.DateUtils
import app.util.DensityUtils
import app.util.DimenUtils
import app.util.QrCodeUtils
import app.util.SimpleUtils
import app.util.ToastUtils
import app.util.buildCoverUrl
import app.util.buildThumbnailUrl
import app.share.dialog.ShareDialog
import app.checkin.list.ArtistStripAdapter
import app.viewmodel.QrCodeViewModel
import com.orhanobut.logger.Logger
import com.squareup.picasso.Callback
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_share.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ShareActivityActivity : BaseActivity() {
    /**
     * Detail parcel read from the intent in onCreate; the QR observer, bindCardViews and
     * buildShareCard all read it, and onDestroy sets it back to null.
     */
    private var activityDetail: ActivityDetail? = null
    /**
     * Latest QR code emitted by the view model; buildShareCard reads its url for the last image
     * loaded before the capture.
     */
    private var qrCode: QrCode? = null

    /**
     * Views inside the off-screen share card, looked up once in bindCardViews and kept so later
     * rebuilds can change them; they stay null when the intent carried no detail, hence the safe
     * calls.
     */
    private var cardView: View? = null
    private var backgroundImage: ImageView? = null
    private var coverImage: ImageView? = null
    private var qrCodeImage: ImageView? = null
    private var priceText: TextView? = null
    private var recommendText: TextView? = null
    private var recommendLayout: LinearLayout? = null
    private var ticketLayout: LinearLayout? = null
    private var ticketQrImage: ImageView? = null

    /**
     * Horizontal artist strip on the card, only set up when the detail has at least one artist.
     */
    private var artistList: RecyclerView? = null
    private var artistAdapter: ArtistStripAdapter? = null

    /**
     * Assigned only in getViewModelList, so the generateQrCode call in onCreate depends on that
     * method having run first; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var qrCodeViewModel: QrCodeViewModel
    private fun getActivity() = this

    /**
     * Creates the QR code view model, attaches its data and error observers to this activity's
     * lifecycle and returns it as the only entry of the list.
     */
    override fun getViewModelList(): List<EventViewModel> {
        val viewModels = mutableListOf<EventViewModel>()

        qrCodeViewModel = obtainViewModel(QrCodeViewModel::class.java)
        viewModels.add(qrCodeViewModel)

        // Each emitted code is stored first, then the price line is set and the card rebuilt; when
        // the detail or its price is null, neither the price line nor the rebuild runs from here.
        qrCodeViewModel.qrCode.observe(this, Observer { qrCode ->
            this@ShareActivityActivity.qrCode = qrCode
            activityDetail?.price?.let { price ->
                // 针对无票商品，隐藏票价信息
                if (price.simulTicket != null && price.simulTicket == 1) {
                    // Own tickets (simulTicket == 1): the price is hidden when both bounds are
                    // null. Equal bounds, or one bound alone, give one price, e.g. 80 and 80 give "¥80"; otherwise a
                    // range such as "¥80 - ¥120" is shown.
                    if (price.minPrice == null && price.maxPrice == null) {
                        priceText?.visibility = View.GONE
                    } else {
                        priceText?.visibility = View.VISIBLE
                        priceText?.text = if (price.minPrice == price.maxPrice || price.minPrice == null || price.maxPrice == null) {
                            "同感售卖：¥${if (price.minPrice != null) price.minPrice() else price.maxPrice()}"
                        } else {
                            "同感售卖：¥${price.minPrice()} - ¥${price.maxPrice()}"
                        }
                    }
                } else {
                    // Third-party tickets follow the same rule as the own-ticket branch: no line
                    // when both bounds are null, one figure when the bounds match or only one
                    // exists, otherwise a range, e.g. min 50 and max 90 give "票价：¥50 - ¥90".
                    if (price.thirdpartyTicket > 0) {
                        if (price.thirdpartyMinPrice == null && price.thirdpartyMaxPrice == null) {
                            priceText?.visibility = View.GONE
                        } else {
                            priceText?.visibility = View.VISIBLE
                            priceText?.text = if (price.thirdpartyMinPrice == price.thirdpartyMaxPrice || price.thirdpartyMinPrice == null || price.thirdpartyMaxPrice == null) {
                                "票价：¥${price.thirdpartyMinPrice ?: price.thirdpartyMaxPrice}"
                            } else {
                                "票价：¥${price.thirdpartyMinPrice} - ¥${price.thirdpartyMaxPrice}"
                            }
                        }
                    } else {
                        // A third-party ticket count of zero or less hides the price line.
                        priceText?.visibility = View.GONE
                    }
                }
                // The rebuild comes after the price text is set, so the captured card includes the
                // new price.
                buildShareCard()
            }
        })
        // Request failures go to the shared observer, which also closes the loading dialog shown
        // in onCreate.
        qrCodeViewModel.error.observe(this, ErrorToastObserver)

        return viewModels
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_share)

        // Registered here and unregistered in onDestroy, so the subscriber method can close this
        // screen while it exists.
        EventBus.getDefault().register(this)

        // Without the detail, no card views are bound and no QR request is made, but the listeners
        // below are still wired.
        activityDetail = intent.getParcelableExtra<ActivityDetail>("activity_detail")
        if (activityDetail != null) {
            bindCardViews()
            // The dialog stays up until the image chain in buildShareCard ends or a request error
            // arrives; the QR request that follows needs the activity and its id to be non-null,
            // and the !! operators throw otherwise.
            LoadingDialog.show(getActivity(), "正在生成活动海报")
            // 获取分享二维码
            qrCodeViewModel.generateQrCode(activityDetail!!.activity?.id!!, "ACTIVITY")
        } else {
            // Only a toast is shown; the screen stays open with nothing bound to the card.
            ToastUtils.showToast("活动信息缺失")
        }

        // 清空输入框
        clear_image.setOnClickListener {
            // Clearing the text also fires the watcher below, which then hides this icon.
            recommend_edit.text.clear()
        }

        // 限制最大长度
        recommend_edit.filters = arrayOf(CharLimitFilter(getActivity(), 30))
        // Shows the clear icon only while the box has text; the card's recommend section changes
        // only on the next buildShareCard.
        recommend_edit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (TextUtils.isEmpty(s)) {
                    clear_image.visibility = View.GONE
                } else {
                    clear_image.visibility = View.VISIBLE
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        // Rebuilds the card with the current recommend text; without a detail, buildShareCard
        // stops at the cover check with a toast.
        preview_button.setOnClickListener {
            buildShareCard()
        }

        cancel_text.setOnClickListener {
            finish()
        }

        // The tap is ignored if the intent carried no detail.
        create_schema_button.setOnClickListener {
            val detail = activityDetail ?: return@setOnClickListener
            // The card is rebuilt with the current text before the detail is handed to the share
            // dialog under the tag "share_activity_card".
            buildShareCard()

            ShareDialog.newInstance(detail)
                .show(supportFragmentManager, "share_activity_card")
        }
    }

    /**
     * Inflates the share card layout without a parent, so it is never attached to the window and
     * is only sized and captured in buildShareCard. Views that later steps change are kept in
     * fields; the rest are filled once here from the detail.
     */
    private fun bindCardViews() {
        val view = LayoutInflater.from(getActivity()).inflate(R.layout.activity_share_card, null, false)

        cardView = view
        backgroundImage = view.findViewById(R.id.backgroundImage)
        coverImage = view.findViewById(R.id.coverImage)
        val cityText = view.findViewById<TextView>(R.id.cityText)
        val dateText = view.findViewById<TextView>(R.id.dateText)

        val artistLayout = view.findViewById<LinearLayout>(R.id.artistLayout)
        artistList = view.findViewById(R.id.artistList)
        val artist1NameText = view.findViewById<TextView>(R.id.artist1NameText)
        val artist2NameText = view.findViewById<TextView>(R.id.artist2NameText)
        val artist3NameText = view.findViewById<TextView>(R.id.artist3NameText)
        val artist4NameText = view.findViewById<TextView>(R.id.artist4NameText)

        val actNameText = view.findViewById<TextView>(R.id.actNameText)
        val actTimeAndVenueText = view.findViewById<TextView>(R.id.actTimeAndVenueText)

        priceText = view.findViewById(R.id.priceText)
        recommendLayout = view.findViewById(R.id.recommendLayout)
        recommendText = view.findViewById(R.id.recommendText)
        val nicknameText = view.findViewById<TextView>(R.id.nicknameText)
        qrCodeImage = view.findViewById(R.id.qrCodeImage)

        ticketLayout = view.findViewById(R.id.ticketLayout)
        ticketQrImage = view.findViewById(R.id.ticketQrImage)

        activityDetail?.let { detail ->
            val activity = detail.activity
            actNameText.text = activity?.name
            // The !! makes a non-null activity and beginTime a precondition; after it the compiler
            // treats activity as non-null, which is why the lines below read activity.beginTime
            // without a safe call.
            dateText.text =
                DateUtils.formatShortRange(activity?.beginTime!!, activity.endTime)

            val venue = detail.venue
            cityText.text = venue?.city
            actTimeAndVenueText.text =
                "${DateUtils.formatDateRange(activity.beginTime, activity.endTime, false)}  ·  ${venue?.name}"

            // The signature line uses the nickname of the logged-in user from local prefs.
            nicknameText.text = "——  ${LoginAccountPrefs.getUser()?.nickname}"

            val artistProfiles = detail.artists
            // No artists hides the whole section; otherwise the visible name slots and the
            // section's top margin follow the count.
            if (artistProfiles == null || artistProfiles.isEmpty()){
                artistLayout.visibility = View.GONE
            }else{
                artistLayout.visibility = View.VISIBLE

                // For one to four artists the first n name slots show the first n names and the
                // others are hidden; the top margin shrinks as the count grows (41, 38, 33 and 33
                // dp), and logos are prefetched at sizes scaled from 70, 50 or 35.
                when (artistProfiles.size) {
                    1 -> {
                        artist2NameText.visibility = View.GONE
                        artist3NameText.visibility = View.GONE
                        artist4NameText.visibility = View.GONE

                        artist1NameText.visibility = View.VISIBLE
                        artist1NameText.text = detail.artists?.get(0)?.artist?.name

                        // 调整布局中间位置
                        var layoutParams = LinearLayout.LayoutParams(artistLayout.layoutParams)
                        // The copied params keep the layout's existing width and height; only the
                        // top margin is set and the other three margins become zero.
                        layoutParams.setMargins(0, DensityUtils.dp2px(getActivity(), 41f),0, 0)
                        artistLayout.layoutParams = layoutParams

                        // Size strings have the form "<width>x<height>" built from
                        // DimenUtils.scale, and the same string goes to both size arguments of
                        // buildCoverUrl.
                        val logoSizeString = "${DimenUtils.scale(70)}x${DimenUtils.scale(70)}"
                        for (artistProfile in artistProfiles) {
                            if (artistProfile.artist?.logo != null && !artistProfile.artist?.logo.isNullOrBlank()){
                                // fetch downloads the logo into Picasso's cache without a target
                                // view; null or blank logos are skipped.
                                Picasso.get().load(buildCoverUrl(artistProfile.artist?.logo!!, logoSizeString, logoSizeString)).fetch()
                            }
                        }
                    }

                    2 -> {
                        artist3NameText.visibility = View.GONE
                        artist4NameText.visibility = View.GONE

                        artist1NameText.visibility = View.VISIBLE
                        artist1NameText.text = detail.artists?.get(0)?.artist?.name
                        artist2NameText.visibility = View.VISIBLE
                        artist2NameText.text = detail.artists?.get(1)?.artist?.name

                        // 调整布局中间位置
                        var layoutParams = LinearLayout.LayoutParams(artistLayout.layoutParams)
                        layoutParams.setMargins(0, DensityUtils.dp2px(getActivity(), 38f),0, 0)
                        artistLayout.layoutParams = layoutParams

                        val logoSizeString = "${DimenUtils.scale(50)}x${DimenUtils.scale(50)}"
                        for (artistProfile in artistProfiles) {
                            if (artistProfile.artist?.logo != null && !artistProfile.artist?.logo.isNullOrBlank()){
                                Picasso.get().load(buildCoverUrl(artistProfile.artist?.logo!!, logoSizeString, logoSizeString)).fetch()
                            }
                        }
                    }

                    3 -> {
                        artist4NameText.visibility = View.GONE

                        artist1NameText.visibility = View.VISIBLE
                        artist1NameText.text = detail.artists?.get(0)?.artist?.name
                        artist2NameText.visibility = View.VISIBLE
                        artist2NameText.text = detail.artists?.get(1)?.artist?.name
                        artist3NameText.visibility = View.VISIBLE
                        artist3NameText.text = detail.artists?.get(2)?.artist?.name

                        // 调整布局中间位置
                        var layoutParams = LinearLayout.LayoutParams(artistLayout.layoutParams)
                        layoutParams.setMargins(0, DensityUtils.dp2px(getActivity(), 33f),0, 0)
                        artistLayout.layoutParams = layoutParams

                        val logoSizeString = "${DimenUtils.scale(35)}x${DimenUtils.scale(35)}"
                        for (artistProfile in artistProfiles) {
                            if (artistProfile.artist?.logo != null && !artistProfile.artist?.logo.isNullOrBlank()){
                                Picasso.get().load(buildCoverUrl(artistProfile.artist?.logo!!, logoSizeString, logoSizeString)).fetch()
                            }
                        }
                    }

                    4 -> {

                        artist1NameText.visibility = View.VISIBLE
                        artist1NameText.text = detail.artists?.get(0)?.artist?.name
                        artist2NameText.visibility = View.VISIBLE
                        artist2NameText.text = detail.artists?.get(1)?.artist?.name
                        artist3NameText.visibility = View.VISIBLE
                        artist3NameText.text = detail.artists?.get(2)?.artist?.name
                        artist4NameText.visibility = View.VISIBLE
                        artist4NameText.text = detail.artists?.get(3)?.artist?.name

                        // 调整布局中间位置
                        var layoutParams = LinearLayout.LayoutParams(artistLayout.layoutParams)
                        layoutParams.setMargins(0, DensityUtils.dp2px(getActivity(), 33f),0, 0)
                        artistLayout.layoutParams = layoutParams

                        val logoSizeString = "${DimenUtils.scale(35)}x${DimenUtils.scale(35)}"
                        for (artistProfile in artistProfiles) {
                            if (artistProfile.artist?.logo != null && !artistProfile.artist?.logo.isNullOrBlank()){
                                Picasso.get().load(buildCoverUrl(artistProfile.artist?.logo!!, logoSizeString, logoSizeString)).fetch()
                            }
                        }
                    }

                    else -> {
                        // Five or more artists use the smallest top margin, 13 dp, and the name
                        // slots are filled from the first entries of the list.
                        artist1NameText.visibility = View.VISIBLE
                        artist1NameText.text = detail.artists?.get(0)?.artist?.name
                        artist2NameText.visibility = View.VISIBLE
                        artist2NameText.text = detail.artists?.get(1)?.artist?.name
                        artist3NameText.visibility = View.VISIBLE
                        artist3NameText.text = detail.artists?.get(2)?.artist?.name
                        artist4NameText.visibility = View.VISIBLE

                        // 调整布局中间位置
                        var layoutParams = LinearLayout.LayoutParams(artistLayout.layoutParams)
                        layoutParams.setMargins(0, DensityUtils.dp2px(getActivity(), 13f),0, 0)
                        artistLayout.layoutParams = layoutParams

                        val logoSizeString = "${DimenUtils.scale(35)}x${DimenUtils.scale(35)}"
                        for (artistProfile in artistProfiles) {
                            if (artistProfile.artist?.logo != null && !artistProfile.artist?.logo.isNullOrBlank()){
                                Picasso.get().load(buildCoverUrl(artistProfile.artist?.logo!!, logoSizeString, logoSizeString)).fetch()
                            }
                        }
                    }
                }

                // The strip scrolls horizontally with the cell_artist_space_line drawable between
                // items; the !! needs artistList to have been found in the card layout.
                artistList!!.layoutManager = LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false)
                val divider = DividerItemDecoration(getActivity(), DividerItemDecoration.HORIZONTAL)
                divider.setDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.cell_artist_space_line)!!)
                artistList!!.addItemDecoration(divider)
                artistAdapter = ArtistStripAdapter(getActivity())
                artistList!!.adapter = artistAdapter

                // The adapter receives the whole artist list, not only the entries shown in the
                // name slots.
                artistAdapter?.setArtists(detail.artists)
            }

            Logger.d("购票二维码url为${detail.shareSuit?.tickets?.url}")
            // A null or blank ticket url hides the ticket block; otherwise a 60 dp square QR
            // bitmap is generated locally from that url, while the share QR image is loaded from
            // the url returned by the view model.
            if (detail.shareSuit?.tickets?.url.isNullOrBlank()) {
                ticketLayout?.visibility = View.GONE
            } else {
                ticketLayout?.visibility = View.VISIBLE
                ticketQrImage?.setImageBitmap(QrCodeUtils.createQrCode(detail.shareSuit?.tickets?.url, DensityUtils.dp2px(getActivity(), 60F), DensityUtils.dp2px(getActivity(), 60F)))
            }
        }
    }

    /**
     * Refreshes the recommend section from the text box, then loads the background, cover and
     * share QR images in that order; only after all three succeed does it capture, save and show
     * the card. Each failure dismisses the loading dialog and shows a toast, and the chain stops
     * at that step.
     */
    fun buildShareCard() {
        // Empty text hides the recommend section and also selects the shorter background size
        // below.
        if (TextUtils.isEmpty(recommend_edit.text)) {
            recommendLayout?.visibility = View.GONE
        } else {
            recommendLayout?.visibility = View.VISIBLE
            recommendText?.text = recommend_edit.text.toString()
        }

        // 加载依赖
        val coverUrl = activityDetail?.activity?.coverUrl
        // A null or blank cover stops the build here, because both the background and the cover
        // image are made from this url.
        if (coverUrl.isNullOrBlank()) {
            ToastUtils.showToast("活动封面图为空，请检查数据")
            LoadingDialog.dismiss()
        } else {
            // 背景
            val backgroundSizeString = if (TextUtils.isEmpty(recommend_edit.text)){
                "${DimenUtils.scale(375)}x${DimenUtils.scale(492)}"
            }else{
                "${DimenUtils.scale(375)}x${DimenUtils.scale(623)}"
            }
            // The background height is 492 scaled units without a recommend and 623 with one, so
            // the image matches the taller card; the placeholder drawable is shown if the load
            // fails.
            Picasso.get().load(buildThumbnailUrl(coverUrl, backgroundSizeString, backgroundSizeString, "50x20")).error(R.drawable.placeholder)
                    .into(backgroundImage, object : Callback {

                        override fun onSuccess() {
                            Logger.d("背景图加载成功")

                            // 封面
                            val coverSizeString = "${DimenUtils.scale(150)}x${DimenUtils.scale(200)}"
                            // The cover load starts only after the background succeeds, so the
                            // capture never runs with the background missing.
                            Picasso.get()
                                    .load(buildCoverUrl(coverUrl, coverSizeString, coverSizeString))
                                    .error(R.drawable.placeholder)
                                    .into(coverImage, object : Callback {

                                        override fun onSuccess() {
                                            Logger.d("活动封面图加载成功")

                                            // 二维码图
                                            val qrCodeSizeString =
                                                "${DensityUtils.dp2px(getActivity(), 60F)}x${DensityUtils.dp2px(getActivity(), 60F)}"
                                            // The share QR url comes from the view model's last
                                            // emission; this is the final image before the
                                            // capture.
                                            Picasso.get()
                                                    .load(qrCode?.url)
                                                    .into(qrCodeImage, object : Callback {
                                                        override fun onSuccess() {
                                                            Logger.d("二维码图加载成功")

                                                            // 加载成功后延迟200ms，然后截图
                                                            Thread.sleep(200)
                                                            LoadingDialog.dismiss()

                                                            // The card was never laid out in a window, so it is
                                                            // sized to the screen's width and height before
                                                            // drawing; the capture casts the card's root to
                                                            // ScrollView, and any other root type throws
                                                            // ClassCastException.
                                                            SimpleUtils.setSize(cardView, DimenUtils.screenWidth(), DimenUtils.screenHeight())
                                                            val bitmap = SimpleUtils.shotScrollView(cardView as ScrollView)
                                                            // The bitmap is saved under the activity id as its
                                                            // name; a null id becomes the text "null" through
                                                            // toString.
                                                            val result = SimpleUtils.saveBitmap(
                                                                getActivity(),
                                                                bitmap,
                                                                activityDetail?.activity?.id.toString()
                                                            )
                                                            // On success the file is read back from "<external
                                                            // storage>/simul/<id>.jpg"; NO_CACHE skips Picasso's
                                                            // memory cache, so a rebuild that overwrites the
                                                            // same path shows the new image rather than the
                                                            // earlier one.
                                                            if (result) {
                                                                val path: String = Environment.getExternalStorageDirectory().toString()+"/simul/" + activityDetail?.activity?.id + ".jpg"
                                                                Logger.d(path)
                                                                Picasso.get().load("file://"+path).memoryPolicy(MemoryPolicy.NO_CACHE).into(share_image)
                                                            }
                                                        }

                                                        // A failed QR load ends the chain without a capture,
                                                        // leaving the previous share_image as it was.
                                                        override fun onError(exception: Exception?) {
                                                            LoadingDialog.dismiss()
                                                            Logger.d("二维码图${activityDetail?.activity?.coverUrl}加载失败 ${exception?.message}")
                                                            ToastUtils.showToast("二维码加载失败，请重试")
                                                        }
                                                    })
                                        }

                                        override fun onError(exception: Exception?) {
                                            LoadingDialog.dismiss()
                                            Logger.d("活动封面图${activityDetail?.activity?.coverUrl}加载失败 ${exception?.message}")
                                            ToastUtils.showToast("活动封面图加载失败，请重试")
                                        }
                                    })
                        }

                        override fun onError(exception: Exception?) {
                            LoadingDialog.dismiss()
                            Logger.d("背景图${activityDetail?.activity?.coverUrl}加载失败 ${exception?.message}")
                            ToastUtils.showToast("背景图加载失败，请重试")
                        }
                    })
        }
    }

    /**
     * Runs on the main thread whenever an ActivitySharedEvent is posted while this screen is
     * registered, closing the screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun activitySharedEvent(event: ActivitySharedEvent) {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering pairs with the register in onCreate; without it the bus would keep a
        // reference to the finished activity and keep delivering events to it.
        activityDetail = null
        EventBus.getDefault().unregister(this)
    }
}
