/*
 * A banner adapter that loads each item's ad image through Picasso using the single-argument
 * buildThumbnailUrl. No placeholder or error drawable is set. Items without an ad URL get a blank
 * image view.
 */
package app.ui.tagpick.adapter

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.util.buildThumbnailUrl
import com.fenlatro.simul.R
import com.fenlatro.simul.model.BannerItem
import com.squareup.picasso.Picasso
import com.youth.banner.adapter.BannerAdapter

/**
 * 轮播图的Adapter
 */
class SimpleBannerAdapter(private val bannerItems: List<BannerItem>) : BannerAdapter<BannerItem, SimpleBannerAdapter.SimpleBannerViewHolder>(bannerItems) {
    class SimpleBannerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.banner_image)
    }

    override fun onBindView(holder: SimpleBannerViewHolder, data: BannerItem, position: Int, size: Int) {
        // The item comes from bannerItems by position instead of from data, so position must fit
        // that list.
        val bannerData = bannerItems[position].banner
        if (!TextUtils.isEmpty(bannerData?.adUrl)) {
            Picasso.get()
                    .load(buildThumbnailUrl(bannerData?.adUrl!!))
                    .into(holder.imageView)
        } else {
            // Cancelling a pending load for this recycled view stops an earlier image from
            // arriving after the view is blanked.
            Picasso.get().cancelRequest(holder.imageView)
            holder.imageView.setImageDrawable(null)
        }
    }

    override fun onCreateHolder(parent: ViewGroup, viewType: Int): SimpleBannerViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_personal_banner, parent, false)
        return SimpleBannerViewHolder(view)
    }
}
