/*
 * Shows a fixed set of two share choices, each an image with a caption, and reports a tap to the
 * listener given at construction. The picture and caption lists are filled once in init and
 * matched by index, so onBindViewHolder reads both at the same position. getItemCount uses only
 * the image list's size.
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

class ShareOptionAdapter(context: Context, private val listener: OnShareOptionClickListener)
    : RecyclerView.Adapter<ShareOptionAdapter.OptionViewHolder>() {

    /**
     * Paired by index with titles, so both must stay the same length. The count comes from this
     * list, and a longer one would index past the end of titles.
     */
    private val imageResources: ArrayList<Int>
    private val titles: ArrayList<String>

    init {
        imageResources = arrayListOf(R.drawable.img_share_again, R.drawable.img_share_video)
        titles = arrayListOf(
            "推荐使用示例售卖",
            "带购票二维码和推荐语"
        )
    }

    class OptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.template_image)
        val tipsText: TextView = itemView.findViewById(R.id.tips_text)
    }

    /**
     * Receives only the tapped position, so callers map 0 and 1 back to the two options in their
     * init order.
     */
    interface OnShareOptionClickListener {
        fun onClick(position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_tip_share_image, parent, false)
        return OptionViewHolder(view)
    }

    override fun getItemCount(): Int {
        return imageResources.size
    }

    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
        holder.imageView.setImageResource(imageResources[position])
        holder.tipsText.text = titles[position]
        // A new click listener is set on every bind, so a recycled row reports the position it is
        // currently bound to.
        holder.itemView.setOnClickListener {
            listener.onClick(position)
        }
    }
}
