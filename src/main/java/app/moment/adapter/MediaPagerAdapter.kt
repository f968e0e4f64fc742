/*
 * Supplies ViewPager pages showing the media thumbnails of either a feeling preview or a post
 * preview, one page per media item. The feeling is checked first and wins when both are given;
 * with neither, there are no pages. Each page's view is its own key: instantiateItem returns it,
 * isViewFromObject matches it by identity, and destroyItem removes it. Tapping an image opens the
 * detail screen for that feeling or post.
 */
package app.moment.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import app.util.DimenUtils
import app.util.buildThumbnailUrl
import com.fenlatro.simul.R
import com.fenlatro.simul.model.FeelingPreview
import com.fenlatro.simul.model.PostPreview
import com.fenlatro.simul.view.activity.ActivityDetailActivity
import com.fenlatro.simul.view.moment.MomentDetailActivity
import com.squareup.picasso.Picasso

class MediaPagerAdapter(
    private val context: Context,
    private val feeling: FeelingPreview?,
    private val post: PostPreview?
) : PagerAdapter() {
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View?)
    }

    override fun getCount(): Int {
        if (feeling != null) {
            // A missing inner feeling or media list counts as zero pages.
            return feeling.feeling?.media?.size ?: 0
        } else if (post != null) {
            return post.post?.media?.size ?: 0
        }
        return 0
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = LayoutInflater.from(context)
        // Inflated without a parent, then added to the container below, as PagerAdapter expects
        // instantiateItem to attach the page.
        val view: View = inflater.inflate(R.layout.media_pager_layout, null)
        val imageView: ImageView = view.findViewById(R.id.media_image)
        if (feeling != null) {
            imageView.setOnClickListener {
                ActivityDetailActivity.start(
                    context, feeling.activity?.id, feeling.feeling?.id
                )
            }
            // position is below getCount, which is this same list's size, so get stays in range; a
            // blank URL skips the load and leaves the layout's own image.
            val thumbUrl = feeling.feeling?.media?.get(position)?.thumbnailUrl
            if (!thumbUrl.isNullOrBlank()) {
                // The size is square: if dpToPx(345) returns 1035, it is "1035x1035".
                val size = "${DimenUtils.dpToPx(345)}x${DimenUtils.dpToPx(345)}"
                val request = Picasso.get().load(thumbUrl.buildThumbnailUrl(size, size))
                request.placeholder(R.drawable.image_holder)
                request.error(R.drawable.image_holder)
                request.into(imageView)
            }
            container.addView(view)
        } else if (post != null) {
            imageView.setOnClickListener {
                val intent = Intent(context, MomentDetailActivity::class.java)
                // Pages exist only when post.post has media, so post.post is non-null by the time
                // an image can be tapped.
                intent.putExtra("id", post.post!!.id)
                intent.putExtra("type", "POST")
                context.startActivity(intent)
            }
            val thumbUrl = post.post?.media?.get(position)?.thumbnailUrl
            if (!thumbUrl.isNullOrBlank()) {
                val size = "${DimenUtils.dpToPx(345)}x${DimenUtils.dpToPx(345)}"
                val request = Picasso.get().load(thumbUrl.buildThumbnailUrl(size, size))
                request.placeholder(R.drawable.image_holder)
                request.error(R.drawable.image_holder)
                request.into(imageView)
            }
            container.addView(view)
        }
        return view
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

}
