/*
 * Shows transfer records as RecyclerView rows, filled from the private transfers list that
 * addTransfers extends and clear empties. Binding sets each row's look from three string codes.
 * transferType picks which branch runs and which icons can appear. status sets the label, a colour
 * shared by the label and the amount, and whether the request or operate time is shown. changeType
 * puts a sign in front of the amount. Taps go to the listener with the position and the record.
 */
package app.wallet.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.util.DateUtils
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Transfer

/**
 * 转账记录适配器
 */
class TransferAdapter(private val context: Context, private val listener: OnTransferClickListener)
    : RecyclerView.Adapter<TransferAdapter.TransferViewHolder>() {
    /**
     * Only addTransfers and clear change this list, and each is followed by the matching notify
     * call.
     */
    private val transfers: MutableList<Transfer> = mutableListOf()

    fun addTransfers(list: List<Transfer>) {
        // This is captured before addAll: with 4 rows held and 6 added, positions 4 to 9 are
        // announced.
        val positionStart = transfers.size
        transfers.addAll(list)
        notifyItemRangeInserted(positionStart, list.size)
    }

    override fun onBindViewHolder(viewHolder: TransferViewHolder, position: Int) {
        val transfer = transfers[position]

        // The reason text is set for every row, whatever its type or status.
        viewHolder.titleText.text = transfer.reason

        // Only BOXOFFICE and WITHDRAW are matched. For any other type, the title is the only field
        // this method sets.
        when (transfer.transferType) {
            "BOXOFFICE" -> {
                // Box-office rows use one icon for every status, set before the status switch.
                viewHolder.tagImage.setImageResource(R.drawable.ico_recharge)
                // SUCCESS is green, ING orange and FAIL red, each applied to both the status label
                // and the amount. ING rows show requestTime, while the other two show operateTime.
                when (transfer.status) {
                    "SUCCESS" -> {
                        viewHolder.statusText.text = "成功"
                        viewHolder.statusText.setTextColor(ContextCompat.getColor(context, R.color.color_text_green))
                        viewHolder.amountText.setTextColor(ContextCompat.getColor(context, R.color.color_text_green))
                        viewHolder.timeText.text = DateUtils.formatDate(transfer.operateTime)
                    }
                    "ING" -> {
                        viewHolder.statusText.text = "操作中"
                        viewHolder.statusText.setTextColor(ContextCompat.getColor(context, R.color.color_text_orange))
                        viewHolder.amountText.setTextColor(ContextCompat.getColor(context, R.color.color_text_orange))
                        viewHolder.timeText.text = DateUtils.formatDate(transfer.requestTime)
                    }
                    "FAIL" -> {
                        viewHolder.statusText.text = "操作失败"
                        viewHolder.statusText.setTextColor(ContextCompat.getColor(context, R.color.color_text_red))
                        viewHolder.amountText.setTextColor(ContextCompat.getColor(context, R.color.color_text_red))
                        viewHolder.timeText.text = DateUtils.formatDate(transfer.operateTime)
                    }
                }

                // The sign comes from changeType: OUT with amount 50 shows "- 50" and IN shows "+
                // 50". The colour was already set by the status switch.
                when (transfer.changeType) {
                    "OUT" -> viewHolder.amountText.text = "- ${transfer.amount}"
                    "IN" -> viewHolder.amountText.text = "+ ${transfer.amount}"
                }
            }
            "WITHDRAW" -> {
                // Unlike box-office rows, withdraw rows take their icon from the status:
                // ico_withdraw on success, ico_withdrawing while in progress and
                // ico_withdraw_failed on failure. Colours and times follow the same rules as the
                // box-office branch.
                when (transfer.status) {
                    "SUCCESS" -> {
                        viewHolder.statusText.text = "成功"
                        viewHolder.statusText.setTextColor(ContextCompat.getColor(context, R.color.color_text_green))
                        viewHolder.amountText.setTextColor(ContextCompat.getColor(context, R.color.color_text_green))
                        viewHolder.tagImage.setImageResource(R.drawable.ico_withdraw)
                        viewHolder.timeText.text = DateUtils.formatDate(transfer.operateTime)
                    }
                    "ING" -> {
                        viewHolder.statusText.text = "操作中"
                        viewHolder.statusText.setTextColor(ContextCompat.getColor(context, R.color.color_text_orange))
                        viewHolder.amountText.setTextColor(ContextCompat.getColor(context, R.color.color_text_orange))
                        viewHolder.tagImage.setImageResource(R.drawable.ico_withdrawing)
                        viewHolder.timeText.text = DateUtils.formatDate(transfer.requestTime)
                    }
                    "FAIL" -> {
                        viewHolder.statusText.text = "操作失败"
                        viewHolder.statusText.setTextColor(ContextCompat.getColor(context, R.color.color_text_red))
                        viewHolder.amountText.setTextColor(ContextCompat.getColor(context, R.color.color_text_red))
                        viewHolder.tagImage.setImageResource(R.drawable.ico_withdraw_failed)
                        viewHolder.timeText.text = DateUtils.formatDate(transfer.operateTime)
                    }
                }

                // Same sign rule as the box-office branch, so OUT shows a leading minus and IN a
                // leading plus.
                when (transfer.changeType) {
                    "OUT" -> viewHolder.amountText.text = "- ${transfer.amount}"
                    "IN" -> viewHolder.amountText.text = "+ ${transfer.amount}"
                }
            }
        }

        viewHolder.itemView.setOnClickListener {
            // The listener receives the position captured when this row was bound, together with
            // the record.
            listener.onItemClick(position, transfer)
        }
    }

    fun clear() {
        transfers.clear()
        // The whole list is gone, so a full data-set change is reported.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransferViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_normal_transfer, parent, false)
        return TransferViewHolder(view)
    }

    override fun getItemCount(): Int {
        return transfers.size
    }

    /**
     * Looks up the five row views once per inflated layout, so onBindViewHolder only sets their
     * content.
     */
    inner class TransferViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tagImage: ImageView = itemView.findViewById(R.id.tag_image)
        var titleText: TextView = itemView.findViewById(R.id.title_text)
        var timeText: TextView = itemView.findViewById(R.id.time_text)
        var statusText: TextView = itemView.findViewById(R.id.status_text)
        var amountText: TextView = itemView.findViewById(R.id.amount_text)

    }

    interface OnTransferClickListener {
        fun onItemClick(position: Int, item: Transfer)
    }
}
