/*
 * Runs the launch screen. On first start it shows a consent dialog, then asks BannerViewModel for
 * boot-screen banners, and the banner result or its error decides which screen opens next. If the
 * three required permissions are already held, it starts AMap positioning and asks
 * VersionViewModel to check the stored zenvanex version; otherwise it requests them through
 * EasyPermissions, and the grant callback restarts those steps. The version observers either
 * download and unpack a new zenvanex archive into the cache or copy the bundled assets there, and
 * then end by starting nextIntent and finishing. Location fixes are written to SimulDataPrefs as
 * they arrive, and the client is released in onDestroy.
 */
package com.fenlatro.simul.view

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import com.alibaba.fastjson.JSON
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.Zenvanex
import com.fenlatro.simul.view.ad.AdActivity
import com.fenlatro.simul.view.main.MainActivity
import com.fenlatro.simul.view.signin.SelectTagActivity
import app.core.viewmodel.EventViewModel
import app.storage.SimulDataPrefs
import app.storage.LoginAccountPrefs
import app.util.AgreementSpan
import app.util.AssetUtils
import app.util.DensityUtils
import app.util.DimenUtils
import app.util.FileUtils2
import app.util.ToastUtils
import app.util.ZipUtils
import app.util.buildThumbnailUrl
import app.viewmodel.BannerViewModel
import app.viewmodel.VersionViewModel
import app.util.log.Logger2
import app.util.ImageLoader
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

/**
 * Implements PermissionCallbacks so that results forwarded in onRequestPermissionsResult reach
 * onPermissionsGranted and onPermissionsDenied below.
 */
class LauncherActivity : BaseActivity(), EasyPermissions.PermissionCallbacks {

//권한 객체
    private val requiredPermissions = arrayOf(
        Manifest.permission.READ_PHONE_STATE, // 手机状态
        Manifest.permission.WRITE_EXTERNAL_STORAGE,  //外部存储
        Manifest.permission.ACCESS_FINE_LOCATION,    //精准location
    )
//位置变量
    private var locationClient: AMapLocationClient? = null
    /**
     * Kept as a field so onDestroy can unregister the same listener instance that was handed to
     * the client.
     */
    private var locationListener: AMapLocationListener? = null
    private var locationOption: AMapLocationClientOption? = null
    /**
     * Holds the latest fix delivered by the listener and is read only inside that listener.
     */
    private var mapLocation: AMapLocation? = null

    /**
     * The cache file the archive is downloaded into. The version-info observer sets it before
     * downloadFile, and the updateAvailable observer reads it to unzip and then delete the
     * archive.
     */
    private var zenvanexPath: String? = null
    /**
     * The screen to open at the end of the version flow. The banner data or banner error observer
     * sets it, and it stays null until one of them runs.
     */
    private var nextIntent: Intent? = null

    /**
     * Screen height minus DimenUtils.dp(667), set in onCreate before any banner arrives. For
     * example, a height of 2000 with dp(667) = 1750 gives 250.
     */
    private var heightOffset = 0

    /**
     * Both lateinit view models are assigned in getViewModelList. onCreate calls
     * bannerViewModel.loadBanners, so it relies on that method having run by then.
     */
    private lateinit var versionViewModel: VersionViewModel
    private lateinit var bannerViewModel: BannerViewModel

    // 开始定位
    private fun startLocation() {

        //初始化定位参数
        locationOption = AMapLocationClientOption()
        //每3分钟定位一次
        locationOption!!.interval = (3 * 60 * 1000).toLong()
        //设置定位不可使用缓存
        locationOption!!.isLocationCacheEnable = false

        //设置定位监听
        locationListener = AMapLocationListener { location ->
            mapLocation = location
            Logger2.debug("location->$mapLocation")
            // Each fix, every 3 minutes with the cache disabled, overwrites the four stored
            // values. A null location leaves the values stored from earlier fixes.
            if (mapLocation != null) {
                //定位得到的市名称
                val locatedCityName = mapLocation!!.city
                SimulDataPrefs.put("located_city_name", locatedCityName)
                //定位得到的市codekey
                val cityCode = mapLocation!!.cityCode
                SimulDataPrefs.put("located_city_code", cityCode)
                //定位得到的纬度
                SimulDataPrefs.put("located_latitude", mapLocation!!.latitude)
                //定位得到的经度
                SimulDataPrefs.put("located_longitude", mapLocation!!.longitude)
            }
        }
        //初始化定位
        locationClient = AMapLocationClient(applicationContext)
        //设置定位参数
        locationClient!!.setLocationOption(locationOption)
        //设置定位监听
        locationClient!!.setLocationListener(locationListener)
        //启动定位
        locationClient!!.startLocation()
    }

    //跳转到下一个页面
    private fun navigateToNext() {
        // Closing the launcher right after starting the next screen keeps back navigation from
        // returning here. This is reached from every end of the version flow, including the worker
        // thread in the updateAvailable observer.
        startActivity(nextIntent)
        finish()
    }

    /**
     * One AppSettingsDialog opens for each denied location or storage permission; a denied
     * READ_PHONE_STATE opens nothing. Returning from the settings screen is handled in
     * onActivityResult.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        for (permission in perms) {
            if (Manifest.permission.ACCESS_FINE_LOCATION == permission) {
                //权限拒绝, 请打开设置权限页面
                AppSettingsDialog.Builder(this).build().show()
            }
            if (Manifest.permission.WRITE_EXTERNAL_STORAGE == permission) {
                //权限拒绝, 请打开设置权限页面
                AppSettingsDialog.Builder(this).build().show()
            }
        }

        // This check only decides which message is logged and changes nothing else.
        val permanentlyDenied = EasyPermissions.somePermissionPermanentlyDenied(this, requiredPermissions.toList())
        if (permanentlyDenied) {
            Logger2.debug("permanently denied")
        } else {
            Logger2.debug("not permanently denied")
        }
    }

    /**
     * Creates both view models, registers every observer and returns the two models, banner first,
     * to the base class.
     */
    override fun getViewModelList(): List<EventViewModel>? {

        var viewModels: MutableList<EventViewModel> = ArrayList()

        bannerViewModel = obtainViewModel(BannerViewModel::class.java)
        viewModels.add(bannerViewModel)
        // A null or empty list means there is no boot ad, so the next screen depends on login
        // state. Otherwise the first banner's image is fetched ahead and AdActivity comes next.
        bannerViewModel.bannerListData.observe(this, Observer { banners ->
            if (banners == null || banners.isEmpty()) {
                // A logged-in user with type 0 and empty tags goes to SelectTagActivity. Any other
                // logged-in user, and any logged-out user, goes to MainActivity.
                val user = LoginAccountPrefs.user
                // nextIntent must be set before checkZenvanexVersion runs, because every version
                // outcome ends in navigateToNext, which starts whatever nextIntent holds.
                nextIntent =
                //로그인되여있는경우
                    if (SimulDataPrefs.isValidLogin(user?.id)) {
                        //用户类型为0且未设置标签的情况
                        if (LoginAccountPrefs.user?.type == 0 && TextUtils.isEmpty(LoginAccountPrefs.user?.tags)
                        ) {
                            Intent(this, SelectTagActivity::class.java)
                        } else {
                            Intent(this, MainActivity::class.java)
                        }
                    } else {
                        //아직로그인을하지못한경우
                        Intent(this, MainActivity::class.java)
                    }
            } else {
                // Only the first banner is used. If its banner item is null, AdActivity still
                // comes next, just without the fetch.
                val firstBanner = banners.get(0)
                val bannerItem = firstBanner.banner
                if (bannerItem != null) {
                    //根据屏幕高度差选择预加载的广告图尺寸
                    if (heightOffset < DimenUtils.dp(84)) {
                        // With an offset under 84dp, the fetch uses the full screen size as
                        // "widthxheight", for example "1080x1920", passed as both arguments of
                        // buildThumbnailUrl.
                        val size = DimenUtils.screenWidth()
                            .toString() + "x" + DimenUtils.screenHeight().toString()
                        ImageLoader.get().load(bannerItem.adUrl!!.buildThumbnailUrl(size, size))
                            .fetch()
                    } else if (heightOffset > DimenUtils.dp(84) && heightOffset < DimenUtils.dp(153)) {
                        // An offset strictly between 84dp and 153dp uses 375dp by 667dp converted
                        // by DensityUtils. An offset of exactly 84dp, or 153dp and above, falls to
                        // the last branch, which builds the same size string.
                        val size =
                            DensityUtils.dpToPx(this, 375f).toString() + "x" + DensityUtils.dpToPx(
                                this, 667f).toString()
                        ImageLoader.get().load(bannerItem.adUrl!!.buildThumbnailUrl(size, size))
                            .fetch()
                    } else {
                        val size =
                            DensityUtils.dpToPx(this, 375f).toString() + "x" + DensityUtils.dpToPx(
                                this, 667f).toString()
                        ImageLoader.get().load(bannerItem.adUrl!!.buildThumbnailUrl(size, size))
                            .fetch()
                    }
                }
                nextIntent = Intent(this, AdActivity::class.java)
            }

            // Both banner observers repeat this gate. Without all three permissions, the version
            // check waits for onPermissionsGranted. Request code 256 is not read anywhere else in
            // this class.
            if (EasyPermissions.hasPermissions(this@LauncherActivity, *requiredPermissions)) {
                startLocation()
                // "1" is used until the updateAvailable observer stores the version read from an
                // unpacked zenvanex.json.
                val version = SimulDataPrefs.getString("zenvanex_version", "1")
                versionViewModel.checkZenvanexVersion(version)
            } else {
                val message = this.getString(R.string.rationale_ask_again)
                EasyPermissions.requestPermissions(this, message,
                    256, *requiredPermissions)
            }
        })
        // A banner load failure is handled like an empty list: no ad, the screen is picked from
        // login state, then the same permission gate runs.
        bannerViewModel.errorData.observe(this, Observer {
            val user = LoginAccountPrefs.user
            nextIntent =
            //로그인되여있는경우
                if (SimulDataPrefs.isValidLogin(user?.id)) {
                    //用户类型为0且未设置标签的情况
                    if (LoginAccountPrefs.user?.type == 0 && TextUtils.isEmpty(LoginAccountPrefs.user?.tags)
                    ) {
                        Intent(this, SelectTagActivity::class.java)
                    } else {
                        Intent(this, MainActivity::class.java)
                    }
                } else {
                    //아직로그인을하지못한경우
                    Intent(this, MainActivity::class.java)
                }

            if (EasyPermissions.hasPermissions(this@LauncherActivity, *requiredPermissions)) {
                startLocation()
                val version = SimulDataPrefs.getString("zenvanex_version", "1")
                versionViewModel.checkZenvanexVersion(version)
            } else {
                val message = this.getString(R.string.rationale_ask_again)
                EasyPermissions.requestPermissions(this, message,
                    256, *requiredPermissions)
            }
        })

        // Assigned after the banner observers are registered. Those observers use it only when
        // they fire.
        versionViewModel = obtainViewModel(VersionViewModel::class.java)
        viewModels.add(versionViewModel)
        versionViewModel.zenvanexVersionInfo.observe(this@LauncherActivity, Observer { zenvanexVersionInfo ->
            if (zenvanexVersionInfo != null) {
                // needUpdate == 1 starts a download, and the early return leaves navigation to the
                // updateAvailable or downloadError observer. Null info or any other value
                // navigates at once.
                if (zenvanexVersionInfo.needUpdate == 1) {
                    val url = zenvanexVersionInfo.downloadUrl!!
                    // The file is named after the URL's last segment, so a URL ending in
                    // /data/pack.zip gives pack.zip. A URL without "/" gives lastIndexOf -1, so
                    // the whole URL becomes the name.
                    val fileName = url.substring(url.lastIndexOf("/") + 1)
                    zenvanexPath = FileUtils2.getCacheFile(this, "zenvanex", fileName)
                    Logger2.debug(zenvanexPath.toString())
                    versionViewModel.downloadFile(url, zenvanexPath!!)
                    return@Observer
                }
            }
            navigateToNext()
        })
        // True unpacks on a new thread so the file work stays off the main thread. False is
        // handled like a download failure.
        versionViewModel.updateAvailable.observe(this@LauncherActivity, Observer { updated ->
            if (updated) {
                Thread(object : Runnable {
                    override fun run() {
                        try {
                            val path =
                                FileUtils2.getCacheDirectory(this@LauncherActivity, "zenvanex")
                            // If unzip returns false, the archive is kept and zenvanex.json is still
                            // read from whatever is already in the cache.
                            if (ZipUtils.unzip(zenvanexPath, path)) {
                                // The archive is deleted only after a successful unzip.
                                FileUtils2.deleteFile(zenvanexPath!!)
                            }
                            val zenvanexStr: String? =
                                FileUtils2.readCacheFile(this@LauncherActivity, "zenvanex.json")
                            // The version is stored only when zenvanex.json is non-blank and
                            // parses. A null meta or version throws on !!, which lands in the
                            // catch below and copies the assets.
                            if (zenvanexStr != null && !zenvanexStr.isBlank()) {
                                val zenvanex = JSON.parseObject<Zenvanex>(zenvanexStr, Zenvanex::class.java)
                                if (zenvanex != null) {
                                    SimulDataPrefs.put("zenvanex_version", zenvanex.meta?.version!!)
                                }

                            }
                        } catch (e: Exception) {
                            // Any exception from unzip, reading or parsing ends here.
                            e.printStackTrace()
                            Logger2.debug("解压失败，拷贝Assets中的")
                            val path =
                                FileUtils2.getCacheDirectory(this@LauncherActivity, "zenvanex")
                            // The bundled assets are copied into the same cache directory, so
                            // zenvanex data exists even when download, unpacking or the check fails.
                            AssetUtils.copyToDirectory(this@LauncherActivity, "zenvanex", path)
                        }
                        // Runs after either branch, on this worker thread.
                        navigateToNext()
                    }
                }).start()
            } else {
                // A failed download leaves zenvanexPath unused and falls back to the bundled
                // assets.
                Logger2.debug("下载失败，拷贝Assets中的")
                val path = FileUtils2.getCacheDirectory(this@LauncherActivity, "zenvanex")
                AssetUtils.copyToDirectory(this@LauncherActivity, "zenvanex", path)
                navigateToNext()
            }
        })
        // Handled the same way as updateAvailable being false: assets are copied, then navigation
        // follows.
        versionViewModel.downloadError.observe(this@LauncherActivity, Observer {
            Logger2.debug("下载失败，拷贝Assets中的")
            val path = FileUtils2.getCacheDirectory(this@LauncherActivity, "zenvanex")
            AssetUtils.copyToDirectory(this@LauncherActivity, "zenvanex", path)
            navigateToNext()
        })
        // A failed version check also copies the assets before moving on, so startup never stops
        // at this step.
        versionViewModel.error.observe(this@LauncherActivity, Observer { error ->
            Logger2.error(error.message)
            Logger2.debug("检查失败，拷贝Assets中的")
            val path = FileUtils2.getCacheDirectory(this@LauncherActivity, "zenvanex")
            AssetUtils.copyToDirectory(this@LauncherActivity, "zenvanex", path)
            navigateToNext()
        })
        return viewModels
    }

    /**
     * Each granted permission drives its own step: location starts positioning, and storage runs
     * the version check with the stored or default "1" version. A READ_PHONE_STATE grant alone
     * does nothing here.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        for (permission in perms) {
            if (Manifest.permission.ACCESS_FINE_LOCATION == permission) {
                startLocation()
            }

            if (Manifest.permission.WRITE_EXTERNAL_STORAGE == permission) {
                versionViewModel.checkZenvanexVersion(SimulDataPrefs.getString("zenvanex_version",
                    "1"))
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The EasyPermissions AppSettingsDialog uses its default request code, so coming
        // back from the settings screen always shows the toast and closes the launcher, whatever
        // was changed there.
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            ToastUtils.showToast("拒绝授权将无法正常使用本应用程序")
            finish()
        }
    }

    /**
     * Shows the version label and measures heightOffset, then starts the banner load, either
     * directly or once the user agrees.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_launcher)

        // A fixed label, not read from the package.
        val versionName = "v 4.2.0"
        val versionNameView: TextView = findViewById(R.id.version_name_text)
        versionNameView.text = versionName

        val screenWidth = DimenUtils.screenWidth(this)
        val screenHeight = DimenUtils.screenHeight(this)
        Logger2.debug("$screenWidth x $screenHeight")
        // heightOffset has to be set here because the banner observer reads it when the list
        // arrives.
        heightOffset = screenHeight - DimenUtils.dp(667)
        Logger2.debug(heightOffset.toString() + "")

        // While the flag reads false the consent dialog is shown, and agreeing stores true, so it
        // keeps appearing on each launch until the user agrees.
        val isFirst = LoginAccountPrefs.getBoolean("is_first")
        if (!isFirst) {
            val notice = "\n" +
                         "“同感”旨在为您提供全新的线下文娱生活方式，发现现场的精彩。为了实现上述目的，我们在向您提供服务时需要收集使用您的相关信息及使用以下权限：网络、地理位置、存储空间、相机等。详情请查看[用户协议]和[隐私政策]。\n" +
                        "\n" +
                        "点击“同意”即表示您同意上述内容。\n" +
                        "            "

            val spannableBuilder = SpannableStringBuilder(notice)
            val one = AgreementSpan("one")
            val two = AgreementSpan("two")

            // These are fixed character indexes into notice with an exclusive end, so each span
            // covers 6 characters. Any edit to the notice text must move them.
            spannableBuilder.setSpan(one, 92, 98, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableBuilder.setSpan(two, 99, 105, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            val builder = AlertDialog.Builder(this)
            // The dialog cannot be cancelled, so nothing loads until one of the two buttons is
            // pressed.
            builder.setCancelable(false)
            val dialogView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_sex, null)
            //对话框内容
            val dialogContent: TextView = dialogView.findViewById(R.id.dialog_content)
            dialogContent.text = spannableBuilder
            // LinkMovementMethod lets clickable spans in the text receive taps.
            dialogContent.movementMethod = LinkMovementMethod.getInstance()

            builder.setView(dialogView)

            builder.setPositiveButton("同意", object : DialogInterface.OnClickListener{
                override fun onClick(dialog: DialogInterface?, which: Int){
                    // Agreeing starts the same banner load as the else branch, then records
                    // consent.
                    bannerViewModel.loadBanners(true, "BOOTSCREEN")
                    LoginAccountPrefs.put("is_first", true)
                }
            })
            builder.setNegativeButton("退出", object : DialogInterface.OnClickListener{
                override fun onClick(dialog: DialogInterface?, which: Int){
                    // Exiting closes the launcher without loading banners or asking for
                    // permissions.
                    finish()
                }
            })

            builder.create().show()
        } else {
            bannerViewModel.loadBanners(true, "BOOTSCREEN")
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // EasyPermissions turns the raw result into calls to onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onDestroy() {
        super.onDestroy()

        // locationClient exists only once positioning has started (location already held or just
        // granted), so this cleanup is skipped otherwise.
        if (null != locationClient) {
            //停止定位
            locationClient!!.stopLocation()
            //注销定位监听
            locationClient!!.unRegisterLocationListener(locationListener)
            // Clearing the field keeps the null check above from acting on a released client
            // again.
            locationClient = null
        }
    }
}
