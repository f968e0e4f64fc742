/*
 * Lists a fixed set of poster templates, each built from three parallel lists read at the same
 * index: icon, title and subtitle. A tap reports only the position, so the caller maps it back to
 * a template by index.
 */
package app.checkin.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fenlatro.simul.R

internal class PosterShareAdapter(context: Context, private val onItemClickListener: OnItemClickListener) :
    RecyclerView.Adapter<PosterShareAdapter.TemplateViewHolder>() {
    /**
     * The three lists are indexed together, so they must keep the same length and order; adding a
     * template means adding to each one.
     */
    private val imageResources: ArrayList<Int> = arrayListOf(R.drawable.ic_h5_poster_web, R.drawable.ic_h5_poster_mini)
    private val titles: ArrayList<String> = arrayListOf("H5分享海报·网页版", "H5分享海报·小程序版")
    private val subtitles: ArrayList<String> = arrayListOf("巡演、购票就选它！", "查看活动、内容超方便")

    interface OnItemClickListener {
        fun onClick(position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TemplateViewHolder {
        return TemplateViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_poster_template, parent, false)
        )
    }

    /**
     * The same position picks the image, title and subtitle.
     */
    override fun onBindViewHolder(holder: TemplateViewHolder, position: Int) {
        holder.image.setImageResource(imageResources[position])
        holder.title.setText(titles[position])
        holder.subtitle.setText(subtitles[position])
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onItemClickListener.onClick(position)
            }
        })
    }

    /**
     * The count comes from the image list alone, so titles and subtitles need at least as many
     * entries or binding throws an index error.
     */
    override fun getItemCount(): Int {
        return imageResources.size
    }

    /**
     * This is a nested class, not an inner one, so it holds no reference to the adapter.
     */
    internal class TemplateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var image: ImageView
        var title: TextView
        var subtitle: TextView

        init {
            image = itemView.findViewById(R.id.template_image)
            title = itemView.findViewById(R.id.tips_text)
            subtitle = itemView.findViewById(R.id.tips_text_2)
        }
    }
}
