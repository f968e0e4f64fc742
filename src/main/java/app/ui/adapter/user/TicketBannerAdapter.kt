/*
 * Binds order details to banner pages, each showing the activity name with the first order item's
 * name, a cover thumbnail and a progress status. onCreateHolder inflates item_order_banner,
 * TicketViewHolder looks up its views once, and onBindView fills them from the constructor list by
 * position. The status string from TimeUtils.getProgressStatus sets both the time label and a tip
 * line.
 */
package app.ui.adapter.user

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.util.DimenUtils
import app.util.TimeUtils
import app.util.buildThumbnailUrl

import com.fenlatro.simul.R
import com.fenlatro.simul.model.OrderDetail
import com.squareup.picasso.Picasso
import com.youth.banner.adapter.BannerAdapter

class TicketBannerAdapter(private val details: List<OrderDetail>) : BannerAdapter<OrderDetail, TicketBannerAdapter.TicketViewHolder>(details) {

    override fun onCreateHolder(parent: ViewGroup, viewType: Int): TicketViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_order_banner, parent, false)
        return TicketViewHolder(itemView)
    }

    override fun onBindView(holder: TicketViewHolder, data: OrderDetail, position: Int, size: Int) {
        // Reads from the constructor list by position rather than from the data argument.
        val detail = details[position]
        val activityDetail = detail.activity
        holder.nameText.text = "${activityDetail?.activity?.name} ${detail.orderItems?.get(0)?.itemName}"

        // 加载封面
        if (!activityDetail?.activity?.coverUrl.isNullOrBlank()) {
            // One width-by-height string serves both size parameters: if dp gives 240 and 320 it
            // is "240x320".
            val size = "${DimenUtils.dp(120)}x${DimenUtils.dp(160)}"
            Picasso.get()
                .load(buildThumbnailUrl(activityDetail?.activity?.coverUrl!!, size, size))
                .into(holder.bannerImage)
        }

        TimeUtils.getProgressStatus(activityDetail?.activity?.beginTime!!, activityDetail?.activity?.endTime!!).also {
            holder.timeText.text = it
            // The in-progress status gives the in-progress tip, the ended status gives the ended
            // tip, and any other status gives the time-until-start prefix; the tip is made visible
            // in every case.
            if (it == "进行中") {
                holder.tipsText.visibility = View.VISIBLE
                holder.tipsText.text = "活动进行中"
            } else if (it == "已结束") {
                holder.tipsText.visibility = View.VISIBLE
                holder.tipsText.text = "活动已结束"
            } else {
                holder.tipsText.visibility = View.VISIBLE
                holder.tipsText.text = "距离活动开始还有"
            }
        }

    }

    /**
     * Properties initialize in declaration order, so every view lookup happens once when the
     * holder is built.
     */
    class TicketViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameText: TextView = itemView.findViewById(R.id.ticket_name_text)

        init {
            // The detail button is looked up but not used by this holder
            val detailButton: TextView = itemView.findViewById(R.id.ticket_detail_button)
        }

        val bannerImage: ImageView = itemView.findViewById(R.id.banner_image)
        val tipsText: TextView = itemView.findViewById(R.id.tips_text)
        val timeText: TextView = itemView.findViewById(R.id.activity_time_text)
    }
}
