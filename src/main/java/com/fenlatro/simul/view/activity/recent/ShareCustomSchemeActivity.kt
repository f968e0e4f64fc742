/*
 * Builds a shareable poster for an artist, venue or brand profile and lets the user send an image
 * to WeChat chats or Moments, or save it to the gallery. onCreate reads the user id, user type and
 * selected activities from the intent and asks the matching view model to load a profile. Each
 * profile observer then requests a QR code, and the QR code observer wires up the buttons and
 * inflates the poster. A RandomBgEvent with a non-blank path, received through EventBus
 * (registered in onCreate, unregistered in onDestroy), rebuilds the poster. Sharing goes through
 * the WeChat API object created in onCreate.
 */
package com.fenlatro.simul.view.activity.recent

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.makeramen.roundedimageview.RoundedImageView
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.ActivityDetail
import com.fenlatro.simul.model.ArtistProfile
import com.fenlatro.simul.model.BrandProfile
import com.fenlatro.simul.model.QrCode
import com.fenlatro.simul.model.VenueProfile
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import e.t.a.i.t.UserManager
import e.t.a.i.w.BaseViewModel
import com.fenlatro.simul.databinding.ShareCustomSchemeBinding
import e.t.a.l.RandomBgEvent
import e.t.a.q.FileUtils
import e.t.a.q.ToastUtils
import e.t.a.r.q.q2.SelectBgDialog
import e.t.a.r.q.q2.ShareActivityAdapter
import e.t.a.s.ArtistViewModel
import e.t.a.s.BrandViewModel
import e.t.a.s.QrCodeViewModel
import e.t.a.s.VenueViewModel
import e.t.a.t.LoadingDialogHelper

import java.io.File
import java.util.ArrayList

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.squareup.picasso.Picasso

class ShareCustomSchemeActivity : BaseActivity() {
    private lateinit var binding: ShareCustomSchemeBinding
    private lateinit var api: IWXAPI
    private var userId: String? = null
    /**
     * Read from the "user_type" extra, defaulting to 0; onCreate loads an artist for 1, a venue
     * for 2, a brand for 3, and nothing for any other value.
     */
    private var userType: Int? = null
    /**
     * Image path used by share and save, and deleted in onDestroy when non-empty.
     */
    private var shareImagePath: String? = null

    var randomBg: String? = null //保存EventBus传递的背景图
    private var artistProfile: ArtistProfile? = null
    private var venueProfile: VenueProfile? = null
    private var brandProfile: BrandProfile? = null
    /**
     * Replaced by a fresh parentless inflation on every showSharePoster call.
     */
    private var sharePosterView: View? = null
    private var activityList: ArrayList<ActivityDetail>? = null
    private var qrCode: QrCode? = null

    private lateinit var qrCodeViewModel: QrCodeViewModel
    private lateinit var artistViewModel: ArtistViewModel
    private lateinit var venueViewModel: VenueViewModel
    private lateinit var brandViewModel: BrandViewModel

    /**
     * Runs from the QR code observer, so every new QR code emission sets all the click listeners
     * again.
     */
    private fun setupShareButtons() {
        // 显示换背景
        val user = UserManager.getUser()
        // The change-background button appears only when the profile id equals the logged-in
        // user's entityId.
        if (userId == user?.entityId) {
            binding.changeBgButton.visibility = View.VISIBLE
            binding.changeBgButton.setOnClickListener {
                SelectBgDialog.newInstance(userId!!, true)
                    .show(
                        supportFragmentManager,
                        "select_bg"
                    )
            }
        } else {
            binding.changeBgButton.visibility = View.GONE
        }

        //分享到微信好友
        binding.shareFriendButton.visibility = View.VISIBLE
        binding.shareFriendButton.setOnClickListener {
            shareImage(true)
        }
        //分享到朋友圈
        binding.shareMomentsButton.visibility = View.VISIBLE
        binding.shareMomentsButton.setOnClickListener {
            shareImage(false)
        }
        //保存到本地相册
        binding.saveAlbumButton.visibility = View.VISIBLE
        binding.saveAlbumButton.setOnClickListener {
            // With no image path the click does nothing.
            val path = shareImagePath ?: return@setOnClickListener
            // insertImage returns null when it fails, which picks the failure toast below.
            val saved = MediaStore.Images.Media.insertImage(
                getLContext().contentResolver,
                File(path).absolutePath,
                File(path).name,
                "分享图片"
            )
            ToastUtils.showToast(if (saved != null) "已保存到本地相册" else "保存失败")
        }
        //返回
        binding.backButton.setOnClickListener { finish() }
    }

    /**
     * 分享图片到微信
     */
    private fun shareImage(isFriend: Boolean) {
        val wxImageObject = WXImageObject()
        if (isWxImageSupported() && isAndroidROrLater()) {
            wxImageObject.imagePath = getContentUri(File(shareImagePath))
        } else {
            wxImageObject.imagePath = shareImagePath
        }
        val msg = WXMediaMessage()
        msg.mediaObject = wxImageObject
        sendToWeChat(msg, isFriend)
    }

    /**
     * 用于标识请求的唯一性。
     */
    private fun buildTransaction(type: String?): String {
        // Gives the type followed by the current milliseconds, e.g. "img" plus the clock value, so
        // two requests differ unless sent in the same millisecond.
        return type + System.currentTimeMillis()
    }

    /** Android 11 及更高版本使用 getContentUri 获取图片uri，否则使用本地uri */
    private fun isAndroidROrLater(): Boolean {
        return Build.VERSION.SDK_INT >= 30
    }

    private fun isWxImageSupported(): Boolean {
        // Compares WeChat's reported supported API level with a fixed threshold; at or above it,
        // shareImage may use a content URI.
        return api.wxAppSupportAPI >= 0x27000D00
    }

    /**
     * Each call inflates a new poster, fills its activity list, then starts loading the QR image,
     * which hands the views to ImageLoadCallback.
     */
    private fun showSharePoster() {
        sharePosterView = LayoutInflater.from(getLContext())
            .inflate(R.layout.layout_share_poster, null, false)

        val mSvShareContainer =
            sharePosterView?.findViewById<ScrollView>(R.id.sv_share_container)
        val mIvShareBg = sharePosterView?.findViewById<ImageView>(R.id.iv_share_bg)
        val mIvUserAvatar =
            sharePosterView!!.findViewById<RoundedImageView>(R.id.iv_user_avatar)
        val mIvUserCover =
            sharePosterView!!.findViewById<RoundedImageView>(R.id.iv_user_cover)
        val mLlUserVerify = sharePosterView!!.findViewById<LinearLayout>(R.id.ll_user_verify)
        val mIvUserVerify = sharePosterView!!.findViewById<ImageView>(R.id.iv_user_verify)
        val mTvUserName = sharePosterView!!.findViewById<TextView>(R.id.tv_user_name)
        val mIvUserGender = sharePosterView!!.findViewById<ImageView>(R.id.iv_user_gender)
        val mTvUserBio = sharePosterView!!.findViewById<TextView>(R.id.tv_user_bio)
        val mTvUserCity = sharePosterView!!.findViewById<TextView>(R.id.btn_city_dance)
        val mIvShareSlogan = sharePosterView!!.findViewById<ImageView>(R.id.iv_share_slogan)

        val mRvUserAct = sharePosterView!!.findViewById<RecyclerView>(R.id.rv_user_act)
        mRvUserAct.layoutManager = LinearLayoutManager(getLContext())

        //设置活动列表的间隔线
        val mRvActDividerItemDecoration = DividerItemDecoration(getLContext(), DividerItemDecoration.VERTICAL)
        val mActivityDiverDrawable = ContextCompat.getDrawable(getLContext(), R.drawable.divider_activity)
        // Throws if the divider drawable cannot be resolved.
        mRvActDividerItemDecoration.setDrawable(mActivityDiverDrawable!!)
        mRvUserAct.addItemDecoration(mRvActDividerItemDecoration)

        val mShareActivityAdapter = ShareActivityAdapter(getLContext(), userId, userType)
        mRvUserAct.adapter = mShareActivityAdapter
        // The slogan shows only for exactly one activity; a null list, an empty list or two or
        // more activities hide it.
        if ((activityList?.size ?: 0) == 1) {
            mIvShareSlogan.visibility = View.VISIBLE
        } else {
            mIvShareSlogan.visibility = View.GONE
        }
        activityList?.let {
            mShareActivityAdapter.setData(it)
        }
        // Receives every poster view plus this activity; Picasso delivers the QR image load result
        // to it.
        val imageLoadCallback =
            ImageLoadCallback(
                mLlUserVerify,
                mIvUserVerify,
                this,
                mTvUserName,
                mIvUserGender,
                mTvUserBio,
                mTvUserCity,
                mIvUserAvatar,
                mIvUserCover,
                mIvShareBg,
                mSvShareContainer
            )

        // Needs qrCode already loaded with a non-null url; otherwise the !! throws.
        Picasso.get().load(qrCode?.url!!).into(imageLoadCallback)
    }

    /**
     * 获取媒体共享的Uri
     */
    fun getContentUri(file: File): String {
        // The authority string must match a FileProvider declared for this app, or getUriForFile
        // throws.
        val shareURI = FileProvider.getUriForFile(
            getLContext(),
            "com.fenlatro.simul.FileProvider",
            file
        )
        //添加权限
        getLContext().grantUriPermission(
            "com.tencent.mm",
            shareURI,
            Intent.FLAG_GRANT_READ_URI_PERMISSION
        )
        return shareURI.toString()
    }

    /**
     * Delivered on the main thread because the handler inflates and binds views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changeRandomBgEvent(event: RandomBgEvent) {
        // A null or blank path clears randomBg and skips the rebuild, leaving the current poster
        // in place.
        randomBg =
            if (event.path.isNullOrBlank()) null else event.path
        randomBg?.let {
            showSharePoster()
        }
    }

    /**
     * Creates the four view models and chains them: a loaded profile triggers a QR code request,
     * and a QR code result sets up the buttons and draws the poster. The lambdas use
     * qrCodeViewModel, which is assigned further down, so it must be set before any profile
     * emission reaches them.
     */
    override fun getViewModels(): MutableList<BaseViewModel>? {
        val mViewModels = mutableListOf<BaseViewModel>()
        // 初始化ViewModel
        artistViewModel = getViewModel(ArtistViewModel::class.java)
        mViewModels.add(artistViewModel)
        artistViewModel.artistProfile.observe(this) {
            artistProfile = it
            // The QR request type string ("ARTIST", "VENUE" or "BRAND") follows whichever profile
            // arrived.
            qrCodeViewModel.generateQrCode(userId!!, "ARTIST")
        }
        // Profile errors only show a toast; only a QR code error also dismisses the loading
        // dialog.
        artistViewModel.artistError.observe(this) { ToastUtils.showToast(it.message.toString()) }
        venueViewModel = getViewModel(VenueViewModel::class.java)
        mViewModels.add(venueViewModel)
        venueViewModel.venueProfile.observe(this) {
            venueProfile = it
            qrCodeViewModel.generateQrCode(userId!!, "VENUE")
        }
        venueViewModel.venueError.observe(this) { ToastUtils.showToast(it.message.toString()) }
        brandViewModel = getViewModel(BrandViewModel::class.java)
        mViewModels.add(brandViewModel)
        brandViewModel.brandProfile.observe(this) {
            brandProfile = it
            qrCodeViewModel.generateQrCode(userId!!, "BRAND")
        }
        brandViewModel.brandError.observe(this) { ToastUtils.showToast(it.message.toString()) }
        qrCodeViewModel = getViewModel(QrCodeViewModel::class.java)
        mViewModels.add(qrCodeViewModel)
        // Every emission rebuilds both the buttons and the poster.
        qrCodeViewModel.qrCode.observe(this) {
            qrCode = it
            setupShareButtons()
            showSharePoster()
        }
        qrCodeViewModel.error.observe(this) {
            LoadingDialogHelper.dismiss()
            ToastUtils.showToast(it.message.toString())
        }
        return mViewModels
    }

    /**
     * 跳转到微信
     */
    private fun sendToWeChat(msg: WXMediaMessage, isFriend: Boolean) {
        val req = SendMessageToWX.Req()
        req.transaction = buildTransaction("img")
        req.message = msg
        // true targets a chat session, false targets the Moments timeline.
        req.scene = if (isFriend) SendMessageToWX.Req.WXSceneSession else SendMessageToWX.Req.WXSceneTimeline
        api.sendReq(req)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ShareCustomSchemeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Registered here so that background events from the selection dialog reach
        // changeRandomBgEvent.
        EventBus.getDefault().register(this)
        // 初始化微信API
        api = WXAPIFactory.createWXAPI(getLContext(), "WECHAT_APP_ID_PLACEHOLDER", false)
        userId = intent.getStringExtra("user_id")
        userType = intent.getIntExtra("user_type", 0)
        // Throws if the caller did not pass "selected_act_list".
        activityList = intent.getParcelableArrayListExtra<ActivityDetail>("selected_act_list")!!
        // No load is started for other type values, so no QR code is requested and the buttons and
        // poster are never set up.
        when (userType) {
            1 -> artistViewModel.loadArtistProfile(userId!!)
            2 -> venueViewModel.loadVenueProfile(userId!!)
            3 -> brandViewModel.loadBrandProfile(userId!!)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering stops events from reaching a destroyed activity.
        EventBus.getDefault().unregister(this)
        // The shared image file is removed when the screen goes away, so the path is not usable
        // afterwards.
        shareImagePath?.let { path ->
            if (path.isNotEmpty()) {
                FileUtils.delete(path)
            }
        }
    }
}
