/*
 * Shows a list of previously used payees, loaded through WalletViewModel, and hands the tapped one
 * back to the activity that started it as the "payee" extra with RESULT_OK. getViewModelList
 * creates the view model and observes its payees and error LiveData, while onCreate builds the
 * RecyclerView and then calls loadPayees. Because onCreate reads walletViewModel, getViewModelList
 * must already have run by the time loadPayees is called.
 */
package com.fenlatro.simul.view.wallet

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.arch.mvvm.ApiException
import app.core.viewmodel.EventViewModel
import app.util.ToastUtils
import app.wallet.adapter.PayeeAdapter
import app.viewmodel.WalletViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.Payee

class WithdrawPayeeActivity : BaseActivity() {
    private lateinit var walletViewModel: WalletViewModel
    private lateinit var payeeListAdapter: PayeeAdapter
    public override fun getViewModelList(): List<EventViewModel> {
        val viewModels: MutableList<EventViewModel> = mutableListOf()
        walletViewModel = obtainViewModel(WalletViewModel::class.java)
        viewModels.add(walletViewModel)
        // A null or empty list hides the RecyclerView and shows the empty-tips text; otherwise the
        // payees go to the adapter. The adapter is created in onCreate, and LiveData only delivers
        // to an observer once the activity is started, which comes after onCreate.
        walletViewModel.payees.observe(this, Observer { payees ->
            if (payees.isNullOrEmpty()) {
                findViewById<TextView>(R.id.empty_tips).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.empty_tips).visibility = View.GONE
                findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                payeeListAdapter.addPayees(payees)
            }
        })
        // Every API error from the view model is shown as a toast; the activity stays open.
        walletViewModel.error.observe(this, ErrorObserver)
        return viewModels
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw_payee)
        findViewById<Toolbar>(R.id.tool_bar).title = "历史收款人"
        findViewById<Toolbar>(R.id.tool_bar).setNavigationOnClickListener { finish() }
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(this)
        // Returns the chosen payee to the caller
        payeeListAdapter = PayeeAdapter(this, object : PayeeAdapter.OnPayeeClickListener {
            override fun onItemClick(position: Int, payee: Payee) {
                // The activity's own launch intent is reused as the result, so any extras the
                // caller sent come back along with "payee".
                intent.putExtra("payee", payee)
                setResult(Activity.RESULT_OK,intent)
                finish()
            }
        })
        findViewById<RecyclerView>(R.id.recycler_view).adapter = payeeListAdapter
        val divider = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        divider.setDrawable(ContextCompat.getDrawable(this,R.drawable.divider_line_1)!!)
        findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(divider)
        // Relies on walletViewModel, which getViewModelList assigns; the loaded list arrives
        // through the payees observer.
        walletViewModel.loadPayees()
    }

    /**
     * A single object shared by every instance; it holds no reference to the activity, only
     * showing the exception message as a toast.
     */
    private object ErrorObserver : Observer<ApiException> {
        override fun onChanged(exception: ApiException) {
            ToastUtils.showToast(exception.message.toString())
        }
    }

}
