/*
 * Lets the user edit a cover album of images: the album is loaded through UserViewModel, media are
 * added from the picker result or from SelectMediaEvent, and items are deleted or reordered in a
 * three-column grid. The working list is selectedMedia, and MediaAdapter is kept in step with it;
 * an item with a blank key is local and still needs uploading. To save, the activity first
 * requests an upload token when any item lacks a key. The tokenData observer then calls
 * uploadMedia, which puts each keyless file to Qiniu and saves the comma-joined keys once none are
 * left. userViewModel is assigned in getViewModel, so that method must have run before onCreate
 * reaches loadAlbum.
 */
package com.fenlatro.simul.view.main.profile

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import com.luck.picture.lib.PictureSelector
import com.qiniu.android.http.ResponseInfo
import com.qiniu.android.storage.Configuration
import com.qiniu.android.storage.FileRecorder
import com.qiniu.android.storage.Recorder
import com.qiniu.android.storage.UploadManager
import com.qiniu.android.storage.UploadOptions
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.Media
import com.fenlatro.simul.model.Msg
import com.fenlatro.simul.model.QiNiuToken
import com.orhanobut.logger.Logger
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject
import com.fenlatro.simul.SimulApp
import app.common.arch.mvvm.ApiException
import app.core.viewmodel.EventViewModel as BaseViewModel
import app.storage.UserManager
import com.fenlatro.simul.databinding.ActivitySetCoverBinding
import app.util.ScreenAdapter
import app.event.OrderUpdateEvent
import app.event.SelectMediaEvent as SelectedMediaEvent
import app.util.FileUtils
import app.util.ToastUtils
import app.viewmodel.UserViewModel
import app.widget.LoadingDialog as LoadingDialogHelper
import app.widget.decoration.GridSpacingItemDecoration
import java.io.IOException
import java.util.UUID

class SetCoverActivity : BaseActivity() {

    /**
     * Directory where the FileRecorder keeps its resumable-upload records.
     */
    private val uploadDir = FileUtils.getDirPath(SimulApp.appContext, "qn_upload_file")

    private lateinit var binding: ActivitySetCoverBinding
    /**
     * Order matters: the saved key string follows this list's order, and items with a blank key
     * are the ones uploadMedia sends.
     */
    private val selectedMedia = mutableListOf<Media>()
    /**
     * Set by every add, delete, pick or reorder and never reset here; together with a non-empty
     * list it decides whether leaving asks to save.
     */
    private var modified = false

    private lateinit var userViewModel: UserViewModel
    /**
     * Both stay null if initQiNiuComponents catches an IOException, and then the put calls in
     * uploadMedia do nothing.
     */
    private var recorder: Recorder? = null
    private var uploadManager: UploadManager? = null
    private var mediaAdapter: MediaAdapter? = null
    private fun getActivityContext() = this

    /**
     * Connects the results to their handlers: a token starts the uploads, a save result shows a
     * toast and finishes, album data replaces the list, and an error dismisses the loading dialog
     * and shows a toast.
     */
    override fun getViewModel(): BaseViewModel? {
        userViewModel = obtainViewModel(UserViewModel::class.java)
        userViewModel.tokenData().observe(this) { uploadMedia(it) }
        userViewModel.saveResultData().observe(this) { showMsgAndFinish(it) }
        userViewModel.albumData().observe(this) { onMediaListChanged(it) }
        userViewModel.errorData().observe(this) { showUploadError(it) }
        return userViewModel
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or one with no data is ignored.
        if (resultCode != RESULT_OK || data == null) return
        when (requestCode) {
            MediaPickerDialog.REQUEST_GALLERY -> {
                // 图片选择结果回调
                val selectList = PictureSelector.obtainMultipleResult(data)
                Logger.d(selectList)
                val localMediaList = mutableListOf<Media>()
                for (media in selectList) {
                    Logger.d("compressPath:${media.compressPath}")
                    Logger.d("originalPath:${media.originalPath}")
                    Logger.d("realPath:${media.realPath}")
                    Logger.d("androidQToPath:${media.androidQToPath}")
                    Logger.d("path:${media.path}")
                    val localMedia = Media()
                    localMedia.type = "IMAGE"
                    // Uses the first non-blank path in this order: compressPath, realPath,
                    // originalPath, androidQToPath, then path. For example, with no compressPath
                    // and a realPath of /sdcard/a.jpg, the url is /sdcard/a.jpg. The thumbnail
                    // uses the same chain, so both fields always match.
                    localMedia.url =
                        if (!media.compressPath.isNullOrBlank()) media.compressPath
                        else if (!media.realPath.isNullOrBlank()) media.realPath
                        else if (!media.originalPath.isNullOrBlank()) media.originalPath
                        else if (!media.androidQToPath.isNullOrBlank()) media.androidQToPath
                        else media.path
                    localMedia.thumbnailUrl =
                        if (!media.compressPath.isNullOrBlank()) media.compressPath
                        else if (!media.realPath.isNullOrBlank()) media.realPath
                        else if (!media.originalPath.isNullOrBlank()) media.originalPath
                        else if (!media.androidQToPath.isNullOrBlank()) media.androidQToPath
                        else media.path
                    localMediaList.add(localMedia)
                }
                // New items have no key, so the next save uploads them; the list and the adapter
                // are both appended so they stay aligned.
                selectedMedia.addAll(localMediaList)
                mediaAdapter?.addData(localMediaList)
                modified = true
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySetCoverBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Registered here and unregistered in onDestroy, so the @Subscribe handlers receive events
        // only while the activity exists.
        EventBus.getDefault().register(this)
        binding.toolbar.setTitle("自定义我的封面相册")
        binding.toolbar.setNavigationOnClickListener { onBackClicked(it) }
        binding.recyclerView.layoutManager = GridLayoutManager(getActivityContext(), 3)
        binding.recyclerView.addItemDecoration(
            GridSpacingItemDecoration(
                3,
                ScreenAdapter.dpToPx(14),
                true
            )
        )
        mediaAdapter = MediaAdapter(getActivityContext(), object : MediaAdapter.Listener {
            override fun onAddClick() {
                MediaPickerDialog.newInstance(selectedMedia)
                    .show(supportFragmentManager, "select_image")
            }

            override fun onDeleteClick(position: Int, media: Media) {
                // Removal depends on how Media defines equality; an item not found in the list
                // leaves both the list and the adapter unchanged.
                if (selectedMedia.contains(media)) {
                    selectedMedia.remove(media)
                    mediaAdapter?.removeData(media)
                    modified = true
                }
            }

        })
        binding.recyclerView.adapter = mediaAdapter
        // Attaches MediaTouchCallback for the grid's touch gestures; orderUpdateEvent later copies
        // the adapter's order back into selectedMedia.
        val itemTouchHelper = ItemTouchHelper(MediaTouchCallback(mediaAdapter!!))
        itemTouchHelper.attachToRecyclerView(binding.recyclerView)
        // Falls back to an empty id when no user is stored; the loaded album arrives through the
        // albumData observer.
        userViewModel.loadAlbum(UserManager.getUser()?.id ?: "")
        binding.saveButton.setOnClickListener { onSaveClicked(it) }
        initQiNiuComponents()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun selectedMediaEvent(event: SelectedMediaEvent) {
        // Merges the event's items, skipping any that are equal to ones already listed, then
        // rebuilds the adapter from the whole list so it matches selectedMedia.
        val tmpList = event.mediaList
        for (media in tmpList) {
            if (!selectedMedia.contains(media)) {
                selectedMedia.add(media)
            }
        }
        mediaAdapter?.clear()
        mediaAdapter?.addData(selectedMedia)
        modified = true
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun orderUpdateEvent(event: OrderUpdateEvent) {
        // Replaces selectedMedia with the adapter's current order, so a later save joins the keys
        // in the order shown; an empty adapter leaves the list empty.
        selectedMedia.clear()
        modified = true
        if (mediaAdapter?.getData()?.isNotEmpty() == true) {
            selectedMedia.addAll(mediaAdapter?.getData()!!)
        }
    }

    private fun onBackClicked(v: View) {
        // The negative button saves and the positive button exits without saving; with nothing
        // selected or nothing changed, the activity simply finishes.
        if (selectedMedia.isNotEmpty() && modified) {
            AlertDialog.Builder(this)
                .setTitle("是否保存对同感封面的修改？")
                .setMessage("直接退出将恢复修改前的样子哦～")
                .setNegativeButton("保存") { _, _ ->
                    onSaveClicked(v)
                }
                .setPositiveButton("直接退出") { _, _ ->
                    finish()
                }.create().show()
        } else {
            finish()
        }
    }

    private fun onSaveClicked(v: View) {
        //处理图片
        val list =
            selectedMedia.filter { it.key.isNullOrBlank() }
        // Every item is uploaded, so the keys are joined directly. For keys a and b, keyStr
        // becomes "a,b," and the trailing comma is cut to give "a,b".
        if (list.isNullOrEmpty()) {
            var keyStr = ""
            for (media in selectedMedia) {
                if (!media.key.isNullOrBlank()) {
                    keyStr += "${media.key},"
                }
            }
            if (keyStr.isNotBlank()) {
                userViewModel.saveAlbum(keyStr.substring(0, keyStr.length - 1))
            } else if ((UserManager.getUser()?.albumSize ?: 0) != 0) {
                LoadingDialogHelper.dismiss()
                userViewModel.saveAlbum("")
                UserManager.getUser()?.let {
                    it.albumSize = 0
                    UserManager.saveUser(it)
                }
            } else {
                ToastUtils.showToast("请至少选择一个图片或视频")
            }
        } else {
            // Saving continues in uploadMedia once tokenData delivers a token.
            LoadingDialogHelper.show(this, "正在上传...")
            userViewModel.requestUploadToken()
        }
    }

    private fun uploadMedia(token: QiNiuToken) {
        // Takes a snapshot of the keyless items before any upload callback starts filling in keys.
        val mediaList = mutableListOf<Media>()
        for (media in selectedMedia) {
            if (media.key.isNullOrBlank()) {
                mediaList.add(media)
            }
        }
        for (media in mediaList) {
            val paramsMap = HashMap<String, String>()
            paramsMap["x:uid"] = UserManager.getUser()?.id ?: ""
            // A random UUID with its hyphens removed, 32 hex characters, serves as the object key
            // for the put.
            val key = UUID.randomUUID().toString().replace("-", "")
            Logger.d("key--->$key")
            uploadManager?.put(media.url,
                key,
                token.uploadToken,
                { key: String, info: ResponseInfo, response: JSONObject ->
                    val res = "$key,\r\n $info,\r\n $response"
                    // The key stored on the item is the data.key from the response body, not the
                    // local key; if that field is missing, a JSONException is thrown.
                    if (info.isOK) {
                        val log = "Upload Success $key"
                        try {
                            val data = response.getJSONObject("data")
                            val resKey = data.getString("key")
                            media.key = resKey
                            Logger.d(selectedMedia)
                            // Every completion checks the whole list. Only the callback that
                            // clears the last blank key saves: with three uploads, the first two
                            // to return find a keyless item still present and do nothing, and the
                            // third saves.
                            if (selectedMedia.none {
                                    it.key.isNullOrBlank()
                                }) {
                                var keyStr = ""
                                for (m in selectedMedia) {
                                    if (!m.key.isNullOrBlank()) {
                                        keyStr += "${m.key},"
                                    }
                                }
                                if (keyStr.isNotBlank()) {
                                    LoadingDialogHelper.dismiss()
                                    userViewModel.saveAlbum(keyStr.substring(0, keyStr.length - 1))
                                } else if ((UserManager.getUser()?.albumSize ?: 0) != 0) {
                                    LoadingDialogHelper.dismiss()
                                    userViewModel.saveAlbum("")
                                    UserManager.getUser()?.let {
                                        it.albumSize = 0
                                        UserManager.saveUser(it)
                                    }
                                } else {
                                    ToastUtils.showToast("请至少选择一个图片或视频")
                                }
                            }
                        } catch (e: JSONException) {
                            // A parse failure dismisses the dialog, and that item keeps its blank
                            // key.
                            LoadingDialogHelper.dismiss()
                            ToastUtils.showToast(e.message ?: "json解析异常")
                            e.printStackTrace()
                        }
                    } else {
                        // A failed upload dismisses the dialog and shows the response info; the
                        // other puts are not cancelled.
                        LoadingDialogHelper.dismiss()
                        ToastUtils.showToast(info.toString())
                    }
                },
                UploadOptions(paramsMap, null, false, { key, percent ->
                    "$key: $percent"
                }, null)
            )
        }
    }

    private fun onMediaListChanged(mediaList: List<Media>) {
        // Replaces both the list and the adapter with the server album; modified is left as it
        // was.
        mediaAdapter?.clear()
        selectedMedia.clear()
        selectedMedia.addAll(mediaList)
        mediaAdapter?.addData(mediaList)
    }

    private fun initQiNiuComponents() {
        try {
            recorder = FileRecorder(uploadDir)
            val keyGen = IdentityKeyGenerator()

            // Uses HTTPS and the v2 resumable upload, sending up to four chunks at a time, with
            // progress recorded under uploadDir by IdentityKeyGenerator.
            val config = Configuration.Builder()
                .useHttps(true)
                .resumeUploadVersion(Configuration.RESUME_UPLOAD_VERSION_V2)  // 支持断点上传
                .useConcurrentResumeUpload(true)
                .concurrentTaskCount(4)
                .recorder(recorder, keyGen)
                .build()
            uploadManager = UploadManager(config)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Called after a successful save: shows the server message and closes the activity.
     */
    private fun showMsgAndFinish(msg: Msg) {
        ToastUtils.showToast(msg.msg.toString())
        finish()
    }


    /**
     * Dismisses the loading dialog that onSaveClicked showed before requesting a token, so an API
     * error does not leave it on screen.
     */
    private fun showUploadError(error: ApiException) {
        LoadingDialogHelper.dismiss()
        ToastUtils.showToast(error.message.toString())

    }

}
