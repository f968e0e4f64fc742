/*
 * Shows a list of contributing users, each with an avatar passed through CircleTransform, a
 * nickname, a contribution value and an optional honor title. The list grows only through
 * addContributes, which reports the inserted range. onBindViewHolder picks a fallback avatar from
 * the nested user type and uses it when no URL exists, and also as Picasso's placeholder and error
 * image. A tap on a row reaches the required listener with the row position and the item.
 */
package app.checkin.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.DensityUtils
import app.util.buildCropUrl
import app.widget.transform.CircleTransform
import com.fenlatro.simul.R
import com.fenlatro.simul.model.ContributeUser
import com.squareup.picasso.Picasso

class ContributeAdapter(private val context: Context, private val onItemClickListener: OnContributeClickListener) : RecyclerView.Adapter<ContributeAdapter.ContributeViewHolder>() {

    private val contributeUsers: MutableList<ContributeUser> = ArrayList<ContributeUser>()

    interface OnContributeClickListener {
        fun onItemClick(position: Int, user: ContributeUser)
    }

    fun addContributes(contributes: List<ContributeUser>) {
        val positionStart = contributeUsers.size
        contributeUsers.addAll(contributes)
        // The reported range begins at the size before the addition, so adding 4 items to 6
        // reports positions 6 to 9.
        notifyItemRangeInserted(positionStart, contributes.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContributeViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_contribute, parent, false)
        return ContributeViewHolder(view)
    }

    override fun onBindViewHolder(holder: ContributeViewHolder, position: Int) {
        val contribute: ContributeUser = contributeUsers[position]
        val placeAvatar: Int
        // A type of 1 selects the gold default, 2 or 3 select the knight default, and any other
        // value, including null from a missing user, selects the plain default.
        when (contribute.user?.user?.type) {
            1 -> placeAvatar = R.drawable.avatar_default_gold
            2, 3 -> placeAvatar = R.drawable.avatar_default_knight
            else -> placeAvatar = R.drawable.avatar_default
        }

        // 头像
        val avatarUrl: String? = contribute.user?.user?.avatarUrl
        if (avatarUrl.isNullOrEmpty()) {
            // This cancels any load still pending on this recycled view, so it cannot land later
            // and replace the fallback set next.
            Picasso.get().cancelRequest(holder.avatarImage)
            holder.avatarImage.setImageResource(placeAvatar)
        } else {
            // 40dp
            val dp40 = DensityUtils.dpToPx(context, 40f)
            val size = "${dp40}x${dp40}"
            val request = Picasso.get().load(buildCropUrl(avatarUrl, size, size))
            // The fallback avatar shows while the image loads and again if the load fails.
            request.placeholder(placeAvatar)
            request.error(placeAvatar)
            request.transform(CircleTransform())
            request.into(holder.avatarImage)
        }
        // 昵称
        holder.nameText.setText(contribute.user?.user?.nickname)
        // 贡献值
        holder.contributeText.text = "贡献 " + contribute.contribute?.contributeVal
        // 荣誉称号
        if (contribute.contribute?.honorTitle.isNullOrEmpty()) {
            // A null contribute or an empty title hides the label; a recycled label is reset
            // either way.
            holder.honorTitleText.visibility = View.GONE
        } else {
            holder.honorTitleText.visibility = View.VISIBLE
            holder.honorTitleText.setText(contribute.contribute?.honorTitle)
        }
        // 事件回调
        holder.itemView.setOnClickListener {
            // The listener is non-null in the constructor, so it is called without a safe call;
            // position is the one bound here.
            onItemClickListener.onItemClick(position, contribute)
        }
    }

    override fun getItemCount(): Int = contributeUsers.size


    inner class ContributeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var avatarImage: ImageView = itemView.findViewById(R.id.avatar_image)
        var honorTitleText: TextView = itemView.findViewById(R.id.honor_title_text)
        var nameText: TextView = itemView.findViewById(R.id.name_text)
        var contributeText: TextView = itemView.findViewById(R.id.contribute_text)

    }
}
