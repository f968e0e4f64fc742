/*
 * Shows the ticket purchase choices for one ticket. The app's own tickets appear as a single
 * tappable block, and third-party tickets appear as a horizontal list. newInstance stores a
 * TicketInfo in the arguments, onCreate reads it back, and onViewCreated uses it to show, hide and
 * style each section. The own-ticket block opens TicketTradeActivity with the same TicketInfo. A
 * third-party ticket records a share event through ShareViewModel and then opens its link with
 * ACTION_VIEW. View-model results are only logged and never change the screen.
 */
package app.share.dialog

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.arch.mvvm.ApiException
import app.base.BaseViewFragment
import app.core.viewmodel.EventViewModel
import app.activity.detail.TicketAdapter2
import app.viewmodel.ShareViewModel
import com.makeramen.roundedimageview.RoundedImageView
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Msg
import com.fenlatro.simul.model.TicketInfo
import com.fenlatro.simul.view.order.TicketTradeActivity
import com.orhanobut.logger.Logger

class TicketDialog : BaseViewFragment() {
    /**
     * Stays null when the fragment has no arguments; both list checks in onViewCreated treat null
     * as empty, so every ticket section is then hidden.
     */
    private var ticketInfo: TicketInfo? = null
    /**
     * Set in getViewModel and used later by the third-party click handler to record the share.
     */
    private lateinit var stViewModel: ShareViewModel

    override fun getViewModel(): EventViewModel {
        stViewModel = getViewModel(ShareViewModel::class.java)
        // Both observers only write to the log, so the outcome of recordShare never reaches the
        // user.
        stViewModel.shareMsg.observe(this, MsgLogObserver())
        stViewModel.error.observe(this, ErrorLogObserver())
        return stViewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments exist when the fragment is built through newInstance, which stores the
        // TicketInfo under this same key.
        if (arguments != null) {
            ticketInfo = requireArguments().getParcelable("ticket_info")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_ticket, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A null or empty own-ticket list hides the block and its separator. Otherwise both are
        // shown, and the block is styled by sale status and gets a price and a click listener.
        if (ticketInfo?.simulTickets == null || ticketInfo?.simulTickets!!.isEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.simul_ticket_layout).visibility =
                View.GONE
            requireView().findViewById<View>(R.id.simul_line).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.simul_ticket_layout).visibility =
                View.VISIBLE
            requireView().findViewById<View>(R.id.simul_line).visibility = View.VISIBLE
            // Only the exact status string SOLDOUT selects the gray style with the sold-out image.
            // Any other status, or a missing price range, selects the pink style with a right
            // arrow.
            if (ticketInfo?.simulPriceRange?.ticketStatus == "SOLDOUT") {
                requireView().findViewById<ImageView>(R.id.sale_over_image).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.simul_ticket_layout)
                    .setBackgroundResource(R.drawable.gradient_white)
                requireView().findViewById<RoundedImageView>(R.id.icon_image)
                    .setImageResource(R.drawable.ic_sign_gray)
                // Four zeros clear all compound drawables, so the sold-out label shows no arrow.
                view.findViewById<TextView>(R.id.simul_ticket_text).setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    0,
                    0
                )
                view.findViewById<TextView>(R.id.simul_ticket_text).setTextColor(
                    ContextCompat.getColor(
                        getContext2(),
                        R.color.colorPink3
                    )
                )
                view.findViewById<TextView>(R.id.simul_price_text).setTextColor(
                    ContextCompat.getColor(
                        getContext2(),
                        R.color.colorPink3
                    )
                )
            } else {
                requireView().findViewById<ImageView>(R.id.sale_over_image).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.simul_ticket_layout)
                    .setBackgroundResource(R.drawable.gradient_pink)
                requireView().findViewById<RoundedImageView>(R.id.icon_image)
                    .setImageResource(R.mipmap.ic_sign)
                view.findViewById<TextView>(R.id.simul_ticket_text).setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.ic_arrow_right_black,
                    0
                )
                view.findViewById<TextView>(R.id.simul_ticket_text).setTextColor(Color.BLACK)
                view.findViewById<TextView>(R.id.simul_price_text).setTextColor(Color.BLACK)
            }
            // The choice compares the minPrice and maxPrice fields, while the text uses the
            // minPrice() and maxPrice() results. For example, bounds of 80 and 80 show one price
            // after the currency sign, while 80 and 180 show two prices joined by a dash.
            if (ticketInfo?.simulPriceRange?.minPrice == ticketInfo?.simulPriceRange?.maxPrice) {
                view.findViewById<TextView>(R.id.simul_price_text).setText(
                    "¥" + ticketInfo?.simulPriceRange?.minPrice()
                )
            } else {
                view.findViewById<TextView>(R.id.simul_price_text).setText(
                    "¥" + ticketInfo?.simulPriceRange?.minPrice() + "-¥" + ticketInfo?.simulPriceRange?.maxPrice()
                )
            }
            // The listener is attached in both sale styles. It hands the unchanged TicketInfo to
            // TicketTradeActivity and dismisses the dialog after starting it.
            requireView().findViewById<LinearLayout>(R.id.simul_ticket_layout)
                .setOnClickListener(View.OnClickListener { v: View? ->
                    val intent = Intent(
                        activity,
                        TicketTradeActivity::class.java
                    )
                    intent.putExtra("ticket_info", ticketInfo)
                    startActivity(intent)
                    this.dismiss()
                })
        }
        // A null or empty third-party list hides its title, subtitle, list and separator together.
        // Otherwise all four are shown and the list is set up.
        if (ticketInfo?.thirdpartyTickets == null || ticketInfo?.thirdpartyTickets!!.isEmpty()) {
            requireView().findViewById<TextView>(R.id.third_title_text).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.third_subtitle_text).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
            requireView().findViewById<View>(R.id.thirdpart_ticket_line).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.third_title_text).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.third_subtitle_text).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.thirdpart_ticket_line).visibility = View.VISIBLE
            // The list scrolls sideways, and the divider drawable is placed between neighbouring
            // items.
            requireView().findViewById<RecyclerView>(R.id.recycler_view)
                .setLayoutManager(
                    LinearLayoutManager(
                        getContext2(),
                        LinearLayoutManager.HORIZONTAL,
                        false
                    )
                )
            val decoration = DividerItemDecoration(getContext2(), LinearLayoutManager.HORIZONTAL)
            decoration.setDrawable(ContextCompat.getDrawable(getContext2(), R.drawable.divider_vertical)!!)
            requireView().findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(decoration)
            val adapter = TicketAdapter2(object : TicketAdapter2.OnTicketClickListener {
                override fun onTicketClick(ticket: TicketInfo.ThirdpartyTicket) {
                    try {
                        // The share record is requested before the link opens. Any exception, such
                        // as a null id or no app able to open the link, is caught and printed, and
                        // the dialog then stays open.
                        stViewModel.recordShare(ticket.id!!, "TICKET", "VIEW", null, null)
                        val intent = Intent()
                        intent.action = Intent.ACTION_VIEW
                        intent.data = Uri.parse(ticket.linkUrl)
                        startActivity(intent)
                        this@TicketDialog.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
            // The adapter is attached first and then filled. The non-null assertion on the list
            // relies on the check at the top of this branch.
            requireView().findViewById<RecyclerView>(R.id.recycler_view).setAdapter(adapter)
            adapter.setData(ticketInfo?.thirdpartyTickets!!)
        }
        // Cancel closes the dialog without recording anything.
        requireView().findViewById<TextView>(R.id.cancel)
            .setOnClickListener(View.OnClickListener { v: View? -> this@TicketDialog.dismiss() })
    }

    private class MsgLogObserver : Observer<Msg> {
        override fun onChanged(msg: Msg) {
            Logger.d(msg.msg)
        }
    }

    private class ErrorLogObserver : Observer<ApiException> {
        override fun onChanged(e: ApiException) {
            Logger.d(e.message)
        }
    }

    companion object {
        /**
         * JvmStatic lets Java callers use TicketDialog.newInstance without going through
         * Companion.
         */
        @JvmStatic
        fun newInstance(ticketInfo: TicketInfo): TicketDialog {
            val ticketDialog = TicketDialog()
            val args = Bundle()
            // Stored under the key that onCreate reads back.
            args.putParcelable("ticket_info", ticketInfo)
            ticketDialog.arguments = args
            return ticketDialog
        }
    }
}
