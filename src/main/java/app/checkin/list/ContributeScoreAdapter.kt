/*
 * Shows a list of ContributeConfig entries as rows of name, value and a fixed unit suffix. Callers
 * supply entries through setData, which adds them to the private list and tells the RecyclerView
 * to rebind everything. getItemCount and onBindViewHolder both read that same list.
 */
package app.checkin.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fenlatro.simul.R
import com.fenlatro.simul.model.ContributeConfig

class ContributeScoreAdapter(context: Context)
    : RecyclerView.Adapter<ContributeScoreAdapter.ScoreViewHolder>() {

    /**
     * Holds the entries for every row. Only setData adds to it, and nothing removes entries.
     */
    private val configs: MutableList<ContributeConfig>


    inner class ScoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameText: TextView = itemView.findViewById(R.id.name_text)
        val scoreText: TextView = itemView.findViewById(R.id.score_text)
        val unitText: TextView = itemView.findViewById(R.id.unit_text)
    }

    init {
        configs = mutableListOf()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScoreViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_score, parent, false)
        return ScoreViewHolder(view)
    }

    override fun getItemCount(): Int {
        return configs.size
    }

    override fun onBindViewHolder(holder: ScoreViewHolder, position: Int) {
        val config: ContributeConfig = configs[position]
        holder.nameText.text = config.name
        // The string template turns the value into a CharSequence, which the text property
        // requires.
        holder.scoreText.text = "${config.`val`}"
        holder.unitText.text = " /次"
    }

    /**
     * Appends rather than replaces, so calling it twice with the same list shows each entry twice.
     * notifyDataSetChanged rebinds all rows because no changed positions are reported.
     */
    fun setData(list: List<ContributeConfig>) {
        configs.addAll(list)
        notifyDataSetChanged()
    }
}
