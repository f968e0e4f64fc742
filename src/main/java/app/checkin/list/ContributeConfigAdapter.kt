/*
 * Lists contribution configs as rows with a name, a value, a type tag image, a unit label and an
 * action button. The owner fills the rows through replaceConfigs and can pass a relation through
 * setRelation. Both calls re-bind every row. Binding branches on the config's type string to pick
 * the tag image, the button label and the unit visibility. For the "Follow" type, the relation's
 * followStatus decides whether the button is clickable. Button taps are routed to the
 * ContributeConfigClickListener with the row position and config.
 */
package app.checkin.list

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenlatro.simul.R
import com.fenlatro.simul.model.ContributeConfig
import com.fenlatro.simul.model.Rl

/**
 * Takes a required click listener; the context parameter is not stored.
 */
class ContributeConfigAdapter(context: Context, val listener: ContributeConfigClickListener) : RecyclerView.Adapter<ContributeConfigAdapter.ContributeConfigViewHolder>() {


    /**
     * Receives button taps from typed rows along with the row's adapter position and its config.
     */
    interface ContributeConfigClickListener {
        fun onConfigClick(pos: Int, config: ContributeConfig)
    }

    val configs = mutableListOf<ContributeConfig>()
    /**
     * Stays null until setRelation is called; with null, the follow checks fail and Follow rows
     * show the clickable state.
     */
    private var relation: Rl? = null

    inner class ContributeConfigViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tagImage = itemView.findViewById<ImageView>(R.id.tag_image)
        val nameText = itemView.findViewById<TextView>(R.id.name_text)
        val valueText = itemView.findViewById<TextView>(R.id.value_text)
        val unitText = itemView.findViewById<TextView>(R.id.unit_text)
        val button = itemView.findViewById<Button>(R.id.button)
    }

    override fun onBindViewHolder(holder: ContributeConfigViewHolder, position: Int) {
        val config = configs[position]
        holder.nameText.text = config.name
        // Backticks are needed because val is a Kotlin keyword; the value is shown through
        // toString.
        holder.valueText.text = config.`val`.toString()

        // Matching is on exact, case-sensitive type strings; any other string falls to the else
        // branch.
        when(config.type) {
            "Post" -> {
                holder.tagImage.visibility = View.VISIBLE
                holder.tagImage.setImageResource(R.drawable.tag_image)
                holder.button.text = "去记录"
                holder.unitText.visibility = View.VISIBLE
                holder.button.setOnClickListener {
                    // The position is captured when the row is bound and passed as is to the
                    // listener.
                    listener.onConfigClick(position, config)
                }
            }
            "Simul" -> {
                holder.tagImage.visibility = View.VISIBLE
                holder.tagImage.setImageResource(R.drawable.tag_simul)
                holder.button.text = "去同感"
                holder.unitText.visibility = View.VISIBLE
                holder.button.setOnClickListener {
                    listener.onConfigClick(position, config)
                }
            }
            "Follow" -> {
                holder.tagImage.visibility = View.VISIBLE
                holder.tagImage.setImageResource(R.drawable.tag_follow)
                // Follow rows have no unit, so the unit label is removed from the layout instead
                // of just being hidden.
                holder.unitText.visibility = View.GONE
                // Follow status 1 or 2 means the user is already followed
                if (relation?.followStatus == 1 || relation?.followStatus == 2) {
                    holder.button.text = "已关注"
                    holder.button.setTextColor(Color.BLACK)
                    holder.button.alpha = 0.4f
                    // A resource id of 0 clears the button background, and the dimmed black text
                    // marks the followed state.
                    holder.button.setBackgroundResource(0)
                    // Clearing the listener makes the followed button inert, so tapping it does
                    // not call onConfigClick.
                    holder.button.setOnClickListener(null)
                } else {
                    holder.button.text = "去关注"
                    holder.button.setTextColor(Color.WHITE)
                    holder.button.alpha = 1.0f
                    holder.button.setBackgroundResource(R.drawable.btn_default)
                    // For example, a followStatus of 0 or a null relation lands here and lets the
                    // user tap to follow.
                    holder.button.setOnClickListener {
                        listener.onConfigClick(position, config)
                    }
                }
            }
            "Comment" -> {
                holder.tagImage.visibility = View.VISIBLE
                holder.tagImage.setImageResource(R.drawable.tag_comment)
                holder.button.text = "去评论"
                holder.unitText.visibility = View.VISIBLE
                holder.button.setOnClickListener {
                    listener.onConfigClick(position, config)
                }
            }
            "SharePage" -> {
                holder.tagImage.visibility = View.VISIBLE
                holder.tagImage.setImageResource(R.drawable.tag_share)
                holder.button.text = "去分享"
                holder.unitText.visibility = View.VISIBLE
                holder.button.setOnClickListener {
                    listener.onConfigClick(position, config)
                }
            }
            else -> {
                // Unknown types keep the space for the tag image but show nothing there, and they
                // hide the unit.
                holder.tagImage.visibility = View.INVISIBLE
                holder.unitText.visibility = View.GONE
            }
        }
    }

    /**
     * Clears before adding, so the list mirrors the given configs exactly; an empty list leaves no
     * rows.
     */
    fun replaceConfigs(list: List<ContributeConfig>) {
        configs.clear()
        configs.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * A full refresh is needed because the relation can change the button state of any Follow row.
     */
    fun setRelation(rl: Rl) {
        relation = rl
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContributeConfigViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_contribute_config, parent, false)
        return ContributeConfigViewHolder(view)
    }

    override fun getItemCount(): Int {
        return configs.size
    }
}
