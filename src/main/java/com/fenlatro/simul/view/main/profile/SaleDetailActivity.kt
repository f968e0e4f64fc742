/*
 * Shows a seller's sales statistics screen and keeps it in step with SaleViewModel.
 * getViewModelList obtains the view model and subscribes to its saleDetail and error LiveData, and
 * onCreate inflates the layout and asks for the stats. Each SaleStDetail the view model emits is
 * drawn by renderSaleStats. That method picks one of three layouts for the withdraw section, fills
 * today's and total figures with zero fallbacks, and fills or hides the top consumer list.
 * Observers use this activity as lifecycle owner, so updates arrive only while it is started.
 */
package com.fenlatro.simul.view.main.profile

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import app.common.arch.mvvm.ApiException
import app.core.viewmodel.EventViewModel
import com.fenlatro.simul.databinding.ActivitySaleDetailBinding
import com.fenlatro.simul.databinding.CommonToolbarBinding
import app.util.DateUtils
import app.util.NavigationRouter
import app.util.ToastUtils
import app.viewmodel.SaleViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.BSaleSt
import com.fenlatro.simul.model.CanCheckoutActivity
import com.fenlatro.simul.model.SaleStDetail
import com.fenlatro.simul.model.TopConsumer
import com.fenlatro.simul.model.User
import com.fenlatro.simul.view.wallet.WithdrawActivity

class SaleDetailActivity : BaseActivity() {
    lateinit var binding: ActivitySaleDetailBinding
    lateinit var commonToolbar: CommonToolbarBinding
    lateinit var ticketViewModel: SaleViewModel

    /**
     * Holds the adapter from the latest render that had consumers. A render with no consumers
     * hides the list but leaves this field as it was.
     */
    var topConsumerAdapter: TopConsumerAdapter? = null

    override fun getViewModelList(): MutableList<EventViewModel> {
        val viewModels: MutableList<EventViewModel> = ArrayList()
        // This assignment is what onCreate's loadStats call and both observers below depend on.
        ticketViewModel = obtainViewModel(
            SaleViewModel::class.java
        )
        viewModels.add(ticketViewModel)

        // Every emitted SaleStDetail triggers a full re-render, and every ApiException becomes a
        // toast.
        ticketViewModel.saleDetail.observe(this) { showSaleDetail(it) }
        ticketViewModel.error.observe(this) { showError(it) }

        return viewModels
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivitySaleDetailBinding.inflate(layoutInflater)
        commonToolbar = binding.commonToolbar
        setContentView(binding.root)
        commonToolbar.toolbar.setTitle("我的售卖统计")
        // The toolbar's navigation icon simply finishes this activity.
        commonToolbar.toolbar.setNavigationOnClickListener({ closeOnNavigate(it) })

        // ticketViewModel is lateinit and is only assigned in getViewModelList, which must already
        // have run at this point, or this access throws UninitializedPropertyAccessException.
        ticketViewModel.loadStats()
    }

    private fun closeOnNavigate(view: View) {
        finish()
    }

    /**
     * Opens the withdraw screen with no extras, so it gets no amount from this screen.
     */
    private fun openWithdraw(view: View) {
        startActivity(Intent(this, WithdrawActivity::class.java))
    }

    private fun showError(exception: ApiException) {
        // A null message still produces a toast, because toString on a null String? yields the
        // text "null".
        ToastUtils.showToast(exception.message.toString())
    }

    private fun showSaleDetail(saleStDetail: SaleStDetail) {
        renderSaleStats(saleStDetail)
    }

    /**
     * Chooses the withdraw section by amount and checkout activities. With amount 12.5 and two
     * activities, the button and list show, the hint turns red and the amount reads "¥12.5". With
     * amount 0 and two activities, the button hides and a gray hint appears. With amount 0 and no
     * activities, header, layout and list are all gone.
     */
    fun renderSaleStats(saleStDetail: SaleStDetail) {
        val canWithDrawAmount: Double? = saleStDetail.canWithDrawAmount
        // A null amount and a zero or negative amount both take the no-withdraw branch.
        if (canWithDrawAmount != null && canWithDrawAmount > 0) {
            binding.withdrawLayout.visibility = View.VISIBLE
            binding.withdrawButton.visibility = View.VISIBLE
            binding.withdrawHintText.setTextColor(ContextCompat.getColor(getContext(), R.color.red))
            // Plain Double concatenation is used, so 100.0 shows as "¥100.0" without currency
            // formatting.
            binding.withdrawAmountText.text = "¥" + saleStDetail.canWithDrawAmount
            binding.withdrawButton.setOnClickListener({ openWithdraw(it) })
            // This branch never touches withdrawHeader or the hint's text; it only recolors the
            // hint.
            if (saleStDetail.canCheckoutActivitys.isNullOrEmpty()) {
                binding.checkoutActivityList.visibility = View.GONE
            } else {
                binding.checkoutActivityList.visibility = View.VISIBLE

                binding.checkoutActivityList.setLayoutManager(
                    LinearLayoutManager(
                        getContext()
                    )
                )
                val dividerItemDecoration = DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL)
                dividerItemDecoration.setDrawable(
                    ContextCompat.getDrawable(
                        getContext(),
                        R.drawable.cardview_divider
                    )!!
                )
                binding.checkoutActivityList.addItemDecoration(dividerItemDecoration)
                val canCheckoutAdapter = CanCheckoutAdapter(
                    getContext(),
                    object : CanCheckoutAdapter.OnCheckoutListener {
                        override fun onItemClick(position: Int, canCheckoutActivity: CanCheckoutActivity) {
                            NavigationRouter.navigate(
                                this@SaleDetailActivity,
                                canCheckoutActivity.checkoutRemindNavigation
                            )
                        }
                    })
                binding.checkoutActivityList.setAdapter(canCheckoutAdapter)
                // The !! cannot fail here, because isNullOrEmpty above was false.
                canCheckoutAdapter.setData(saleStDetail.canCheckoutActivitys!!)
            }
        } else {
            if (saleStDetail.canCheckoutActivitys.isNullOrEmpty()) {
                binding.withdrawHeader.visibility = View.GONE
                binding.withdrawLayout.visibility = View.GONE
                binding.checkoutActivityList.visibility = View.GONE
            } else {
                binding.withdrawHeader.visibility = View.VISIBLE
                binding.withdrawLayout.visibility = View.VISIBLE
                binding.withdrawButton.visibility = View.GONE
                // The hint text is set only in this branch, so a later render with money keeps
                // this text in red.
                binding.withdrawHintText.text = "当前暂无可提现金额"
                binding.withdrawHintText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_gray_40))
                binding.checkoutActivityList.visibility = View.VISIBLE
                binding.checkoutActivityList.setLayoutManager(LinearLayoutManager(getContext()))
                val dividerItemDecoration = DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL)
                dividerItemDecoration.setDrawable(
                    ContextCompat.getDrawable(
                        getContext(),
                        R.drawable.cardview_divider
                    )!!
                )
                binding.checkoutActivityList.addItemDecoration(dividerItemDecoration)
                val canCheckoutAdapter = CanCheckoutAdapter(getContext(), object : CanCheckoutAdapter.OnCheckoutListener {
                    override fun onItemClick(position: Int, canCheckoutActivity: CanCheckoutActivity) {
                        NavigationRouter.navigate(this@SaleDetailActivity, canCheckoutActivity.checkoutRemindNavigation)
                    }
                })
                binding.checkoutActivityList.adapter = canCheckoutAdapter
                canCheckoutAdapter.setData(saleStDetail.canCheckoutActivitys!!)
            }
        }

        // bsaleSt may be null. Each figure below then falls back to zero, e.g. "¥0.0", "0笔" and
        // "0张".
        val bsaleSt: BSaleSt? = saleStDetail.bsaleSt

        binding.todaySalesText.text = "¥" + (bsaleSt?.todaySales ?: 0.0)
        binding.todayOrderCountText.text = (bsaleSt?.todayPaySuccessOrderCount ?: 0).toString() + "笔"
        binding.todayTicketCountText.text = (bsaleSt?.todaySaleTicektCount ?: 0).toString() + "张"

        binding.totalSalesText.text = "¥" + (bsaleSt?.totalSales ?: 0.0)
        binding.totalOrderCountText.text = (bsaleSt?.totalPaySuccessOrderCount ?: 0).toString() + "笔"
        binding.totalTicketCountText.text = (bsaleSt?.totalSaleTicektCount ?: 0).toString() + "张"

        binding.perCapitaConsumptionText.text = "¥" + (bsaleSt?.perCapitaConsumption ?: 0.0)

        // When updateTime is null the label is not cleared, so it keeps any text from an earlier
        // render.
        if (bsaleSt?.updateTime != null) {
            binding.updateTimeText.text = "数据截止于 " + DateUtils.formatDate(bsaleSt?.updateTime!!, "yyyy.MM.dd HH:mm")
        }

        // The safe call makes a null bsaleSt count as empty, so the empty view shows in that case
        // too.
        if (bsaleSt?.topConsumers.isNullOrEmpty()) {
            binding.topConsumerEmptyView.visibility = View.VISIBLE
            binding.topConsumerList.visibility = View.GONE
        } else {
            binding.topConsumerEmptyView.visibility = View.GONE
            binding.topConsumerList.visibility = View.VISIBLE

            binding.topConsumerList.setLayoutManager(LinearLayoutManager(getContext()))
            topConsumerAdapter = TopConsumerAdapter(
                getContext(),
                object : TopConsumerAdapter.OnTopConsumerClickListener {
                    override fun onItemClick(position: Int, topConsumer: TopConsumer) {
                        val user: User? = topConsumer.user

                        // With a null user, type.toString() passes the text "null", and both ids
                        // are passed as null.
                        NavigationRouter.openProfile(this@SaleDetailActivity, user?.type.toString(), user?.id, user?.entityId)
                    }
                })
            binding.topConsumerList.setAdapter(topConsumerAdapter)

            // The !! holds because this branch runs only when topConsumers is non-empty.
            topConsumerAdapter?.setData(bsaleSt?.topConsumers!!)
        }
    }
}
