/*
 * Shows video thumbnails in a RecyclerView, one row per VideoEditInfo appended through addVideo,
 * with Picasso loading each image from the item's local file path. The width given at construction
 * is applied to every thumbnail ImageView when its holder is created, so all rows share that
 * width.
 */
package app.picker.media

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.fenlatro.simul.R
import com.fenlatro.simul.model.VideoEditInfo
import com.orhanobut.logger.Logger
import com.squareup.picasso.Picasso

class ThumbAdapter(context: Context, private val itemWidth: Int) : RecyclerView.Adapter<ThumbAdapter.ThumbViewHolder>() {

    init {
        Logger.d("item_w:${itemWidth}")
    }

    val videos = mutableListOf<VideoEditInfo>()
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    fun addVideo(video: VideoEditInfo) {
        videos.add(video)
        // New videos always go to the end, so only the last index is reported as inserted.
        notifyItemInserted(videos.size - 1)
    }

    override fun onBindViewHolder(holder: ThumbViewHolder, position: Int) {
        val imageUrl = "file://${videos[position].path}"
        Picasso.get().load(imageUrl).into(holder.thumbView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThumbViewHolder {
        val view = inflater.inflate(R.layout.video_thumb_item_layout, parent, false)
        return ThumbViewHolder(view)
    }

    override fun getItemCount(): Int {
        return videos.size
    }

    inner class ThumbViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbView: ImageView = itemView.findViewById(R.id.thumb)

        init {
            // The cast requires the thumb view's parent in video_thumb_item_layout to be a
            // LinearLayout; any other parent throws ClassCastException here.
            val params = thumbView.layoutParams as LinearLayout.LayoutParams
            params.width = itemWidth
            thumbView.layoutParams = params
        }
    }
}
