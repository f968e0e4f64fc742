/*
 * Shows a chooser built from dialog_media_picker. Each of its two source buttons launches a picker
 * and then dismisses the dialog at once, so the picker's answer never comes back to this fragment.
 * The current selection comes in through the "medias" argument set by newInstance. It is read
 * lazily into selected, which sets the gallery's limit and is passed on to MomentImagesActivity.
 */
package com.fenlatro.simul.view.main.profile

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.base.BaseViewFragment
import app.util.GlideImageEngine
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Media
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType

/**
 * Where the cover album's new media come from: the phone's gallery (its result, request 188,
 * goes to the cover screen) or my moments' images (MomentImagesActivity, whose choice comes back
 * as SelectMediaEvent), for what is left of the nine places.
 */
class MediaPickerDialog : BaseViewFragment() {

    /**
     * Empty when the fragment was built without arguments, so the gallery then allows the full
     * MediaAdapter.MAX.
     */
    private val selected by lazy { arguments?.getParcelableArrayList<Media>("medias") ?: arrayListOf() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dialog_media_picker, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.gallery_button).setOnClickListener {
            PictureSelector.create(requireActivity())
                .openGallery(PictureMimeType.ofAll())
                .imageEngine(GlideImageEngine.getInstance())
                .maxSelectNum(MediaAdapter.MAX - selected.size)
                .isCompress(true)
                .forResult(REQUEST_GALLERY)
            dismiss()
        }
        view.findViewById<View>(R.id.moments_button).setOnClickListener {
            // The selection is copied into a Parcelable list so that it can travel as an intent
            // extra.
            startActivity(Intent(requireContext(), MomentImagesActivity::class.java).putParcelableArrayListExtra("medias", ArrayList<Parcelable>(selected)))
            dismiss()
        }
        view.findViewById<View>(R.id.cancel_button).setOnClickListener { dismiss() }
    }

    companion object {
        const val REQUEST_GALLERY = 188

        @JvmStatic
        fun newInstance(medias: List<Media>) = MediaPickerDialog().apply {
            // Stored under the same "medias" key that selected reads back.
            arguments = Bundle().apply { putParcelableArrayList("medias", ArrayList<Parcelable>(medias)) }
        }
    }
}
