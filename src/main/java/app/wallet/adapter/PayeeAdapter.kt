/*
 * Lists payees in a RecyclerView. addPayees appends to the private mPayees list and announces only
 * the inserted range. Each bound row shows the account name, the bank with the account, and the
 * payee name with the phone, then passes taps to the required listener.
 */
package app.wallet.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Payee

/**
 * 收款人适配器
 */
class PayeeAdapter(context: Context, private val mListener: OnPayeeClickListener)
    : RecyclerView.Adapter<PayeeAdapter.PayeeViewHolder>() {
    private val mPayees: MutableList<Payee> = mutableListOf()

    /**
     * 添加收款人列表
     */
    fun addPayees(payees: List<Payee>) {
        // This is read before addAll so the range starts at the old end. For example, 3 held plus
        // 2 added notifies positions 3 and 4.
        val positionStart = mPayees.size
        mPayees.addAll(payees)
        this.notifyItemRangeInserted(positionStart, payees.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PayeeViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_payee, parent, false)
        return PayeeViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mPayees.size
    }

    override fun onBindViewHolder(payeeViewHolder: PayeeViewHolder, position: Int) {
        val payee = mPayees[position]

        payeeViewHolder.nameText.text = payee.accountName
        // Bank name and account are separated by four spaces, payee name and phone by one. Any
        // null field among them would appear as the text null in these string templates.
        payeeViewHolder.accountText.text = "${payee.bankName}    ${payee.account}"
        payeeViewHolder.payeeInfoText.text = "${payee.payeeName} ${payee.payeePhone}"

        payeeViewHolder.itemView.setOnClickListener {
            // mListener is non-null, so every tap reaches it with the position and payee captured
            // when the row was bound.
            mListener.onItemClick(position, payee)
        }
    }

    /**
     * ViewHolder
     */
    inner class PayeeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var nameText: TextView = itemView.findViewById(R.id.name_text)
        var accountText: TextView = itemView.findViewById(R.id.account_text)
        var payeeInfoText: TextView = itemView.findViewById(R.id.payee_info_text)
    }

    /**
     * 点击回调接口
     */
    interface OnPayeeClickListener {
        fun onItemClick(position: Int, item: Payee)
    }
}
