/*
 * Lists plain strings as tappable rows and hands the tapped string to the listener. Items only
 * arrive through addItems, which appends them and reports just the inserted range, so earlier rows
 * are not redrawn. Nothing removes items.
 */
package app.activity.detail.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenlatro.simul.R

class SignalAdapter(
    context: Context,
    private val clickListener: OnSignalClickListener
) : RecyclerView.Adapter<SignalAdapter.SignalViewHolder>() {
    private val signals = mutableListOf<String>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SignalViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_activity_signal, parent, false)
        return SignalViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: SignalViewHolder, position: Int) {
        val signal = signals[position]
        holder.signalTextView.text = signal
        // Set on every bind so a recycled holder reports the string now shown.
        holder.itemView.setOnClickListener {
            clickListener.onSignalClicked(signal)
        }
    }

    override fun getItemCount(): Int {
        return signals.size
    }

    fun addItems(newSignals: List<String>) {
        val preSize = signals.size
        signals.addAll(newSignals)
        // With 3 existing and 2 new strings, positions 3 and 4 are announced as inserted.
        notifyItemRangeInserted(preSize, newSignals.size)
    }

    class SignalViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val signalTextView: TextView = itemView.findViewById(R.id.signal_text)
    }

    interface OnSignalClickListener {
        fun onSignalClicked(signal: String)
    }
}
