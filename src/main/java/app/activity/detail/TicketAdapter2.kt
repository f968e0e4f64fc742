/*
 * Shows third-party ticket offers as rows, each with a platform name and a price text. setData
 * appends tickets to the held list, and onBindViewHolder formats a price or price range for each.
 * A tap on a row passes that ticket to an optional listener.
 */
package app.activity.detail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenlatro.simul.R
import com.fenlatro.simul.model.TicketInfo.ThirdpartyTicket

/**
 * The listener may be null; in that case row taps do nothing.
 */
class TicketAdapter2(private val listener: OnTicketClickListener?) :
    RecyclerView.Adapter<TicketAdapter2.TicketViewHolder>() {

    private val tickets: MutableList<ThirdpartyTicket> = ArrayList()

    interface OnTicketClickListener {
        fun onTicketClick(ticket: ThirdpartyTicket)
    }

    inner class TicketViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var platformNameView: TextView = itemView.findViewById(R.id.platform_name)
        var priceView: TextView = itemView.findViewById(R.id.price)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TicketViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_ticket, parent, false)
        return TicketViewHolder(view)
    }

    override fun onBindViewHolder(holder: TicketViewHolder, position: Int) {
        // Example: min 80 and max 80 give "¥80", while min 80 and max 280 give "¥80-¥280".
        val ticket = tickets[position]
        holder.platformNameView.text = ticket.platformName
        // A single price when min and max match, otherwise a price range
        if (ticket.minPrice == ticket.maxPrice) holder.priceView.text = "¥" + ticket.minPrice
        else holder.priceView.text = "¥" + ticket.minPrice + "-¥" + ticket.maxPrice
        // Captures the ticket bound at this time, so the callback gets that object and not a
        // position.
        holder.itemView.setOnClickListener {
            listener?.onTicketClick(ticket)
        }
    }

    override fun getItemCount(): Int {
        return tickets.size
    }

    /**
     * Appends to the tickets already held; entries from earlier calls are kept.
     */
    fun setData(list: List<ThirdpartyTicket>) {
        tickets.addAll(list)
    }

}
