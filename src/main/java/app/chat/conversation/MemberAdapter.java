/*
 * Renders conversation members as rows in a RecyclerView list and reports row taps to a listener
 * the caller supplies. Callers fill the public members list, either directly or through
 * appendMembers, which appends and announces only the new range; getItemCount and onBindViewHolder
 * read that same list. Each bind sets the name, badge, sex icon, avatar, level icon and message
 * line from the member and its user, and resets them in every branch, so a recycled row never
 * keeps the previous member's state. Avatars load through Glide into the holder's circular image
 * view.
 */
package app.chat.conversation;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fenlatro.simul.R;
import com.fenlatro.simul.model.Member;

import de.hdodenhof.circleimageview.CircleImageView;

import app.storage.LoginAccountPrefs;
import app.util.DimenUtils;
import app.util.ImageUrlKt;

import java.util.ArrayList;

public class MemberAdapter extends RecyclerView.Adapter<MemberAdapter.MemberViewHolder> {

    /**
     * Backing list shared by getItemCount, onBindViewHolder and appendMembers; it starts empty, so
     * the adapter shows no rows until members are added.
     */
    public ArrayList<Member> members = new ArrayList<>();
    /**
     * Used only as the Glide request context when avatars are loaded in onBindViewHolder.
     */
    public Context context;
    /**
     * May be null; taps are then ignored in onItemClicked.
     */
    public OnMemberClickListener listener;

    public MemberAdapter(Context context, OnMemberClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @NonNull
    @Override
    public MemberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself; passing
        // parent still lets the row's layout params be built for it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_conversation_member,
                parent, false);
        return new MemberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MemberViewHolder holder, final int position) {
        Member member = members.get(position);
        // With an empty nickname the row shows that empty name and no badge.
        if (!TextUtils.isEmpty(member.getNickname())) {
            holder.nameView.setText(member.getNickname());
            // The badge goes at the end (right) of the name: level 1 shows the VIP drawable, level
            // 2 the super VIP one, and any other level clears it, which a recycled row needs.
            if (member.getUser().getVipLevel() == 1) {
                holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.vip, 0);
            } else if (member.getUser().getVipLevel() == 2) {
                holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.super_vip, 0);
            } else {
                holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        } else {
            holder.nameView.setText(member.getNickname());
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        // Sex 1 and 2 pick the man and woman icons; any other value hides the icon with GONE so it
        // takes no space in the row.
        if (member.getUser().getSex() == 1) {
            holder.sexIcon.setVisibility(View.VISIBLE);
            holder.sexIcon.setImageResource(R.drawable.sex_man);
        } else if (member.getUser().getSex() == 2) {
            holder.sexIcon.setVisibility(View.VISIBLE);
            holder.sexIcon.setImageResource(R.drawable.sex_woman);
        } else {
            holder.sexIcon.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(member.getUser().getAvatarUrl())) {
            // The size string is DimenUtils.dp(40) joined to itself around an x; if that call
            // returned 120, the string would be "120x120", passed as both the width and height
            // arguments.
            String avatarSize = DimenUtils.dp(40) + "x" + DimenUtils.dp(40);
            Glide.with(context)
                    .load(ImageUrlKt.buildThumbnailUrl(member.getUser().getAvatarUrl(), avatarSize, avatarSize, null))
                    .placeholder(R.drawable.default_artist)
                    .into(holder.avatarView);
        } else {
            // With no avatar URL the default image is set directly, so the row does not keep the
            // avatar of the member bound before.
            holder.avatarView.setImageResource(R.drawable.default_artist);
        }
        // no connection level is shown for the signed-in user
        if (member.getUser().getId().equals(LoginAccountPrefs.getUser().getId())) {
            holder.levelIcon.setVisibility(View.GONE);
        } else {
            // Connection strength maps 1 to B, 2 to A, 3 to S and 4 to SS; any other value, such
            // as 0, falls to C. A member with no getRl() value has the icon hidden.
            if (member.getRl() != null) {
                holder.levelIcon.setVisibility(View.VISIBLE);
                int level = member.getRl().getConnectionStrength();
                switch (level) {
                    case 1:
                        holder.levelIcon.setImageResource(R.drawable.level_b);
                        break;
                    case 2:
                        holder.levelIcon.setImageResource(R.drawable.level_a);
                        break;
                    case 3:
                        holder.levelIcon.setImageResource(R.drawable.level_s);
                        break;
                    case 4:
                        holder.levelIcon.setImageResource(R.drawable.level_ss);
                        break;
                    default:
                        holder.levelIcon.setImageResource(R.drawable.level_c);
                        break;
                }
            } else {
                holder.levelIcon.setVisibility(View.GONE);
            }
        }

        // The message line is hidden when empty or null so the row collapses, and set visible
        // again otherwise because an earlier bind may have hidden this holder's view.
        if (TextUtils.isEmpty(member.getMsg())) {
            holder.messageView.setVisibility(View.GONE);
        } else {
            holder.messageView.setVisibility(View.VISIBLE);
            holder.messageView.setText(member.getMsg());
        }

        // The lambda captures position and member as they were at bind time.
        holder.itemView.setOnClickListener(v -> onItemClicked(position, member, v));
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows instead of throwing.
        return members == null ? 0 : members.size();
    }

    public class MemberViewHolder extends RecyclerView.ViewHolder {

        public CircleImageView avatarView;
        public TextView nameView;
        public TextView messageView;
        public ImageView sexIcon;
        public ImageView levelIcon;

        public MemberViewHolder(@NonNull View itemView) {
            super(itemView);
            // The five views are looked up once per holder so each bind reuses them instead of
            // searching the row again.
            avatarView = itemView.findViewById(R.id.users_avatar_view);
            nameView = itemView.findViewById(R.id.users_name_view);
            messageView = itemView.findViewById(R.id.users_message_view);
            sexIcon = itemView.findViewById(R.id.users_sex_icon);
            levelIcon = itemView.findViewById(R.id.users_level_icon);
            CheckBox checkBox = itemView.findViewById(com.fenlatro.simul.R.id.checkbox);
        }
    }

    /**
     * Appends and notifies only the inserted range, starting at the old size: with 10 members and
     * a list of 5, positions 10 to 14 are announced as new and existing rows are not rebound. A
     * null list throws from addAll.
     */
    public void appendMembers(ArrayList<Member> list) {
        int oldSize = members.size();
        members.addAll(list);
        notifyItemRangeInserted(oldSize, list.size());
    }

    /**
     * Forwards the tap only when a listener is set.
     */
    private void onItemClicked(int position, Member member, View v) {
        if (listener != null) {
            listener.onMemberClick(position, member);
        }
    }

    /**
     * Callback given the bound position and member of a tapped row.
     */
    public interface OnMemberClickListener {
        void onMemberClick(int position, Member member);
    }
}
