/*
 * Shows a contribution ranking in a RecyclerView. A single header item presents the first three
 * users side by side, and one row per remaining user follows with its rank number. submitUsers
 * splits the incoming list into topUsers and otherUsers and triggers a full rebind. getItemCount,
 * getItemViewType and onCreateViewHolder then map position 0 to the header layout and every later
 * position to a row layout. onBindViewHolder reads both lists on each bind: it picks a placeholder
 * avatar by user type, loads a circular thumbnail through Picasso and marks the VIP level with an
 * icon at the end of the name. Taps on a header avatar or on a row go to the OnItemClickListener
 * given at construction.
 */
package app.checkin.list

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import app.widget.transform.CircleTransform
import app.util.log.Logger2
import app.util.DensityUtils
import app.util.buildThumbnailUrl
import com.fenlatro.simul.R
import com.fenlatro.simul.model.ContributeUser
import com.squareup.picasso.Picasso

/**
 * The context is used only for the DensityUtils size conversions during binding, and every click
 * is forwarded to onItemClickListener.
 */
class ContributeListAdapter(
    private val context: Context,
    private val onItemClickListener: OnItemClickListener,
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Users from the fourth onward, one row each; the row at adapter position p shows otherUsers[p
     * - 1].
     */
    val otherUsers: MutableList<ContributeUser> = mutableListOf<ContributeUser>()
    /**
     * Users shown in the header; the header binding only draws indices 0, 1 and 2, so any entries
     * past the third are not displayed.
     */
    val topUsers: MutableList<ContributeUser> = mutableListOf<ContributeUser>()

    /**
     * Appends to both lists without clearing them, so each call adds to what earlier calls stored.
     * With five users, topUsers gets users 0 to 2 and otherUsers gets users 3 and 4, giving an
     * item count of 3. With three or fewer users, all of them go to topUsers and only the header
     * is shown. notifyDataSetChanged rebinds everything because no finer change is reported.
     */
    fun submitUsers(users: MutableList<ContributeUser>) {
        if (users.size > 3) {
            topUsers.addAll(users.subList(0, 3))
            otherUsers.addAll(users.subList(3, users.size))
        } else {
            topUsers.addAll(users)
        }
        notifyDataSetChanged()
    }


    /**
     * The header is counted even when topUsers is empty, so the count is never below 1.
     */
    override fun getItemCount(): Int {
        // otherUsers中的每个用户对应一个TopThreeViewHolder
        // RankViewHolder 的位置固定为0
        return otherUsers.size + 1
    }

    /**
     * Must agree with onCreateViewHolder and onBindViewHolder, which treat type 0 and position 0
     * as the header.
     */
    override fun getItemViewType(position: Int): Int {
        // 根据位置返回不同的view type，0代表RankViewHolder，其他（1）代表TopThreeViewHolder
        return if (position == 0) 0 else 1
    }

    /**
     * Any viewType other than 0 gets the row layout; inflating with attachToRoot false leaves
     * attaching the view to the RecyclerView.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // 根据viewType创建不同的ViewHolder
        return if (viewType == 0) {
            // 加载并创建RankViewHolder
            val view =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_contribute_user_header, parent, false)
            RankViewHolder(view)
        } else {
            // 加载并创建TopThreeViewHolder
            val view =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_contribute_user, parent, false)
            TopThreeViewHolder(view)
        }
    }

    /**
     * The holder's class, not the position, picks the branch: the header branch walks topUsers by
     * index and the row branch reads otherUsers at position - 1.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is RankViewHolder) {
            // Each index fills its own slot; when there are fewer than three top users, the slots
            // without a matching entry are left as they were.
            for ((index, user) in topUsers.withIndex()) {
                val info = user.user?.user
                // Type 0, any unlisted type and a null user all give the default avatar; type 1
                // gives the gold one and types 2 and 3 the knight one. The result is used directly
                // for an empty URL and as Picasso's loading and error image.
                val placeholderRes = when (info?.type) {
                    0 -> {
                        R.drawable.avatar_default
                    }
                    1 -> {
                        R.drawable.avatar_default_gold
                    }
                    2, 3 -> {
                        R.drawable.avatar_default_knight
                    }
                    else -> {
                        R.drawable.avatar_default
                    }
                }
                val avatarUrl = info?.avatarUrl
                // The first slot uses a 55dp thumbnail, the second and third use 50dp; the same
                // pixel number fills both size arguments of buildThumbnailUrl.
                if (index == 0) {
                    if (avatarUrl.isNullOrEmpty()) {
                        holder.avatarImage1.setImageResource(placeholderRes)
                    } else {
                        val size = DensityUtils.dpToPx(context, 55f)
                        val url = buildThumbnailUrl(avatarUrl, "${size}x${size}", "${size}x${size}")
                        val request = Picasso.get().load(url)
                        request.placeholder(placeholderRes) // 占位图
                        request.error(placeholderRes)       // 错误占位图
                        // Picasso applies CircleTransform to the loaded bitmap before showing it,
                        // so the avatar appears round.
                        request.transform(CircleTransform())
                        request.into(holder.avatarImage1)
                    }

                    holder.bgAvatar1.setCardBackgroundColor(Color.WHITE)
                    // A null user gives a null nickname, which TextView shows as empty text.
                    holder.nameText1.text = info?.nickname
                    // VIP level 1 puts a star and level 2 a diamond at the end of the name; any
                    // other or null level clears the compound drawables, so no icon from an
                    // earlier bind remains.
                    when (info?.vipLevel) {
                        1 -> holder.nameText1.setCompoundDrawablesWithIntrinsicBounds(
                            0,
                            0,
                            R.drawable.star,
                            0
                        )

                        2 -> holder.nameText1.setCompoundDrawablesWithIntrinsicBounds(
                            0,
                            0,
                            R.drawable.diamond,
                            0
                        )

                        else -> holder.nameText1.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    }
                    // A null contribute or contributeVal is interpolated as the text null after
                    // the prefix.
                    holder.contributeText1.text =
                        "贡献 ${user.contribute?.contributeVal}"
                    holder.contributeText1.visibility = View.VISIBLE
                    val honorTitle = user.contribute?.honorTitle
                    // Both branches set visibility explicitly, so the label state from a previous
                    // bind is always overwritten.
                    if (honorTitle.isNullOrEmpty()) {
                        holder.honorTitleText1.visibility = View.GONE
                    } else {
                        holder.honorTitleText1.visibility = View.VISIBLE
                        holder.honorTitleText1.text = honorTitle
                    }

                    // index is captured per loop iteration, so each avatar reports its own slot
                    // (0, 1 or 2) together with its user.
                    holder.avatarImage1.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            onItemClickListener.onItemClick(index, user)
                        }
                    })
                }
                if (index == 1) {
                    // Bound the same way as the first slot, but with a 50dp thumbnail.
                    if (avatarUrl.isNullOrEmpty()) {
                        holder.avatarImage2.setImageResource(placeholderRes)
                    } else {
                        val size = DensityUtils.dpToPx(context, 50f)
                        val url = buildThumbnailUrl(avatarUrl, "${size}x${size}", "${size}x${size}")
                        val request = Picasso.get().load(url)
                        request.placeholder(placeholderRes) // 占位图
                        request.error(placeholderRes)       // 错误占位图
                        request.transform(CircleTransform())
                        request.into(holder.avatarImage2)
                    }
                    holder.bgAvatar2.setCardBackgroundColor(Color.WHITE)
                    holder.nameText2.text = info?.nickname
                    when (info?.vipLevel) {
                        1 -> holder.nameText2.setCompoundDrawablesWithIntrinsicBounds(
                            0,
                            0,
                            R.drawable.star,
                            0
                        )

                        2 -> holder.nameText2.setCompoundDrawablesWithIntrinsicBounds(
                            0,
                            0,
                            R.drawable.diamond,
                            0
                        )

                        else -> holder.nameText2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    }
                    holder.contributeText2.text =
                        "贡献 ${user.contribute?.contributeVal}"
                    holder.contributeText2.visibility = View.VISIBLE
                    val honorTitle = user.contribute?.honorTitle
                    if (honorTitle.isNullOrEmpty()) {
                        holder.honorTitleText2.visibility = View.GONE
                    } else {
                        holder.honorTitleText2.visibility = View.VISIBLE
                        holder.honorTitleText2.text = honorTitle
                    }
                    holder.avatarImage2.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            onItemClickListener.onItemClick(index, user)
                        }
                    })
                }
                // Third slot, bound like the second.
                if (index == 2) {
                    if (avatarUrl.isNullOrEmpty()) {
                        holder.avatarImage3.setImageResource(placeholderRes)
                    } else {
                        val size = DensityUtils.dpToPx(context, 50f)
                        val url = buildThumbnailUrl(avatarUrl, "${size}x${size}", "${size}x${size}")
                        val request = Picasso.get().load(url)
                        request.placeholder(placeholderRes) // 占位图
                        request.error(placeholderRes)       // 错误占位图
                        request.transform(CircleTransform())
                        request.into(holder.avatarImage3)
                    }
                    holder.bgAvatar3.setCardBackgroundColor(Color.WHITE)
                    holder.nameText3.text = info?.nickname
                    when (info?.vipLevel) {
                        1 -> holder.nameText3.setCompoundDrawablesWithIntrinsicBounds(
                            0,
                            0,
                            R.drawable.star,
                            0
                        )

                        2 -> holder.nameText3.setCompoundDrawablesWithIntrinsicBounds(
                            0,
                            0,
                            R.drawable.diamond,
                            0
                        )

                        else -> holder.nameText3.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    }
                    holder.contributeText3.text =
                        "贡献 ${user.contribute?.contributeVal}"
                    holder.contributeText3.visibility = View.VISIBLE
                    val honorTitle = user.contribute?.honorTitle
                    if (honorTitle.isNullOrEmpty()) {
                        holder.honorTitleText3.visibility = View.GONE
                    } else {
                        holder.honorTitleText3.visibility = View.VISIBLE
                        holder.honorTitleText3.text = honorTitle
                    }
                    holder.avatarImage3.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            onItemClickListener.onItemClick(index, user)
                        }
                    })
                }
            }

        } else if (holder is TopThreeViewHolder) {

            if (otherUsers.isNotEmpty()) {
                // Row positions start at 1 because position 0 is the header, hence position - 1;
                // position 1 shows otherUsers[0], which is the fourth submitted user.
                val user = otherUsers[position - 1]
                // Logs the position and nickname on each row bind.
                Logger2.log("$position --- ${user.user?.user?.nickname}")
                // The rank adds the three header users: position 1 shows 4 and position 2 shows 5.
                holder.orderText.text = (position + 3).toString()
                val info = user.user?.user
                val avatarUrl = info?.avatarUrl
                val placeholderRes = when (user.user?.user?.type) {
                    0 -> {
                        R.drawable.avatar_default
                    }
                    1 -> {
                        R.drawable.avatar_default_gold
                    }
                    2, 3 -> {
                        R.drawable.avatar_default_knight
                    }
                    else -> {
                        R.drawable.avatar_default
                    }
                }
                if (avatarUrl.isNullOrEmpty()) {
                    // Cancelling first stops an earlier Picasso load for this recycled view from
                    // completing later and replacing the placeholder.
                    Picasso.get().cancelRequest(holder.avatarImage)
                    holder.avatarImage.setImageResource(placeholderRes)
                } else {
                    // Rows use a 45dp thumbnail, smaller than the header slots.
                    val size = DensityUtils.dpToPx(context, 45f)
                    val url = buildThumbnailUrl(avatarUrl, "${size}x${size}", "${size}x${size}")
                    val request = Picasso.get().load(url)
                    request.placeholder(placeholderRes) // 占位图
                    request.error(placeholderRes)       // 错误占位图
                    request.transform(CircleTransform())
                    request.into(holder.avatarImage)
                }
                holder.nameText.text = info?.nickname
                when (info?.vipLevel) {
                    1 -> holder.nameText.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.star,
                        0
                    )

                    2 -> holder.nameText.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.diamond,
                        0
                    )

                    else -> holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                }
                // Calling toString on a null value yields the text null; unlike the header, no
                // prefix is added here.
                holder.contributeText.text = user.contribute?.contributeVal.toString()

                val honorTitle = user.contribute?.honorTitle
                if (honorTitle.isNullOrEmpty()) {
                    holder.honorTitleText.visibility = View.GONE
                } else {
                    holder.honorTitleText.visibility = View.VISIBLE
                    holder.honorTitleText.text = honorTitle
                }

                // The listener is replaced on every bind, so a recycled row reports its current
                // user. pos here is the adapter position, which starts at 1 for the first row.
                holder.itemView.setOnClickListener() {
                    onItemClickListener.onItemClick(position, user)
                }
            }
        }
    }

    // TopThreeViewHolder 用于显示前三名之后的用户信息
    inner class TopThreeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Views are looked up once when the holder is created and reused on every bind.
         */
        val avatarImage: ImageView = itemView.findViewById(R.id.avatar_image)
        val nameText: TextView = itemView.findViewById(R.id.name_text)
        val orderText: TextView = itemView.findViewById(R.id.order_text)
        val contributeText: TextView = itemView.findViewById(R.id.contribute_text)
        val honorTitleText: TextView = itemView.findViewById(R.id.honor_title_text)
    }

    // RankViewHolder 对应于列表的第一个item（展示前三名用户）
    inner class RankViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Three groups of fields, one per slot; suffix 1 is the first-ranked user and matches
         * index 0 in the header loop.
         */
        val bgAvatar1: CardView = itemView.findViewById(R.id.bg_avatar_1)
        val avatarImage1: ImageView = itemView.findViewById(R.id.avatar_image_1)
        val nameText1: TextView = itemView.findViewById(R.id.name_text_1)
        val contributeText1 = itemView.findViewById<TextView>(R.id.contribute_text_1)
        val honorTitleText1 = itemView.findViewById<TextView>(R.id.honor_title_text_1)

        val bgAvatar2: CardView = itemView.findViewById(R.id.bg_avatar_2)
        val avatarImage2: ImageView = itemView.findViewById(R.id.avatar_image_2)
        val nameText2: TextView = itemView.findViewById(R.id.name_text_2)
        val contributeText2 = itemView.findViewById<TextView>(R.id.contribute_text_2)
        val honorTitleText2 = itemView.findViewById<TextView>(R.id.honor_title_text_2)

        val bgAvatar3: CardView = itemView.findViewById(R.id.bg_avatar_3)
        val avatarImage3: ImageView = itemView.findViewById(R.id.avatar_image_3)
        val nameText3: TextView = itemView.findViewById(R.id.name_text_3)
        val contributeText3 = itemView.findViewById<TextView>(R.id.contribute_text_3)
        val honorTitleText3 = itemView.findViewById<TextView>(R.id.honor_title_text_3)

    }

    /**
     * pos is the header slot index 0 to 2 for avatar taps and the adapter position (1 and up) for
     * row taps. The two ranges overlap at 1 and 2, so only item tells which user was tapped.
     */
    interface OnItemClickListener {
        fun onItemClick(pos: Int, item: ContributeUser)
    }
}
