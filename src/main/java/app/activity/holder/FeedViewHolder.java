/*
 * Holds the child views of a feed item for reuse across RecyclerView binds: author header, text,
 * image list, grid or pagers, video player, comment preview, counters, and the simul user and
 * recommendation blocks. The constructor looks up each view once by id, then stores the holder as
 * the item view's tag. Its view set matches CardViewHolder's header, media, counter and simul
 * fields, adds imageList, and leaves out the extra, card, link and activity groups. A lookup that
 * finds nothing leaves its field null, so binding code must test fields for parts a given layout
 * lacks. Only the player view has to exist, because its cover is searched inside it.
 */
package app.activity.holder;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.emoji.widget.EmojiTextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.koudai.styletextview.RichTextView;
import com.rd.PageIndicatorView;
import com.fenlatro.simul.R;
import com.fenlatro.simul.widget.CustomPrepareView;
import com.fenlatro.simul.widget.SquareLayout;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * <pre>
 * feed item view holder
 * </pre>
 */
public class FeedViewHolder extends BaseViewHolder {

  public TextView nameText;

  public TextView timeText;

  public CircleImageView avatarImage;

  /**
   * Filled from the view with id contentTitle, not an id named titleText.
   */
  public TextView titleText;

  public RichTextView contentText;

  public RichTextView richContent;

  /**
   * Found under the id btnMore.
   */
  public ImageButton moreButton;

  public FrameLayout mediaContainer;

  /**
   * Image RecyclerView bound to the id imageList. Among the holders here, only this one has such a
   * field.
   */
  public RecyclerView imageList;

  public SquareLayout gridContainer;

  /**
   * Bound to the id viewPager. imageViewPager below is a different pager looked up under its own
   * id.
   */
  public ViewPager imagePager;

  public FrameLayout videoContainer;

  /**
   * The lookup assigns through the generic return type of findViewById, so a view of another class
   * under videoplayer throws ClassCastException at that assignment.
   */
  public CustomPrepareView playerView;

  /**
   * Resolved inside playerView only, never from the whole item view.
   */
  public ImageView playerCover;

  public FrameLayout commentContainer;

  public ImageView commentIcon;

  public RichTextView replyContent;

  public FrameLayout footerContainer;

  /**
   * Found under the id follow_toggle.
   */
  public ToggleButton followToggle;

  public TextView followText;

  public LinearLayout tagLayout;

  public TextView tagText;

  /**
   * Bound to the id storyCoverImage.
   */
  public ImageView coverImage;

  public RecyclerView commentList;

  public TextView replyCount;

  public TextView viewCount;

  public ImageView favoriteIcon;

  public TextView favoriteCount;

  public EmojiTextView emojiText;

  public ImageView emojiIcon;

  public ImageView likeIcon;

  public TextView dateText;

  public ImageView shareIcon;

  public ImageView badgeIcon;

  public RecyclerView artistRecyclerView;

  public TextView authorNameText;

  public TextView commentCountText;

  public FrameLayout contentFooterLayout;

  public LinearLayout curSimulCountLayout;

  public TextView curSimulCountText;

  public ImageButton expandCollapseButton;

  public RichTextView feelingText;

  public FrameLayout imageLayout;

  public ViewPager imageViewPager;

  public ImageView multipleImageTag;

  public ImageView noSimulUserImage;

  public TextView recommendReasonLineText;

  public TextView recommendReasonText;

  public TextView simulCountText;

  public TextView simulEmotionText;

  public TextView simulUserCountText;

  public RecyclerView simulUserRecyclerView;

  public ImageView textBgImage;

  public FrameLayout textLayout;

  public FrameLayout videoLayout;

  public TextView vipTitleText;

  public ToggleButton volumeToggleButton;

  public ImageView zenvanexImage;

  public FeedViewHolder(@NonNull final View itemView) {
    super(itemView);

    // Lookups are independent of one another except playerCover, which must come after playerView
    // is assigned. Any other line can move without changing the result.
    nameText = itemView.findViewById(R.id.nameText);
    timeText = itemView.findViewById(R.id.timeText);
    avatarImage = itemView.findViewById(R.id.avatarImage);
    titleText = itemView.findViewById(R.id.contentTitle);
    contentText = itemView.findViewById(R.id.contentText);
    richContent = itemView.findViewById(R.id.richContent);
    moreButton = itemView.findViewById(R.id.btnMore);
    imageList = itemView.findViewById(R.id.imageList);
    mediaContainer = itemView.findViewById(R.id.mediaContainer);
    gridContainer = itemView.findViewById(R.id.gridContainer);
    commentContainer = itemView.findViewById(R.id.commentContainer);
    commentIcon = itemView.findViewById(R.id.commentIcon);
    replyContent = itemView.findViewById(R.id.replyContent);
    footerContainer = itemView.findViewById(R.id.footerContainer);
    imagePager = itemView.findViewById(R.id.viewPager);
    PageIndicatorView pageIndicator = itemView.findViewById(R.id.pageIndicatorView);
    likeIcon = itemView.findViewById(R.id.likeIcon);
    videoContainer = itemView.findViewById(R.id.videoContainer);
    // The layout has to contain a videoplayer view, because the next line searches within it and
    // throws NullPointerException if this is null.
    playerView = itemView.findViewById(R.id.videoplayer);
    playerCover = playerView.findViewById(R.id.preImage);
    followToggle = itemView.findViewById(R.id.follow_toggle);
    followText = itemView.findViewById(R.id.followText);
    tagLayout = itemView.findViewById(R.id.tagLayout);
    tagText = itemView.findViewById(R.id.tagText);
    coverImage = itemView.findViewById(R.id.storyCoverImage);
    commentList = itemView.findViewById(R.id.commentList);
    replyCount = itemView.findViewById(R.id.replyCount);
    viewCount = itemView.findViewById(R.id.viewCount);
    favoriteIcon = itemView.findViewById(R.id.favoriteIcon);
    favoriteCount = itemView.findViewById(R.id.favoriteCount);
    emojiText = itemView.findViewById(R.id.emojiText);
    emojiIcon = itemView.findViewById(R.id.emojiIcon);
    // From here on, each lookup id equals its field name.
    dateText = itemView.findViewById(R.id.dateText);
    shareIcon = itemView.findViewById(R.id.shareIcon);
    badgeIcon = itemView.findViewById(R.id.badgeIcon);
    artistRecyclerView = itemView.findViewById(R.id.artistRecyclerView);
    authorNameText = itemView.findViewById(R.id.authorNameText);
    commentCountText = itemView.findViewById(R.id.commentCountText);
    contentFooterLayout = itemView.findViewById(R.id.contentFooterLayout);
    curSimulCountLayout = itemView.findViewById(R.id.curSimulCountLayout);
    curSimulCountText = itemView.findViewById(R.id.curSimulCountText);
    expandCollapseButton = itemView.findViewById(R.id.expandCollapseButton);
    feelingText = itemView.findViewById(R.id.feelingText);
    imageLayout = itemView.findViewById(R.id.imageLayout);
    imageViewPager = itemView.findViewById(R.id.imageViewPager);
    multipleImageTag = itemView.findViewById(R.id.multipleImageTag);
    noSimulUserImage = itemView.findViewById(R.id.noSimulUserImage);
    recommendReasonLineText = itemView.findViewById(R.id.recommendReasonLineText);
    recommendReasonText = itemView.findViewById(R.id.recommendReasonText);
    simulCountText = itemView.findViewById(R.id.simulCountText);
    simulEmotionText = itemView.findViewById(R.id.simulEmotionText);
    simulUserCountText = itemView.findViewById(R.id.simulUserCountText);
    simulUserRecyclerView = itemView.findViewById(R.id.simulUserRecyclerView);
    textBgImage = itemView.findViewById(R.id.textBgImage);
    textLayout = itemView.findViewById(R.id.textLayout);
    videoLayout = itemView.findViewById(R.id.videoLayout);
    vipTitleText = itemView.findViewById(R.id.vipTitleText);
    volumeToggleButton = itemView.findViewById(R.id.volumeToggleButton);
    zenvanexImage = itemView.findViewById(R.id.zenvanexImage);

    // Stores the holder on the item view, so getTag() on that view returns this same holder.
    itemView.setTag(this);
  }

}
