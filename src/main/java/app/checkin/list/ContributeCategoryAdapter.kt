/*
 * Shows a vertical list of contribution categories, each row holding its own nested list of config
 * entries. The owner calls setData to feed categories. Each bind writes the category name, then
 * sets up the row's inner RecyclerView with a linear layout, a horizontal-line divider and a fresh
 * ContributeScoreAdapter loaded with that category's contributeConfigs.
 */
package app.checkin.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenlatro.simul.R
import com.fenlatro.simul.model.ContributeCategory
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration

/**
 * The context is kept for building layout managers, dividers and the nested adapters during
 * binding.
 */
class ContributeCategoryAdapter(val context: Context) : RecyclerView.Adapter<ContributeCategoryAdapter.CategoryViewHolder>() {

    val categories = mutableListOf<ContributeCategory>()

    inner class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameText = itemView.findViewById<TextView>(R.id.name_text)
        val subRecyclerView = itemView.findViewById<RecyclerView>(R.id.sub_recycler_view)
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val category = categories[position]
        holder.nameText.text = category.name

        holder.subRecyclerView.setLayoutManager(LinearLayoutManager(context))
        // Vertical divider between the category's config rows
        val divider = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        val drawable = ContextCompat.getDrawable(context, R.drawable.list_divider_h)
        // The !! throws if the divider drawable cannot be resolved.
        divider.setDrawable(drawable!!)
        // Recycled holders keep their decorations, so the divider is added only when none exists;
        // otherwise each rebind would stack another divider.
        if (holder.subRecyclerView.itemDecorationCount == 0) holder.subRecyclerView.addItemDecoration(divider)

        // A new nested adapter is created on every bind, so the inner list never shows a previous
        // category's configs.
        val configAdapter = ContributeScoreAdapter(context)
        holder.subRecyclerView.setAdapter(configAdapter)
        configAdapter.setData(category.contributeConfigs)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        return CategoryViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_contribute_category, parent, false))
    }

    override fun getItemCount(): Int {
        return categories.size
    }

    fun setData(list: List<ContributeCategory>) {
        // This appends rather than replaces: two calls with 3 categories each leave 6 rows.
        categories.addAll(list)
        notifyDataSetChanged()
    }
}
