/*
 * Shows a vertical list of Memory rows. Each row has a day number, an activity name, a month/year
 * header and a nested horizontal list of that activity's feelings, drawn by FeelingAdapter. The
 * header appears only on the first row of its month, found by scanning the list from the top. New
 * rows are appended through appendMemories, which reports the inserted range to RecyclerView. Taps
 * on nested feelings all go to one private listener that opens the activity detail screen.
 */
package app.moment.adapter2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.TimeUtils
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Feeling
import com.fenlatro.simul.model.Memory
import com.fenlatro.simul.view.activity.ActivityDetailActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import com.orhanobut.logger.Logger

class MemoryAdapter(private val context: Context): RecyclerView.Adapter<MemoryAdapter.MemoryViewHolder>() {

    /**
     * This is a public mutable list, and the init block assigns it at once, so reads never hit an
     * uninitialized lateinit.
     */
    lateinit var memories : MutableList<Memory>

    init {
        memories = arrayListOf()
    }

    class MemoryViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        var monthYearText : TextView = itemView.findViewById(R.id.month_year)
        var dayText : TextView = itemView.findViewById(R.id.day_text)
        var activityNameText : TextView = itemView.findViewById(R.id.activity_name)
        var recyclerView : RecyclerView = itemView.findViewById(R.id.recycler_view)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemoryViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.cell_moment_month, parent, false)
        return MemoryViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return memories.size
    }

    override fun onBindViewHolder(holder: MemoryViewHolder, position: Int) {
        // Takes Memory's first two components in order, as activity and feelings; either can be
        // null.
        val (activity, feelings) = memories[position]
        if (activity != null) {
            val monthYear = TimeUtils.formatChineseDate(activity.beginTime, "MM月 / yyyy")
            holder.monthYearText.text = monthYear
            // The month header is only shown on the first item of each month
            val monthPosition = findMonthPosition(monthYear)
            // If rows 0 to 2 fall in the same month, findMonthPosition returns 0 for all of them,
            // so only row 0 shows the header.
            if (monthPosition == position) {
                holder.monthYearText.visibility = View.VISIBLE
            } else {
                holder.monthYearText.visibility = View.GONE
            }
            holder.dayText.text = TimeUtils.formatDate(activity.beginTime, "dd")
            holder.activityNameText.text = activity.name
            holder.activityNameText.visibility = View.VISIBLE

            val feelingList = feelings

            if (feelingList == null || feelingList.isEmpty()) {
                holder.recyclerView.visibility = View.GONE
            } else {
                // Audio feelings are not shown in this list
                val iterator = feelingList.iterator()
                // The removal edits the Memory's own list in place, so AUDIO entries are gone for
                // later binds and for any other holder of that list.
                while (iterator.hasNext()) {
                    val feeling = iterator.next()
                    if (feeling.type == "AUDIO") {
                        iterator.remove()
                    }
                }
                holder.recyclerView.visibility = View.VISIBLE
                holder.recyclerView.layoutManager =
                    LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                // Holders are recycled, and addItemDecoration stacks decorations, so the divider
                // is added only the first time a holder's inner list is shown.
                if (holder.recyclerView.itemDecorationCount == 0) {
                    val divider = DividerItemDecoration(context, LinearLayoutManager.HORIZONTAL)
                    val drawable = ContextCompat.getDrawable(context, R.drawable.etpdl_shape_item_divider)
                    // The !! throws if the divider drawable cannot be resolved.
                    divider.setDrawable(drawable!!)
                    holder.recyclerView.addItemDecoration(divider)
                }

                // A new FeelingAdapter is built on every bind, and all of them share this
                // adapter's single listener.
                holder.recyclerView.adapter = FeelingAdapter(context, listener, feelingList, activity)
            }
        } else {
            // dayText is cleared and the inner list is hidden.
            holder.dayText.text = ""
            holder.recyclerView.visibility = View.GONE
            holder.activityNameText.visibility = View.GONE
            holder.monthYearText.visibility = View.GONE
        }

    }

    private val listener : FeelingAdapter.OnItemClickListener = object : FeelingAdapter.OnItemClickListener{
        override fun onItemClick(position: Int, feeling: Feeling) {
            Logger.d(feeling)

            // Opens the detail screen with the feeling's activityId and its own id; the tile
            // position is only logged with the feeling.
            ActivityDetailActivity.start(context, feeling.activityId, feeling.id)
        }
    }

    /**
     * The parameter shadows the field, so this.memories refers to the adapter's list.
     */
    fun appendMemories(memories: List<Memory>) {
        val start = this.memories.size
        this.memories.addAll(memories)
        // start is the size before the add; with 10 rows and 5 new ones this notifies an insert of
        // 5 items at position 10.
        notifyItemRangeInserted(start, memories.size)
    }

    /**
     * This is a linear scan from the top on every bind. Memories without an activity are
     * skipped.
     */
    fun findMonthPosition(monthYearLabel: String): Int {
        val total = memories.size
        for (position in 0 until total) {
            val memory = memories[position]
            val memoryActivity = memory.activity ?: continue
            val monthYear = TimeUtils.formatChineseDate(memoryActivity.beginTime, "MM月 / yyyy")
            // Both strings come from the same date pattern, so this matches the first row of the
            // same month. It returns -1 only when no row with an activity matches.
            if (monthYearLabel.endsWith(monthYear)) {
                return position
            }
        }
        return -1
    }
}
