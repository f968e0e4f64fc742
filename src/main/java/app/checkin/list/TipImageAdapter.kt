/*
 * Lists tip templates, each a drawable with a caption, and passes the tapped row's position to the
 * listener. The constructor flag picks one of two fixed sets in init: two entries when it is true
 * and one when it is false. Because the sets differ, the same position can mean different
 * templates. For example, position 0 is tip_jiaoying in enterprise mode but tip_darkness
 * otherwise.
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

/**
 * A [RecyclerView.Adapter] that lists the tip templates; with [enterpriseMode] an extra
 * template is shown first.
 */
class TipImageAdapter(context: Context, private val enterpriseMode: Boolean, private val listener: OnTipClickListener) :
    RecyclerView.Adapter<TipImageAdapter.TipViewHolder>() {

    /**
     * Indexed in step with titles. getItemCount reads this list, so each branch of init must build
     * two lists of equal length.
     */
    private val imageResources: ArrayList<Int>
    private val titles: ArrayList<String>

    init {
        // Each branch assigns both vals, which Kotlin requires so that they are initialized
        // exactly once.
        if (enterpriseMode) {
            titles = arrayListOf(
                "安利现场专用",
                "深色自由高度"
            )
            imageResources = arrayListOf(R.drawable.tip_jiaoying, R.drawable.tip_darkness)
        } else {
            titles = arrayListOf(
                "深色自由高度"
            )
            imageResources = arrayListOf(R.drawable.tip_darkness)
        }
    }

    class TipViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.template_image)
        val titleView: TextView = itemView.findViewById(R.id.tips_text)
    }

    /**
     * The position depends on the mode: tip_darkness is at position 1 when enterpriseMode is true
     * and at position 0 when it is false.
     */
    interface OnTipClickListener {
        fun onClick(position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TipViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_tip_image, parent, false)
        return TipViewHolder(view)
    }

    override fun getItemCount(): Int {
        return imageResources.size
    }

    override fun onBindViewHolder(holder: TipViewHolder, position: Int) {
        holder.imageView.setImageResource(imageResources[position])
        holder.titleView.text = titles[position]
        // Captures the bound position. Rebinding a recycled holder replaces this listener, so taps
        // always match the row's current content.
        holder.itemView.setOnClickListener {
            listener.onClick(position)
        }
    }
}
