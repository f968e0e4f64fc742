/*
 * Builds a share sheet that sends a HashTag to WeChat as a mini-program message. onCreate creates
 * the IWXAPI client and reads the tag from the arguments. onViewCreated hides the chat, image and
 * moment rows, shows the friend row, and makes a tap on it build a WXMiniProgramObject with a
 * thumbnail. sendToWeChat posts the request to a single chat, records the share through
 * ShareViewModel and closes the dialog.
 */
package app.share.dialog

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.base.BaseViewFragment
import app.core.viewmodel.EventViewModel
import app.util.BitmapCompressor
import app.util.ToastUtils
import app.viewmodel.ShareViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.model.HashTag
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import app.util.log.Logger2
import java.net.URLEncoder

class ShareHashTagDialog : BaseViewFragment() {

    private var hashTag: HashTag? = null
    private lateinit var api: IWXAPI

    /**
     * Assigned only inside getViewModel(). sendToWeChat reads it, so getViewModel() must have run
     * before any share tap, or the lateinit access throws.
     */
    private lateinit var stViewModel: ShareViewModel
    override fun getViewModel(): EventViewModel {
        stViewModel =  getViewModel(ShareViewModel::class.java)
        return stViewModel
    }

    /**
     * The API client is created here, before onViewCreated, because sendToWeChat in the click
     * handler needs the lateinit api to be initialised.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 通过 WXAPIFactory 类创建接口实例
        api = WXAPIFactory.createWXAPI(getContext2(), "YOUR_WECHAT_APP_ID", false);
        arguments?.let {
            hashTag = it.getParcelable("hash_tag")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_hash_tag_share, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This checks Fragment.tag, the tag given when the fragment was added, not hashTag. When
        // it is null, none of the views below are configured and no click listeners are set.
        if (tag != null) {
            requireView().findViewById<TextView>(R.id.title).text = "分享这个话题"
            requireView().findViewById<LinearLayout>(R.id.share_to_chat_layout).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.share_to_friend_layout).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.share_to_friend_layout).setOnClickListener {
                val myMiniProgram = WXMiniProgramObject()
                // 兼容低版本的网页链接
                myMiniProgram.webpageUrl = "https://app.example"
                // 正式版:0，测试版:1，体验版:2
                myMiniProgram.miniprogramType = 0
                // 小程序原始id
                myMiniProgram.userName = "YOUR_MINIPROGRAM_ID"
                myMiniProgram.withShareTicket = true

                /// 拼接参数解析
                val projectPath = "/pages/feelHashtag/feelHashtag?hashtagId=" + hashTag?.id + "&hashtagName=" + URLEncoder.encode(
                    hashTag?.name,
                    "UTF-8"
                ) + "&source=app"
                // Example: id 42 and name "a b" give
                // /pages/feelHashtag/feelHashtag?hashtagId=42&hashtagName=a+b&source=app, because
                // URLEncoder uses form encoding, which turns spaces into plus signs. The encode
                // call needs a non-null name.
                myMiniProgram.path = projectPath
                Logger2.log(projectPath)
                val msg = WXMediaMessage(myMiniProgram)
                msg.title = "同感话题：#${hashTag?.name}"// 小程序消息title
                msg.description = ""// 小程序消息desc
                // The thumbnail is always the bundled default_share_logo drawable, whatever the
                // tag.
                val bitmap = BitmapFactory.decodeResource(resources, R.drawable.default_share_logo)
                Logger2.log("获取到的图片宽度为${bitmap.width}, 高度为${bitmap.height}")
                val thumbData: ByteArray = BitmapCompressor.compressBelow128k(bitmap, false)

                // Integer division truncates, so a 100000-byte thumbnail is logged as 97KB.
                Logger2.log("压缩后图片的大小" + thumbData.size / 1024 + "KB ")
                msg.thumbData = thumbData// 小程序消息封面图片

                sendToWeChat(msg)
            }
            requireView().findViewById<LinearLayout>(R.id.create_image_layout).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.create_image_layout).setOnClickListener {
                dismiss()
                ToastUtils.showToast("下版本家")
            }
            requireView().findViewById<LinearLayout>(R.id.share_to_moment_layout).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.share_to_moment_layout).setOnClickListener {
                dismiss()
                ToastUtils.showToast("下版本家")
            }
            requireView().findViewById<TextView>(R.id.cancel_text)
                .setOnClickListener {
                    dismiss()
                }
        }
    }

    /**
     * Returns the type followed by the current epoch milliseconds. Two calls within the same
     * millisecond yield the same transaction string.
     */
    private fun buildTransaction(type: String): String {
        return type + System.currentTimeMillis()
    }


    /**
     * The request is sent first and the share is recorded afterwards with fixed labels. If no tag
     * was read, the !! on hashTag?.id throws after sendReq has already run, so dismiss() is not
     * reached.
     */
    private fun sendToWeChat(msg: WXMediaMessage) {
        val req = SendMessageToWX.Req()
        /// 创建任务流水号
        req.transaction = buildTransaction("miniProgram")
        req.message = msg
        // 微信好友
        req.scene = SendMessageToWX.Req.WXSceneSession
        api.sendReq(req)
        stViewModel.recordShare(hashTag?.id!!, "HASHTAG", "SHARE", "MINIPROGRAM", "WXCHAT")
        dismiss()
    }

    companion object {
        /**
         * Stores the tag under "hash_tag", the key onCreate reads. Here a missing entry leaves
         * hashTag null instead of throwing.
         */
        @JvmStatic
        fun newInstance(hashTag: HashTag): ShareHashTagDialog {
            val fragment = ShareHashTagDialog()
            val args = Bundle()
            args.putParcelable("hash_tag", hashTag)
            fragment.arguments = args
            return fragment
        }
    }
}
