/*
 * Shows the sales detail for one activity. The id comes from the "activity_id" intent extra, and
 * onCreate asks BoxOfficeViewModel to load that activity. Each value posted to the ticketData
 * LiveData runs bindTicketData, which fills in the summary line, the ticket list, the settlement
 * state label and the cover image. Errors posted to the view model's error LiveData are shown as
 * toasts. loadTicketData reads ticketViewModel, which only getViewModelList assigns, so that
 * method must have run before onCreate reaches the load.
 */
package com.fenlatro.simul.view.boxoffice

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.TextAppearanceSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.arch.mvvm.ApiException
import app.core.viewmodel.EventViewModel
import app.ticket.list.SimulTicketAdapter
import app.util.DateUtils
import app.util.ToastUtils
import app.viewmodel.BoxOfficeViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.TicketData
import com.fenlatro.simul.view.common.SimulProH5Activity
import androidx.lifecycle.Observer
import com.squareup.picasso.Picasso

class BoxOfficeDataActivity : BaseActivity() {

    /**
     * Assigned only in getViewModelList; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var ticketViewModel: BoxOfficeViewModel
    /**
     * Replaced in bindTicketData whenever a non-empty ticket list arrives, so it always refers to
     * the adapter currently attached to the RecyclerView.
     */
    lateinit var boxOfficeDataAdapter: SimulTicketAdapter
    private var activityId: String? = null

    override fun getViewModelList(): MutableList<EventViewModel> {
        val list: MutableList<EventViewModel> = ArrayList()
        ticketViewModel = obtainViewModel(BoxOfficeViewModel::class.java)
        list.add(ticketViewModel)

        // The activity is the lifecycle owner, so values reach bindTicketData only while the
        // activity is at least started; the !! makes a posted null throw.
        ticketViewModel.ticketData.observe(this, object : Observer<TicketData> {
            override fun onChanged(t: TicketData?) {
                bindTicketData(t!!)
            }
        })
        ticketViewModel.error.observe(this, BoxOfficeDataErrorObserver)
        return list
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.box_office_data_activity)

        findViewById<Toolbar>(R.id.tool_bar).setTitle("售卖详情")
        findViewById<Toolbar>(R.id.tool_bar).setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        getContext()
        findViewById<RecyclerView>(R.id.recycler_view).setLayoutManager(LinearLayoutManager(this))
        getContext()
        // An empty adapter is attached right away so the list has an adapter before any data
        // arrives.
        boxOfficeDataAdapter = SimulTicketAdapter(this)
        findViewById<RecyclerView>(R.id.recycler_view).setAdapter(boxOfficeDataAdapter)

        activityId = intent.getStringExtra("activity_id")
        // The load runs only for a non-blank id; without one, nothing is requested and the views
        // keep their layout defaults.
        if (activityId != null && !activityId.isNullOrBlank()) {
            ticketViewModel.loadTicketData(activityId!!)
        }
    }

    /**
     * Can run once for each posted value, so every part overwrites what it shows rather than
     * adding to it.
     */
    private fun bindTicketData(ticketData: TicketData) {
        findViewById<TextView>(R.id.summary_text).setText("已售订单：" + ticketData.activityTicketSt?.orderCount +
                " | 销售收入：¥ " + ticketData.activityTicketSt?.saleTotalPrice + "\n累计已入场: " + ticketData.activityTicketSt?.actualPresentCount + '人')

        // Each non-empty list gets a fresh adapter, so tickets from an earlier load are not mixed
        // in; an empty or null list leaves the previous adapter and its rows in place.
        if (!ticketData.simulTickets.isNullOrEmpty()) {
            boxOfficeDataAdapter = SimulTicketAdapter(this)
            findViewById<RecyclerView>(R.id.recycler_view).setAdapter(boxOfficeDataAdapter)
            boxOfficeDataAdapter.addTickets(ticketData.simulTickets!!)
        }

        // Any status not listed here, including null, clears the state label.
        when (ticketData.status) {
            "CHECKOUT" -> findViewById<TextView>(R.id.activity_state_text).setText("结算完成")
            "UNCHECKOUT" -> {
                // An UNCHECKOUT record must carry canCheckoutTime as epoch milliseconds, compared
                // with System.currentTimeMillis(); a null value throws here.
                val canCheckoutTime = ticketData.canCheckoutTime!!
                if (canCheckoutTime > System.currentTimeMillis()) {
                    var ssb: SpannableStringBuilder = SpannableStringBuilder("预计可在 " +
                            DateUtils.formatDate(canCheckoutTime, "yyyy.MM.dd HH:mm") + " 后结算")
                    // Bold the checkout time between the fixed prefix and suffix
                    val start: Int = 4
                    // The pattern gives 16 characters, so the text is 5 + 16 + 4 = 25 long and the
                    // span runs from index 4 to 21.
                    val end: Int = ssb.length - 4

                    // The null family and colors and the size of 0 leave those attributes
                    // unchanged, so only the bold style applies; EXCLUSIVE_INCLUSIVE extends the
                    // bold to text inserted at the span's end but not at its start.
                    ssb.setSpan(TextAppearanceSpan(null, Typeface.BOLD, 0, null, null),
                            start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
                    findViewById<TextView>(R.id.activity_state_text).setText(ssb)
                } else {
                    findViewById<TextView>(R.id.activity_state_text).setText("本场活动可结算")
                }
            }
            "APPLYCHECKOUT" -> findViewById<TextView>(R.id.activity_state_text).setText("结算中")
            "REFUND" -> findViewById<TextView>(R.id.activity_state_text).setText("已退款")
            "CHECKOUTFAIL" -> findViewById<TextView>(R.id.activity_state_text).setText("结算失败")
            else -> findViewById<TextView>(R.id.activity_state_text).setText("")
        }


        // Picasso loads the image asynchronously; the click listener below is set again on each
        // bind, replacing the earlier one.
        Picasso.get().load(ticketData.proPic).into(findViewById<ImageView>(R.id.simul_pro_image))
        findViewById<ImageView>(R.id.simul_pro_image).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Starts the page with no extras, so nothing about this activity is passed to it.
                startActivity(Intent(this@BoxOfficeDataActivity, SimulProH5Activity::class.java))
            }
        })
    }

    /**
     * A stateless singleton, so every instance of this activity shares it; the !! assumes the
     * error LiveData never posts null.
     */
    object BoxOfficeDataErrorObserver : Observer<ApiException> {
        override fun onChanged(t: ApiException?) {
            ToastUtils.showToast(t!!.message.toString())
        }
    }
}
