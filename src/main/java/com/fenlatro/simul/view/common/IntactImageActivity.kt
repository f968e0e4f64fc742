/*
 * Shows one image from the image_url extra in a zoomable PhotoView loaded by Picasso, and closes
 * when the image or the back icon is tapped.
 */
package com.fenlatro.simul.view.common

import android.os.Bundle
import android.widget.ImageView
import com.github.chrisbanes.photoview.PhotoView
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.squareup.picasso.Picasso
import app.util.ToastUtils

class IntactImageActivity : BaseActivity() {
    private var imageUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intact_image)

        this.imageUrl = intent.getStringExtra("image_url")

        // A null, empty or whitespace-only URL only shows a toast; the view stays empty but still
        // closes when tapped.
        if (imageUrl?.trim().isNullOrBlank()) {
            ToastUtils.showToast("图片地址为空")
        } else {
            Picasso.get().load(imageUrl)
                .into(findViewById<PhotoView>(R.id.photo_view))
        }
        findViewById<PhotoView>(R.id.photo_view).setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.back_image).setOnClickListener {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        imageUrl = null
    }
}
