/*
 * Caches the child views of a compact list item for reuse by a RecyclerView adapter: avatars,
 * name, time, status, counts, icons, action row and optional audio, text or feeling blocks. The
 * constructor resolves each field by id once, then tags the item view with the holder so the
 * holder can be recovered from the view. An id missing from the inflated layout leaves its field
 * null, so binding code for a layout without that part must check first.
 */
package app.activity.holder;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fenlatro.simul.R;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * <pre>
 * compact item view holder
 * </pre>
 */
public class CompactViewHolder extends BaseViewHolder {

  public CircleImageView avatarImage;

  public CircleImageView secondAvatar;

  public TextView nameText;

  public LinearLayout infoLayout;

  public TextView subtitleText;

  public TextView timeText;

  public TextView statusText;

  public TextView titleText;

  public TextView countText;

  public TextView viewCount;

  public ImageView leftIcon;

  public ImageView rightIcon;

  public LinearLayout footerLayout;

  public LinearLayout actionLayout;

  public TextView actionText;

  public TextView actionCount;

  public FrameLayout audioLayout;

  public TextView contentText;

  public TextView durationText;

  public TextView feelingAuthorNameText;

  public ImageView feelingImage;

  public TextView feelingText;

  public TextView moreText;

  public TextView simulAuthorNameText;

  public TextView simulFeelingText;

  public FrameLayout textLayout;

  public ImageView videoTagImage;

  public TextView vipTitleText;

  public CompactViewHolder(@NonNull final View itemView) {
    super(itemView);

    // The avatar, name and time fields read the ids compactAvatar, compactName and compactTime,
    // not the avatarImage, nameText and timeText ids that CardViewHolder binds for fields of the
    // same names.
    avatarImage = itemView.findViewById(R.id.compactAvatar);
    secondAvatar = itemView.findViewById(R.id.secondAvatar);
    nameText = itemView.findViewById(R.id.compactName);
    infoLayout = itemView.findViewById(R.id.infoLayout);
    subtitleText = itemView.findViewById(R.id.subtitleText);
    timeText = itemView.findViewById(R.id.compactTime);
    statusText = itemView.findViewById(R.id.statusText);
    titleText = itemView.findViewById(R.id.titleText);
    countText = itemView.findViewById(R.id.countText);
    viewCount = itemView.findViewById(R.id.viewCount);
    leftIcon = itemView.findViewById(R.id.leftIcon);
    rightIcon = itemView.findViewById(R.id.rightIcon);
    // footerLayout is read from the id commentContainer. Because the field is a LinearLayout, that
    // view must be a LinearLayout in this layout or the assignment throws ClassCastException,
    // whereas CardViewHolder binds the same id as a FrameLayout.
    footerLayout = itemView.findViewById(R.id.commentContainer);
    actionLayout = itemView.findViewById(R.id.actionLayout);
    // actionText comes from the id replyContent.
    actionText = itemView.findViewById(R.id.replyContent);
    actionCount = itemView.findViewById(R.id.actionCount);
    audioLayout = itemView.findViewById(R.id.audioLayout);
    contentText = itemView.findViewById(R.id.contentText);
    durationText = itemView.findViewById(R.id.durationText);
    feelingAuthorNameText = itemView.findViewById(R.id.feelingAuthorNameText);
    feelingImage = itemView.findViewById(R.id.feelingImage);
    feelingText = itemView.findViewById(R.id.feelingText);
    moreText = itemView.findViewById(R.id.moreText);
    simulAuthorNameText = itemView.findViewById(R.id.simulAuthorNameText);
    simulFeelingText = itemView.findViewById(R.id.simulFeelingText);
    textLayout = itemView.findViewById(R.id.textLayout);
    videoTagImage = itemView.findViewById(R.id.videoTagImage);
    vipTitleText = itemView.findViewById(R.id.vipTitleText);

    // Tagging the item view with the holder lets code that has only the view get this holder back
    // through getTag().
    itemView.setTag(this);
  }

}
