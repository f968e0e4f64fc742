/*
 * Builds one ViewPager page per order ticket, each showing the ticket number, a QR image loaded
 * with Picasso, and a tip line and status badge chosen from the ticket's status string. The
 * tickets list feeds instantiateItem, which inflates a fresh card for each position. updateTickets
 * replaces the list, and getItemPosition then forces every page to be rebuilt. Multi-use tickets
 * in CHECKINSUCCESSANDUSABLE need a confirmation dialog before the plain QR is shown. That
 * confirmation lives in three adapter fields that ConfirmUseOkListener writes and instantiateItem
 * reads on the next rebuild, and they cover only one ticket at a time.
 */
package app.order.adapter

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.util.DensityUtils
import app.util.buildThumbnailUrl
import com.fenlatro.simul.R
import com.fenlatro.simul.model.OrderTicketVo
import com.fenlatro.simul.model.St
import com.fenlatro.simul.view.order.ExpiredTipsActivity
import com.squareup.picasso.Picasso
import androidx.core.content.ContextCompat

class TicketPagerAdapter(val context: Context, tickets: List<OrderTicketVo>, val pagePath: String?) : androidx.viewpager.widget.PagerAdapter() {

    /**
     * Read by getCount and instantiateItem. It is replaced only through updateTickets, so the
     * pager is told about the change.
     */
    var tickets: List<OrderTicketVo> = tickets

    /**
     * An empty list is ignored, so the pager keeps its last tickets. Otherwise the list is swapped
     * and notifyDataSetChanged rebuilds every page, because getItemPosition reports every page as
     * gone.
     */
    public fun updateTickets(list: List<OrderTicketVo>) {
        // 列表为空时不更新
        if (!list.isEmpty()) {
            tickets = list
            notifyDataSetChanged()
        }
    }

    override fun getCount(): Int {
        return tickets.size
    }

    /**
     * Applies only to the ticket in confirmedTicketNo. Once its "continue use" is confirmed,
     * that ticket's page shows the full code until this is reset.
     */
    private var usable: Boolean = false
    /**
     * Remaining check-in count recorded when "continue use" was confirmed. A rebuild compares it
     * with the fresh remainCheckinCount to see whether a check-in happened since then. Zero means
     * nothing has been confirmed yet.
     */
    private var pendingCheckins: Int = 0
    /**
     * Ticket number that usable and pendingCheckins belong to.
     */
    private var confirmedTicketNo: String? = null

    /**
     * Inflates a new card, fills it from the ticket's status, and adds it to the container. The
     * card itself is returned as the page key, which isViewFromObject and destroyItem rely on. If
     * orderTicketSt is null, the card shows only the ticket number. In every branch below, a null
     * qrCodeUrl makes the !! throw.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val ticketVo = tickets[position]

        val cardLayout = android.view.View.inflate(context, R.layout.ticket_qrcode_layout, null)

        val txtTips = cardLayout.findViewById<TextView>(R.id.ticket_usage_tips)
        val imgQrcode = cardLayout.findViewById<ImageView>(R.id.ticket_qrcode)
        val txtTicketNo = cardLayout.findViewById<TextView>(R.id.ticket_number)
        val txtTicketStatus = cardLayout.findViewById<TextView>(R.id.ticket_status_text)

        val ticket = ticketVo.orderTicket
        txtTicketNo.text = ticket?.ticketNo

        val status = ticketVo.orderTicketSt
        if (status != null) {
            when (ticket?.status) {
                "NOCHECKIN" -> {
                    // When more than one person may enter, the count is added to the tip. For
                    // example, allowPresentCount 3 gives "待验 · 3人可入场".
                    if (status.allowPresentCount > 1) {
                        txtTips.text = "待验 · ${status.allowPresentCount}人可入场"
                    } else {
                        txtTips.text = "待验"
                    }
                    txtTips.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
                    txtTicketNo.alpha = 1.0f // 恢复透明度

                    // Joins two dp2px(150) results with "x". If dp2px returned 450, the string
                    // would be "450x450". This call passes no fourth argument, the same form used
                    // wherever the ticket can still be scanned.
                    val size = "${DensityUtils.dp2px(context, 150.0f)}x${DensityUtils.dp2px(context, 150.0f)}"
                    Picasso.get().load(buildThumbnailUrl(ticketVo.orderTicket?.qrCodeUrl!!, size, size)).into(imgQrcode)
                }
                "CHECKINSUCCESS" -> {
                    // 检票成功
                    txtTips.text = "验票成功"
                    txtTips.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))

                    txtTicketStatus.visibility = View.VISIBLE
                    txtTicketStatus.text = "已使用"
                    txtTicketStatus.setBackgroundResource(R.drawable.bg_ticket_status_used)
                    txtTicketNo.alpha = 0.3f // 设置透明度
                    val size = "${DensityUtils.dp2px(context, 150.0f)}x${DensityUtils.dp2px(context, 150.0f)}"
                    // Spent, expired, refund and error states, and unconfirmed multi-use tickets,
                    // pass the extra "20x10" argument to buildThumbnailUrl. States that can be
                    // scanned omit it.
                    Picasso.get().load(buildThumbnailUrl(ticketVo.orderTicket?.qrCodeUrl!!, size, size, "20x10")).into(imgQrcode)
                }
                "EXPIRED" -> {
                    // 过期
                    txtTips.text = "已过验票时效"

                    txtTips.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_orderticket_cannot_be_exchanged, 0)
                    txtTips.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))

                    // Only the expired tip is clickable. It opens ExpiredTipsActivity and passes
                    // along the adapter's pagePath, which may be null.
                    txtTips.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            val intent = Intent(context, ExpiredTipsActivity::class.java)
                            intent.putExtra("page_path", pagePath)
                            context.startActivity(intent)
                        }
                    })
                    txtTicketStatus.visibility = View.VISIBLE
                    txtTicketStatus.text = "已失效"
                    txtTicketStatus.setBackgroundResource(R.drawable.bg_ticket_status_inaccessible_ffcc66)
                    txtTicketNo.alpha = 0.3f // 设置透明度
                    val size = "${DensityUtils.dp2px(context, 150.0f)}x${DensityUtils.dp2px(context, 150.0f)}"
                    Picasso.get().load(buildThumbnailUrl(ticketVo.orderTicket?.qrCodeUrl!!, size, size, "20x10")).into(imgQrcode)
                }
                "REFUNDING" -> {
                    txtTicketStatus.visibility = View.VISIBLE
                    txtTicketStatus.setText("退票中")
                    txtTicketStatus.setBackgroundResource(R.drawable.bg_ticket_status_inaccessible_ffcc66)

                    val size = "${DensityUtils.dp2px(context, 150.0f)}x${DensityUtils.dp2px(context, 150.0f)}"
                    Picasso.get().load(buildThumbnailUrl(ticketVo.orderTicket?.qrCodeUrl!!, size, size, "20x10")).into(imgQrcode)
                }
                "REFUNDSUCCESS" -> {
                    txtTicketStatus.visibility = View.VISIBLE
                    txtTicketStatus.setText("已退票")
                    txtTicketStatus.setBackgroundResource(R.drawable.bg_ticket_status_inaccessible_ffcc66)

                    val size = "${DensityUtils.dp2px(context, 150.0f)}x${DensityUtils.dp2px(context, 150.0f)}"
                    Picasso.get().load(buildThumbnailUrl(ticketVo.orderTicket?.qrCodeUrl!!, size, size, "20x10")).into(imgQrcode)
                }
                "REFUNDERROR", "CHECKINERROR" -> {
                    txtTicketStatus.visibility = View.VISIBLE
                    // REFUNDERROR and CHECKINERROR share one branch, and the label is picked by
                    // checking the status again.
                    txtTicketStatus.setText(if (ticket?.status == "REFUNDERROR") "退票失败" else "验票失败")
                    txtTicketStatus.setBackgroundResource(R.drawable.bg_ticket_status_inaccessible_ffcc66)

                    val size = "${DensityUtils.dp2px(context, 150.0f)}x${DensityUtils.dp2px(context, 150.0f)}"
                    Picasso.get().load(buildThumbnailUrl(ticketVo.orderTicket?.qrCodeUrl!!, size, size, "20x10")).into(imgQrcode)
                }
                "CHECKINSUCCESSANDUSABLE" -> {
                    // 确认后剩余次数已减少时，需重新确认
                    if (pendingCheckins != 0 && confirmedTicketNo == ticket?.ticketNo) {
                        // A check-in since confirmation lowers remainCheckinCount below the
                        // recorded count. For example, confirming at 3 records 3; if a refresh
                        // then reports 2, usable becomes false and 2 is recorded. The page then
                        // shows "继续使用" again, so the user must confirm the next use.
                        if (pendingCheckins > status.remainCheckinCount) {
                            usable = false
                            pendingCheckins = status.remainCheckinCount
                        }
                    }
                    // The confirmed view applies only when the page's ticket number matches
                    // confirmedTicketNo. Any other multi-use ticket falls to the unconfirmed
                    // branch.
                    if (usable && confirmedTicketNo == ticket?.ticketNo) {
                        txtTicketStatus.visibility = View.GONE

                        // With more than one allowed check-in, the tip shows the remaining uses. A
                        // single-use ticket shows the same pending text as NOCHECKIN.
                        if (status.allowCheckinCount > 1) {
                            // 可以使用多次，显示完整二维码
                            val size = "${DensityUtils.dp2px(context, 150.0f)}x${DensityUtils.dp2px(context, 150.0f)}"
                            Picasso.get().load(buildThumbnailUrl(ticketVo.orderTicket?.qrCodeUrl!!, size, size)).into(imgQrcode)
                            if (status.allowPresentCount > 1) {
                                txtTips.text = "还能使用${status.remainCheckinCount}次 · ${status.allowPresentCount}人可入场"
                            } else {
                                txtTips.text = "还能使用${status.remainCheckinCount}次"
                            }
                        } else {
                            if (status.allowPresentCount > 1) {
                                txtTips.text = "待验 · ${status.allowPresentCount}人可入场"
                            } else {
                                txtTips.text = "待验"
                            }
                            val size = "${DensityUtils.dp2px(context, 150.0f)}x${DensityUtils.dp2px(context, 150.0f)}"
                            Picasso.get().load(buildThumbnailUrl(ticketVo.orderTicket?.qrCodeUrl!!, size, size)).into(imgQrcode)
                        }
                    } else {
                        // Not confirmed for this ticket. Multi-use tickets get a clickable "继续使用"
                        // badge that opens the confirmation dialog.
                        if (status.allowCheckinCount > 1) {
                            // 显示继续使用字样
                            txtTicketStatus.setBackgroundResource(R.drawable.bg_ticket_status_accessible_ffcc66)
                            txtTicketStatus.visibility = View.VISIBLE
                            txtTicketStatus.text = "继续使用"
                            // The listener holds this page's badge and QR image, so confirming
                            // updates this card at once without waiting for a rebuild.
                            txtTicketStatus.setOnClickListener(UseConfirmClickListener(status, txtTicketStatus, ticketVo, imgQrcode))

                            val size = "${DensityUtils.dp2px(context, 150.0f)}x${DensityUtils.dp2px(context, 150.0f)}"
                            Picasso.get().load(buildThumbnailUrl(ticketVo.orderTicket?.qrCodeUrl!!, size, size, "20x10")).into(imgQrcode)

                            if (status.allowPresentCount > 1) {
                                txtTips.text = "还能使用${status.remainCheckinCount}次 · ${status.allowPresentCount}人可入场"
                            } else {
                                txtTips.text = "还能使用${status.remainCheckinCount}次"
                            }
                        } else {
                            // 不可使用多次
                            txtTicketStatus.visibility = View.GONE
                            if (status.allowPresentCount > 1) {
                                txtTips.text = "待验 · ${status.allowPresentCount}人可入场"
                            } else {
                                txtTips.text = "待验"
                            }
                            val size = "${DensityUtils.dp2px(context, 150.0f)}x${DensityUtils.dp2px(context, 150.0f)}"
                            Picasso.get().load(buildThumbnailUrl(ticketVo.orderTicket?.qrCodeUrl!!, size, size)).into(imgQrcode)
                        }
                    }
                    txtTicketNo.alpha = 1.0f // 恢复透明度
                    txtTips.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
                }
                else -> txtTicketStatus.text = ""
            }
        }

        container.addView(cardLayout)
        return cardLayout
    }

    /**
     * Negative-button handler with an empty body, so pressing it changes none of the confirmation
     * fields.
     */
    private object CancelClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {

        }

    }

    /**
     * Runs when the dialog's positive button is pressed. It records the remaining count, marks the
     * ticket usable, and stores its number. Setting these fields points the confirmation at this
     * ticket, replacing any earlier one. It then removes the badge's click handler, hides the
     * badge, and swaps the QR for the plain image on the same views.
     */
    private inner class ConfirmUseOkListener(private val status: St, private val statusText: TextView, private val ticket: OrderTicketVo, private val qrImage: ImageView) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            // 显示二维码
            pendingCheckins = status.remainCheckinCount
            usable = true
            confirmedTicketNo = ticket.orderTicket?.ticketNo
            statusText.setOnClickListener(null)
            statusText.visibility = View.GONE
            val size = "${DensityUtils.dp2px(context, 150.0f)}x${DensityUtils.dp2px(context, 150.0f)}"
            Picasso.get().load(buildThumbnailUrl(ticket.orderTicket?.qrCodeUrl!!, size, size)).into(qrImage)
        }

    }

    /**
     * Shows the confirmation dialog for one page. Its message depends on how many uses are left.
     */
    private inner class UseConfirmClickListener(private val status: St, private val statusText: TextView, private val ticket: OrderTicketVo, private val qrImage: ImageView) : View.OnClickListener {

        override fun onClick(v: View?) {
            val builder = androidx.appcompat.app.AlertDialog.Builder(context)
            // When one use is left, the message says the coupon cannot be used again after this.
            // Otherwise it shows the count after this use; for example, 3 remaining gives "还剩2次".
            if (status.remainCheckinCount == 1) {
                builder.setMessage("本电子券还剩${status.remainCheckinCount}次使用机会\n再次使用后将不可再使用\n确定继续使用吗？")
            } else {
                builder.setMessage("本电子券还剩${status.remainCheckinCount}次使用机会\n再次使用后还剩${status.remainCheckinCount - 1}次\n确定继续使用吗？")
            }
            builder.setNegativeButton("取消", CancelClickListener)
            builder.setPositiveButton("确定", ConfirmUseOkListener(status, statusText, ticket, qrImage))
            builder.create().show()
        }

    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The page key is the card view returned by instantiateItem, so it can be cast and removed
        // directly.
        container.removeView(`object` as View)
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view.equals(`object`)
    }

    /**
     * -2 is PagerAdapter.POSITION_NONE. Every existing page is destroyed and instantiated again
     * after notifyDataSetChanged, which is how instantiateItem gets to re-check the confirmation
     * fields.
     */
    override fun getItemPosition(`object`: Any): Int {
        // 数据变化时重建所有页面
        return -2
    }

}
