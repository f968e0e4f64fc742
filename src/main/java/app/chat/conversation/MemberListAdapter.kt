/*
 * Lists a conversation's members in a RecyclerView, with admins on their own row layout.
 * addMembers sorts each incoming batch by MemberRoleComparator and appends it, getItemViewType
 * picks the admin or member layout from the role type, and onBindViewHolder fills a row with name
 * and VIP badge, gender icon, Glide-loaded avatar, relation icon and status text. Each of those
 * bind steps sets the view in every branch, so a recycled row does not keep a previous member's
 * state. Row clicks are handed to the OnItemClickListener passed in at construction.
 */
package app.chat.conversation

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.storage.LoginAccountPrefs
import app.util.DimenUtils
import app.util.buildThumbnailUrl
import com.bumptech.glide.Glide
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Member
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Collections
import java.util.Comparator

class MemberListAdapter(
    private val context: Context,
    private val onItemClickListener: OnItemClickListener
) : RecyclerView.Adapter<MemberListAdapter.MemberViewHolder>() {

    /**
     * Backing list for all rows; it changes only through addMembers and clear, which report the
     * change to RecyclerView.
     */
    private val members = mutableListOf<Member>()

    /**
     * Sorts only the incoming batch, and sorts the caller's list in place, so admins lead within
     * each batch but a later batch's admins land after earlier non-admins. Collections.sort is
     * stable, so members keep their given order within each role group. The old size is the first
     * new index: with 5 rows and 3 new members, rows 5 to 7 are reported inserted.
     */
    fun addMembers(members: MutableList<Member>) {
        Collections.sort(members, MemberRoleComparator)
        val oldCount = this.members.size
        this.members.addAll(members)
        notifyItemRangeInserted(oldCount, members.size)
    }

    override fun getItemViewType(position: Int): Int {
        val role = members[position].role

        // A null role or any type other than ADMIN falls to NOT_ADMIN, matching the order
        // MemberRoleComparator gives.
        return if ("ADMIN" == role?.type) IS_ADMIN else NOT_ADMIN
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberViewHolder {
        return when (viewType) {
            IS_ADMIN -> MemberViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_group_admin, parent, false)
            )

            else -> MemberViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_group_member, parent, false)
            )
        }
    }

    override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {
        val member = members[position]
        // contact may be null; every use below goes through a safe call, so a member without a
        // user gets no badge, no gender icon and the placeholder avatar.
        val contact = member.user



        // Without a nickname the row shows that empty name and no badge. The else branches clear
        // the end drawable so a recycled row drops a previous member's badge.
        if (!android.text.TextUtils.isEmpty(member.nickname)) {
            holder.nameText.text = member.nickname
            // 根据 vipLevel 设置后缀，1为vip,2为svip，其他无标识
            when {
                contact?.vipLevel == 1 -> {
                    holder.nameText.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.vip_icon_small,
                        0
                    )
                }

                contact?.vipLevel == 2 -> {
                    holder.nameText.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.svip_icon_small,
                        0
                    )
                }

                else -> {
                    holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                }
            }
        } else {
            holder.nameText.text = member.nickname
            holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
        
        // 设置性别和性取向显示
        val sex = contact?.sex
        val sexLight = contact?.sexLight
        
        // sex 1, 2 and 3 each choose an icon family; within it sexLight 1 picks the first variant,
        // while 2, null or any other value picks the same default icon. Any other sex, null
        // included, hides the icon.
        when (sex) {
            1 -> {
                holder.genderImage.visibility = View.VISIBLE
                when (sexLight) {
                    1 -> {
                        holder.genderImage.setImageResource(R.drawable.sex_male_solid_icon)
                    }
                    2 -> {
                        holder.genderImage.setImageResource(R.drawable.sex_male_icon)
                    }
                    else -> {
                        holder.genderImage.setImageResource(R.drawable.sex_male_icon)
                    }
                }
            }
            2 -> {
                holder.genderImage.visibility = View.VISIBLE
                when (sexLight) {
                    1 -> {
                        holder.genderImage.setImageResource(R.drawable.sex_female_gay_icon)
                    }
                    2 -> {
                        holder.genderImage.setImageResource(R.drawable.sex_female_icon)
                    }  
                    else -> {
                        holder.genderImage.setImageResource(R.drawable.sex_female_icon)
                    }
                }
            }
            3 -> {
                holder.genderImage.visibility = View.VISIBLE
                when (sexLight) {
                    1 -> {
                        holder.genderImage.setImageResource(R.drawable.sex_tran_solid_icon)
                    }
                    2 -> {
                        holder.genderImage.setImageResource(R.drawable.sex_tran_icon)
                    }
                    else -> {
                        holder.genderImage.setImageResource(R.drawable.sex_tran_icon)
                    }
                }
            }
            else -> {
                holder.genderImage.visibility = View.GONE
            }
        }
        // TextUtils.isEmpty is true for null, so the !! below cannot fail here. The size string is
        // dp2px(40) on both sides, e.g. 120 gives "120x120", passed as both size arguments of
        // buildThumbnailUrl.
        if (!android.text.TextUtils.isEmpty(contact?.avatarUrl)) {
            val resolution = "${DimenUtils.dp2px(40)}x${DimenUtils.dp2px(40)}"
            Glide.with(context)
                .load(buildThumbnailUrl(contact?.avatarUrl!!, resolution, resolution, null))
                .placeholder(R.drawable.avatar_placeholder)
                .into(holder.avatarImage)
        } else {
            holder.avatarImage.setImageResource(R.drawable.avatar_placeholder)
        }

        // 根据member的userId和当前登录用户的id判断是否显示关系图标
        val memberUserId = contact?.id.toString()
        val currentUserId = LoginAccountPrefs.getUser()?.id.toString()
        
        if (memberUserId == currentUserId) {
            // 如果member的userId等于当前登录用户的id，不显示关系图标
            holder.rlImage.visibility = View.GONE
        } else {
            // 否则有关系信息时按关系强度显示图标
            if (member.rl != null) {
                holder.rlImage.visibility = View.VISIBLE
                // connectionStrength 1 to 4 maps to its own relation icon; any other value shows
                // add_icon instead.
                when (member.rl!!.connectionStrength) {
                    1 -> holder.rlImage.setImageResource(R.drawable.relation_icon_1)
                    2 -> holder.rlImage.setImageResource(R.drawable.relation_icon_2)
                    3 -> holder.rlImage.setImageResource(R.drawable.relation_icon_3)
                    4 -> holder.rlImage.setImageResource(R.drawable.relation_icon_4)
                    else -> holder.rlImage.setImageResource(R.drawable.add_icon)
                }
            } else {
                holder.rlImage.visibility = View.GONE
            }
        }
        
        // The status line appears only for a non-empty msg; a hidden row keeps its old text but is
        // not shown.
        if (android.text.TextUtils.isEmpty(member.msg)) {
            holder.statusText.visibility = View.GONE
        } else {
            holder.statusText.visibility = View.VISIBLE
            holder.statusText.text = member.msg
        }

        // Hands the listener the position captured at bind time together with the member object.
        holder.itemView.setOnClickListener { 
            onItemClickListener.onItemClick(position, member) 
        }
    }

    override fun getItemCount(): Int {
        return members.size
    }

    /**
     * Everything is removed at once, so the whole data set is reported changed rather than a
     * range.
     */
    fun clear() {
        members.clear()
        notifyDataSetChanged()
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int, member: Member)
    }

    /**
     * Puts ADMIN before every other role, a missing role included, as getItemViewType does. A pair
     * with a null member compares as equal.
     */
    object MemberRoleComparator : Comparator<Member> {
        /**
         * Returns -1 when only the first is ADMIN and 1 when only the second is, so admins sort
         * first; two admins or two non-admins give 0. Example: first with a null role, second
         * ADMIN gives 1, placing the second ahead.
         */
        override fun compare(first: Member?, second: Member?): Int {
            return if (first != null && second != null) {
                when {
                    "ADMIN" != first.role?.type && "ADMIN" == second.role?.type -> 1
                    "ADMIN" != first.role?.type && "ADMIN" != second.role?.type -> 0
                    "ADMIN" == first.role?.type && "ADMIN" == second.role?.type -> 0
                    else -> -1;
                }
            } else {
                0
            }
        }
    }

    /**
     * Both item_group_admin and item_group_member must contain all five ids, since the non-null
     * fields fail at construction if a lookup returns null.
     */
    class MemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameText: TextView = itemView.findViewById(R.id.nameText)
        val statusText: TextView = itemView.findViewById(R.id.statusText)
        val avatarImage: CircleImageView = itemView.findViewById(R.id.avatarImage)
        val genderImage: ImageView = itemView.findViewById(R.id.genderImage)
        val rlImage: ImageView = itemView.findViewById(R.id.rlImage)

        init {
            val checkboxView: CheckBox = itemView.findViewById(R.id.checkbox)
        }
    }

    companion object {
        /**
         * View type values returned by getItemViewType and switched on in onCreateViewHolder.
         */
        const val IS_ADMIN = 1
        const val NOT_ADMIN = 2
    }
}
