/*
 * Shows the box-office detail screen for one activity, whose id comes from the "activity_id"
 * intent extra. getViewModelList creates the BoxOfficeViewModel and subscribes to its four
 * streams. onCreate sets up the toolbar, the email dialog and pull-to-refresh, then asks the view
 * model to load. Each boxOfficeInfo emission reaches bindBoxOfficeInfo, which fills the text,
 * picks visibilities from the checkout flag and the status, and rebuilds either a two-tab pager or
 * a single fragment. Because ticketViewModel is lateinit and is assigned only in getViewModelList,
 * that method must have run before onCreate reaches its load call.
 */
package com.fenlatro.simul.view.boxoffice

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import app.core.viewmodel.EventViewModel
import app.event.CheckoutEvent
import share.ShareFragmentPagerAdapter
import ui.boxoffice.ContributorFragment
import app.util.ToastUtils
import app.util.buildImageUrl
import app.util.dpToPx
import app.util.formatDateRange
import app.viewmodel.BoxOfficeViewModel
import app.widget.transform.RoundedCornersTransform
import com.google.android.material.tabs.TabLayout
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.BoxOfficeInfo
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_box_off_detail.*
import org.greenrobot.eventbus.EventBus

class BoxOfficeDetailActivity : BaseActivity() {

    /**
     * Assigned only in getViewModelList. Any read before that assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var ticketViewModel: BoxOfficeViewModel
    /**
     * When this is null, neither the initial load nor a pull-to-refresh requests data.
     */
    private var activityId: String? = null
    /**
     * Holds the most recently built email dialog. The emailMsg and error observers, and the
     * dialog's cancel button, use it to dismiss that dialog.
     */
    private var dialog: AlertDialog? = null
    private var pagerAdapter: ShareFragmentPagerAdapter? = null
    /**
     * Rebuilt on every bind that is not a refund, together with pagerAdapter.
     */
    private var fragments: Array<Fragment>? = null

    /**
     * Returns a list holding this one view model. The four observers it registers are bound to
     * this activity's lifecycle.
     */
    override fun getViewModelList(): MutableList<EventViewModel> {
        val viewModels = mutableListOf<EventViewModel>()
        ticketViewModel = obtainViewModel(BoxOfficeViewModel::class.java)
        viewModels.add(ticketViewModel)
        ticketViewModel.boxOfficeInfo.observe(this, Observer {
            // Stops the refresh spinner before binding, so the spinner ends whether the load came
            // from onCreate or from a pull.
            swipe_refresh_layout.isRefreshing = false
            bindBoxOfficeInfo(it)
        })
        ticketViewModel.checkInMsg.observe(this, Observer {
            ToastUtils.showToast(it.msg.toString())
            // After a checkout reply, posts CheckoutEvent(0, null) to the default bus for any
            // subscribers. It then reloads so the screen shows the changed status and the matching
            // buttons.
            EventBus.getDefault().post(CheckoutEvent(0, null))
            ticketViewModel.loadBoxOfficeInfo(activityId!!)
        })
        ticketViewModel.emailMsg.observe(this, Observer {
            ToastUtils.showToast(it.msg.toString())
            // The email dialog stays open until the server answers here or the error observer
            // runs. If no dialog was ever built, the safe call does nothing.
            dialog?.dismiss()
        })
        ticketViewModel.error.observe(this, Observer {
            // Any error clears the spinner and closes the email dialog if one is open. It does not
            // reload.
            swipe_refresh_layout.isRefreshing = false
            ToastUtils.showToast(it.message.toString())
            dialog?.dismiss()
        })
        return viewModels
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_box_off_detail)

        tool_bar.title = "票务详情"
        tool_bar.setNavigationOnClickListener { finish() }
        tool_bar.inflateMenu(R.menu.menu_boxoffice_detail)
        // Only action_send_email does anything. The handler returns true for every item, which
        // marks the click as consumed.
        tool_bar.setOnMenuItemClickListener { item: MenuItem? ->
            when (item!!.itemId) {
                R.id.action_send_email -> {
                    val contentView = View.inflate(this, R.layout.dialog_send_email, null)
                    val editText = contentView.findViewById<EditText>(R.id.edit_text)
                    contentView.findViewById<TextView>(R.id.cancel_text).setOnClickListener {
                        dialog?.dismiss()
                    }
                    contentView.findViewById<TextView>(R.id.send_text).setOnClickListener {
                        // This only rejects empty text. Any non-empty string, whitespace included,
                        // goes to sendTicketEmail unchanged.
                        if (TextUtils.isEmpty(editText.text)) {
                            ToastUtils.showToast("请填写正确的邮箱地址")
                        } else {
                            ticketViewModel.sendTicketEmail(activityId!!, editText.text.toString())
                        }
                    }
                    val builder = AlertDialog.Builder(this)
                    builder.setView(contentView)
                    // The dialog is stored before show so the cancel button and the observers
                    // above can reach this instance. Opening the menu item again replaces the
                    // reference.
                    dialog = builder.create()
                    dialog!!.show()
                }
            }
            true
        }
        activityId = intent.getStringExtra("activity_id")
        if (activityId != null) {
            // Setting isRefreshing by hand shows the spinner, because a load started from code
            // does not trigger the refresh listener.
            swipe_refresh_layout.isRefreshing = true
            ticketViewModel.loadBoxOfficeInfo(activityId!!)
        }
        swipe_refresh_layout.setColorSchemeColors(Color.RED, Color.YELLOW, Color.GREEN)
        swipe_refresh_layout.setOnRefreshListener {
            if (activityId != null) {
                swipe_refresh_layout.isRefreshing = true
                ticketViewModel.loadBoxOfficeInfo(activityId!!)
            }
        }
    }

    /**
     * Each header section is filled only when its part of boxOfficeInfo is non-null. A missing
     * part leaves whatever text the views already had.
     */
    private fun bindBoxOfficeInfo(boxOfficeInfo: BoxOfficeInfo) {
        val activity = boxOfficeInfo.activity?.activity
        if (activity != null) {
            if (activity.coverUrl.isNullOrBlank()) {
                cover_image.setImageResource(R.drawable.ic_logo_default)
            } else {
                // Example: if dpToPx gives 243 and 324, imageSize is "243x324". The same string is
                // passed as both size arguments of buildImageUrl.
                val imageSize = "${dpToPx(getContext(), 81f)}x${dpToPx(getContext(), 108f)}"
                Picasso.get().load(buildImageUrl(activity.coverUrl!!, imageSize, imageSize)).transform(RoundedCornersTransform(dpToPx(getContext(), 8f))).into(cover_image)
            }
            activity_name_text.text = activity.name
            time_text.text = "时间：${formatDateRange(activity.beginTime, activity.endTime, true)}"
        }
        val venue = boxOfficeInfo.activity?.venue
        if (venue != null) {
            city_name_text.text = "城市：${venue.city}"
            venue_name_text.text = "地点：${venue.name}"
        }
        val activitySt = boxOfficeInfo.activityTicketSt
        if (activitySt != null) {
            st_text.text = "已售${activitySt.orderCount}单  |  销售收入 ¥ ${activitySt.saleTotalPrice}"
            st1_text.text = "累计已入场: ${activitySt.actualPresentCount}人"
        }
        val status = boxOfficeInfo.status
        // The listener is set whatever the status. If activity is null, the extra is put as null.
        sale_detail_text.setOnClickListener {
            startActivity(Intent(this, BoxOfficeDataActivity::class.java).putExtra("activity_id", activity?.id))
        }
        // A two-level choice. With checkout "YES" the status picks the state image and the button.
        // Otherwise only "REFUND" differs from the rest. Example: checkout "YES" with status
        // "UNCHECKOUT" shows the checkout button and its confirmation dialog.
        if (boxOfficeInfo.checkout  == "YES") {
            when (status) {
                "APPLYCHECKOUT" -> {
                    sale_detail_text.visibility = View.VISIBLE
                    state_image.visibility = View.VISIBLE
                    state_image.setImageResource(R.drawable.ic_activity_ticket_checkout)
                    activity_state_layout.visibility = View.GONE
                    checkout_button.visibility = View.GONE
                }

                "CHECKOUT" -> {
                    sale_detail_text.visibility = View.VISIBLE
                    state_image.visibility = View.VISIBLE
                    state_image.setImageResource(R.drawable.ic_activity_ticket_checkout_apply)
                    activity_state_layout.visibility = View.GONE
                    checkout_button.visibility = View.GONE
                }

                "UNCHECKOUT" -> {
                    sale_detail_text.visibility = View.VISIBLE
                    state_image.visibility = View.VISIBLE
                    state_image.setImageResource(R.drawable.ic_activity_ticket_maybe_checkout)
                    activity_state_layout.visibility = View.GONE
                    // The checkout button is visible only in the UNCHECKOUT and CHECKOUTFAIL
                    // branches.
                    checkout_button.visibility = View.VISIBLE
                    checkout_button.setOnClickListener {
                        val builder = AlertDialog.Builder(this)
                        builder.setTitle("确定结算票房？")
                        builder.setMessage("申请后将停止验票\n票房所得将结算至您的钱包\n可在个人中心/我的钱包 查看")
                        // CheckoutCancelListener does nothing. An AlertDialog dismisses itself
                        // when one of its buttons is pressed, so this only supplies the cancel
                        // button.
                        builder.setNegativeButton("取消", CheckoutCancelListener)
                        builder.setPositiveButton("确定") { _: DialogInterface?, _: Int ->
                            ticketViewModel.notifyCheckIn(activity?.id!!)
                        }.create().show()
                    }
                }

                "CHECKOUTFAIL" -> {
                    sale_detail_text.visibility = View.VISIBLE
                    state_image.visibility = View.VISIBLE
                    state_image.setImageResource(R.drawable.ic_activity_ticket_checkout_fail)
                    activity_state_layout.visibility = View.GONE
                    // Only this branch sets the button's text. The UNCHECKOUT branch leaves the
                    // label as it is.
                    checkout_button.apply {
                        text = "重新申请结算"
                        visibility = View.VISIBLE
                    }
                    checkout_button.setOnClickListener {
                        val builder = AlertDialog.Builder(this)
                        builder.setTitle("确定结算票房？")
                        builder.setMessage("申请后将停止验票\n票房所得将结算至您的钱包\n可在个人中心/我的钱包 查看")
                        builder.setNegativeButton("取消", RecheckoutCancelListener)
                        builder.setPositiveButton("确定") { _: DialogInterface?, _: Int ->
                            ticketViewModel.notifyCheckIn(activity?.id!!)
                        }.create().show()
                    }
                }

                else -> {
                    // Covers every other status, including null.
                    sale_detail_text.visibility = View.VISIBLE
                    state_image.visibility = View.GONE
                    activity_state_layout.visibility = View.GONE
                    checkout_button.visibility = View.GONE
                }
            }
        } else {
            if (status != "REFUND") {
                sale_detail_text.visibility = View.VISIBLE
                state_image.visibility = View.GONE
                activity_state_layout.visibility = View.GONE
                // refund_split_line is changed only when checkout is not "YES".
                refund_split_line.visibility = View.GONE
                checkout_button.visibility = View.GONE
            } else {
                sale_detail_text.visibility = View.GONE
                state_image.visibility = View.VISIBLE
                state_image.setImageResource(R.drawable.ic_activity_ticket_reflash)
                activity_state_layout.visibility = View.VISIBLE
                refund_split_line.visibility = View.VISIBLE
                checkout_button.visibility = View.GONE
            }
        }
        if (boxOfficeInfo.status == "REFUND") {
            // A refunded activity shows only the list of tickets that were not checked in, without tabs
            view_pager.visibility = View.GONE
            // Removes the tab container's children, so the tab strip is gone from this screen in
            // the refund case.
            tab_layout_layout.removeAllViews()
            // The refund list goes into child_fragment_container instead of the pager. commit
            // schedules the transaction rather than running it at once.
            supportFragmentManager.beginTransaction().replace(R.id.child_fragment_container,
                ContributorFragment.newInstance(activity?.id!!, "NOCHECKIN")).commit()
        } else {
            // Clearing first keeps the strip at exactly two tabs on each rebind.
            tab_layout.removeAllTabs()
            tab_layout.addTab(tab_layout.newTab().setCustomView(layoutInflater.inflate(R.layout.layout_tab_item_view, null).apply {
                findViewById<TextView>(R.id.title).text = "已验"
                // If activitySt is null, Kotlin's null.toString() makes the counter read "null".
                findViewById<TextView>(R.id.counter).text = activitySt?.checkinOrderCount.toString()
            }))
            tab_layout.addTab(tab_layout.newTab().setCustomView(layoutInflater.inflate(R.layout.layout_tab_item_view, null).apply {
                findViewById<TextView>(R.id.title).text = "未验"
                findViewById<TextView>(R.id.counter).text = activitySt?.toCheckinOrderCount.toString()
            }))
            // The fragment order must match the tab order: index 0 is the checked-in list and
            // index 1 is the not-checked-in list.
            fragments = arrayOf<Fragment>(ContributorFragment.newInstance(activity?.id!!, "CHECKINSUCCESS"),
                ContributorFragment.newInstance(activity.id!!, "NOCHECKIN"))
            // A new adapter is built on each bind, from the new fragments array.
            pagerAdapter = ShareFragmentPagerAdapter(supportFragmentManager, fragments!!)
            view_pager.adapter = pagerAdapter
            // These two listeners keep the pager and tabs in step in both directions. Each bind
            // replaces the previous pair.
            view_pager.clearOnPageChangeListeners()
            tab_layout.clearOnTabSelectedListeners()
            view_pager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tab_layout))
            // super.onTabSelected already moves the pager to the tab's page. Setting currentItem
            // again on the next lines repeats that move.
            tab_layout.addOnTabSelectedListener(object : TabLayout.ViewPagerOnTabSelectedListener(view_pager) {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    super.onTabSelected(tab)
                    // Every tab added above has a custom view, so the !! holds for these two tabs.
                    val tabView = tab.customView!!
                    val mTitle = tabView.findViewById<TextView>(R.id.title)
                    val mCounter = tabView.findViewById<TextView>(R.id.counter)
                    tab.setCustomView(tabView)
                    view_pager.currentItem = tab.position
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {
                    super.onTabUnselected(tab)
                    val tabView = tab.customView!!
                    val mTitle = tabView.findViewById<TextView>(R.id.title)
                    val mCounter = tabView.findViewById<TextView>(R.id.counter)
                    tab.setCustomView(tabView)
                }
            })
        }
    }

    /**
     * A listener that does nothing, used for the cancel button of the first checkout confirmation.
     */
    object CheckoutCancelListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
        }
    }

    /**
     * The same no-op behavior, used for the cancel button of the retry dialog shown after
     * CHECKOUTFAIL.
     */
    object RecheckoutCancelListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
        }
    }
}
