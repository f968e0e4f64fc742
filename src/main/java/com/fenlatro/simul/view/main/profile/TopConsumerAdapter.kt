/*
 * Keeps its own copy of the ranking in items, filled whole by setData. Each row shows the
 * consumer's nickname, count and amount, and a tap reports the row's current position and consumer
 * to the listener given at construction.
 */
package com.fenlatro.simul.view.main.profile

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenlatro.simul.R
import com.fenlatro.simul.model.TopConsumer

/** 我的售卖统计: the consumption ranking; a tap opens the consumer's page. */
class TopConsumerAdapter(private val context: Context, private val listener: OnTopConsumerClickListener) :
    RecyclerView.Adapter<TopConsumerAdapter.Holder>() {

    interface OnTopConsumerClickListener {
        fun onItemClick(position: Int, topConsumer: TopConsumer)
    }

    private val items = ArrayList<TopConsumer>()

    /**
     * Replaces every row and redraws them all; rows keep the order given, so the caller supplies
     * the ranking order.
     */
    fun setData(data: List<TopConsumer>) {
        items.clear()
        items.addAll(data)
        notifyDataSetChanged()
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val nameText: TextView = view.findViewById(R.id.name_text)
        val countText: TextView = view.findViewById(R.id.count_text)
        val amountText: TextView = view.findViewById(R.id.amount_text)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_top_consumer, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        // A missing user leaves the name empty.
        holder.nameText.text = item.user?.nickname
        // A missing count shows as zero: a count of 3 reads "3张", and none reads "0张".
        holder.countText.text = (item.consumeCount ?: 0).toString() + "张"
        // The amount is the Double's own text: 12.5 shows as "¥12.5", and none shows as "¥0.0".
        holder.amountText.text = "¥" + (item.consumeAmount ?: 0.0)
        holder.itemView.setOnClickListener { listener.onItemClick(holder.adapterPosition, item) }
    }
}
