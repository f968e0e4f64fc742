/*
 * Keeps its own copy of the activities, replaced as a whole by setData, and shows each one's name;
 * a tap passes both the row position and the item to the listener, which is always present.
 */
package com.fenlatro.simul.view.main.profile

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenlatro.simul.R
import com.fenlatro.simul.model.CanCheckoutActivity

/** 我的售卖统计: the activities whose sales can be checked out; a tap goes to the activity's checkout reminder. */
class CanCheckoutAdapter(private val context: Context, private val listener: OnCheckoutListener) :
    RecyclerView.Adapter<CanCheckoutAdapter.Holder>() {

    interface OnCheckoutListener {
        fun onItemClick(position: Int, canCheckoutActivity: CanCheckoutActivity)
    }

    private val items = ArrayList<CanCheckoutActivity>()

    fun setData(data: List<CanCheckoutActivity>) {
        items.clear()
        items.addAll(data)
        notifyDataSetChanged()
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val nameText: TextView = view.findViewById(R.id.name_text)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_can_checkout_activity, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        // A null activity sets null text, which leaves the row blank.
        holder.nameText.text = item.activity?.name
        // The item is captured at bind time, while the position is read at tap time; the two agree
        // unless the list changed without a rebind.
        holder.itemView.setOnClickListener { listener.onItemClick(holder.adapterPosition, item) }
    }
}
