/*
 * Lists ticket types in a RecyclerView, one row each, with name, price, number sold and number
 * left. addTickets appends a batch and announces only the inserted range. Each bind formats one
 * ticket into its holder's four text views; rows have no click handling.
 */
package app.ticket.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenlatro.simul.R
import com.fenlatro.simul.model.SimulTicket

class SimulTicketAdapter(context: Context) : RecyclerView.Adapter<SimulTicketAdapter.TicketViewHolder>() {
    private val tickets = mutableListOf<SimulTicket>()

    fun addTickets(data: List<SimulTicket>) {
        val pos = tickets.size
        tickets.addAll(data)

        notifyItemRangeInserted(pos, data.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TicketViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.row_product, parent, false)
        return TicketViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: TicketViewHolder, position: Int) {
        val ticket = tickets[position]
        with(holder) {
            nameText.setText(ticket.ticketName)
            priceText.text = "¥${ticket.ticketPrice}"
            // The sold count is derived as total minus remaining: a ticket with ticketCount 100
            // and remainCount 30 shows "70".
            soldText.text = (ticket.ticketCount - ticket.remainCount).toString()
            leftText.text = ticket.remainCount.toString()
        }
    }

    override fun getItemCount(): Int = tickets.size

    /**
     * Caches the four text views of a row when the holder is created.
     */
    class TicketViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameText = itemView.findViewById<TextView>(R.id.product_name_text)
        val priceText = itemView.findViewById<TextView>(R.id.product_price_text)
        val soldText = itemView.findViewById<TextView>(R.id.product_saled_text)
        val leftText = itemView.findViewById<TextView>(R.id.product_left_text)
    }


}
