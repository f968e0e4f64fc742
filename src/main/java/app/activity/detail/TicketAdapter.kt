/*
 * Shows the ticket types on offer, each row styled by its sale status, with the row matching the
 * selected ticket highlighted. setTickets replaces the whole list and the selection together and
 * redraws every row; nothing else changes either one. A tap only passes the row's entity to the
 * listener, and the adapter does not move the highlight itself. For a new selection to appear, the
 * caller must pass it back through setTickets. Every visual state is set in onBindViewHolder from
 * the entry's status string and the stored selection.
 */
package app.activity.detail

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fenlatro.simul.R
import com.fenlatro.simul.model.TicketInfo.SimulTicketEntity

import app.util.DateUtils

import androidx.core.content.ContextCompat

class TicketAdapter(
    private val context: Context,
    private val onItemClickListener: OnTicketClickListener
) : RecyclerView.Adapter<TicketAdapter.TicketViewHolder>() {

    /**
     * Compared with rows by simulTicket.id. Only ONSALE and SALELIMITED rows check it, so a
     * selected ticket in any other status gets no highlight.
     */
    private var selectedTicket: SimulTicketEntity? = null
    private val tickets = mutableListOf<SimulTicketEntity>()

    /**
     * Looks up the row's views once, so binding does not search the view hierarchy each time.
     */
    class TicketViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ticketLayout: LinearLayout = itemView.findViewById(R.id.ticket_layout)
        val nameText: TextView = itemView.findViewById(R.id.name_text)
        val stateText: TextView = itemView.findViewById(R.id.state_text)
        val priceText: TextView = itemView.findViewById(R.id.price_text)
        val saleStateText: TextView = itemView.findViewById(R.id.sale_state_text)
        val saleOverImage: ImageView = itemView.findViewById(R.id.sale_over_image)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TicketViewHolder {
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.item_used_ticket, parent, false)
        return TicketViewHolder(view)
    }

    override fun onBindViewHolder(holder: TicketViewHolder, position: Int) {
        // The entry carries the sale status. Its simulTicket holds the name, price, times and id,
        // and may be null.
        val ticket = tickets[position]
        val simulTicket = ticket.simulTicket

        // A row with no simulTicket gets its texts cleared and its badges hidden, but no other
        // styling, and the click listener below.
        if (simulTicket != null) {
            holder.nameText.text = simulTicket.ticketName
            // The yuan sign is prefixed to ticketPrice as it stands, with no number formatting.
            holder.priceText.text = "¥" + simulTicket.ticketPrice
            // Status strings must match exactly; any other value falls to the last branch, which
            // asks the user to upgrade. Holders are recycled, so every branch sets alpha and the
            // visibility of saleStateText and saleOverImage itself. Text starts dark; only a
            // selected row turns it white.
            holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.color_ff333333))
            holder.stateText.setTextColor(ContextCompat.getColor(context, R.color.color_ff333333))
            holder.priceText.setTextColor(ContextCompat.getColor(context, R.color.color_ff333333))
            when (ticket.status) {
                "NOTSALE" -> {
                    // Not on sale yet: dimmed to half alpha with a coming-soon badge in white, and
                    // the state line gives the sale start time as yyyy.MM.dd HH:mm.
                    holder.ticketLayout.setBackgroundResource(R.drawable.bg_ticket_disable)
                    holder.saleOverImage.visibility = View.GONE
                    holder.saleStateText.visibility = View.VISIBLE
                    holder.saleStateText.setBackgroundResource(R.drawable.bg_ticket_state_coming)
                    holder.saleStateText.text = "即将开售"
                    holder.saleStateText.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.color_ffffffff
                        )
                    )
                    holder.stateText.text =
                        " " + DateUtils.formatDate(
                            simulTicket.beginTime,
                            "yyyy.MM.dd HH:mm"
                        )
                            .toString() + " 起售"
                    holder.ticketLayout.alpha = 0.5f
                }
                "ONSALE" -> {
                    // A selected on-sale row gets the selected background and white text. Any
                    // other row gets the selectable background, with the dark text set above
                    // applied again.
                    if (simulTicket.id == selectedTicket?.simulTicket?.id) {
                        holder.ticketLayout.setBackgroundResource(R.drawable.bg_ticket_selected)
                        holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.color_ffffffff))
                        holder.stateText
                            .setTextColor(ContextCompat.getColor(context, R.color.color_ffffffff))
                        holder.priceText
                            .setTextColor(ContextCompat.getColor(context, R.color.color_ffffffff))
                    } else {
                        holder.ticketLayout.setBackgroundResource(R.drawable.bg_ticket_can_choice)
                        holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.color_ff333333))
                        holder.stateText
                            .setTextColor(ContextCompat.getColor(context, R.color.color_ff333333))
                        holder.priceText
                            .setTextColor(ContextCompat.getColor(context, R.color.color_ff333333))
                    }
                    // On-sale rows show the end time as a deadline, are fully opaque and hide both
                    // badges.
                    holder.stateText.text =
                        "截止时间 " + DateUtils.formatDate(
                            simulTicket.endTime,
                            "yyyy.MM.dd HH:mm"
                        )
                    holder.ticketLayout.alpha = 1f
                    holder.saleOverImage.visibility = View.GONE
                    holder.saleStateText.visibility = View.GONE
                }
                "TEMPSOLDOUT" -> {
                    // Temporarily sold out: dimmed with no badge and a hint to refresh. The badge
                    // background and colour set here stay unseen while the badge is gone.
                    holder.ticketLayout.setBackgroundResource(R.drawable.bg_ticket_disable)
                    holder.saleStateText.visibility = View.GONE
                    holder.saleStateText.setBackgroundResource(R.drawable.bg_activity_status_over)
                    holder.stateText.text = "有人未支付，试试刷新捡漏✨"
                    holder.saleStateText.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.color_fff8d45a
                        )
                    )
                    holder.ticketLayout.alpha = 0.5f
                    holder.saleOverImage.visibility = View.GONE
                }
                "SOLDOUT" -> {
                    // SOLDOUT and HALTSALE share the same text and dimming; only SOLDOUT shows the
                    // sold-out image.
                    holder.ticketLayout.setBackgroundResource(R.drawable.bg_ticket_disable)
                    holder.saleStateText.visibility = View.GONE
                    holder.stateText.text = "已停止售卖"
                    holder.ticketLayout.alpha = 0.5f
                    holder.saleOverImage.visibility = View.VISIBLE
                }
                "HALTSALE" -> {
                    holder.ticketLayout.setBackgroundResource(R.drawable.bg_ticket_disable)
                    holder.saleStateText.visibility = View.GONE
                    holder.stateText.text = "已停止售卖"
                    holder.ticketLayout.alpha = 0.5f
                    holder.saleOverImage.visibility = View.GONE
                }
                "SALELIMITED" -> {
                    // Limited stock stays at full opacity with a low-stock badge in yellow and the
                    // time sales stop, whether or not the row is selected.
                    if (simulTicket.id == selectedTicket?.simulTicket?.id) {
                        holder.ticketLayout.setBackgroundResource(R.drawable.bg_ticket_selected)
                        holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.color_ffffffff))
                        holder.stateText
                            .setTextColor(ContextCompat.getColor(context, R.color.color_ffffffff))
                        holder.priceText
                            .setTextColor(ContextCompat.getColor(context, R.color.color_ffffffff))
                    } else {
                        holder.ticketLayout.setBackgroundResource(R.drawable.bg_ticket_can_choice)
                        holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.color_ff333333))
                        holder.stateText
                            .setTextColor(ContextCompat.getColor(context, R.color.color_ff333333))
                        holder.priceText
                            .setTextColor(ContextCompat.getColor(context, R.color.color_ff333333))
                    }
                    holder.saleOverImage.visibility = View.GONE
                    // This runs after the branch above, so an unselected limited row ends with the
                    // disabled background rather than the selectable one, while a selected row
                    // keeps the selected background.
                    if (simulTicket.id != selectedTicket?.simulTicket?.id) {
                        holder.ticketLayout.setBackgroundResource(R.drawable.bg_ticket_disable)
                    }
                    holder.ticketLayout.alpha = 1f
                    holder.saleStateText.visibility = View.VISIBLE
                    holder.saleStateText.setBackgroundResource(R.drawable.bg_ticket_state_limited)
                    holder.saleStateText.text = "库存紧张"
                    holder.saleStateText.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.color_ffffd709
                        )
                    )
                    holder.stateText.text =
                        " " + DateUtils.formatDate(
                            simulTicket.endTime,
                            "yyyy.MM.dd HH:mm"
                        )
                            .toString() + " 停售"
                }
                else -> {
                    // Dimmed to half alpha with both badges hidden; this branch does not set the
                    // background.
                    holder.saleStateText.visibility = View.GONE
                    holder.saleOverImage.visibility = View.GONE
                    holder.stateText.text = "未知票种状态，请升级最新版查看"
                    holder.ticketLayout.alpha = 0.5f
                }
            }
        } else {
            // Empty strings replace the previous row's texts on a recycled holder.
            holder.nameText.text = ""
            holder.priceText.text = ""
            holder.stateText.text = ""
            holder.saleStateText.visibility = View.GONE
            holder.saleOverImage.visibility = View.GONE
        }

        // Set for every row, whatever its status and whether or not simulTicket is null, so taps
        // on disabled, sold-out and empty rows also reach the listener.
        holder.itemView.setOnClickListener { onItemClickListener.onTicketClick(ticket) }
    }

    override fun getItemCount(): Int {
        return tickets.size
    }

    // 给页面传入票的数据和选中的票
    fun setTickets(values: MutableList<SimulTicketEntity>, selectedTicket: SimulTicketEntity) {
        // The entries are copied into the adapter's own list, so later additions to or removals
        // from values do not show until setTickets is called again. notifyDataSetChanged then
        // rebinds every row, because a change of selection can restyle rows whose data did not
        // change.
        tickets.clear()
        tickets.addAll(values)
        this.selectedTicket = selectedTicket
        notifyDataSetChanged()
    }

    interface OnTicketClickListener {
        fun onTicketClick(item: SimulTicketEntity)
    }

}
