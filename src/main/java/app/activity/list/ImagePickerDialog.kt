/*
 * Offers a choice of background source for the user whose id comes in the arguments: a gallery
 * pick, a random background, or cancel. The gallery option is shown only when the logged-in
 * account's entityId equals that id. It launches PictureSelector for one image, and the result
 * comes back through onActivityResult. Both the gallery and random paths post a BgSelectEvent with
 * code 0 on the default EventBus and then dismiss; the random path sends a null path. newInstance
 * stores the id under the "id" key that onCreate reads back.
 */
package app.activity.list

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import app.base.BaseViewFragment
import app.event.BgSelectEvent
import app.storage.LoginAccountPrefs
import app.util.GlideImageEngine
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.fenlatro.simul.R
import org.greenrobot.eventbus.EventBus

class ImagePickerDialog : BaseViewFragment() {

    /**
     * Null when the fragment was created without arguments.
     */
    private var userId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = arguments
        if (arguments != null) {
            userId = arguments.getString("id");
        }
    }

    /**
     * Only a successful result for CHOOSE_REQUEST is handled; a cancelled pick does nothing and
     * the dialog stays open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                PictureConfig.CHOOSE_REQUEST -> {

                    // Single selection mode yields at most one entry, so only index 0 is read; an
                    // empty list would throw.
                    val selectList = PictureSelector.obtainMultipleResult(data)
                    // Path priority is androidQToPath, then compressPath, then path: an item with
                    // no androidQToPath but both other paths sends compressPath.
                    if (!TextUtils.isEmpty(selectList[0].androidQToPath)) {
                        EventBus.getDefault().post(BgSelectEvent(0, selectList[0].androidQToPath))
                        dismiss()
                    } else if (!TextUtils.isEmpty(selectList[0].path)) {
                        val bgPath = if (!TextUtils.isEmpty(selectList[0].compressPath)) selectList[0].compressPath else selectList[0].path
                        EventBus.getDefault().post(BgSelectEvent(0, bgPath))
                        dismiss()
                    } else {
                        // When no usable path exists, the selection list is shown as a toast and
                        // the dialog stays open.
                        Toast.makeText(getContext2(), selectList.toString(), Toast.LENGTH_SHORT).show()
                    }

                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_image_picker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A null account compares its entityId as null, so it matches only when userId is also
        // null.
        val account = LoginAccountPrefs.getUser()
        // Only the owner may pick an image from the gallery
        if (account?.entityId != userId) {
            requireView().findViewById<TextView>(R.id.gallery_select).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.gallery_select)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {

                        // The pick is returned to this fragment under
                        // PictureConfig.CHOOSE_REQUEST, the same code onActivityResult matches.
                        // Compression is on, which is why compressPath is preferred there.
                        PictureSelector.create(this@ImagePickerDialog)
                            .openGallery(PictureMimeType.ofImage()) //全部.PictureMimeType.ofAll()、图片.ofImage()、视频.ofVideo()、音频.ofAudio()
                            .imageEngine(GlideImageEngine.getInstance())
                            .isUseCustomCamera(false) //是否使用自定义相机
                            .isAndroidQTransform(false)
                            .imageSpanCount(4)
                            .selectionMode(PictureConfig.SINGLE)
                            .isReturnEmpty(false) //是否可空
                            .isNotPreviewDownload(true)
                            .isPreviewImage(true)
                            .isCamera(false)
                            .isZoomAnim(true)
                            .isEnableCrop(false)// 是否裁剪
                            .isCompress(true)
                            .freeStyleCropEnabled(true) // 裁剪框是否可拖拽
                            .isPreviewEggs(true)
                            .minimumCompressSize(300) // 小于300kb不压缩
                            .rotateEnabled(true) // 裁剪是否可旋转图片
                            .scaleEnabled(true)
                            .isDragFrame(true)
                            .forResult(PictureConfig.CHOOSE_REQUEST)
                    }
                })

        }

        requireView().findViewById<TextView>(R.id.random_select)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The cast gives the null a String? type for the constructor call.
                    EventBus.getDefault().post(BgSelectEvent(0, null as String?))
                    dismiss()
                }
            })
        // Cancel dismisses without posting any event.
        requireView().findViewById<TextView>(R.id.cancel)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    dismiss()
                }
            })
    }

    companion object Factory {

        /**
         * JvmStatic lets Java callers use newInstance as a static method of the class.
         */
        @JvmStatic
        fun newInstance(id: String): ImagePickerDialog {
            val fragment = ImagePickerDialog()
            val args = Bundle()
            // The "id" key must match the one onCreate reads, or userId stays null.
            args.putString("id", id)
            fragment.arguments = args
            return fragment
        }
    }
}
