/*
 * Binds a list of Feeling items into fixed-ratio grid cells through BaseRecyclerAdapter, which
 * calls getLayoutId and bindItemView for each position. An image feeling shows a rounded thumbnail
 * in a plain image view, and a video feeling shows it inside a video prepare view. Optional
 * emotion and content text appear below. setFeelings replaces the backing list without notifying,
 * so callers must refresh the adapter afterwards.
 */
package app.ui.feed

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.util.DimenUtils
import app.util.buildThumbnailUrl
import app.widget.adapter.BaseRecyclerAdapter
import app.widget.transform.RoundedCornersTransform
import com.dueeeke.videocontroller.component.PrepareView
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Feeling
import com.squareup.picasso.Picasso

class FeelingAdapter : BaseRecyclerAdapter<Any>() {

    /**
     * getItemCount and bindItemView both read this list rather than any data held by the base
     * class.
     */
    private val feelings = mutableListOf<Feeling>()

    override fun getItemCount(): Int {
        return feelings.size
    }

    override fun getLayoutId(): Int {
        // feeling grid item layout
        return R.layout.item_select_tag_feeling
    }

    override fun bindItemView(position: Int, view: View) {
        // item height keeps a 4:5 ratio to the usable width
        view.layoutParams.height = (DimenUtils.screenWidth() - DimenUtils.dp(50)) / 4 * 5
        val prepareView = view.findViewById<PrepareView>(R.id.prepare_view)
        val thumbnail = prepareView.findViewById<ImageView>(R.id.thumb)
        val imageView = view.findViewById<ImageView>(R.id.image_view)
        val emotion = view.findViewById<TextView>(R.id.emotion)
        val content = view.findViewById<TextView>(com.fenlatro.simul.R.id.content)

        val feeling = feelings[position]
        val size = DimenUtils.screenWidth() - DimenUtils.dp(50)
        // Matches the cell's width and height, e.g. "930x1160" in the example above, and is passed
        // to buildThumbnailUrl twice.
        val sizeStr = "${size}x${size / 4 * 5}"
        // Type strings must match exactly; any other value, including null, hides both media
        // views.
        if (feeling.type == "IMAGE") {
            imageView.visibility = View.VISIBLE
            prepareView.visibility = View.GONE
            // Only the first media entry's thumbnail is used; a null or blank URL skips loading.
            val url = feeling.media?.get(0)?.thumbnailUrl
            if (!url.isNullOrBlank()) Picasso.get().load(buildThumbnailUrl(url, sizeStr, sizeStr)).apply { transform(RoundedCornersTransform(DimenUtils.dp(6))) }.into(imageView)
        } else if (feeling.type == "VIDEO") {
            imageView.visibility = View.GONE
            prepareView.visibility = View.VISIBLE
            val url = feeling.media?.get(0)?.thumbnailUrl
            if (!url.isNullOrBlank()) Picasso.get().load(buildThumbnailUrl(url, sizeStr, sizeStr)).apply { transform(RoundedCornersTransform(DimenUtils.dp(6))) }.into(thumbnail)
        } else {
            imageView.visibility = View.GONE
            prepareView.visibility = View.GONE
        }
        // Each text line is hidden when null or empty, so a recycled view never shows the previous
        // item's text.
        if (!TextUtils.isEmpty(feeling.emotion)) {
            emotion.visibility = View.VISIBLE
            emotion.text = "感到：" + feeling.emotion
        } else {
            emotion.visibility = View.GONE
        }
        if (!TextUtils.isEmpty(feeling.content)) {
            content.visibility = View.VISIBLE
            content.text = feeling.content
        } else {
            content.visibility = View.GONE
        }
    }

    /**
     * Copies the given items into the adapter's own list; no notify call is made here.
     */
    fun setFeelings(feelings: List<Feeling>) {
        this.feelings.clear()
        this.feelings.addAll(feelings)
    }
}
