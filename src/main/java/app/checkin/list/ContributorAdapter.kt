/*
 * Shows a growing list of contributors in a RecyclerView, one row per ContributeUser with avatar,
 * nickname, VIP badge, contribution value and an optional honor title. Callers append batches
 * through addContributors, which fills the private list that getItemCount and onBindViewHolder
 * read. Each bind resets every view it touches, because rows are recycled and would otherwise keep
 * a previous row's state. Each bind also wires the row click to the listener given at
 * construction.
 */
package app.checkin.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fenlatro.simul.R
import com.fenlatro.simul.model.ContributeUser
import com.fenlatro.simul.model.User
import com.fenlatro.simul.model.UserItem

import app.util.DensityUtils
import app.util.buildThumbnailUrl
import app.widget.transform.CircleTransform
import com.squareup.picasso.Picasso

internal class ContributorAdapter(
    private val context: Context,
    private val onItemClickListener: OnContributorClickListener
) : RecyclerView.Adapter<ContributorAdapter.ContributorViewHolder>() {
    /**
     * Backing list, only ever appended to, so adapter positions match indices here.
     */
    private val contributors: MutableList<ContributeUser> = ArrayList<ContributeUser>()

    interface OnContributorClickListener {
        fun onItemClick(
            position: Int,
            contributeUser: ContributeUser
        )
    }

    /**
     * Appends and announces only the new range: with 10 rows held and 5 added, positions 10 to 14
     * are inserted; an empty list inserts nothing.
     */
    fun addContributors(list: List<ContributeUser>) {
        val oldSize: Int = this.contributors.size
        this.contributors.addAll(list)
        notifyItemRangeInserted(oldSize, list.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContributorViewHolder {
        return ContributorViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_contributor, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ContributorViewHolder, position: Int) {
        val contributeUser: ContributeUser = contributors.get(position)
        // Each step of the chain may be null, so a missing piece turns type, avatar, nickname and
        // vipLevel into null instead of throwing.
        val userItem: UserItem? = contributeUser.user
        val user: User? = userItem?.user
        val type: Int? = user?.type

        // default avatar picked by user type
        var resId: Int = R.drawable.avatar_default_knight
        // Type 1 uses the gold image and type 2 or 3 keeps the knight image. Type 0, or any other
        // value including null, falls back to the plain default; for example, null passes the
        // final not-2-and-not-3 test.
        if (type == 0) {
            resId = R.drawable.avatar_default
        } else if (type == 1) {
            resId = R.drawable.avatar_default_gold
        } else if (type != 2 && type != 3) {
            resId = R.drawable.avatar_default
        }
        val avatar: String? = user?.avatarUrl
        // With no URL, any pending Picasso load on this recycled ImageView is cancelled first, so
        // an earlier row's image cannot arrive after the default is set.
        if (avatar == null || avatar.isEmpty()) {
            Picasso.get().cancelRequest(holder.avatar)
            holder.avatar.setImageResource(resId)
        } else {
            // The avatar is requested at 45dp converted to pixels on both sides; a result of 90
            // gives "90x90". The type default doubles as placeholder and error image, and the
            // loaded image is cropped to a circle.
            val size: Int = DensityUtils.dip2px(context, 45.0f)
            val sizeStr: String = size.toString() + "x" + size.toString()
            val request = Picasso.get().load(buildThumbnailUrl(avatar, sizeStr, sizeStr))
            request.placeholder(resId)
            request.error(resId)
            request.transform(CircleTransform())
            request.into(holder.avatar)
        }
        holder.name.setText(user?.nickname)

        // Every branch sets the end drawable, including clearing it, so a badge from a previously
        // bound row is not carried over: level 1 shows a star and level 2 a diamond.
        when (user?.vipLevel) {
            1 -> holder.name
                .setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, R.drawable.star,
                    0
                )
            2 -> holder.name
                .setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, R.drawable.diamond,
                    0
                )
            else -> holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
        // A null contribute is concatenated as the text "null" after the prefix.
        holder.contribute.setText("贡献 " + contributeUser.contribute?.contributeVal)
        // The title view is hidden for a null or empty title and explicitly shown again otherwise,
        // since a recycled row may have been hidden.
        if (contributeUser.contribute?.honorTitle.isNullOrEmpty()) {
            holder.honorTitle.setVisibility(View.GONE)
        } else {
            holder.honorTitle.setVisibility(View.VISIBLE)
            holder.honorTitle.setText(contributeUser.contribute?.honorTitle)
        }
        // The listener gets the position captured at bind time together with the bound item.
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onItemClickListener.onItemClick(position, contributeUser)
            }
        })
    }

    override fun getItemCount(): Int {
        return contributors.size
    }

    internal inner class ContributorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var avatar: ImageView
        var name: TextView
        var contribute: TextView
        var honorTitle: TextView

        init {
            avatar = itemView.findViewById(R.id.avatar_image)
            name = itemView.findViewById(R.id.name_text)
            contribute = itemView.findViewById(R.id.contribute_text)
            honorTitle = itemView.findViewById(R.id.honor_title_text)
        }
    }
}
