/*
 * Shows the signed-in user's stored profile and lets them pick a new avatar before moving on to
 * the next profile step. Choosing an image in the picker returns to onActivityResult, which keeps
 * the local path, previews it and asks the view model for an upload token. The token observer then
 * starts a resumable upload through the UploadManager built in onCreate, and onUploadComplete
 * sends the returned key to updateProfile. Profile responses save the user to UserManager and
 * re-run updateViews, which reads only from UserManager.currentUser(). A ProfileFillOverEvent on
 * the event bus closes the screen.
 */
package com.fenlatro.simul.view.signin

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.makeramen.roundedimageview.RoundedImageView
import com.qiniu.android.http.ResponseInfo
import com.qiniu.android.storage.Configuration
import com.qiniu.android.storage.FileRecorder
import com.qiniu.android.storage.KeyGenerator
import com.qiniu.android.storage.Recorder
import com.qiniu.android.storage.UpCompletionHandler
import com.qiniu.android.storage.UpProgressHandler
import com.qiniu.android.storage.UploadManager
import com.qiniu.android.storage.UploadOptions
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.User
import com.fenlatro.simul.rc.RcUserExtraSet
import com.fenlatro.simul.view.main.profile.NicknameActivity
import com.orhanobut.logger.Logger
import com.fenlatro.simul.SimulApp
import app.common.arch.mvvm.ApiException
import app.storage.UserManager
import app.core.viewmodel.EventViewModel
import app.event.ProfileFillOverEvent
import app.util.FileUtils
import app.util.ImageUrlUtils
import app.util.GlideImageEngine as PictureImageEngine
import app.util.ScreenUtils
import app.util.ToastUtils
import app.viewmodel.UserViewModel
import com.squareup.picasso.Picasso
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.io.IOException
import java.util.HashMap
import java.util.UUID
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject

class ProfileFill1Activity : BaseActivity() {
    /**
     * Set in onActivityResult before the token is requested, then read by the token observer as
     * the file to upload, so it must hold the chosen image before any token arrives.
     */
    private var localAvatarPath: String? = null
    /**
     * Key read from the upload response's data object and sent to updateProfile as the new avatar.
     */
    private var uploadedKey: String? = null
    private lateinit var userViewModel: UserViewModel

    /**
     * Directory where FileRecorder keeps resumable-upload records; it is computed when the
     * activity object is constructed.
     */
    private val uploadRecordDir: String = FileUtils.getDirPath(SimulApp.appContext, "qn_upload_file")
    /**
     * Both recorder and uploadManager stay null if FileRecorder throws in onCreate, and the ?.
     * call in the token observer then starts no upload.
     */
    private var recorder: Recorder? = null
    private var uploadManager: UploadManager? = null
    /**
     * Read from the launching intent in onCreate and forwarded unchanged to ProfileFill2Activity.
     */
    private var source: String? = null

    /**
     * userViewModel is lateinit, so onActivityResult and onUploadComplete throw if they run before
     * this method has assigned it.
     */
    override fun getViewModel(): EventViewModel {
        userViewModel = obtainViewModel(UserViewModel::class.java)
        userViewModel.profileMsgLiveData().observe(this) { msg ->
            UserManager.saveUser(msg.user)
            // The !! throws if a profile message carries no user, although saveUser above is given
            // the same nullable value.
            RcUserExtraSet.setUserInfo(msg.user!!)
            updateViews()
        }
        userViewModel.userProfileLiveData().observe(this) { userProfile ->
            UserManager.saveUser(userProfile.user)
            updateViews()
        }

        // Each token emitted starts one upload of localAvatarPath.
        userViewModel.qiNiuTokenLiveData().observe(this) { token ->
            val params: MutableMap<String, String> = HashMap()
            // The current user's id, or an empty string when nobody is signed in, goes with the
            // upload as the parameter x:uid.
            params["x:uid"] = UserManager.currentUser()?.id ?: ""

            var uploadKey = UUID.randomUUID().toString()
            // Removing the hyphens turns the 36-character UUID into a 32-character hex key, e.g.
            // 8+4+4+4+12 characters with no separators.
            uploadKey = uploadKey.replace("-", "")
            Logger.d("key1--->$uploadKey")
            // Completion and progress callbacks are forwarded to onUploadComplete and
            // onUploadProgress.
            uploadManager?.put(localAvatarPath, uploadKey, token.uploadToken,
                UpCompletionHandler { key, info, response -> onUploadComplete(key, info, response) },
                UploadOptions(params, null, false, UpProgressHandler { key, percent -> onUploadProgress(key, percent) }, null))
        }
        userViewModel.errorLiveData().observe(this, Observer { error: ApiException ->
            ToastUtils.showToast(error.message.toString())
        })
        return userViewModel
    }

    /**
     * Only a successful result for CHOOSE_REQUEST is handled; a cancelled pick keeps the previous
     * path and preview.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                PictureConfig.CHOOSE_REQUEST -> {
                    val localMedia: List<LocalMedia?> = PictureSelector.obtainMultipleResult(data)
                    // The picker's Android Q path is preferred; the compressed path is used only
                    // when the original path is present and the item is marked compressed, and if
                    // neither holds nothing is previewed or uploaded.
                    if (!TextUtils.isEmpty(localMedia[0]!!.getAndroidQToPath())) {
                        localAvatarPath = localMedia[0]!!.getAndroidQToPath()
                        Picasso.get().load("file://" + localAvatarPath).into(findViewById<RoundedImageView>(R.id.avatar_image))
                        userViewModel.requestQiNiuToken()
                    } else if (!TextUtils.isEmpty(localMedia[0]!!.path) && localMedia[0]!!.isCompressed) {
                        localAvatarPath = localMedia[0]!!.getCompressPath()
                        Picasso.get().load("file://" + localAvatarPath).into(findViewById<RoundedImageView>(R.id.avatar_image))
                        userViewModel.requestQiNiuToken()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_fill1)
        // Registered here and unregistered in onDestroy, so the bus drops this activity when it is
        // destroyed.
        EventBus.getDefault().register(this)

        source = intent.getStringExtra("source")

        try {
            // FileRecorder can throw IOException, which leaves recorder and uploadManager unset.
            recorder = FileRecorder(uploadRecordDir)
            // Record keys come from PassThroughKeyGenerator, so each record is named by its upload
            // key.
            val keyGen: KeyGenerator = PassThroughKeyGenerator()

            // HTTPS, version 2 resumable uploads and up to four concurrent tasks per upload.
            val configuration = Configuration.Builder()
                .useHttps(true)
                .resumeUploadVersion(Configuration.RESUME_UPLOAD_VERSION_V2)
                .useConcurrentResumeUpload(true)
                .concurrentTaskCount(4)
                .recorder(recorder, keyGen).build()
            uploadManager = UploadManager(configuration)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // First render comes from the cached user before any network response.
        updateViews()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Returning from another screen, such as NicknameActivity, re-reads UserManager so stored
     * changes show here.
     */
    override fun onRestart() {
        super.onRestart()
        // Update view
        updateViews()
    }

    /**
     * Any ProfileFillOverEvent posted on the default bus finishes this screen on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun profileFillOverEvent(event: ProfileFillOverEvent) {
        finish()
    }

    fun updateViews() {
        updateCurrentUserInfoViews()
    }

    /**
     * All fields come from one snapshot of the current user; with no user the nickname is blank,
     * the avatar is the default, the sex image is cleared and love, constellation/city and
     * profession are hidden. Click listeners are set again on every call, replacing earlier ones.
     */
    private fun updateCurrentUserInfoViews() {
        val user = UserManager.currentUser()
        findViewById<AppCompatTextView>(R.id.nickname_text).text = user?.nickname
        // Update nickname
        findViewById<TextView>(R.id.edit_nickname_text).text = user?.nickname
        // The listener captures this call's user, so NicknameActivity receives the nickname shown
        // at that time.
        findViewById<TextView>(R.id.edit_nickname_text).setOnClickListener { v: View ->
            onNicknameClick(user, v)
        }

        // Update avatar url
        val avatarUrl = user?.avatarUrl
        if (avatarUrl.isNullOrBlank()) {
            findViewById<RoundedImageView>(R.id.avatar_image).setImageResource(R.drawable.ic_default_avatar)
        } else {
            // Both sides use dpToPx(100); if that returns 300, size is "300x300", passed as both
            // the width and height arguments.
            val size = "${ScreenUtils.dpToPx(100)}x${ScreenUtils.dpToPx(100)}"
            // The default avatar shows as a placeholder until the thumbnail loads.
            Picasso.get()
                .load(ImageUrlUtils.buildThumbnailUrl(user?.avatarUrl()!!, size, size))
                .placeholder(R.drawable.ic_default_avatar)
                .into(findViewById<RoundedImageView>(R.id.avatar_image))
        }

        // Update sex
        when (user?.sex) {
            // Sex codes 1, 2 and 3 select the boy, girl and other icon families; sexLight 1 picks
            // the light variant, and any other value, including null, picks the plain one.
            1 -> {
                when (user?.sexLight) {
                    1 -> {
                        findViewById<ImageView>(R.id.sex_image).setImageResource(R.drawable.icon_sex_boy_light)
                    }
                    2 -> {
                        findViewById<ImageView>(R.id.sex_image).setImageResource(R.drawable.icon_sex_boy)
                    }
                    else -> {
                        findViewById<ImageView>(R.id.sex_image).setImageResource(R.drawable.icon_sex_boy)
                    }
                }
            }

            2 -> {
                when (user?.sexLight) {
                    1 -> {
                        findViewById<ImageView>(R.id.sex_image).setImageResource(R.drawable.icon_sex_girl_light)
                    }
                    2 -> {
                        findViewById<ImageView>(R.id.sex_image).setImageResource(R.drawable.icon_sex_girl)
                    }
                    else -> {
                        findViewById<ImageView>(R.id.sex_image).setImageResource(R.drawable.icon_sex_girl)
                    }
                }
            }

            3 -> {
                when (user?.sexLight) {
                    1 -> {
                        findViewById<ImageView>(R.id.sex_image).setImageResource(R.drawable.icon_sex_other_light)
                    }
                    2 -> {
                        findViewById<ImageView>(R.id.sex_image).setImageResource(R.drawable.icon_sex_other)
                    }
                    else -> {
                        findViewById<ImageView>(R.id.sex_image).setImageResource(R.drawable.icon_sex_other)
                    }
                }
            }

            else -> {
                // Resource 0 clears the image for an unknown or missing sex code.
                findViewById<ImageView>(R.id.sex_image).setImageResource(0)
            }
        }
        // Update love
        when (user?.love) {
            // Love 1 shows the feeling-no icon, 2 shows feeling-yes, and any other value hides the
            // view.
            1 -> {
                findViewById<ImageView>(R.id.love_image).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.love_image).setImageResource(R.drawable.icon_feeling_no)
            }

            2 -> {
                findViewById<ImageView>(R.id.love_image).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.love_image).setImageResource(R.drawable.icon_feeling_yes)
            }

            else -> {
                findViewById<ImageView>(R.id.love_image).visibility = View.GONE
            }
        }
        // Update constellation city
        val sb = StringBuilder("")
        // The separator is added only when both parts exist: constellation "Leo" and city "Paris"
        // give "Leo · Paris", a city alone gives "Paris".
        if (!user?.constellation.isNullOrBlank()) {
            sb.append(user?.constellation.toString())
        }
        if (!user?.city.isNullOrBlank()) {
            if (sb.isNotEmpty()) {
                sb.append(" · ")
            }
            sb.append(user?.city.toString())
        }
        // The line is hidden when both constellation and city are blank.
        if (sb.isBlank()) {
            findViewById<TextView>(R.id.constellation_and_city_text).visibility =
                View.GONE
        } else {
            findViewById<TextView>(R.id.constellation_and_city_text).visibility = View.VISIBLE
            findViewById<TextView>(R.id.constellation_and_city_text).text = sb.toString()
        }
        // Update profession
        if (user?.profession.isNullOrBlank()) {
            // Blank or missing profession hides the view instead of showing empty text.
            findViewById<TextView>(R.id.profession_text).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.profession_text).visibility = View.VISIBLE
            findViewById<TextView>(R.id.profession_text).text = user?.profession
        }
        // Select avatar image
        findViewById<ImageView>(R.id.select_avatar_image).setOnClickListener { v: View ->
            onSelectAvatarClick(v)
        }
        // Next step button
        val basicInfoEmpty = user?.profileSupplement?.basicInfo == 0
        // Only a basicInfo of exactly 0 gives the grey button with the empty click handler; any
        // other value, including null when the user or profileSupplement is missing, gives the
        // violet button that opens ProfileFill2Activity.
        if (basicInfoEmpty) {
            findViewById<TextView>(R.id.next_step_button).setBackgroundResource(R.drawable.btn_bg_big_circle_gray)
            findViewById<TextView>(R.id.next_step_button).setOnClickListener { v: View ->
                onDisabledNextClick(v)
            }
        } else {
            findViewById<TextView>(R.id.next_step_button).setBackgroundResource(R.drawable.btn_bg_big_circle_violet)
            findViewById<TextView>(R.id.next_step_button).setOnClickListener { v: View ->
                onNextStepClick(v)
            }
        }
        // Shows CancelDialog; this screen itself stays open.
        findViewById<TextView>(R.id.just_so_text).setOnClickListener { v ->
            onJustSoClick(v)
        }
    }

    // Uses the upload key unchanged as the resume record key
    class PassThroughKeyGenerator : KeyGenerator {
        /**
         * The file argument is ignored, so the record name depends only on the upload key.
         */
        override fun gen(key: String, file: File?): String {
            return key
        }
    }

    /**
     * On success the response must contain data.key; that server-returned key, not the local UUID,
     * is sent as the avatar, and the resulting profile update re-renders through the observers. A
     * missing field raises JSONException, shown as a toast, and a failed upload shows the
     * ResponseInfo text.
     */
    private fun onUploadComplete(key: String, info: ResponseInfo, response: JSONObject?) {
        val path: String = key

        if (info.isOK) {
            val successText = "Upload Success $key"
            try {
                val data: JSONObject = response!!.getJSONObject("data")
                uploadedKey = data.getString("key")
                userViewModel.updateProfile(avatar = uploadedKey!!)
            } catch (e: JSONException) {
                ToastUtils.showToast(e.message!!)
                e.printStackTrace()
            }
        } else {
            ToastUtils.showToast(info.toString())
        }
        val resultText = "$path,\r\n $info,\r\n $response"
    }

    private fun onUploadProgress(key: String, percent: Double) {
        val progressText = "$key: $percent"
    }

    /**
     * The dialog is tagged "cancel_dialog" in the support fragment manager.
     */
    fun onJustSoClick(v: View) {
        CancelDialog.newInstance().show(supportFragmentManager, "cancel_dialog")
    }

    /**
     * The displayed nickname is passed as the "nickname" extra, or null when no user is signed in.
     */
    private fun onNicknameClick(user: User?, v: View) {
        startActivity(Intent(this@ProfileFill1Activity, NicknameActivity::class.java).putExtra("nickname", user?.nickname))
    }

    private fun onDisabledNextClick(v: View) {

    }

    /**
     * Opens a single-choice JPEG picker with camera, square crop under a circular dimmed layer and
     * compression; the choice returns to onActivityResult under CHOOSE_REQUEST.
     */
    private fun onSelectAvatarClick(v: View) {
        PictureSelector.create(this@ProfileFill1Activity)
            .openGallery(PictureMimeType.ofImage())
            .imageEngine(PictureImageEngine.getInstance())
            .isUseCustomCamera(false)
            .isAndroidQTransform(false)
            .maxSelectNum(1)
            .minSelectNum(1)
            .imageSpanCount(4)
            .querySpecifiedFormatSuffix(PictureMimeType.ofJPEG())
            .selectionMode(PictureConfig.SINGLE)
            .isReturnEmpty(false)
            .isNotPreviewDownload(false)
            .isPreviewImage(true)
            .isCamera(true)
            .isZoomAnim(true)
            .isEnableCrop(true)
            .isCompress(true)
            .withAspectRatio(1, 1)
            .freeStyleCropEnabled(true)
            .circleDimmedLayer(true)
            .showCropFrame(false)
            .showCropGrid(false)
            .isPreviewEggs(true)
            .minimumCompressSize(100)
            .rotateEnabled(true)
            .scaleEnabled(true)
            .isDragFrame(true)
            .forResult(PictureConfig.CHOOSE_REQUEST)
    }

    /**
     * Passes on the source extra this screen was started with.
     */
    private fun onNextStepClick(v: View) {
        startActivity(Intent(this@ProfileFill1Activity, ProfileFill2Activity::class.java).putExtra("source", source))
    }

}
