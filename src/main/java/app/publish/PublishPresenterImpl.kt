/*
 * Publishes a post, with or without media files. Without media, the public publish methods build a
 * JSON body and send it at once. With media, uploadMedia first fetches an upload token. It then
 * uploads the files one at a time through the Qiniu UploadManager. Each completion handler removes
 * the finished file from the head of mediaList and starts the next upload. Only when the list is
 * empty does it send one JSON body that carries the comma-joined keys. Completion handlers share
 * the uploadedKeys buffer and lastKey. The view stays attached from construction until onDestroy
 * sets it to null, and every UI call goes through view?. so callbacks that arrive later leave the
 * UI alone.
 */
package app.publish

import android.text.TextUtils
import app.event.MediaUploadProgressEvent
import app.storage.LoginAccountPrefs
import app.util.ApiClient
import app.common.arch.mvvm.ApiException
import app.util.FileUtils
import app.util.Observer
import app.util.ResultObserver
import app.repository.JsonMedia
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.qiniu.android.http.ResponseInfo
import com.qiniu.android.storage.Configuration
import com.qiniu.android.storage.FileRecorder
import com.qiniu.android.storage.KeyGenerator
import com.qiniu.android.storage.Recorder
import com.qiniu.android.storage.UpCompletionHandler
import com.qiniu.android.storage.UpProgressHandler
import com.qiniu.android.storage.UploadManager
import com.qiniu.android.storage.UploadOptions
import com.fenlatro.simul.SimulApp
import com.fenlatro.simul.model.Artist
import com.fenlatro.simul.model.DataWrapper
import com.fenlatro.simul.model.Link
import com.fenlatro.simul.model.Moment
import com.fenlatro.simul.model.PublishConfigParam
import com.fenlatro.simul.model.QiNiuToken
import com.orhanobut.logger.Logger
import com.shuyu.textutillib.model.TopicModel
import org.greenrobot.eventbus.EventBus
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * The constructor wires the view and builds the upload machinery once. Its fields are then shared
 * by every uploadMedia run and every completion handler created for that run.
 */
class PublishPresenterImpl(view: PublishView) : PublishPresenter {
    /**
     * This is nullable because onDestroy clears it. Callbacks that arrive afterwards still run,
     * but their view calls do nothing.
     */
    private var view: PublishView?
    private var recorder: Recorder? = null
    /**
     * The configuration uses HTTPS and concurrent resumable upload with 4 tasks, and carries the
     * recorder and key generator. It is kept so uploadManager can be rebuilt from it in
     * uploadMedia.
     */
    private val configuration: Configuration
    /**
     * It is assigned first in init because the configuration builder below reads it.
     */
    private var keyGenerator: KeyGenerator
    /**
     * This is a nullable var so uploadMedia can recreate it from configuration when it is null.
     * Later calls dereference it with !!.
     */
    private var uploadManager: UploadManager?
    private val params: HashMap<String, String>
    /**
     * This is a single stateless handler shared by every upload started by this presenter.
     */
    private val progressHandler: UpProgressHandler
    /**
     * These options are built once and passed to every put call, both the first upload and each
     * chained one.
     */
    private val uploadOptions: UploadOptions

    /**
     * The buffer collects the comma-separated keys for one publish run and is cleared at the start
     * of uploadMedia. For three files it becomes "k1", then "k1,", then "k1,k2,", and finally
     * "k1,k2,k3". No comma follows the last key because the separator is appended only while files
     * remain.
     */
    private val uploadedKeys = StringBuilder()
    /**
     * Holds the key read from the data.key field of the latest successful upload response. It is
     * overwritten on each success.
     */
    private var lastKey: String? = null

    /**
     * This cache subdirectory is handed to FileRecorder so the SDK can keep resume records for
     * interrupted uploads.
     */
    private val recordDir = FileUtils.getCacheSubDir(SimulApp.appContext, "qn_upload_file")

    /**
     * Order matters here: the key generator and recorder must exist before the configuration is
     * built, and the configuration must exist before the UploadManager.
     */
    init {
        keyGenerator = IdentityKeyGenerator

        try {
            // An IOException here leaves recorder null.
            recorder = FileRecorder(recordDir)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // the recorder is created above, so the configuration receives it
        configuration = Configuration.Builder()
            .useHttps(true)
            .useConcurrentResumeUpload(true)
            .concurrentTaskCount(4)
            .recorder(recorder, keyGenerator)
            .build()


        // 重用uploadManager。一般地，只需要创建一个uploadManager对象

        uploadManager = UploadManager(configuration)
        // The map starts empty. uploadMedia later puts the x:uid entry into this same map object,
        // the one handed to uploadOptions below.
        params = HashMap()


        progressHandler = ProgressLogger

        // Only params and progressHandler are supplied. The remaining constructor arguments are
        // null or false.
        uploadOptions = UploadOptions(params, null, false, progressHandler, null)

        // The view is stored before setPresenter is called, so the presenter already holds its
        // view when the view receives it.
        this.view = view
        // The view gets its presenter after the recorder is created.
        this.view?.setPresenter(this)
    }

    /**
     * Returns the upload key unchanged and ignores the file. The record identity is therefore the
     * key passed to put, and uploadMedia makes that a fresh UUID for every file.
     */
    object IdentityKeyGenerator : KeyGenerator {
        override fun gen(key: String?, file: File?): String? {
            return key
        }
    }

    /**
     * Turns each progress tick into a MediaUploadProgressEvent on the default EventBus. The
     * event's first argument is -1 and its text is a percentage. The upload key is not forwarded,
     * so listeners cannot tell which file the tick belongs to.
     */
    object ProgressLogger : UpProgressHandler {
        override fun progress(key: String, percent: Double) {
            val message = "$key: $percent"
            // The fraction is scaled and truncated, not rounded. For example, percent 0.457 gives
            // 45.7, which becomes 45, and 0.999 shows as 99.
            EventBus.getDefault().post(
                    MediaUploadProgressEvent(
                        -1,
                        "上传进度:" + (percent * 100).toInt() + "%",
                        null
                    )
                )
        }
    }


    /**
     * 发布媒体
     * @param type String? 发帖类型
     * @param activityId String? 活动ID
     * @param content String? 内容
     * @param hashtags List<TopicModel>? 标签
     * @param zenvanex String? 表情
     * @param mediaList MutableList<LocalMedia>? 媒体文件列表
     * @param artists List<Artist>? 艺人集合
     * @param links List<Link>? 关联集合
     */
    fun uploadMedia(
        type: String?,
        activityId: String?,
        content: String?,
        hashtags: List<TopicModel>?,
        zenvanex: String?,
        mediaList: MutableList<LocalMedia>?,
        artists: List<Artist>?,
        links: List<Link>?
    ) {
        // The buffer is reset before the token request, so keys from an earlier run cannot leak
        // into this post.
        uploadedKeys.setLength(0)
        // One token is fetched per publish run. The first upload reads it from the response, and
        // createCompletionHandler passes the same token string to every chained upload.
        ApiClient.getQiNiuToken(ResultObserver(object : Observer<DataWrapper<QiNiuToken>> {

            // If the token request fails, nothing is uploaded. Loading is cleared and the error is
            // shown.
            override fun onFailure(e: ApiException) {
                view?.setLoading(false)
                view?.showOptions(e)
            }

            override fun onNext(dataWrapper: DataWrapper<QiNiuToken>) {
                val qiNiuToken = dataWrapper.data
                // With no logged-in user, the x:uid value becomes the empty string rather than
                // being omitted.
                val uid = LoginAccountPrefs.getUser()?.id ?: ""
                params["x:uid"] = uid

                // 自定义key
                if (mediaList != null && mediaList.isNotEmpty()) {
                    // Only the head of the list is uploaded here. The remaining files are started
                    // one by one from the completion handler after it removes the finished head.
                    val media = mediaList[0]
                    // The first file's MIME type is captured once and passed down the chain. It
                    // alone decides whether the final body gets type IMAGE or VIDEO, even if later
                    // files differ.
                    val mimeType = media.mimeType
                    // This guard rebuilds the manager from the shared configuration when the field
                    // is null.
                    if (uploadManager == null) {
                        uploadManager = UploadManager(configuration)
                    }
                    // This try catches exceptions thrown synchronously while starting the upload,
                    // including a null token hitting the !! below. Failures reported later by the
                    // SDK arrive in the completion handler instead.
                    try {
                        Logger.d("path：" + media.path)
                        Logger.d("compressPath：" + media.compressPath)
                        Logger.d("androidQToPath：" + media.androidQToPath)
                        Logger.d("realPath：" + media.realPath)
                        // Paths are tried in the order androidQToPath, realPath, compressPath,
                        // path, and the first non-empty one wins. For example, if androidQToPath
                        // is empty and realPath is "/sdcard/a.jpg", realPath is uploaded even when
                        // compressPath is set.
                        if (!TextUtils.isEmpty(media.androidQToPath)) {
                            // The key is a random UUID with its hyphens removed, so it is 32 hex
                            // characters. The completion handler later reads the key from the
                            // server response, not from this value.
                            uploadManager!!.put(
                                media.androidQToPath,
                                UUID.randomUUID().toString().replace("-", ""),
                                qiNiuToken!!.uploadToken,
                                createCompletionHandler(
                                    type,
                                    mimeType,
                                    activityId,
                                    content,
                                    hashtags,
                                    zenvanex,
                                    mediaList,
                                    artists,
                                    qiNiuToken.uploadToken,
                                    links
                                ),
                                uploadOptions
                            )
                        } else if (!TextUtils.isEmpty(media.realPath)) {
                            uploadManager!!.put(
                                media.realPath,
                                UUID.randomUUID().toString().replace("-", ""),
                                qiNiuToken!!.uploadToken,
                                createCompletionHandler(
                                    type,
                                    mimeType,
                                    activityId,
                                    content,
                                    hashtags,
                                    zenvanex,
                                    mediaList,
                                    artists,
                                    qiNiuToken.uploadToken,
                                    links
                                ),
                                uploadOptions
                            )
                        } else if (!TextUtils.isEmpty(media.compressPath)) {
                            uploadManager!!.put(
                                media.compressPath,
                                UUID.randomUUID().toString().replace("-", ""),
                                qiNiuToken!!.uploadToken,
                                createCompletionHandler(
                                    type,
                                    mimeType,
                                    activityId,
                                    content,
                                    hashtags,
                                    zenvanex,
                                    mediaList,
                                    artists,
                                    qiNiuToken.uploadToken,
                                    links
                                ),
                                uploadOptions
                            )
                        } else if (!TextUtils.isEmpty(media.path)) {
                            uploadManager!!.put(
                                media.path,
                                UUID.randomUUID().toString().replace("-", ""),
                                qiNiuToken!!.uploadToken,
                                createCompletionHandler(
                                    type,
                                    mimeType,
                                    activityId,
                                    content,
                                    hashtags,
                                    zenvanex,
                                    mediaList,
                                    artists,
                                    qiNiuToken.uploadToken,
                                    links
                                ),
                                uploadOptions
                            )
                        } else {
                            // None of the four paths is set. The run stops before any upload, and
                            // mediaList is left unchanged.
                            view?.setLoading(false)
                            view?.showOptions(ApiException("文件路径不存在"))
                        }
                    } catch (e: Exception) {
                        // Any exception ends the run here. Loading is cleared and the exception
                        // message is wrapped for the view.
                        e.printStackTrace()
                        view?.setLoading(false)
                        view?.showOptions(ApiException(e.message))
                    }
                }
            }

            // Loading is not cleared here. For a successful run it is cleared later by
            // createMoment or updateMoment.
            override fun onComplete() {

            }
        }))
    }

    /**
     * Builds the callback for one upload, capturing every publish argument plus the shared token.
     * Each success either sends the final body or starts the next upload with a new handler built
     * from the same arguments, so a list of n files runs as a chain of n handlers.
     */
    private fun createCompletionHandler(
        type: String?,
        mimeType: String,
        activityId: String?,
        content: String?,
        hashtags: List<TopicModel>?,
        zenvanex: String?,
        mediaList: MutableList<LocalMedia>,
        artists: List<Artist>?,
        uploadToken: String?,
        links: List<Link>?
    ): UpCompletionHandler {
        return object : UpCompletionHandler {
            /**
             * Runs once per finished upload, whether it succeeded or failed. Failure takes the
             * final else branch.
             */
            override fun complete(key: String, info: ResponseInfo, response: JSONObject) {
                val message = "$key,\r\n $info,\r\n $response"
                if (info.isOK) {
                    val tip = "上传七牛成功:$response"
                    try {
                        // A successful response must contain a data object with a string key. If
                        // it does not, a JSONException is thrown and the catch below stops the
                        // chain.
                        lastKey = response.getJSONObject("data").getString("key")
                        val tipKey = "上传文件key$lastKey"
                        uploadedKeys.append(lastKey)
                        // Index 0 is the file that just finished, since each upload always takes
                        // the head. This mutates the caller's list, which shrinks by one per
                        // success.
                        mediaList.removeAt(0)
                        // The list is now drained, so this is the last upload. The body is built
                        // from the captured arguments and the accumulated keys.
                        if (mediaList.size <= 0) {
                            val doneTip = "循环上传完毕:$uploadedKeys"
                            val jsonObject = JSONObject()
                            jsonObject.put("activityId", activityId)
                            // Empty content and zenvanex are left out, while activityId is always
                            // put.
                            if (!TextUtils.isEmpty(content)) {
                                jsonObject.put("content", content)
                            }
                            if (!TextUtils.isEmpty(zenvanex)) {
                                jsonObject.put("zenvanex", zenvanex)
                            }
                            // Because the buffer holds at least the key just appended, keys is
                            // present in every body sent from this branch.
                            if (!TextUtils.isEmpty(uploadedKeys.toString())) {
                                jsonObject.put("keys", uploadedKeys.toString())
                            }
                            if (hashtags != null && hashtags.isNotEmpty()) {
                                val jsonArray = JSONArray()
                                for (hashtag in hashtags) {
                                    val jsonObject1 = JSONObject()
                                    jsonObject1.put("id", hashtag.topicId)
                                    jsonObject1.put("name", hashtag.topicName)
                                    jsonArray.put(jsonObject1)
                                }
                                jsonObject.put("hashtags", jsonArray)
                            }
                            if (artists != null && artists.isNotEmpty()) {
                                val jsonArray = JSONArray()
                                for (artist in artists) {
                                    jsonArray.put(artist.id)
                                }
                                jsonObject.put("artistIds", jsonArray)
                            }
                            if (links != null && links.isNotEmpty()) {
                                val jsonArray = JSONArray()
                                for (link in links) {
                                    val jsonObject1 = JSONObject()
                                    jsonObject1.put("id", link.id)
                                    jsonArray.put(jsonObject1)
                                }
                                jsonObject.put("links", jsonArray)
                            }
                            // The value PictureMimeType derives from the first file's MIME type
                            // decides the post type: 1 gives IMAGE, 2 gives VIDEO. Any other value
                            // leaves the type field out.
                            if (PictureMimeType.getMimeType(mimeType) == 1) {
                                // 图片
                                jsonObject.put("type", "IMAGE")
                            } else if (PictureMimeType.getMimeType(mimeType) == 2) {
                                // 视频
                                jsonObject.put("type", "VIDEO")
                            }
                            // FEELING, set by publishWithArtists, goes to createMoment, and POST,
                            // set by publishWithLinks, goes to updateMoment. Any other type value
                            // sends nothing, and loading stays on.
                            when (type) {
                                "FEELING" -> {
                                    val jsonStr = jsonObject.toString()
                                    createMoment(jsonStr)
                                }
                                "POST" -> {
                                    val jsonStr = jsonObject.toString()
                                    updateMoment(jsonStr)
                                }
                            }
                            // The return keeps control from falling through to the next-upload
                            // block below once the final body has been sent.
                            return
                        } else {
                            // Files remain, so the separator is appended now. The next key then
                            // follows it directly.
                            uploadedKeys.append(",")
                            uploadedKeys.toString()
                            Logger.d(
                                "media_size - >" + mediaList.size
                            )
                        }
                    } catch (e: JSONException) {
                        // Any JSON failure, whether reading the response or building the body,
                        // ends the chain. Loading is cleared, the message is shown, and remaining
                        // files are not uploaded.
                        e.printStackTrace()
                        view?.setLoading(false)
                        view?.showOptions(ApiException(e.localizedMessage))
                        return
                    }
                    // Starts the upload of the new head. It uses the same path priority as
                    // uploadMedia, the same token and options, and a fresh handler with identical
                    // captured arguments.
                    try {
                        Logger.d("path：" + mediaList[0].path)
                        Logger.d("compressPath：" + mediaList[0].compressPath)
                        Logger.d("androidQToPath：" + mediaList[0].androidQToPath)
                        Logger.d("realPath：" + mediaList[0].realPath)

                        if (!TextUtils.isEmpty(mediaList[0].androidQToPath)) {
                            // The token here is the nullable parameter passed through as-is,
                            // unlike the first upload, which dereferences it with !!.
                            uploadManager!!.put(
                                mediaList[0].androidQToPath,
                                UUID.randomUUID().toString().replace("-", ""),
                                uploadToken,
                                createCompletionHandler(
                                    type,
                                    mimeType,
                                    activityId,
                                    content,
                                    hashtags,
                                    zenvanex,
                                    mediaList,
                                    artists,
                                    uploadToken,
                                    links
                                ),
                                uploadOptions
                            )
                        } else if (!TextUtils.isEmpty(mediaList[0].realPath)) {
                            uploadManager!!.put(
                                mediaList[0].realPath,
                                UUID.randomUUID().toString().replace("-", ""),
                                uploadToken,
                                createCompletionHandler(
                                    type,
                                    mimeType,
                                    activityId,
                                    content,
                                    hashtags,
                                    zenvanex,
                                    mediaList,
                                    artists,
                                    uploadToken,
                                    links
                                ),
                                uploadOptions
                            )
                        } else if (!TextUtils.isEmpty(mediaList[0].compressPath)) {
                            uploadManager!!.put(
                                mediaList[0].compressPath,
                                UUID.randomUUID().toString().replace("-", ""),
                                uploadToken,
                                createCompletionHandler(
                                    type,
                                    mimeType,
                                    activityId,
                                    content,
                                    hashtags,
                                    zenvanex,
                                    mediaList,
                                    artists,
                                    uploadToken,
                                    links
                                ),
                                uploadOptions
                            )
                        } else if (!TextUtils.isEmpty(mediaList[0].path)) {
                            uploadManager!!.put(
                                mediaList[0].path,
                                UUID.randomUUID().toString().replace("-", ""),
                                uploadToken,
                                createCompletionHandler(
                                    type,
                                    mimeType,
                                    activityId,
                                    content,
                                    hashtags,
                                    zenvanex,
                                    mediaList,
                                    artists,
                                    uploadToken,
                                    links
                                ),
                                uploadOptions
                            )
                        } else {
                            // The next file has no usable path. The chain stops with keys already
                            // appended in uploadedKeys, but nothing is published.
                            view?.setLoading(false)
                            view?.showOptions(ApiException("文件路径不存在"))
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        view?.setLoading(false)
                        view?.showOptions(ApiException(e.localizedMessage))
                    }
                } else {
                    // The SDK reported a failed upload. The chain stops, no body is sent, and the
                    // ResponseInfo text is included in the shown message.
                    view?.setLoading(false)
                    view?.showOptions(ApiException("上传七牛失败:$info"))
                    val tip = "上传七牛失败:$info"
                }
            }
        }
    }

    /**
     * Loading is switched on first in both paths. With no media, the TEXT body goes straight to
     * createMoment. With media, uploadMedia runs with type FEELING and null links, so the final
     * body carries artistIds but no links.
     */
    override fun publishWithArtists(
        activityId: String,
        content: String?,
        hashtags: List<TopicModel>?,
        zenvanex: String?,
        mediaList: MutableList<LocalMedia>?,
        artists: List<Artist>?
    ) {
        view?.setLoading(true)
        if (mediaList == null || mediaList.isEmpty()) {
            try {
                val jsonObject = JSONObject()
                jsonObject.put("activityId", activityId)
                if (!TextUtils.isEmpty(zenvanex)) {
                    jsonObject.put("zenvanex", zenvanex)
                }
                if (!TextUtils.isEmpty(content)) {
                    jsonObject.put("content", content)
                }
                // Each hashtag becomes {"id": topicId, "name": topicName}.
                if (hashtags != null && hashtags.isNotEmpty()) {
                    val jsonArray = JSONArray()
                    for (hashtag in hashtags) {
                        val jsonObject1 = JSONObject()
                        jsonObject1.put("id", hashtag.topicId)
                        jsonObject1.put("name", hashtag.topicName)
                        jsonArray.put(jsonObject1)
                    }
                    jsonObject.put("hashtags", jsonArray)
                }
                if (artists != null && artists.isNotEmpty()) {
                    val jsonArray = JSONArray()
                    for (artist in artists) {
                        jsonArray.put(artist.id)
                    }
                    jsonObject.put("artistIds", jsonArray)
                }
                // The type is fixed to TEXT here, since this path is only taken when there is no
                // media.
                jsonObject.put("type", "TEXT")
                val jsonStr = jsonObject.toString()
                createMoment(jsonStr)
            } catch (e: JSONException) {
                // The exception is only printed, so on this path loading is not switched off and
                // the view gets no message.
                e.printStackTrace()
            }
        } else {
            uploadMedia(
                "FEELING",
                activityId,
                content,
                hashtags,
                zenvanex,
                mediaList,
                artists,
                null
            )
        }
    }

    /**
     * This mirrors publishWithArtists but carries links instead of artists. The TEXT body goes to
     * updateMoment, and media runs use type POST. activityId may be null here.
     */
    override fun publishWithLinks(
        activityId: String?,
        content: String?,
        hashtags: List<TopicModel>?,
        zenvanex: String?,
        mediaList: MutableList<LocalMedia>?,
        links: List<Link>?
    ) {
        view?.setLoading(true)
        // A null or empty list takes the TEXT path.
        if (mediaList == null || mediaList.isEmpty()) {
            try {
                val jsonObject = JSONObject()
                // With the org.json put, a null activityId removes the name, so the body then has
                // no activityId field.
                jsonObject.put("activityId", activityId)
                if (!TextUtils.isEmpty(zenvanex)) {
                    jsonObject.put("zenvanex", zenvanex)
                }
                if (!TextUtils.isEmpty(content)) {
                    jsonObject.put("content", content)
                }
                if (hashtags != null && hashtags.isNotEmpty()) {
                    val jsonArray = JSONArray()
                    for (hashtag in hashtags) {
                        val jsonObject1 = JSONObject()
                        jsonObject1.put("id", hashtag.topicId)
                        jsonObject1.put("name", hashtag.topicName)
                        jsonArray.put(jsonObject1)
                    }
                    jsonObject.put("hashtags", jsonArray)
                }

                jsonObject.put("type", "TEXT")

                if (links != null && links.isNotEmpty()) {
                    val jsonArray = JSONArray()
                    for (link in links) {
                        val jsonObject1 = JSONObject()
                        // Each link becomes an object holding only its id, unlike artists, which
                        // are sent as a plain array of ids.
                        jsonObject1.put("id", link.id)
                        jsonArray.put(jsonObject1)
                    }
                    jsonObject.put("links", jsonArray)
                }
                val jsonStr = jsonObject.toString()
                updateMoment(jsonStr)
            } catch (e: JSONException) {
                // As in publishWithArtists, this failure is only printed, and loading stays on.
                e.printStackTrace()

            }
        } else {
            uploadMedia(
                "POST",
                activityId,
                content,
                hashtags,
                zenvanex,
                mediaList,
                null,
                links
            )
        }
    }

    // 获取发布配置
    override fun showMessage(activityId: String) {


        // Fetches the publish configuration for the given activityId and hands it to showConfig. A
        // response with null data is ignored. This method never changes the loading state.
        ApiClient.getPublishConfig(ResultObserver(object : Observer<DataWrapper<PublishConfigParam>> {

            override fun onFailure(e: ApiException) {
                view?.showOptions(e)
            }

            override fun onNext(dataWrapper: DataWrapper<PublishConfigParam>) {
                val publishConfigParam = dataWrapper.data
                publishConfigParam?.let { view?.showConfig(it) }
            }

            override fun onComplete() {

            }
        }), activityId)

    }

    /**
     * 创建发布动态
     * @param jsonStr String
     */
    private fun createMoment(jsonStr: String) {

        // Before the request starts, a progress event with -1 is posted so progress listeners show
        // a publishing message. updateMoment posts no such event.
        EventBus.getDefault().post(MediaUploadProgressEvent(-1, "正在发布...", null))

        // The JSON text is sent as the request body with the media type from JsonMedia.
        val body = jsonStr.toRequestBody(JsonMedia.jsonMediaType)
        ApiClient.createMoment(ResultObserver(object : Observer<DataWrapper<Moment>> {

            // Errors arrive here. They are shown, and loading is cleared.
            override fun onFailure(e: ApiException) {
                view?.setLoading(false)
                view?.showOptions(e)
            }

            // A null moment in the response is skipped, so showMoment only ever receives a
            // non-null value.
            override fun onNext(dataWrapper: DataWrapper<Moment>) {
                val publishConfigParam = dataWrapper.data
                publishConfigParam?.let { view?.showMoment(it) }
            }

            // Loading is cleared on completion, which covers the success path. onFailure clears it
            // on errors.
            override fun onComplete() {
                view?.setLoading(false)
            }
        }), body)
    }

    /**
     * 更新动态
     * @param jsonStr String
     */
    private fun updateMoment(jsonStr: String) {
        // This builds the body the same way as createMoment but sends it through
        // ApiClient.createPost.
        val body = jsonStr.toRequestBody(JsonMedia.jsonMediaType)
        ApiClient.createPost(ResultObserver(object : Observer<DataWrapper<Moment>> {

            override fun onFailure(e: ApiException) {
                view?.setLoading(false)
                view?.showOptions(e)
            }

            // This is handled like createMoment: non-null data goes to showMoment.
            override fun onNext(dataWrapper: DataWrapper<Moment>) {
                val publishConfigParam = dataWrapper.data
                publishConfigParam?.let { view?.showMoment(it) }
            }

            override fun onComplete() {
                view?.setLoading(false)
            }
        }), body)
    }


    /**
     * Only the view reference is dropped. Running uploads and requests are not cancelled here, so
     * their callbacks still run, but any view calls they make now do nothing.
     */
    override fun onDestroy() {
        this.view = null
    }
}
