/*
 * Supplies images for a banner carousel. Each page loads its item's ad image through Picasso at
 * screen width by half the screen width, showing banner_placeholder while it loads and if it
 * fails.
 */
package app.ui.tagpick.adapter

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.util.DimenUtils
import app.util.buildThumbnailUrl
import com.fenlatro.simul.R
import com.fenlatro.simul.model.BannerItem
import com.squareup.picasso.Picasso
import com.youth.banner.adapter.BannerAdapter

class BannerImageAdapter(private val bannerItems: List<BannerItem>) :
        BannerAdapter<BannerItem, BannerImageAdapter.BannerImageViewHolder>(bannerItems) {

    override fun onBindView(holder: BannerImageViewHolder, data: BannerItem, position: Int, size: Int) {
        // The item is read from bannerItems by position and data is ignored, so position must be
        // valid for the list given to the constructor.
        val bannerData = bannerItems[position].banner
        // Loads only when adUrl is non-empty. Otherwise the image view is cleared.
        if (!TextUtils.isEmpty(bannerData?.adUrl)) {
            // Height is half the width by integer division: a 1080-pixel screen gives "1080x540",
            // and a 1081-pixel screen also gets a height of 540.
            val imageSize = "${DimenUtils.screenWidth()}x${DimenUtils.screenWidth() / 2}"
            Picasso.get()
                    .load(buildThumbnailUrl(bannerData?.adUrl!!, imageSize, imageSize))
                    .placeholder(R.drawable.banner_placeholder)
                    .error(R.drawable.banner_placeholder)
                    .into(holder.imageView)
        } else {
            // Cancelling first stops a load started for an earlier binding of this recycled view
            // from filling it after it is cleared.
            Picasso.get().cancelRequest(holder.imageView)
            holder.imageView.setImageDrawable(null)
        }
    }

    override fun onCreateHolder(parent: ViewGroup, viewType: Int): BannerImageViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_banner_image, parent, false)
        return BannerImageViewHolder(view)
    }

    class BannerImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.banner_image)
    }
}
