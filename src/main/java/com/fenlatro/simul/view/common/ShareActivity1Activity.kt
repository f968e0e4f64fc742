/*
 * Shows a share image for an activity that is already stored on disk, and lets the user send it to
 * a WeChat chat or timeline, or copy it into the system gallery. The file path is built from
 * external storage and the activity id; this screen only reads that file, and the share and save
 * actions both reuse the same path. Sharing wraps the path in a WeChat image message, sends it,
 * posts ActivitySharedEvent and finishes. This activity also subscribes to that event through
 * EventBus, registered in onCreate and unregistered in onDestroy, so any share event posted while
 * it is open closes it too.
 */
package com.fenlatro.simul.view.common

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.ActivityDetail
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.orhanobut.logger.Logger
import com.squareup.picasso.MemoryPolicy
import org.greenrobot.eventbus.EventBus
import com.squareup.picasso.Picasso
import java.io.File
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.event.ActivitySharedEvent
import app.util.ToastUtils

class ShareActivity1Activity : BaseActivity() {
    private var activityDetail: ActivityDetail? = null
    private lateinit var api: IWXAPI
    private var imagePath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_image)
        // Paired with unregister in onDestroy; without it, activitySharedEvent would never be
        // called.
        EventBus.getDefault().register(this)
        // Asked at startup and again on every save tap; the request returns at once, so the code
        // after it runs before the user answers.
        requestStoragePermission()
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false)
        activityDetail = intent.getParcelableExtra("activity_detail")
        if (activityDetail != null) {
            // For an activity id of 42, this gives the external storage root followed by
            // /simul/42.jpg.
            imagePath =
                Environment.getExternalStorageDirectory().toString() + "/simul/" + activityDetail?.activity?.id + ".jpg"
            Logger.d(imagePath!!)
            val request = Picasso.get().load("file://$imagePath")
            // Skips Picasso's memory cache, so a new file written at the same path is read again
            // instead of an older cached bitmap.
            request.memoryPolicy(MemoryPolicy.NO_CACHE)
            request.into(findViewById<ImageView>(R.id.share_image))
        } else {
            ToastUtils.showToast("活动信息缺失")
        }

        // Three actions stay visible: friend (chat scene), save and moment (timeline scene).
        findViewById<LinearLayout>(R.id.share_to_chat_layout).run {
            visibility = View.GONE
        }
        findViewById<LinearLayout>(R.id.share_to_friend_layout).run {
            visibility = View.VISIBLE
            setOnClickListener {
                if (activityDetail != null) {
                    sendImageMessage(true)
                } else {
                    ToastUtils.showToast("分享参数缺失")
                }
            }
        }
        findViewById<LinearLayout>(R.id.save_image_layout).run {
            visibility = View.VISIBLE
            setOnClickListener {
                requestStoragePermission()
                // imagePath is set only when activity_detail was present; otherwise nothing is
                // saved.
                val path = imagePath
                // Short-circuits to false when no path was set; insertImage returning null or
                // throwing also counts as a failure.
                val saved = path != null && try {
                    MediaStore.Images.Media.insertImage(
                        contentResolver, File(path)
                            .absolutePath, File(path).name, "分享图片"
                    ) != null
                } catch (e: Exception) {
                    false
                }

                if (saved) ToastUtils.showToast("已保存到本地相册") else ToastUtils.showToast("保存失败")
            }
        }
        findViewById<LinearLayout>(R.id.share_to_moment_layout).run {
            visibility = View.VISIBLE
            setOnClickListener {
                if (activityDetail != null) {
                    sendImageMessage(false)
                } else {
                    ToastUtils.showToast("分享参数缺失")
                }
            }
        }
        findViewById<TextView>(R.id.cancel).setOnClickListener { finish() }
    }

    override fun onDestroy() {
        super.onDestroy()
        activityDetail = null
        EventBus.getDefault().unregister(this)
    }

    /**
     * Appends the current epoch milliseconds to the type, so two sends within the same millisecond
     * get the same tag.
     */
    private fun buildTransaction(type: String): String {
        return type + System.currentTimeMillis()
    }

    private fun sendMessage(wxMediaMessage: WXMediaMessage, isSceneSession: Boolean) {
        val req = SendMessageToWX.Req()
        req.transaction = buildTransaction("img")
        req.message = wxMediaMessage
        // true selects a one-to-one chat, false the timeline.
        req.scene = if (isSceneSession) SendMessageToWX.Req.WXSceneSession else SendMessageToWX.Req.WXSceneTimeline
        api.sendReq(req)
        // Posted right after sendReq, without waiting for any WeChat result; this activity's own
        // subscriber also receives it and finishes.
        EventBus.getDefault().post(ActivitySharedEvent(0, null))
        finish()
    }

    // 分享图片
    private fun sendImageMessage(isSceneSession: Boolean) {
        val imageObject = WXImageObject()
        // Only reached when activityDetail is non-null, so imagePath has already been set from it.
        imageObject.imagePath = imagePath
        val wxMediaMessage = WXMediaMessage()
        wxMediaMessage.mediaObject = imageObject
        sendMessage(wxMediaMessage, isSceneSession)
    }

    /**
     * Any ActivitySharedEvent posted while this activity is registered closes it, whichever screen
     * sent it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun activitySharedEvent(event: ActivitySharedEvent) {
        finish()
    }

    // 保存图片前申请存储权限
    private fun requestStoragePermission() {
        // Uses request code 1; the prompt appears only while the write permission is not yet
        // granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
        }
    }
}
