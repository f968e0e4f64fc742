/*
 * Shows the outcome of a ticket check: the activity's cover, name, time and venue, the ticket's
 * price and type, the ticket holder, and a status line. newInstance stores a parcelable
 * TicketCheckInfo in the arguments, onCreate reads it back, and onViewCreated fills the views from
 * it, skipping any section whose nested data is null. Pressing the continue button posts a
 * ContinueCheckEvent on the default EventBus and then dismisses.
 */
package app.share.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.base.BaseSupportFragment
import app.event.ContinueCheckEvent
import app.util.DateUtils
import app.util.DensityUtils
import app.util.buildThumbnailUrl
import app.widget.transform.RoundedCornersTransform
import com.fenlatro.simul.R
import com.fenlatro.simul.model.TicketCheckInfo
import de.hdodenhof.circleimageview.CircleImageView
import com.squareup.picasso.Picasso
import org.greenrobot.eventbus.EventBus

class TicketCheckDialog : BaseSupportFragment() {
    /**
     * Resolved on each access, so it works only while the fragment is attached; every use here is
     * inside onViewCreated.
     */
    private val mContext get() = requireContext()
    private var ticketCheckInfo: TicketCheckInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments leave ticketCheckInfo null. The view then shows the failure status,
        // and the sections guarded by null checks stay as the layout defines them.
        arguments?.let {
            ticketCheckInfo = it.getParcelable("ticket_check_info")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val window = dialog?.window
        dialog?.setCancelable(true)
        dialog?.setCanceledOnTouchOutside(false)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return inflater.inflate(R.layout.ticket_check_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = ticketCheckInfo?.activity?.activity
        // A null or blank cover URL falls back to the bundled default cover, which is why the
        // non-null assertion below cannot fail.
        if (activity?.coverUrl.isNullOrBlank()) {
            requireView().findViewById<ImageView>(R.id.cover_image)
                .setImageResource(R.drawable.ic_cover_default)
        } else {
            // The size string is width x height in pixels for an 80.94 x 108 dp frame. For
            // example, if dpToPx returned 243 and 324, sizeText would be "243x324", and the same
            // string is passed for both size arguments.
            val sizeText = "${DensityUtils.dpToPx(mContext, 80.94f)}x${
                DensityUtils.dpToPx(
                    mContext, 108f
                )
            }"
            val request = Picasso.get().load(activity?.coverUrl!!.buildThumbnailUrl(sizeText, sizeText))

            // The rounded-corner transform is added before into(), which starts the load.
            request.transform(RoundedCornersTransform(DensityUtils.dpToPx(mContext, 8f)))
            request.into(requireView().findViewById<ImageView>(R.id.cover_image))
        }
        requireView().findViewById<TextView>(R.id.activity_name_text).text = activity?.name
        // The time row is filled only when both ends of the range exist; otherwise it keeps its
        // layout text.
        if (activity?.beginTime != null && activity.endTime != null) {
            requireView().findViewById<TextView>(R.id.time_text).text =

                "时间：" + DateUtils.formatDateRange(activity.beginTime!!, activity.endTime!!, true)
        }

        ticketCheckInfo?.activity?.venue?.let {
            requireView().findViewById<TextView>(R.id.city_name_text).text = "城市：${it.city}"
            requireView().findViewById<TextView>(R.id.venue_name_text).text = "地点：${it.name}"
        }

        ticketCheckInfo?.simulTicket?.let {
            requireView().findViewById<TextView>(R.id.ticket_price_text).text = "¥${it.ticketPrice}"
            requireView().findViewById<TextView>(R.id.ticket_name_text).text = "${it.ticketName}"
            // Each branch sets the visibility of all four type-dependent views, so none keeps its
            // layout state. ADMISSION shows allowPresentCount and can_in_text, and shows the tips
            // row only when more than one is allowed: a count of 3 shows "3人" and the tips, while
            // 1 hides the tips. BEVERAGE shows only gift_text, and any other type hides all four.
            when (it.ticketType) {
                "ADMISSION" -> {
                    requireView().findViewById<TextView>(R.id.check_count_text).visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(R.id.check_count_text).text =
                        "${it.allowPresentCount}人"
                    if (it.allowPresentCount > 1) {
                        requireView().findViewById<TextView>(R.id.ticket_tips_text).visibility =
                            View.VISIBLE
                    } else {
                        requireView().findViewById<TextView>(R.id.ticket_tips_text).visibility =
                            View.GONE
                    }
                    requireView().findViewById<TextView>(R.id.can_in_text).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.gift_text).visibility = View.GONE
                }
                "BEVERAGE" -> {
                    requireView().findViewById<TextView>(R.id.check_count_text).visibility =
                        View.GONE
                    requireView().findViewById<TextView>(R.id.can_in_text).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.gift_text).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.ticket_tips_text).visibility =
                        View.GONE
                }
                else -> {
                    requireView().findViewById<TextView>(R.id.check_count_text).visibility =
                        View.GONE
                    requireView().findViewById<TextView>(R.id.can_in_text).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.gift_text).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.ticket_tips_text).visibility =
                        View.GONE
                }
            }
        }

        ticketCheckInfo?.user?.user?.let {

            // The avatar is requested at 40 x 40 dp in pixels; with no avatarUrl, the image view
            // keeps its layout default.
            val sizeText = "${DensityUtils.dpToPx(mContext, 40f)}x${
                DensityUtils.dpToPx(
                    mContext, 40f
                )
            }"
            it.avatarUrl?.let { url ->
                val request = Picasso.get().load(url.buildThumbnailUrl(sizeText, sizeText))
                request.into(requireView().findViewById<CircleImageView>(R.id.avatar_image))
            }
            requireView().findViewById<TextView>(R.id.user_name_text).text = it.nickname
            // Types 1 and 2 each get their own trailing icon after the nickname. Any other value
            // clears the compound drawables explicitly.
            when (it.type) {
                1 -> {
                    requireView().findViewById<TextView>(R.id.user_name_text)
                        .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_user_icon, 0)
                }
                2 -> {
                    requireView().findViewById<TextView>(R.id.user_name_text)
                        .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_user_org, 0)
                }
                else -> {
                    requireView().findViewById<TextView>(R.id.user_name_text)
                        .setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                }
            }

        }

        // Elvis binds tighter than the comparison, so a null count counts as 0 and hides the row,
        // while a count of 5 shows it with 5.
        if (ticketCheckInfo?.activityTicketSt?.checkinOrderCount ?: 0 > 0) {
            requireView().findViewById<TextView>(R.id.check_user_text).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.check_user_text).text =
                "已验：${ticketCheckInfo?.activityTicketSt?.checkinOrderCount}"
        } else {
            requireView().findViewById<TextView>(R.id.check_user_text).visibility = View.GONE
        }

        // Any result other than exactly "SUCCESS", including a null info, shows the failure text.
        // On success, a positive remainCheckinCount switches to the used/remaining message
        // (checkinSuccessCount 2 and remainCheckinCount 1 print 2 and 1); zero or null shows the
        // plain success text.
        if (ticketCheckInfo?.result == "SUCCESS") {
            val showCheckCountTips =
                ticketCheckInfo?.orderTicketSt?.remainCheckinCount ?: 0 > 0
            if (showCheckCountTips) {
                requireView().findViewById<TextView>(R.id.check_status_text).text =
                    "已用${ticketCheckInfo?.orderTicketSt?.checkinSuccessCount}次，还剩${ticketCheckInfo?.orderTicketSt?.remainCheckinCount}次"
            } else {
                requireView().findViewById<TextView>(R.id.check_status_text).text = "验票成功"
            }
        } else {
            requireView().findViewById<TextView>(R.id.check_status_text).text = "验票失败"
        }

        requireView().findViewById<Button>(R.id.continue_check).setOnClickListener {
            // The event, with fixed arguments 0 and null, is posted before dismiss(), whatever
            // result was shown.
            EventBus.getDefault().post(ContinueCheckEvent(0, null))
            dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * 使用工厂方式创建
         */
        fun newInstance(ticketCheckInfo: TicketCheckInfo): TicketCheckDialog {
            val dialog = TicketCheckDialog()
            val args = Bundle()
            // The key must match the one read in onCreate.
            args.putParcelable("ticket_check_info", ticketCheckInfo)
            dialog.arguments = args
            return dialog
        }
    }
}
