/*
 * Lets the signed-in user edit their profile: each field row opens an editor screen, a picker or a
 * date dialog, and edits made on this screen go to ProfileViewModel.updateProfile. An avatar
 * change runs in this order: the picker, then onActivityResult stores the local path and calls
 * loadUploadToken, then the uploadToken observer uploads the file with the Qiniu UploadManager,
 * and the returned key goes to updateProfile. Each updateResult triggers loadUserInfo unless a
 * load is pending. Each selectedUser saves the user to LoginAccountPrefs and RcUserExtraSet and
 * redraws through bindUserViews. The flags userInfoRequested and pickingAvatar are shared by the
 * observers and onRestart, and they stop duplicate reloads.
 */
package com.fenlatro.simul.view.main.profile

import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.qiniu.android.storage.Configuration
import com.qiniu.android.storage.FileRecorder
import com.qiniu.android.storage.KeyGenerator
import com.qiniu.android.storage.Recorder
import com.qiniu.android.storage.UploadManager
import com.qiniu.android.storage.UploadOptions
import com.fenlatro.simul.R
import com.fenlatro.simul.SimulApp
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.City
import com.fenlatro.simul.model.User
import com.fenlatro.simul.rc.RcUserExtraSet
import com.fenlatro.simul.view.city.SelectCityActivity
import com.fenlatro.simul.view.signin.SelectTagActivity

import de.hdodenhof.circleimageview.CircleImageView

import com.orhanobut.logger.Logger
import app.common.arch.mvvm.ApiException
import app.core.viewmodel.EventViewModel
import app.storage.LoginAccountPrefs
import app.util.DateUtils
import app.util.GlideImageEngine
import app.util.FileUtils
import app.util.ToastUtils
import app.util.DimenUtils
import app.util.buildThumbnailUrl
import app.viewmodel.ProfileViewModel
import com.squareup.picasso.Picasso
import androidx.core.content.ContextCompat

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.UUID

import org.json.JSONException

class ProfileModifyActivity : BaseActivity() {
    /**
     * Profile drawn by bindUserViews; seeded from LoginAccountPrefs in onCreate and replaced by
     * each selectedUser result.
     */
    private var user: User? = null
    private lateinit var userViewModel: ProfileViewModel

    /**
     * Folder where FileRecorder writes the intermediate upload records.
     */
    private val uploadDir: String = FileUtils.getCacheSubDir(
        SimulApp.getAppContext(),
        "qn_upload_file"
    )
    private var recorder: Recorder? = null
    /**
     * Stays null if FileRecorder throws in onCreate; the ?.put call in the uploadToken observer
     * then does nothing.
     */
    private var uploadManager: UploadManager? = null
    /**
     * Server-side key of the last uploaded avatar, read from the response's data.key and passed to
     * updateProfile.
     */
    private var uploadKey: String? = null
    /**
     * Must be set before the uploadToken observer fires, since put uploads this path.
     */
    private var avatarLocalPath: String? = null

    private var finishOnSuccess = false
    /**
     * True from loadUserItem until selectedUser or errors answers; while set, updateResult and
     * onRestart do not start another load.
     */
    private var userInfoRequested = false
    /**
     * Set when the gallery opens, so the onRestart on return does not reload the user and redraw
     * the avatar over the local preview.
     */
    private var pickingAvatar = false

    private fun getActivity(): ProfileModifyActivity = this

    override fun getViewModelList(): List<EventViewModel>? {
        val viewModels = mutableListOf<EventViewModel>()
        userViewModel = obtainViewModel(ProfileViewModel::class.java)
        viewModels.add(userViewModel)
        // A blank message means success. pickingAvatar is cleared here, and also by the first
        // onRestart after the picker returns.
        userViewModel.updateResult.observe(this, { msg ->
            pickingAvatar = false
            if (msg.msg.isNullOrBlank()) {
                ToastUtils.showToast("更新个人信息成功！")
            } else ToastUtils.showToast(msg.msg.toString())
            // Reloads so bindUserViews shows the saved values.
            if (!userInfoRequested) loadUserInfo()
        })
        userViewModel.selectedUser.observe(this, { bean ->
            userInfoRequested = false
            // LoginAccountPrefs is also where loadUserInfo and the x:uid param read the user id
            // from.
            LoginAccountPrefs.setUser(bean.user)
            RcUserExtraSet.setUserInfo(bean.user!!)
            user = bean.user
            if (finishOnSuccess) {
                finishOnSuccess = false
                finish()
            } else {
                bindUserViews()
            }
        })
        // Runs once per loadUploadToken call and uploads avatarLocalPath under a fresh random key,
        // tagging it with the user id as a custom x: variable.
        userViewModel.uploadToken.observe(this, { token ->
            val params: MutableMap<String, String> = HashMap()
            // Sends an empty uid when no user is stored.
            params["x:uid"] = LoginAccountPrefs.getUser()?.id ?: ""
            // A UUID string has 36 characters; dropping its four dashes leaves 32 hex characters,
            // e.g. 123e4567e89b12d3a456426614174000.
            val key = UUID.randomUUID().toString().replace("-", "")
            Logger.d("key1--->$key")
            uploadManager?.put(
                avatarLocalPath,
                key,
                token.uploadToken,
                { key, info, resp ->
                    if (info.isOK) {
                        val successText = "Upload Success $key"
                        try {
                            val data = resp!!.getJSONObject("data")
                            uploadKey = data.getString("key")
                            userViewModel.updateProfile(avatarKey = uploadKey)
                        } catch (e: JSONException) {
                            ToastUtils.showToast(e.message!!)
                            e.printStackTrace()
                        }
                    } else ToastUtils.showToast(info.toString())
                    val resultText = "$key,\r\n $info,\r\n $resp"
                },
                UploadOptions(params, null, false, UploadProgressLogger, null)
            )
        })
        userViewModel.errors.observe(this, { error: ApiException ->
            userInfoRequested = false
            ToastUtils.showToast(error.message.toString())
        })
        return viewModels
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.d("onActivityResult")
        // A cancelled picker or city screen falls through untouched.
        if (resultCode == RESULT_OK) {
            if (requestCode == PictureConfig.CHOOSE_REQUEST) {
                // 图片选择结果回调
                val selectList: List<LocalMedia?> = PictureSelector.obtainMultipleResult(data)
                // 优先使用 Android Q 沙盒路径，否则使用压缩后的路径
                if (!TextUtils.isEmpty(selectList[0]!!.androidQToPath)) {
                    avatarLocalPath = selectList[0]?.androidQToPath
                    // Shows the local file at once as a preview; the server copy appears only
                    // after the reload that follows updateProfile.
                    Picasso.get()
                        .load("file://" + avatarLocalPath)
                        .into(findViewById<CircleImageView>(R.id.avatar_image))
                    userViewModel.loadUploadToken()
                } else if (!TextUtils.isEmpty(selectList[0]?.path) && selectList[0]!!.isCompressed) {
                    avatarLocalPath = selectList[0]!!.compressPath
                    Picasso.get()
                        .load("file://" + avatarLocalPath)
                        .into(findViewById<CircleImageView>(R.id.avatar_image))
                    userViewModel.loadUploadToken()
                }
            } else if (requestCode == 256) {
                val city: City? = data?.getParcelableExtra("city")
                if (city != null) {
                    Logger.d(city)
                    // Only the city name is sent; updateResult then triggers the reload that
                    // redraws city_text.
                    userViewModel.updateProfile(city = city.name)
                }
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_modify)
        user = LoginAccountPrefs.getUser()
        findViewById<Toolbar>(R.id.tool_bar).apply {
            title = "编辑资料"
            setNavigationOnClickListener {
                finish()
            }
        }
        try {
            // If FileRecorder throws IOException here, uploadManager is never built.
            recorder = FileRecorder(uploadDir)
            // UploadKeyGenerator returns the key unchanged, so each upload record is named after
            // its upload key.
            val keyGen: KeyGenerator = UploadKeyGenerator
            val config = Configuration.Builder()
                .useHttps(true) //使用 https
                .useConcurrentResumeUpload(true) //使用制定数量的并发个数上传文件
                .concurrentTaskCount(4) //与 useConcurrentResumeUpload 函数配合使用
                .recorder(
                    recorder,
                    keyGen
                ) //将上传中间记录保存到文件
                .build()
            uploadManager = UploadManager(config)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // userViewModel must already exist from getViewModelList, because setClickListeners
        // ends by loading the user.
        setClickListeners()
    }

    private fun setClickListeners() {
        // The avatar text and the avatar image share this listener; it opens a single-image picker
        // with a 1:1 circular crop, and its result comes back to onActivityResult as
        // PictureConfig.CHOOSE_REQUEST.
        val listener = View.OnClickListener {
            pickingAvatar = true
            PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .imageEngine(GlideImageEngine.getInstance()) // 外部传入图片加载引擎，必传项
                .isUseCustomCamera(false) // 是否开启自定义相机
                .isAndroidQTransform(false) // 是否需要处理Android Q 拷贝至应用沙盒的操作
                .maxSelectNum(1) // 最大图片选择数量
                .minSelectNum(1) // 最小选择数量
                .imageSpanCount(4) // 每行显示个数
                .querySpecifiedFormatSuffix(PictureMimeType.ofGIF()) // 查询指定后缀格式资源
                .querySpecifiedFormatSuffix(PictureMimeType.ofPNG())
                .querySpecifiedFormatSuffix(PictureMimeType.ofJPEG())
                .selectionMode(PictureConfig.SINGLE)
                .isReturnEmpty(false)
                .isNotPreviewDownload(false) // 预览图片长按是否可以下载
                .isPreviewImage(true) // 是否可预览图片
                .isCamera(true) // 是否显示拍照按钮
                .isZoomAnim(true) // 图片列表点击 缩放效果
                .isEnableCrop(true) // 是否裁剪
                .isCompress(true) // 是否压缩
                .withAspectRatio(1, 1) // 裁剪比例
                .freeStyleCropEnabled(true) // 裁剪框是否可拖拽
                .circleDimmedLayer(true) // 是否圆形裁剪
                .showCropFrame(false) // 是否显示裁剪矩形边框
                .showCropGrid(false) // 是否显示裁剪矩形网格
                .isPreviewEggs(true) // 预览图片时是否增强左右滑动图片体验(图片滑动一半即可看到上一张是否选中)
                .minimumCompressSize(100) // 小于100kb的图片不压缩
                .rotateEnabled(true) // 裁剪是否可旋转图片
                .scaleEnabled(true) // 裁剪是否可放大缩小图片
                .isDragFrame(true) // 是否可拖动裁剪框(固定)
                .forResult(PictureConfig.CHOOSE_REQUEST)
        }
        findViewById<TextView>(R.id.avatar_text).setOnClickListener(listener)
        findViewById<CircleImageView>(R.id.avatar_image).setOnClickListener(listener)
        // Editor screens are started without a result; on return, onRestart reloads the user and
        // bindUserViews redraws these fields.
        findViewById<TextView>(R.id.nickname_text).setOnClickListener {
            startActivity(Intent(this, NicknameActivity::class.java).apply {
                putExtra("nickname", user?.nickname)
            })
        }
        // The layout and the text both open GenderActivity with the current sex and sexLight.
        findViewById<FrameLayout>(R.id.gender_layout).setOnClickListener {
            startActivity(Intent(this, GenderActivity::class.java).apply {
                putExtra("sex", user?.sex)
            }.putExtra("sex_light", user?.sexLight))
        }
        findViewById<TextView>(R.id.gender_text).setOnClickListener {
            startActivity(Intent(this, GenderActivity::class.java).apply {
                putExtra("sex", user?.sex)
            }.putExtra("sex_light", user?.sexLight))
        }
        findViewById<FrameLayout>(R.id.love_layout).setOnClickListener {
            startActivity(Intent(this, EmotionActivity::class.java).apply {
                putExtra("love", user?.love)
            })
        }
        findViewById<TextView>(R.id.love_text).setOnClickListener {
            startActivity(Intent(this, EmotionActivity::class.java).apply {
                putExtra("love", user?.love)
            })
        }
        findViewById<TextView>(R.id.tag_text).setOnClickListener {
            startActivity(Intent(this, SelectTagActivity::class.java))
        }
        findViewById<TextView>(R.id.sign_text).setOnClickListener {
            startActivity(Intent(this, SignalActivity::class.java).apply {
                putExtra("signal", user?.sign)
            })
        }
        // Only the city editor returns a result, handled in onActivityResult under 256.
        findViewById<TextView>(R.id.city_text).setOnClickListener {
            startActivityForResult(
                Intent(this, SelectCityActivity::class.java),
                256
            )
        }
        findViewById<TextView>(R.id.profession_text).setOnClickListener {
            startActivity(Intent(this, ProfessionActivity::class.java).apply {
                putExtra("profession", user?.profession)
            })
        }
        findViewById<TextView>(R.id.signature_text).setOnClickListener {
            startActivity(Intent(this, SignatureActivity::class.java).apply {
                putExtra("signature", user?.signature)
            })
        }
        findViewById<TextView>(R.id.birthday_text).setOnClickListener {
            // The dialog opens on today's date, not on the saved birthday.
            showBirthdayPicker(Calendar.getInstance())
        }
        // Requests fresh data while bindUserViews draws the cached user at once, so the screen is
        // filled before the network answers.
        loadUserInfo()
        bindUserViews()
    }

    private fun showBirthdayPicker(calendar: Calendar) {
        getActivity()
        val dateSetListener = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            val date = "$year-${month + 1}-${dayOfMonth}"
            Logger.d(date)
            val birthDate: Date = SimpleDateFormat("yyyy-MM-dd").parse(date)
            Logger.d(birthDate)
            // The sign from DateUtils is sent together with the birth time in a single
            // updateProfile call.
            val zodiac: String = DateUtils.getZodiac(birthDate.time)
            Logger.d("根据你的生日，发现你是：$zodiac")
            ToastUtils.showToast("根据你的生日，发现你是：$zodiac")
            userViewModel.updateProfile(birthDate = birthDate.time, constellation = zodiac)
        }
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        // Theme id 0 uses the activity's default dialog theme.
        DatePickerDialog(this, 0, dateSetListener, year, month, day).show()
    }

    /**
     * Redraws each field from user: an empty field shows a prompt in color_app, and a filled one
     * shows its value in black, so it must run after every change to user.
     */
    private fun bindUserViews() {
        when {
            user?.avatarUrl.isNullOrBlank() -> findViewById<CircleImageView>(R.id.avatar_image).setImageResource(R.drawable.avatar_default)
            else -> {
                // The same value is used for width and height, so the thumbnail is square, e.g.
                // "120x120" when dp(40) returns 120.
                val px = DimenUtils.dp(40)
                val sz = "${px}x${px}"
                Picasso.get()
                    .load(user?.avatarUrl()!!.buildThumbnailUrl(sz, sz))
                    .into(findViewById<CircleImageView>(R.id.avatar_image))
            }
        }

        findViewById<TextView>(R.id.nickname_text).text = user?.nickname

        val sexLight = user?.sexLight
        // sex 1, 2 and 3 each pick an icon, or its light variant when sexLight is 1; any other
        // value, or no user, shows the prompt.
        when (user?.sex) {
            1 -> findViewById<TextView>(R.id.gender_text).apply {
                text = ""
                setTextColor(Color.BLACK)
                val id = when (sexLight) {
                    1 -> R.drawable.ic_male_light
                    else -> R.drawable.ic_male
                }
                setCompoundDrawablesWithIntrinsicBounds(id, 0, R.drawable.ic_arrow_right, 0)
            }

            2 -> findViewById<TextView>(R.id.gender_text).apply {
                text = ""
                setTextColor(Color.BLACK)
                val id = when (sexLight) {
                    1 -> R.drawable.ic_female_light
                    else -> R.drawable.ic_female
                }
                setCompoundDrawablesWithIntrinsicBounds(id, 0, R.drawable.ic_arrow_right, 0)
            }

            3 -> findViewById<TextView>(R.id.gender_text).apply {
                text = ""
                setTextColor(Color.BLACK)
                val id = when (sexLight) {
                    1 -> R.drawable.ic_gender_other_light
                    else -> R.drawable.ic_gender_other
                }
                setCompoundDrawablesWithIntrinsicBounds(id, 0, R.drawable.ic_arrow_right, 0)
            }

            else -> findViewById<TextView>(R.id.gender_text).apply {
                text = "选择"
                getActivity()
                setTextColor(ContextCompat.getColor(this@ProfileModifyActivity, R.color.color_app))
                setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_right, 0)
            }
        }

        // love 0 shows the prompt; 1 and 2 pick an icon; a null user falls to the else branch and
        // gets only the arrow.
        if (user != null && user?.love == 0) {
            findViewById<TextView>(R.id.love_text).apply {
                text = "选择"
                getActivity()
                setTextColor(ContextCompat.getColor(this@ProfileModifyActivity, R.color.color_app))
                setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_right, 0)
            }
        } else {
            val loveLayout = findViewById<TextView>(R.id.love_text)
            loveLayout.text = ""
            when (user?.love) {
                1 -> loveLayout.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_love_single, 0, R.drawable.ic_arrow_right, 0)
                2 -> loveLayout.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_love_taken, 0, R.drawable.ic_arrow_right, 0)
                else -> loveLayout.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_right, 0)
            }
        }

        when {
            user?.tags.isNullOrBlank() -> findViewById<TextView>(R.id.tag_text).apply {
                text = "添加兴趣频道"
                getActivity()
                setTextColor(ContextCompat.getColor(this@ProfileModifyActivity, R.color.color_app))
            }
            else -> findViewById<TextView>(R.id.tag_text).apply {
                // Spaces out hashtags: "#a#b" becomes "  #a  #b", and trim leaves "#a  #b".
                text = user?.tags?.replace("#", "  #")?.trim { it <= ' ' }
                setTextColor(Color.BLACK)
            }
        }

        when {
            user?.sign.isNullOrBlank() -> findViewById<TextView>(R.id.sign_text).apply {
                text = "选择"
                getActivity()
                setTextColor(ContextCompat.getColor(this@ProfileModifyActivity, R.color.color_app))
            }
            else -> findViewById<TextView>(R.id.sign_text).apply {
                text = user?.sign
                setTextColor(Color.BLACK)
            }
        }

        // A birthDate of 0 counts as unset.
        if (user?.birthDate == null || user?.birthDate == 0L) {
            findViewById<TextView>(R.id.birthday_text).apply {
                text = "选择"
                getActivity()
                setTextColor(ContextCompat.getColor(this@ProfileModifyActivity, R.color.color_app))
            }
        } else {
            findViewById<TextView>(R.id.birthday_text).apply {
                // Turns the stored epoch millis back into yyyy-MM-dd.
                text = DateUtils.formatDate(user?.birthDate!!, "yyyy-MM-dd")
                setTextColor(Color.BLACK)
            }
        }

        when {
            user?.city.isNullOrBlank() -> findViewById<TextView>(R.id.city_text).apply {
                text = "选择"
                getActivity()
                setTextColor(ContextCompat.getColor(this@ProfileModifyActivity, R.color.color_app))
            }
            else -> findViewById<TextView>(R.id.city_text).apply {
                text = user?.city
                setTextColor(Color.BLACK)
            }
        }

        when {
            user?.profession.isNullOrBlank() -> findViewById<TextView>(R.id.profession_text).apply {
                text = "选择"
                getActivity()
                setTextColor(ContextCompat.getColor(this@ProfileModifyActivity, R.color.color_app))
            }
            else -> findViewById<TextView>(R.id.profession_text).apply {
                text = user?.profession
                setTextColor(Color.BLACK)
            }
        }

        when {
            user?.signature.isNullOrBlank() -> findViewById<TextView>(R.id.signature_text).apply {
                text = "签名写得好，朋友少不了"
                getActivity()
                setTextColor(ContextCompat.getColor(this@ProfileModifyActivity, R.color.color_app))
            }
            else -> findViewById<TextView>(R.id.signature_text).apply {
                text = user?.signature
                setTextColor(Color.BLACK)
            }
        }
    }

    /**
     * Reads the id from LoginAccountPrefs, not from the user field, and needs a stored user
     * because the id is unwrapped with !!.
     */
    private fun loadUserInfo() {
        userViewModel.loadUserItem(false, LoginAccountPrefs.getUser()?.id!!)
        userInfoRequested = true
    }

    /**
     * Reloads after any sub-screen returns, unless a load is already pending or the return is from
     * the avatar picker.
     */
    override fun onRestart() {
        super.onRestart()
        Logger.d("onRestart")
        if (!userInfoRequested && !pickingAvatar) {
            loadUserInfo()
        }
        pickingAvatar = false
    }
}
