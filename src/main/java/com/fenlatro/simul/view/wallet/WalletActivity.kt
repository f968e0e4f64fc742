/*
 * Shows the user's wallet (balance, pending withdrawal, total income and a withdraw button) above
 * a paged list of transfers. onCreate sets up the toolbar, pull-to-refresh and the list, then
 * calls loadTransfers(false), which asks WalletViewModel for wallet info and the first page of
 * transfers. The observers registered in getViewModelList pass the results to renderWalletInfo and
 * the adapter. A scroll listener requests further pages, and a WithdrawSuccessEvent received
 * between onCreate and onDestroy triggers a full reload. The refresh spinner's state also decides
 * whether the next batch of transfers replaces the list or is appended to it.
 */
package com.fenlatro.simul.view.wallet

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.storage.LoginAccountPrefs
import app.core.viewmodel.EventViewModel
import app.event.WithdrawSuccessEvent
import app.wallet.adapter.TransferAdapter
import app.util.ToastUtils
import app.viewmodel.WalletViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.PageInfo
import com.fenlatro.simul.model.WalletInfo
import kotlinx.android.synthetic.main.activity_wallet.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class WalletActivity : BaseActivity()
{
  private lateinit var walletViewModel  : WalletViewModel
  private lateinit var transferListAdapter : TransferAdapter
  private lateinit var layoutManager: LinearLayoutManager
  private var isLoading = false
  /**
   * Set by onScrolled from the latest vertical delta, so a page is requested only when the list
   * came to rest after a downward scroll.
   */
  private var isScrollingDown = false

  /**
   * Runs on every walletInfo emission and rebinds each click listener, so clicks always use the
   * newest WalletInfo and its URLs.
   */
  private fun renderWalletInfo(walletInfo: WalletInfo)
  {
    balance_text.text = walletInfo.balance.toString()
    // When hidden, the pending-withdrawal text is INVISIBLE rather than GONE, so it keeps its
    // space in the layout.
    if (walletInfo.withDrawAmount > 0) {
      withDrawAmount.visibility = View.VISIBLE
      withDrawAmount.text = "¥" + walletInfo.withDrawAmount + " 提现中"
    }else{
      withDrawAmount.visibility = View.INVISIBLE
    }
    income_text.text = "累计收入：¥" + walletInfo.wallet?.income

    withdraw_agreement_text.setOnClickListener {
      getActivity()
      val intent = Intent(this, WithdrawAgreementActivity::class.java)
      intent.putExtra("page_path", walletInfo.withDrawAgreementUrl)
      startActivity(intent)
    }

    // The button has three states. With a positive balance and withdrawal enabled, it opens
    // WithdrawActivity once the agreement checkbox is ticked. With a positive balance and
    // withdrawal disabled, it opens the explanation page. With a zero or negative balance, it has
    // no click action.
    if (walletInfo.balance > 0) {
      if (walletInfo.enableWithDraw) {
        withdraw_button.text = "提现"
        withdraw_button.setBackgroundResource(R.drawable.btn_selector)
        // The same button is reused across renders, so this clears the arrow icon set by an
        // earlier disabled-state render.
        withdraw_button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        withdraw_button.setOnClickListener {
          if (checkbox.isChecked()) {
            // Open withdraw page
            getActivity()
            val intent = Intent(this, WithdrawActivity::class.java)
            // Passing WalletInfo as an extra requires it to be Parcelable or Serializable.
            intent.putExtra("wallet_info", walletInfo)
            startActivity(intent)
          } else {
            ToastUtils.showToast("需要同意提现协议后才能继续")
          }
        }
      } else {
        // Can't withdraw at all
        withdraw_button.text = "当前无法提现"
        withdraw_button.setBackgroundResource(R.drawable.btn_disabled_selector)
        withdraw_button.setCompoundDrawablesWithIntrinsicBounds(
          0,
          0,
          R.drawable.ic_arrow_right_white_24dp,
          0
        )
        withdraw_button.setOnClickListener {
          // Show the withdrawal explanation page
          getActivity()
          val intent = Intent(this, WithdrawAgreementActivity::class.java)
          intent.putExtra("page_path", walletInfo.withDrawExplainUrl)
          startActivity(intent)
        }
      }
    } else {
      withdraw_button.text = "暂无可提现余额"
      withdraw_button.setBackgroundResource(R.drawable.btn_disabled_selector)
      // Removes any listener left by an earlier render, so the button stops reacting to clicks.
      withdraw_button.setOnClickListener(null)
    }
  }

  /**
   * A refresh (loadMore false) also reloads wallet info and turns the spinner on; the transfers
   * observer reads that spinner state to clear old rows first. A load-more leaves the spinner off,
   * so its rows are appended.
   */
  private fun loadTransfers(loadMore: Boolean) {
    if (!loadMore) {
      swipe_refresh_layout.isRefreshing = true
      walletViewModel.loadWalletInfo()
    }
    val userId = LoginAccountPrefs.getUser()?.id!!
    walletViewModel.loadTransfers(loadMore, userId)
  }

  override fun getViewModelList(): MutableList<EventViewModel>
  {
    val viewModels : MutableList<EventViewModel> = mutableListOf()
    walletViewModel = obtainViewModel(WalletViewModel::class.java)
    viewModels.add(walletViewModel)
    walletViewModel.walletInfo.observe(this, Observer { walletInfo -> renderWalletInfo(walletInfo)})
    walletViewModel.transfers.observe(this, Observer { transfers ->
      if (swipe_refresh_layout.isRefreshing) {
        swipe_refresh_layout.isRefreshing = false
        transferListAdapter.clear()
      }
      transferListAdapter.addTransfers(transfers)
      // Emptiness is judged on the adapter's total count, not on this batch, so an empty later
      // page does not hide rows already shown.
      if (transferListAdapter.itemCount == 0) {
        recycler_view.visibility = View.GONE
        empty_tips.visibility = View.VISIBLE
      } else {
        recycler_view.visibility = View.VISIBLE
        empty_tips.visibility = View.GONE
      }
    })
    walletViewModel.error.observe(this, Observer { error ->
      swipe_refresh_layout.isRefreshing = false
      ToastUtils.showToast(error.message.toString())
    })
    return viewModels
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_wallet)
    // Paired with the unregister in onDestroy, so withdrawSuccessEvent is delivered only while the
    // activity exists.
    EventBus.getDefault().register(this)

    tool_bar.title = "我的钱包"
    tool_bar.setNavigationOnClickListener{ finish() }
    val colorScheme = IntArray(3)
    colorScheme[0] = Color.RED
    colorScheme[1] = Color.YELLOW
    colorScheme[2] = Color.GREEN
    // The spread operator passes the three colors as the method's varargs.
    swipe_refresh_layout.setColorSchemeColors(*colorScheme)
    swipe_refresh_layout.setOnRefreshListener {
      loadTransfers(false)
    }

    getActivity()
    layoutManager = LinearLayoutManager(this)
    recycler_view.layoutManager = layoutManager
    getActivity()
    transferListAdapter = TransferAdapter(this, TransferItemListener())
    recycler_view.adapter = transferListAdapter
    getActivity()
    val divider = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
    getActivity()
    divider.setDrawable(ContextCompat.getDrawable(this, R.drawable.recycler_view_divider)!!)
    recycler_view.addItemDecoration(divider)
    recycler_view.addOnScrollListener(scrollListener)
    loadTransfers(false)
  }

  private fun getActivity() = this

  override fun onDestroy() {
    super.onDestroy()
    EventBus.getDefault().unregister(this)
  }

  // Loads the next page once the list has been scrolled down to its last item
  val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
      super.onScrollStateChanged(recyclerView, newState)
      // A page is requested only when all three hold: scrolling has stopped, the last row is fully
      // visible, and the last movement was downward.
      if (newState == RecyclerView.SCROLL_STATE_IDLE && layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.itemCount - 1
        && isScrollingDown
      ) {
        val pageInfo: PageInfo? = walletViewModel.transferPageInfo
        // hasNextPage is an integer flag compared to 1. A null pageInfo, meaning no page info is
        // held yet, is treated as no more pages and shows the all-loaded toast.
        if (pageInfo != null && pageInfo.hasNextPage == 1) {
          if (!isLoading) {
            loadTransfers(true)
          }
        } else {
          ToastUtils.showToast("全部加载完了")
        }
      }
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
      super.onScrolled(recyclerView, dx, dy)
      // Updated on every scroll step, so the last dy before the list goes idle decides the
      // direction.
      isScrollingDown = dy > 0
    }
  }

  /**
   * MAIN delivery runs the reload on the UI thread, where it can safely touch the refresh spinner.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  fun withdrawSuccessEvent(event: WithdrawSuccessEvent) {
    loadTransfers(false)
  }
}
