/*
 * Shows the web page behind an activity link, lets the user attach one image and a time range, and
 * submits them through ActivityViewModel. onCreate registers on EventBus, builds the resumable
 * UploadManager, then calls initViews to bind the page and the click handlers. A picked image sets
 * imagePath and asks ProfileViewModel for an upload token, and the observed token starts the
 * upload, whose completion stores the server key in uploadedKey. Dates arrive as SelectDateEvent
 * through selectDateEvent, and the submit button sends all current fields; success shows a toast,
 * sets RESULT_OK and finishes.
 */
package com.fenlatro.simul.view.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.fenlatro.simul.R
import com.fenlatro.simul.SimulApp as App
import app.common.arch.mvvm.ApiException
import app.storage.LoginAccountPrefs
import app.core.viewmodel.EventViewModel as BaseViewModel
import com.fenlatro.simul.databinding.ActClueNextBinding
import app.event.SelectDateEvent
import app.util.ScreenAdapter
import app.util.DateUtils as DateUtil
import app.util.FileUtils2
import app.util.buildThumbnailUrl
import app.util.GlideImageEngine as PictureImageEngine
import app.util.StatusBarHelper
import app.util.ToastUtils
import app.viewmodel.ActivityViewModel
import app.viewmodel.ProfileViewModel
import com.orhanobut.logger.Logger
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.qiniu.android.http.ResponseInfo
import com.qiniu.android.storage.Configuration
import com.qiniu.android.storage.FileRecorder
import com.qiniu.android.storage.KeyGenerator
import com.qiniu.android.storage.Recorder
import com.qiniu.android.storage.UploadManager
import com.qiniu.android.storage.UploadOptions
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.QiNiuToken
import com.squareup.picasso.Picasso
import java.io.File
import java.io.IOException
import java.util.HashMap
import java.util.UUID
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject

class ActClueNextActivity: BaseActivity() {
    /**
     * Both start from the intent extras; actName is replaced by the page title once a usable title
     * arrives.
     */
    private var actLink: String? = null
    private var actName: String? = null

    /**
     * Both stay null until selectDateEvent parses a non-blank date; submit passes whatever is
     * current.
     */
    private var startTime: Long? = null
    private var endTime: Long? = null

    /**
     * The key the server returns after a successful upload, not the random key generated locally;
     * it is null until an upload completes and is reset on each new pick and on clear.
     */
    private var uploadedKey: String? = null

    private var imagePath: String? = null

    private lateinit var userViewModel: ProfileViewModel

    /**
     * Creates both view models and binds their observers to this activity's lifecycle;
     * actViewModel is assigned here and is used later by the submit button.
     */
    override fun getViewModelList(): MutableList<BaseViewModel>? {
        val viewModels = mutableListOf<BaseViewModel>()
        actViewModel = obtainViewModel(ActivityViewModel::class.java)
        viewModels.add(actViewModel)
        // The success message joins title and content on two lines before the result is set and
        // the screen closes.
        actViewModel.suggestResult.observe(this){
            ToastUtils.showToast("${it.msgTitle} \n${it.msgContent}")
            setResult(RESULT_OK)
            finish()
        }
        actViewModel.error.observe(this){
            showActError(it)
        }
        userViewModel = obtainViewModel(ProfileViewModel::class.java)
        viewModels.add(userViewModel)
        userViewModel.getUploadToken().observe(this){
            onUploadTokenReceived(it)
        }
        userViewModel.getErrors().observe(this){
            showUserError(it)
        }
        return viewModels
    }

    /**
     * 接收图片上传 Token
     */
    private fun onUploadTokenReceived(qiNiuToken: QiNiuToken) {
        // The custom upload parameter carries the logged-in user's id, or an empty string when no
        // user is stored.
        val params = HashMap<String, String>()
        params["x:uid"] = LoginAccountPrefs.getUser()?.id ?: ""
        // A fresh UUID with its dashes removed, e.g. 8-4-4-4-12 hex groups become one 32-character
        // string, so each upload gets a new key.
        val key = UUID.randomUUID().toString().replace("-", "")
        Logger.d("key1--->$key")
        // uploadManager is null if building it failed in onCreate; then no upload starts and
        // neither callback runs.
        uploadManager?.put(
            imagePath,
            key,
            qiNiuToken.uploadToken,
            { key, info, response -> this.onUploadComplete(key, info, response)},
            UploadOptions(params, null, false,
                {key, percent -> this.onUploadProgress(key, percent)},
                null
            )
        )
    }

    private fun onUploadProgress(key: String, percent: Double) {
    }

    /**
     * On success uploadedKey becomes response.data.key; a response without that field shows the
     * JSON error, and a failed request shows the ResponseInfo text, leaving uploadedKey null in
     * both cases.
     */
    private fun onUploadComplete(key: String, info: ResponseInfo, response: JSONObject) {
        if(info.isOK) {
            try {
                uploadedKey = response.getJSONObject("data").getString("key")
            }catch (e: JSONException) {
                ToastUtils.showToast(e.message.toString())
            }
        }else {
            ToastUtils.showToast(info.toString())
        }
    }

    private fun showUserError(e: ApiException) {
        ToastUtils.showToast(e.message.toString())
    }

    private lateinit var binding: ActClueNextBinding

    private lateinit var actViewModel: ActivityViewModel

    /**
     * Cache directory where FileRecorder keeps resumable-upload progress; it is resolved when the
     * activity object is constructed.
     */
    private val recorderDirectory = FileUtils2.getCacheDirectory(App.context, "qn_upload_file")
    private var recorder: Recorder? = null
    private var uploadManager: UploadManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActClueNextBinding.inflate(layoutInflater)
        setContentView(binding.root)
        EventBus.getDefault().register(this)
        StatusBarHelper.setLightStatusBar(false, window)

        actLink = intent.getStringExtra("act_link")
        actName = intent.getStringExtra("act_name")

        // FileRecorder can throw IOException; the catch only prints it, so uploadManager stays
        // null.
        try {
            recorder = FileRecorder(recorderDirectory)
            val keyGenerator = UploadKeyGenerator()
            // Uploads go over HTTPS with version 2 resumable uploads, up to 4 concurrent parts,
            // recording progress under keys from UploadKeyGenerator.
            val builder = Configuration.Builder()
                .useHttps(true)
                .resumeUploadVersion(Configuration.RESUME_UPLOAD_VERSION_V2)
                .useConcurrentResumeUpload(true)
                .concurrentTaskCount(4)
                .recorder(recorder, keyGenerator)
                .build()
            uploadManager = UploadManager(builder)
        }catch (e: IOException) {
            e.printStackTrace()
        }

        initViews()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in onCreate so the bus drops this activity.
        EventBus.getDefault().unregister(this)
    }

    fun initViews() {
        // The web view is shown only for a non-blank link; otherwise the placeholder image takes
        // its place.
        if(actLink.isNullOrBlank().not()) {
            binding.ivPlaceholder.visibility = View.GONE
            binding.wvActivityWebpage.visibility = View.VISIBLE
            val settings = binding.wvActivityWebpage.settings
            settings.apply {
                javaScriptEnabled = true
                setSupportZoom(false)
                builtInZoomControls = false
                useWideViewPort = true
                layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
                loadWithOverviewMode = true
            }
            binding.wvActivityWebpage.webViewClient = PageWebViewClient()
            binding.wvActivityWebpage.webChromeClient = object : WebChromeClient() {
                override fun onReceivedTitle(view: WebView?, title: String?) {
                    super.onReceivedTitle(view, title)
                    when {
                        title.isNullOrBlank() -> {
                            binding.tvActName.text = "网页链接"
                        }
                        title.startsWith("http://") or title.startsWith("https://") or (title == actLink) -> {
                            binding.tvActName.text = "网页链接"
                        }
                        else -> {
                            binding.tvActName.text = title
                            actName = title
                        }
                    }
                }
            }
            // Loaded after both clients are set so the title callback applies to this load.
            binding.wvActivityWebpage.loadUrl(actLink!!)
        }else {
            binding.ivPlaceholder.visibility = View.VISIBLE
            binding.wvActivityWebpage.visibility = View.GONE
        }

        // Runs before the page title can arrive, so it shows the intent name until a usable title
        // replaces the label.
        if(actName.isNullOrBlank().not()) {
            binding.tvActName.text = actName
            binding.etActName.setText(actName)
        }

        val user = LoginAccountPrefs.getUser()
        if(user?.avatarUrl.isNullOrBlank()) {
            binding.ivUserAvatar.setImageResource(R.drawable.ic_default_avatar)
        }else {
            // Both sides use the same 55 dp conversion; if dp2px(55) yields 165, the size string
            // is "165x165".
            val width = ScreenAdapter.dp2px(55)
            val height = ScreenAdapter.dp2px(55)
            val size = "${width}x${height}"
            Picasso.get()
                .load(buildThumbnailUrl(user?.avatarUrl!!, size, size))
                .into(binding.ivUserAvatar)
        }

        binding.ivBackArrow.setOnClickListener {
            finish()
        }

        binding.llUploadImg.setOnClickListener {
            onPickImageClick()
        }

        // Clearing drops the uploaded key and restores the upload icon; imagePath keeps the last
        // picked file.
        binding.ivClear.setOnClickListener {
            uploadedKey = null
            binding.ivUploadImg.setImageResource(R.drawable.ic_upload_image)
            binding.ivClear.visibility = View.GONE
        }

        binding.bottomSubmit.setOnClickListener {
            actViewModel.submitActivity(
                actLink, actName, startTime, endTime, uploadedKey, binding.etActContent.text.toString()
            )
        }

        // The dialog does not set startTime or endTime here; they change only in selectDateEvent.
        binding.tvActTime.setOnClickListener {
            SelectDateDialog.create().show(supportFragmentManager, "act_time_selector")
        }
    }

    /**
     * Opens the gallery for a single image limited to GIF, PNG and JPEG, with camera capture and
     * compression on and cropping off; the choice returns through onActivityResult with
     * CHOOSE_REQUEST.
     */
    private fun onPickImageClick() {
        PictureSelector.create(this)
            .openGallery(PictureMimeType.ofImage())
            .imageEngine(PictureImageEngine.getInstance())
            .isUseCustomCamera(false)
            .isAndroidQTransform(false)
            .maxSelectNum(1)
            .minSelectNum(1)
            .imageSpanCount(4)
            .querySpecifiedFormatSuffix(PictureMimeType.ofGIF())
            .querySpecifiedFormatSuffix(PictureMimeType.ofPNG())
            .querySpecifiedFormatSuffix(PictureMimeType.ofJPEG())
            .selectionMode(PictureConfig.SINGLE)// 单选
            .isReturnEmpty(false)
            .isNotPreviewDownload(false)
            .isPreviewImage(true)
            .isCamera(true)
            .isZoomAnim(true)
            .isEnableCrop(false)
            .isCompress(true)
            .withAspectRatio(1, 1)
            .freeStyleCropEnabled(false)
            .circleDimmedLayer(false)
            .showCropFrame(false)
            .showCropGrid(false)
            .isPreviewEggs(true)
            .minimumCompressSize(100)
            .rotateEnabled(true)
            .scaleEnabled(true)
            .isDragFrame(true)
            .forResult(PictureConfig.CHOOSE_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            if(requestCode == PictureConfig.CHOOSE_REQUEST) {
                val images: List<LocalMedia> = PictureSelector.obtainMultipleResult(data)
                // androidQToPath is preferred when non-empty; otherwise compressPath is used only
                // if the image was compressed. A non-empty path without compression changes
                // nothing and shows no toast.
                if (!TextUtils.isEmpty(images[0].androidQToPath)) {
                    imagePath = images[0].androidQToPath
                    Picasso.get()
                        .load("file://$imagePath")
                        .into(binding.ivUploadImg)
                    binding.ivClear.visibility = View.VISIBLE
                    // The old key is cleared before the token request so it is not submitted with
                    // the new preview; the token observer then starts the upload.
                    uploadedKey = null
                    userViewModel.loadUploadToken()
                } else if (!TextUtils.isEmpty(images[0].path)) {
                    if(images[0].isCompressed) {
                        imagePath = images[0].compressPath
                        Picasso.get()
                            .load("file://$imagePath")
                            .into(binding.ivUploadImg)
                        binding.ivClear.visibility = View.VISIBLE
                        uploadedKey = null
                        userViewModel.loadUploadToken()
                    }
                }else {
                    ToastUtils.showToast("没取到图片地址")
                }
            }
        }
    }

    /**
     * Returns the upload key unchanged as the recorder key, so resume progress is filed under the
     * per-upload UUID.
     */
    class UploadKeyGenerator: KeyGenerator {
        override fun gen(key: String, file: File?): String {
            return key
        }
    }

    /**
     * Returning false from both overloads lets the WebView load each navigation itself inside this
     * screen.
     */
    class PageWebViewClient: WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return false
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return false
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
        }

    }

    /**
     * 接收活动错误
     */
    private fun showActError(e: ApiException) {
        ToastUtils.showToast(e.message.toString())
    }

    /**
     * 选取活动时间事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun selectDateEvent(event: SelectDateEvent) {
        // Builds "start - end" from the event; with only an end date the text is " - end", and a
        // blank date leaves the earlier parsed time in place.
        val text = StringBuilder()
        if(event.startDate.isNullOrBlank().not()) {
            text.append(event.startDate)
            startTime = DateUtil.parseDate(event.startDate!!)
        }
        if(event.endDate.isNullOrBlank().not()) {
            text.append(" - ").append(event.endDate)
            endTime = DateUtil.parseDate(event.endDate!!)
        }
        binding.tvActTime.text = text
    }


}
