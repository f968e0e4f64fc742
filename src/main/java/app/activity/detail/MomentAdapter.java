/*
 * Binds a list of moments, each a feeling or a post, to RecyclerView rows in one of four layouts
 * chosen from the moment's media type. A full bind first runs bindMomentItem for the parts both
 * kinds share: like state, author header, artist and liker lists, counts and the three-line folded
 * text. It then fills the holder-specific media: rich text, a media pager, or a video player with
 * its title bar. A bind with a payload, which updateMoment triggers through notifyItemChanged,
 * refreshes only the like state, lists and counts. Taps go to a MomentListener, except hashtag
 * taps, which start HashTagMomentActivity, and title-bar back taps, which finish the activity;
 * like taps share clickCount, lastClickTime and the Handler set through setHandler across all
 * rows.
 */
package app.activity.detail;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.dueeeke.videocontroller.component.TitleView;
import com.koudai.styletextview.RichTextView;
import com.fenlatro.simul.R;
import com.fenlatro.simul.model.ArtistProfile;
import com.fenlatro.simul.model.FeelingPreview;
import com.fenlatro.simul.model.HashTagItem;
import com.fenlatro.simul.model.Moment;
import com.fenlatro.simul.model.PostPreview;
import com.fenlatro.simul.model.Zenvanex;
import com.fenlatro.simul.model.User;
import com.fenlatro.simul.view.moment.HashTagMomentActivity;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;

import com.orhanobut.logger.Logger;
import com.squareup.picasso.Picasso;

import app.checkin.list.ArtistListAdapter;
import app.checkin.list.UserAvatarAdapter;
import app.storage.SimulDataPrefs;
import app.text.LinkHighlighter;
import app.util.DensityUtils;
import app.util.EventTracker;
import app.util.FileUtils2;
import app.util.ImageUrlBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Changes made directly to the public moments list are not reported to the RecyclerView.
 * addMoments, updateMoment and removeMoment pair each change with the matching notify call, so
 * positions the RecyclerView holds stay in step with this list.
 */
public class MomentAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    /**
     * Serves as the context for inflating, for resources and Picasso targets, for starting the
     * hashtag screen, and as the screen that a title-bar back tap finishes.
     */
    public Activity activity;
    public MomentListener listener;
    /**
     * Backing list for getItemCount, getItemViewType and both onBindViewHolder overloads; each of
     * them indexes it directly, so a position is valid only in 0..size-1, and getMoment is the one
     * bounds-checked accessor.
     */
    public List<Moment> moments = new ArrayList<>();
    /**
     * One decoration instance is shared by the artist list of every row; bindMomentItem adds it
     * only to a list that has no decoration yet, so a recycled row does not collect a second
     * divider.
     */
    public DividerItemDecoration divider;
    /**
     * Width in pixels that buildTextLayout measures against, computed once in the constructor; the
     * fold decision matches what is drawn only while the row's text area is this wide.
     */
    public int contentWidth;
    /**
     * Null until setHandler is called; both like-click methods dereference it without a check, so
     * it must be set before the first like tap. Each message it receives uses the row position as
     * its what.
     */
    public Handler handler;//快速点击管理
    /**
     * One counter for all rows, raised on every like tap and cleared only by resetClickState, so
     * taps on different rows add to the same count.
     */
    public int clickCount = 0;//点击的次数
    /**
     * Set only when a tap falls outside the 500 ms fast window; its initial 0 makes the first tap
     * after construction or reset take the slow branch.
     */
    public long lastClickTime = 0;//上一次点击时间
    /**
     * Upper bound compared with the moment's curSimulVal on each like tap; at or above it, the
     * count badge is hidden and an immediate message is sent instead of the delayed one.
     */
    public int maxSimulVal;
    /**
     * Parsed from the cached JSON in the constructor and read by loadZenvanexImage for its first
     * theme and its name mapping; it stays null when the cache is missing or empty.
     */
    public Zenvanex zenvanex;


    /**
     * Reads the cached zenvanex.json and the maxSimulVal preference once. Later changes to either
     * are not seen by this adapter. Integer.parseInt throws NumberFormatException if the stored
     * preference is not an integer. With the default "0", any non-negative current value counts as
     * at the limit.
     */
    public MomentAdapter(Activity activity, MomentListener listener) {
        this.activity = activity;
        this.listener = listener;

        // A horizontal divider, drawn between items of the horizontal artist list in each row.
        divider = new DividerItemDecoration(activity, DividerItemDecoration.HORIZONTAL);
        divider.setDrawable(ContextCompat.getDrawable(activity, R.drawable.divider_decoration));

        // Example: a 1080 px wide screen at density 3 turns 32 dp into 96 px, giving a
        // contentWidth of 984 px; buildTextLayout then subtracts the text view's own left and
        // right padding.
        contentWidth = activity.getResources().getDisplayMetrics().widthPixels - DensityUtils.dpToPx(activity, 32.0F);

        // A missing or empty cache file leaves zenvanex null, and loadZenvanexImage then hides every
        // zenvanex image.
        String lastSimoj = FileUtils2.readCacheFile(activity, "zenvanex.json");
        if (!TextUtils.isEmpty(lastSimoj)) {
            // fastjson throws from here on malformed JSON, so a corrupt cache file fails
            // construction rather than leaving zenvanex null.
            zenvanex = JSON.parseObject(lastSimoj, Zenvanex.class);
        }

        // 获取 最大同感值
        maxSimulVal = Integer.parseInt(SimulDataPrefs.getString("user.privilege.maxSimulVal", "0"));
    }

    /**
     * Appends to the end of the backing list; existing items keep their positions.
     */
    public void addMoments(List<Moment> moments) {
        int prevCount = this.moments.size();
        this.moments.addAll(moments);
        // Notifies using the argument's size, not the list's. Example: with 10 items and 5 added,
        // positions 10 to 14 are reported as inserted; an empty argument reports a zero-length
        // range.
        notifyItemRangeInserted(prevCount, moments.size());
    }

    /**
     * Binds the parts that feeling and post rows share and is called by the full onBindViewHolder
     * before it fills the media parts. A moment of any other type leaves the holder untouched.
     * position is the one passed to the bind, and the close, like and comment callbacks receive
     * that same value.
     */
    public final void bindMomentItem(BaseViewHolder holder, Moment moment, final int position) {
        if ("FEELING".equals(moment.getType())) {
            // getSimul(), getUser() and getFeeling() are dereferenced below without null checks,
            // so a FEELING moment must carry all three.
            final FeelingPreview feeling = moment.getFeeling();

            // 当前用户是否已同感
            if (feeling.getSimul().isSimul() == 1) {
                // isSimul() of 1 selects the liked icon and the pressed pink for dateText, which
                // shows the total value; any other value selects the unliked icon and gray.
                holder.coverImage.setImageResource(R.drawable.ic_moment_like);
                holder.dateText.setTextColor(activity.getResources().getColor(R.color.simul_text_theme_pink_pressed));
            } else {
                holder.coverImage.setImageResource(R.drawable.ic_moment_unlike);
                holder.dateText.setTextColor(activity.getResources().getColor(R.color.darkGray));
            }

            // Setting the default drawable when the URL is empty also replaces an avatar that a
            // recycled row still shows from its previous moment.
            if (!TextUtils.isEmpty(feeling.getUser().getAvatarUrl())) {
                Picasso.get()
                        .load(feeling.getUser().getAvatarUrl())
                        .into(holder.avatar);
            } else {
                holder.avatar.setImageResource(R.drawable.ic_default_avatar);
            }

            holder.titleText.setText(moment.getFeeling().getUser().getNickname());

            // For feelings, vipTitle is shown only at levels 1 and 2, next to the matching badge;
            // any other level clears the badge and hides timeText even when a title exists.
            if (feeling.getUser().getVipLevel() == 1) {
                holder.titleText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.icon_vip_1, 0);
                if (!TextUtils.isEmpty(feeling.getUser().getVipTitle())) {
                    holder.timeText.setVisibility(View.VISIBLE);
                    holder.timeText.setText(moment.getFeeling().getUser().getVipTitle());
                } else {
                    holder.timeText.setVisibility(View.GONE);
                }
            } else if (feeling.getUser().getVipLevel() == 2) {
                holder.titleText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.icon_vip_2, 0);
                if (!TextUtils.isEmpty(feeling.getUser().getVipTitle())) {
                    holder.timeText.setVisibility(View.VISIBLE);
                    holder.timeText.setText(moment.getFeeling().getUser().getVipTitle());
                } else {
                    holder.timeText.setVisibility(View.GONE);
                }
            } else {
                holder.titleText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                holder.timeText.setVisibility(View.GONE);
            }

            // Feeling rows show the artist list unconditionally, while the payload refresh hides
            // it when the artist list is empty.
            holder.photoList.setVisibility(View.VISIBLE);
            LinearLayoutManager artistManager = new LinearLayoutManager(this.activity, LinearLayoutManager.HORIZONTAL, false);
            holder.photoList.setLayoutManager(artistManager);
            // The guard keeps the shared divider from being added again each time a recycled row
            // is rebound.
            if (holder.photoList.getItemDecorationCount() == 0) {
                holder.photoList.addItemDecoration(divider);
            }
            // A new adapter is built on every bind with this row's artists; taps go to
            // onArtistItemClick, which chooses between the artist and activity callbacks.
            ArtistListAdapter artistAdapter = new ArtistListAdapter(this.activity, feeling.getArtists(), false, (artistProfile, index) -> onArtistItemClick(moment, artistProfile, index));
            holder.photoList.setAdapter(artistAdapter);

            // The emotion text and the zenvanex image are alternatives; the text wins when present.
            if (!TextUtils.isEmpty(feeling.getFeeling().getEmotion())) {
                holder.emojiText.setVisibility(View.VISIBLE);
                holder.emojiText.setText(moment.getFeeling().getFeeling().getEmotion());
                holder.zenvanexImage.setVisibility(View.GONE);
            } else {
                holder.emojiText.setVisibility(View.GONE);
                loadZenvanexImage(holder.zenvanexImage, feeling.getFeeling().getZenvanex());
            }

            // With no likers the list and the count text are both hidden; otherwise a fresh layout
            // manager and adapter are created for this bind.
            if (feeling.getSimulUsers() != null && feeling.getSimulUsers().size() > 0) {
                holder.videoList.setVisibility(View.VISIBLE);
                LinearLayoutManager manager = new LinearLayoutManager(this.activity, LinearLayoutManager.HORIZONTAL, false);
                holder.videoList.setLayoutManager(manager);

                UserAvatarAdapter adapter = new UserAvatarAdapter((user, index) -> onFeelingSimulUserClick(moment, user, index));
                holder.videoList.setAdapter(adapter);
                adapter.setUsers(feeling.getSimulUsers());

                holder.countText.setVisibility(View.VISIBLE);
                // The count comes from getSt(), not from the size of the liker list; when getSt()
                // is null it reads 0. Example: a simulCount of 5 shows "5人同感".
                holder.countText.setText((feeling.getSt() == null ? 0 : feeling.getSt().getSimulCount()) + "人同感");
            } else {
                holder.videoList.setVisibility(View.GONE);
                holder.countText.setVisibility(View.GONE);
            }

            // A total value of zero hides dateText, while a comment count of zero leaves tipText
            // empty instead of showing "0".
            if (feeling.getSt() != null) {
                if (feeling.getSt().getTotalSimulVal() != 0) {
                    holder.dateText.setVisibility(View.VISIBLE);
                    holder.dateText.setText(String.valueOf(feeling.getSt().getTotalSimulVal()));
                } else {
                    holder.dateText.setVisibility(View.GONE);
                }

                if (feeling.getSt().getCommentCount() != 0) {
                    holder.tipText.setText(String.valueOf(feeling.getSt().getCommentCount()));
                } else {
                    holder.tipText.setText("");
                }
            }

            // A feeling with empty or null content hides both the text and the fold button.
            if (!TextUtils.isEmpty(feeling.getFeeling().getContent())) {
                // TEXT 类型不使用该文本视图
                if ("TEXT".equals(feeling.getFeeling().getType())) {
                    // A TEXT feeling is bound to a PhotoViewHolder, whose richText shows the full
                    // content in onBindViewHolder, so this view and its fold button stay hidden.
                    holder.contentText.setVisibility(View.GONE);
                    holder.actionButton.setVisibility(View.GONE);
                } else {
                    holder.contentText.setVisibility(View.VISIBLE);
                    holder.contentText.setText(feeling.getFeeling().getContent().trim());
                    // The link style is registered here and takes effect in the applyStyles calls
                    // that follow setContentText below.
                    holder.contentText.addRichTextStyle(new LinkHighlighter());

                    // While a finger is down or moving, the parent is asked not to intercept, so
                    // vertical drags scroll this text through its ScrollingMovementMethod instead
                    // of the list. Lifting the finger hands interception back.
                    holder.contentText.setOnTouchListener((v, event) -> {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                            case MotionEvent.ACTION_MOVE: {
                                // 通知 parent 不要 拦截 action 事件
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                                break;
                            }

                            case MotionEvent.ACTION_UP: {
                                // 通知 父布局，放开拦截
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                break;
                            }
                        }

                        // Returning false leaves the event unconsumed, so the text view still
                        // handles scrolling and tag taps itself.
                        return false;
                    });

                    holder.contentText.setMovementMethod(ScrollingMovementMethod.getInstance());
                    // A tapped hashtag is matched by name against the feeling's own hashtag list
                    // in openFeelingHashTag.
                    holder.contentText.setOnTagContentClickListenter((postViewTag, tagData) -> {
                        openFeelingHashTag(feeling, postViewTag, tagData);
                    });


                    // Measures the trimmed content at contentWidth with this view's paint and line
                    // spacing, so the line count is known before the view is laid out.
                    Layout layout = buildTextLayout(holder.contentText, feeling.getFeeling().getContent().trim());
                    // Only text longer than three lines is folded; three lines or fewer are shown
                    // as they are.
                    if (layout.getLineCount() > 3) {
                        String trimmedText = feeling.getFeeling().getContent().trim();
                        // getLineEnd(2) is the end offset of the third line, counted from zero.
                        // Example: if the first three lines cover characters 0 to 89, foldedText
                        // is the first 90 characters with edge whitespace trimmed.
                        String foldedText = trimmedText.substring(0, layout.getLineEnd(2)).trim();
                        // The same cut with the ellipsis added, measured next to see whether the
                        // "..." itself spills onto a fourth line.
                        String firstFoldedText = trimmedText.substring(0, layout.getLineEnd(2)).trim() + "...";

                        // The loop below starts from this measurement and shortens foldedText one
                        // character at a time until the text with "..." fits in three lines.
                        layout = buildTextLayout(holder.contentText, firstFoldedText);

                        // 判断折叠后是否还是大于3行，如果大于，就逐次减少一个字符，直至只有3行
                        while (layout.getLineCount() > 3) {
                            int len = foldedText.length();
                            int lastIndex = len - 1;
                            // lastIndex is -1 only when foldedText has become empty; the break
                            // stops substring(0, -1) from throwing.
                            if (lastIndex == -1) {
                                break;
                            }

                            foldedText = foldedText.substring(0, lastIndex);
                            layout = buildTextLayout(holder.contentText, foldedText + "...");
                        }

                        // Example: if "..." pushes 90 characters onto a fourth line, the loop
                        // trims to 89, 88, and so on, until three lines fit; the ellipsis is then
                        // added once here.
                        foldedText = foldedText + "...";
                        // Every setContentText in this adapter is followed by applyStyles(); keep the pair
                        // together.
                        holder.contentText.setContentText(foldedText);
                        holder.contentText.applyStyles();
                        // The fold button appears only for text that was actually folded.
                        holder.actionButton.setVisibility(View.VISIBLE);

                        final String finalFoldedText = foldedText;
                        // Clearing the tag makes a recycled button start in the folded state, so
                        // the first tap expands. A tag left TRUE by the previous moment would make
                        // that first tap fold instead.
                        holder.actionButton.setTag(null);
                        holder.actionButton.setImageResource(R.drawable.ic_moment_open);
                        // The listener captures this moment's full and folded strings, so a tap
                        // after rebinding uses the strings of the moment now shown.
                        holder.actionButton.setOnClickListener(v -> toggleFeelingText(holder, trimmedText, finalFoldedText, v));
                    } else {
                        // Text of three lines or fewer is shown untrimmed by folding, and no fold
                        // button appears.
                        holder.contentText.setContentText(feeling.getFeeling().getContent().trim());
                        holder.contentText.applyStyles();
                        holder.actionButton.setVisibility(View.GONE);
                    }
                }
            } else {
                holder.contentText.setVisibility(View.GONE);
                holder.actionButton.setVisibility(View.GONE);
            }

            // The header, close, share, like and comment taps are wired only when a listener
            // exists. This is why the like and forwarding methods below can call listener without
            // a null check.
            if (listener != null) {
                holder.avatar.setOnClickListener(v -> onFeelingUserClick(feeling, v));
                holder.closeIcon.setOnClickListener(v -> onFeelingMediaClick(moment, position, v));
                holder.moreIcon.setOnClickListener(v -> onFeelingShareClick(moment, v));
                // The like handler receives the holder to drive the count badge and animation on
                // this row.
                holder.coverImage.setOnClickListener(v -> onFeelingLikeClick(position, moment, feeling, holder, v));
                holder.tipText.setOnClickListener(v -> onFeelingCommentClick(position, moment, v));
            }
        } else if ("POST".equals(moment.getType())) {
            // getSimul(), getUser() and getPost() are dereferenced without checks below, so a POST
            // moment must carry them.
            final PostPreview post = moment.getPost();

            // 当前用户是否已同感
            if (post.getSimul().isSimul() == 1) {
                holder.coverImage.setImageResource(R.drawable.ic_moment_like);
                holder.dateText.setTextColor(activity.getResources().getColor(R.color.simul_text_theme_pink_pressed));
            } else {
                holder.coverImage.setImageResource(R.drawable.ic_moment_unlike);
                holder.dateText.setTextColor(activity.getResources().getColor(R.color.darkGray));
            }

            if (!TextUtils.isEmpty(post.getUser().getAvatarUrl())) {
                Picasso.get().load(post.getUser().getAvatarUrl()).into(holder.avatar);
            } else {
                holder.avatar.setImageResource(R.drawable.ic_default_avatar);
            }

            if (!TextUtils.isEmpty(post.getUser().getNickname())) {
                holder.titleText.setText(post.getUser().getNickname());
            }

            // Unlike feelings, a post shows vipTitle whenever it is non-empty, whatever the VIP
            // level.
            if (post.getUser().getVipLevel() == 1) {
                holder.titleText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.icon_vip_1, 0);
            } else if (post.getUser().getVipLevel() == 2) {
                holder.titleText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.icon_vip_2, 0);
            } else {
                holder.titleText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            }

            if (!TextUtils.isEmpty(post.getUser().getVipTitle())) {
                holder.timeText.setVisibility(View.VISIBLE);
                holder.timeText.setText(post.getUser().getVipTitle());
            } else {
                holder.timeText.setVisibility(View.GONE);
            }

            // post 不显示艺术家列表
            holder.photoList.setVisibility(View.GONE);
            // The related activity line is shown only when the post has an activity; a tap on it
            // reaches listener.onActivityClick through onPostActivityClick.
            if (post.getActivity() != null) {
                holder.summaryText.setVisibility(View.VISIBLE);
                holder.summaryText.setText("相关活动：" + post.getActivity().getName());
                holder.summaryText.setOnClickListener(v -> onPostActivityClick(moment, v));
            } else {
                holder.summaryText.setVisibility(View.GONE);
            }

            // Same rule as for feelings: a non-empty emotion text hides the zenvanex image;
            // otherwise loadZenvanexImage decides whether the image is shown.
            if (!TextUtils.isEmpty(post.getPost().getEmotion())) {
                holder.emojiText.setVisibility(View.VISIBLE);
                holder.emojiText.setText(post.getPost().getEmotion());
                holder.zenvanexImage.setVisibility(View.GONE);
            } else {
                holder.emojiText.setVisibility(View.GONE);
                loadZenvanexImage(holder.zenvanexImage, post.getPost().getZenvanex());
            }

            // Same liker list and count rule as for feelings, with taps routed through
            // onPostSimulUserClick.
            if (post.getSimulUsers() != null && post.getSimulUsers().size() > 0) {
                holder.videoList.setVisibility(View.VISIBLE);
                LinearLayoutManager manager = new LinearLayoutManager(this.activity, LinearLayoutManager.HORIZONTAL, false);
                holder.videoList.setLayoutManager(manager);

                UserAvatarAdapter adapter = new UserAvatarAdapter((user, index) -> onPostSimulUserClick(moment, user, index));
                holder.videoList.setAdapter(adapter);
                adapter.setUsers(post.getSimulUsers());

                holder.countText.setVisibility(View.VISIBLE);
                holder.countText.setText((post.getSt() == null ? 0 : post.getSt().getSimulCount()) + "人同感");
            } else {
                holder.videoList.setVisibility(View.GONE);
                holder.countText.setVisibility(View.GONE);
            }

            // Same total value and comment count rule as for feelings.
            if (post.getSt() != null) {
                if (post.getSt().getTotalSimulVal() != 0) {
                    holder.dateText.setVisibility(View.VISIBLE);
                    holder.dateText.setText(String.valueOf(post.getSt().getTotalSimulVal()));
                } else {
                    holder.dateText.setVisibility(View.GONE);
                }

                if (post.getSt().getCommentCount() != 0) {
                    holder.tipText.setText(String.valueOf(post.getSt().getCommentCount()));
                } else {
                    holder.tipText.setText("");
                }
            }

            if (!TextUtils.isEmpty(post.getPost().getContent())) {
                // 纯文本帖子由 richText 显示，隐藏该文本视图，不展开，不折叠
                if (holder instanceof PhotoViewHolder) {
                    // Text posts use a PhotoViewHolder, and onBindViewHolder shows their full
                    // content in richText, so the folding text view is hidden.
                    holder.contentText.setVisibility(View.GONE);
                    holder.actionButton.setVisibility(View.GONE);
                } else {
                    holder.contentText.setVisibility(View.VISIBLE);
                    // The full text is set before measuring, so a post of three lines or fewer
                    // already shows its content when the else branch below only hides the button.
                    holder.contentText.setContentText(post.getPost().getContent().trim());
                    holder.contentText.setMovementMethod(ScrollingMovementMethod.getInstance());

                    // Same interception handling as for feeling text: the parent may not intercept
                    // during down and move, and may again after up.
                    holder.contentText.setOnTouchListener((v, event) -> {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                            case MotionEvent.ACTION_MOVE: {
                                // 通知 parent 不要 拦截 action 事件
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                                break;
                            }

                            case MotionEvent.ACTION_UP: {
                                // 通知 父布局，放开拦截
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                break;
                            }
                        }

                        return false;
                    });

                    holder.contentText.addRichTextStyle(new LinkHighlighter());
                    holder.contentText.setOnTagContentClickListenter((view, tagItem) -> {
                        openPostHashTag(post, view, tagItem);
                    });

                    // 判断是否展开
                    Layout layout = buildTextLayout(holder.contentText, post.getPost().getContent().trim());
                    // Same fold procedure as for feelings: cut after the third line, then trim
                    // characters until the text with "..." fits in three lines.
                    if (layout.getLineCount() > 3) {
                        String trimmedText = post.getPost().getContent().trim();
                        // End offset of the third measured line; the trailing whitespace of the
                        // cut is trimmed before the ellipsis is added.
                        String foldedText = trimmedText.substring(0, layout.getLineEnd(2)).trim();
                        String firstFoldedText = trimmedText.substring(0, layout.getLineEnd(2)).trim() + "...";

                        layout = buildTextLayout(holder.contentText, firstFoldedText);

                        // 判断折叠后是否还是大于3行，如果大于，就逐次减少一个字符，直至只有3行
                        while (layout.getLineCount() > 3) {
                            int len = foldedText.length();
                            int lastIndex = len - 1;
                            // An empty foldedText ends the loop instead of calling substring with
                            // -1.
                            if (lastIndex == -1) {
                                break;
                            }

                            foldedText = foldedText.substring(0, lastIndex);
                            layout = buildTextLayout(holder.contentText, foldedText + "...");
                        }

                        // The ellipsis is appended once, after the loop has found a length that
                        // fits.
                        foldedText = foldedText + "...";
                        holder.contentText.setContentText(foldedText);
                        holder.contentText.applyStyles();
                        holder.actionButton.setVisibility(View.VISIBLE);

                        final String finalFoldedText = foldedText;
                        // Resets the per-button expanded flag for this bind, so the first tap
                        // expands the text.
                        holder.actionButton.setTag(null);
                        holder.actionButton.setImageResource(R.drawable.ic_moment_open);
                        holder.actionButton.setOnClickListener(v -> togglePostText(holder, trimmedText, finalFoldedText, v));
                    } else {
                        // No folding was needed, so the button is hidden and contentText keeps the
                        // full text set above.
                        holder.actionButton.setVisibility(View.GONE);
                    }
                }
            } else {
                holder.contentText.setVisibility(View.GONE);
                holder.actionButton.setVisibility(View.GONE);
            }

            // Same gating as for feelings: the callbacks are wired only when a listener exists.
            if (listener != null) {
                holder.avatar.setOnClickListener(v -> onPostUserClick(post, v));
                holder.closeIcon.setOnClickListener(v -> onPostMediaClick(moment, position, v));
                holder.moreIcon.setOnClickListener(v -> onPostShareClick(moment, v));
                holder.coverImage.setOnClickListener(v -> onPostLikeClick(position, moment, post, holder, v));
                holder.tipText.setOnClickListener(v -> onPostCommentClick(position, moment, v));
            }
        }
    }

    /**
     * 展开或折叠帖子文本
     *
     * @param holder     视图持有者
     * @param rawText    完整文本
     * @param foldedText 折叠后的文本
     * @param view       展开折叠按钮
     */
    private void togglePostText(BaseViewHolder holder, String rawText, String foldedText, View view) {
        // When the button's tag is not TRUE, the tap shows the full text and sets the tag to TRUE.
        // Otherwise the tap restores the folded text and sets it to FALSE. Each button keeps its
        // own state, so a tap on one row does not change what a tap on another row does.
        if (!Boolean.TRUE.equals(view.getTag())) {
            holder.contentText.setContentText(rawText);
            holder.contentText.applyStyles();
            view.setTag(Boolean.TRUE);

            // The icon follows the state: the close icon while expanded, the open icon while
            // folded, matching the open icon set at bind time.
            holder.actionButton.setImageResource(R.drawable.ic_moment_close);
        } else {
            holder.contentText.setContentText(foldedText);
            holder.contentText.applyStyles();
            view.setTag(Boolean.FALSE);

            holder.actionButton.setImageResource(R.drawable.ic_moment_open);
        }
    }

    /**
     * 展开或折叠感受文本
     */
    private void toggleFeelingText(BaseViewHolder holder, String rawText, String foldedText, View view) {
        // Same toggle as togglePostText, for feelings, with the same per-button state.
        if (!Boolean.TRUE.equals(view.getTag())) {
            holder.contentText.setContentText(rawText);
            holder.contentText.applyStyles();
            view.setTag(Boolean.TRUE);

            holder.actionButton.setImageResource(R.drawable.ic_moment_close);
        } else {
            holder.contentText.setContentText(foldedText);
            holder.contentText.applyStyles();
            view.setTag(Boolean.FALSE);

            holder.actionButton.setImageResource(R.drawable.ic_moment_open);
        }
    }

    /**
     * 重置快速点击的计数和时间
     */
    public void resetClickState() {
        // With lastClickTime back at 0, the next like tap takes the slow branch, since the current
        // time minus 0 exceeds 500 ms.
        this.clickCount = 0;
        this.lastClickTime = 0;
    }

    /**
     * Each like tap raises the shared count, queues a position-keyed message for the handler and
     * decides between showing the count badge and sending an immediate message. It chooses from
     * the time since lastClickTime and from whether curSimulVal is still below maxSimulVal; the
     * tap is then always reported to the listener.
     */
    private void onFeelingLikeClick(final int position, final Moment moment, final FeelingPreview feeling, final BaseViewHolder holder, View v) {
        // Counted before any branch, so the badge shows the count that includes this tap.
        clickCount++;
        // removeMessages drops every pending message with this position as its what, so a burst of
        // taps on one row leaves at most one delayed message queued from this step.
        if (handler.hasMessages(position)) {
            handler.removeMessages(position);
        }
        // The message carries the moment, so the handler receives the row's data along with its
        // position.
        Message msg = new Message();
        msg.what = position;
        msg.obj = moment;
        // A 500 ms delay, matching the fast-tap window below.
        handler.sendMessageDelayed(msg, 500);

        // 是否快速点击
        if (System.currentTimeMillis() - lastClickTime < 500) {
            // 连续点击达到 3 次
            if (clickCount >= 3) {
                // Runs on each fast tap once clickCount is 3 or more, not only on the third,
                // because the count is not cleared here.
                EventTracker.track(activity, feeling.getFeeling().getZenvanex(), holder.container);
            }

            // 当前同感值未达到上限
            if (feeling.getSimul().getCurSimulVal() < maxSimulVal) {
                // Replaces the message queued above with an identical delayed one, so only one
                // message for this position stays pending.
                if (handler.hasMessages(position)) {
                    handler.removeMessages(position);
                }
                Message msg2 = new Message();
                msg2.what = position;
                msg2.obj = moment;
                handler.sendMessageDelayed(msg2, 500);

                // Shows the running tap count in the badge; for example the third tap of a burst
                // shows "3".
                holder.statusLayout.setVisibility(View.VISIBLE);
                holder.statusText.setText(String.valueOf(clickCount));

                // Each tap loads a fresh scale animation and restarts it on the badge.
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.simul_val_scale);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Hides the badge 500 ms after the animation ends; INVISIBLE keeps its
                        // space in the layout, so the row does not shift.
                        holder.statusLayout.postDelayed(() -> holder.statusLayout.setVisibility(View.INVISIBLE), 500);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                holder.statusLayout.startAnimation(animation);
            } else {
                // At or above the limit, the delayed message is withdrawn and replaced by one sent
                // at once.
                if (handler.hasMessages(position)) {
                    handler.removeMessages(position);
                }
                Message msg2 = new Message();
                msg2.what = position;
                // This immediate message has no obj, so the handler sees only the position.
                handler.sendMessage(msg2);

                // Stops a badge animation still running from an earlier tap before the badge is
                // hidden.
                holder.statusLayout.clearAnimation();
                holder.statusLayout.setVisibility(View.INVISIBLE);
            }

            Logger.d("这是第${clickNumber}次快速点击");
        } else {
            // lastClickTime moves only on slow taps, so the window is measured from the first tap
            // of a burst. Example: taps at 0, 300, 450 and 600 ms give slow, fast, fast, slow, and
            // the tap at 600 starts a new window.
            lastClickTime = System.currentTimeMillis();
            // A slow tap under the limit still shows the badge with the running count, which may
            // include taps from earlier bursts.
            if (feeling.getSimul().getCurSimulVal() < maxSimulVal) {
                holder.statusLayout.setVisibility(View.VISIBLE);
                holder.statusText.setText(String.valueOf(clickCount));

                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.simul_val_scale);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        holder.statusLayout.postDelayed(() -> holder.statusLayout.setVisibility(View.INVISIBLE), 500);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                holder.statusLayout.startAnimation(animation);
            } else {
                // At the limit on a slow tap, an immediate message without obj is sent and the
                // badge is hidden.
                Message msg2 = new Message();
                msg2.what = position;
                handler.sendMessage(msg2);

                holder.statusLayout.clearAnimation();
                holder.statusLayout.setVisibility(View.INVISIBLE);
            }


        }

        // Reached on every tap in every branch, so the listener hears each like tap, fast or slow.
        listener.onLikeClick(position, moment);
    }

    /**
     * Same sequence as onFeelingLikeClick, but it reads the post's simul state and zenvanex. Keep
     * the two methods in step.
     */
    private void onPostLikeClick(final int position, final Moment moment, final PostPreview post, final BaseViewHolder holder, View v) {
        clickCount++;
        if (handler.hasMessages(position)) {
            handler.removeMessages(position);
        }
        Message msg = new Message();
        msg.what = position;
        msg.obj = moment;
        handler.sendMessageDelayed(msg, 500);

        // 是否快速点击
        if (System.currentTimeMillis() - lastClickTime < 500) {
            // 连续点击达到 3 次
            if (clickCount >= 3) {
                // The post's zenvanex name and the row container are passed to the tracker, just
                // as the feeling branch does with the feeling's.
                EventTracker.track(activity, post.getPost().getZenvanex(), holder.container);
            }

            // 当前同感值未达到上限
            if (post.getSimul().getCurSimulVal() < maxSimulVal) {
                if (handler.hasMessages(position)) {
                    handler.removeMessages(position);
                }
                Message msg2 = new Message();
                msg2.what = position;
                msg2.obj = moment;
                handler.sendMessageDelayed(msg2, 500);

                holder.statusLayout.setVisibility(View.VISIBLE);
                holder.statusText.setText(String.valueOf(clickCount));

                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.simul_val_scale);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        holder.statusLayout.postDelayed(() -> holder.statusLayout.setVisibility(View.INVISIBLE), 500);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                holder.statusLayout.startAnimation(animation);
            } else {
                if (handler.hasMessages(position)) {
                    handler.removeMessages(position);
                }
                Message msg2 = new Message();
                msg2.what = position;
                handler.sendMessage(msg2);

                holder.statusLayout.clearAnimation();
                holder.statusLayout.setVisibility(View.INVISIBLE);
            }

            Logger.d("这是第${clickNumber}次快速点击");
        } else {
            lastClickTime = System.currentTimeMillis();
            if (post.getSimul().getCurSimulVal() < maxSimulVal) {
                holder.statusLayout.setVisibility(View.VISIBLE);
                holder.statusText.setText(String.valueOf(clickCount));

                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.simul_val_scale);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        holder.statusLayout.postDelayed(() -> holder.statusLayout.setVisibility(View.INVISIBLE), 500);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                holder.statusLayout.startAnimation(animation);
            } else {
                Message msg2 = new Message();
                msg2.what = position;
                handler.sendMessage(msg2);

                holder.statusLayout.clearAnimation();
                holder.statusLayout.setVisibility(View.INVISIBLE);
            }

        }

        // As in the feeling version, every tap is reported to the listener after the badge and
        // message handling.
        listener.onLikeClick(position, moment);
    }

    /**
     * closeIcon taps arrive here and are reported as onImageClick with the position passed at bind
     * time.
     */
    private void onFeelingMediaClick(Moment moment, int position, View v) {
        listener.onImageClick(moment, position);
    }

    private void onPostMediaClick(Moment moment, int position, View v) {
        listener.onImageClick(moment, position);
    }

    /**
     * Forwards the avatar tap with the feeling's author, so the listener gets the user rather than
     * the moment.
     */
    private void onFeelingUserClick(FeelingPreview feeling, View v) {
        listener.onUserClick(feeling.getUser());
    }

    private void onPostUserClick(PostPreview post, View v) {
        listener.onUserClick(post.getUser());
    }

    /**
     * The share icon forwards the whole moment, whatever its type.
     */
    private void onFeelingShareClick(Moment moment, View v) {
        listener.onShareClick(moment);
    }

    private void onPostShareClick(Moment moment, View v) {
        listener.onShareClick(moment);
    }

    /**
     * The comment count tap forwards the bind-time position with the moment.
     */
    private void onFeelingCommentClick(int position, Moment moment, View v) {
        listener.onCommentClick(position, moment);
    }

    private void onPostCommentClick(int position, Moment moment, View v) {
        listener.onCommentClick(position, moment);
    }

    /**
     * Reached from an artist tap in the row's artist list; with no listener, nothing happens.
     */
    private void onArtistItemClick(Moment moment, ArtistProfile artistProfile, int index) {
        if (listener != null) {
            // 艺术家没有 id 时交给 onActivityClick 处理
            if (artistProfile.getArtist().getId() != null) {
                listener.onArtistClick(artistProfile);
            } else {
                listener.onActivityClick(moment);
            }
        }
    }

    /**
     * A tap on any liker avatar reports the whole moment; the tapped user and index are not passed
     * on.
     */
    private void onFeelingSimulUserClick(Moment moment, User user, int index) {
        if (listener != null) {
            listener.onSimulUserClick(moment);
        }
    }

    private void onPostSimulUserClick(Moment moment, User user, int index) {
        if (listener != null) {
            listener.onSimulUserClick(moment);
        }
    }

    /**
     * Strips every "#" from the tapped text and compares it with each hashtag name of the feeling.
     * Example: "#music#" becomes "music". Each match starts HashTagMomentActivity with that item,
     * so duplicate names start more than one.
     */
    private void openFeelingHashTag(FeelingPreview feeling, int index, String tag) {
        if (feeling.getHashtags() != null && feeling.getHashtags().size() > 0) {
            for (HashTagItem feelingTagItem : feeling.getHashtags()) {
                String feelingTag = feelingTagItem.getHashtag().getName();
                if (tag.replace("#", "").equals(feelingTag)) {
                    Intent intent = new Intent(activity, HashTagMomentActivity.class);
                    intent.putExtra("hash_tag_item", feelingTagItem);
                    // NEW_TASK is added to the intent even though it is started from an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }
            }
        }
    }

    /**
     * Same matching as openFeelingHashTag, over the post's getHashTags() list.
     */
    private void openPostHashTag(PostPreview post, int index, String tag) {
        if (post.getHashTags() != null && post.getHashTags().size() > 0) {
            for (HashTagItem postTagItem : post.getHashTags()) {
                String postTag = postTagItem.getHashtag().getName();
                if (tag.replace("#", "").equals(postTag)) {
                    Intent intent = new Intent(activity, HashTagMomentActivity.class);
                    intent.putExtra("hash_tag_item", postTagItem);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }
            }
        }
    }

    /**
     * Scans the whole list and replaces each moment of the same type whose inner id matches, so
     * duplicates are all replaced. An unknown type changes nothing.
     */
    public void updateMoment(Moment newMoment) {
        Moment before;
        for (int i = 0; i < moments.size(); i++) {
            before = this.moments.get(i);
            switch (newMoment.getType()) {
                case "FEELING":
                    // The inner ids are compared with equals on the new moment's id, so the new
                    // moment's id must be set.
                    if ("FEELING".equals(before.getType()) && newMoment.getFeeling().getFeeling().getId().equals(before.getFeeling().getFeeling().getId())) {
                        this.moments.set(i, newMoment);
                        // The new moment is passed as the payload, which routes the rebind to the
                        // partial refresh in onBindViewHolder with payloads.
                        notifyItemChanged(i, newMoment);
                    }

                    break;

                case "POST":
                    if ("POST".equals(before.getType()) && newMoment.getPost().getPost().getId().equals(before.getPost().getPost().getId())) {
                        this.moments.set(i, newMoment);
                        notifyItemChanged(i, newMoment);
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Removes every moment of the same type with a matching inner id and reports each removal at
     * its current position.
     */
    public void removeMoment(Moment oldMoment) {
        Moment before;
        Iterator<Moment> iterator = this.moments.iterator();
        // index is the current adapter position of the element just read; it is not advanced after
        // a removal, because the next element moves into that slot.
        int index = 0;
        while (iterator.hasNext()) {
            before = iterator.next();
            switch (oldMoment.getType()) {
                case "FEELING":
                    if ("FEELING".equals(before.getType()) && oldMoment.getFeeling().getFeeling().getId().equals(before.getFeeling().getFeeling().getId())) {
                        iterator.remove();
                        // Example: with matches at original positions 1 and 3, the first removal
                        // notifies 1; the next element is now at 1 and is kept, index becomes 2,
                        // and the old third element, now at 2, is removed and notifies 2.
                        notifyItemRemoved(index);
                        continue;
                    }

                    break;

                case "POST":
                    if ("POST".equals(before.getType()) && oldMoment.getPost().getPost().getId().equals(before.getPost().getPost().getId())) {
                        iterator.remove();
                        notifyItemRemoved(index);
                        continue;
                    }

                    break;
                default:
                    break;
            }

            index++;
        }
    }

    /**
     * Returns null for any position outside the list, including -1, instead of throwing.
     */
    public Moment getMoment(int position) {
        if (position >= 0 && position < moments.size()) {
            return this.moments.get(position);
        }

        return null;
    }

    /**
     * Shows the cached zenvanex file for zenvanexName from the first theme only. The view is hidden in
     * any of these cases: the name is empty, zenvanex was not loaded, there are no themes or no
     * mapping, or the name has no mapping entry.
     */
    public final void loadZenvanexImage(ImageView imageView, String zenvanexName) {
        // 文件存储在 zenvanex 目录下
        if (TextUtils.isEmpty(zenvanexName)) {
            imageView.setVisibility(View.GONE);
        } else {
            String cacheDirectory;
            if (zenvanex != null
                    && zenvanex.getThemes() != null
                    && zenvanex.getThemes().size() > 0
                    && zenvanex.getMapping() != null) {
                Zenvanex.Theme theme = zenvanex.getThemes().get(0);
                Zenvanex.Item item = zenvanex.getMapping().get(zenvanexName);
                if (item != null && theme != null) {
                    imageView.setVisibility(View.VISIBLE);

                    cacheDirectory = FileUtils2.getCacheDirectory(activity, "zenvanex");
                    // No separator is added between the theme path and the item path, so one of
                    // them must supply the slash. Example: directory ".../zenvanex", theme path
                    // "t1/" and item path "a.png" give ".../zenvanex/t1/a.png".
                    String imagePath = cacheDirectory + "/" + theme.getPath() + item.getPath();
                    Logger.d(imagePath);
                    Picasso.get().load("file://" + imagePath).into(imageView);
                } else {
                    imageView.setVisibility(View.GONE);
                }
            } else {
                imageView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return this.moments.size();
    }

    /**
     * The type is taken from the inner content type, matched without regard to case. Example: a
     * FEELING whose type is "image" gets 1 and a pager row; TEXT gives 4, VIDEO 3, and anything
     * else 2.
     */
    @Override
    public int getItemViewType(int position) {
        Moment moment = this.moments.get(position);
        if ("FEELING".equals(moment.getType())) {
            if ("IMAGE".equalsIgnoreCase(moment.getFeeling().getFeeling().getType())) {
                return 1;
            } else if ("TEXT".equalsIgnoreCase(moment.getFeeling().getFeeling().getType())) {
                return 4;
            } else if ("VIDEO".equalsIgnoreCase(moment.getFeeling().getFeeling().getType())) {
                return 3;
            } else {
                return 2;
            }
        } else if ("POST".equals(moment.getType())) {
            if ("IMAGE".equalsIgnoreCase(moment.getPost().getPost().getType())) {
                return 1;
            } else if ("TEXT".equalsIgnoreCase(moment.getPost().getPost().getType())) {
                return 4;
            } else if ("VIDEO".equalsIgnoreCase(moment.getPost().getPost().getType())) {
                return 3;
            } else {
                return 2;
            }
        }

        // Moments that are neither FEELING nor POST get 0, which onCreateViewHolder has no case
        // for.
        return 0;
    }

    /**
     * Used for a full bind, including when the payload overload receives an empty payload list.
     */
    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        Logger.d("onBindViewHolder no payloads");
        Moment moment = this.moments.get(position);
        // The shared parts are bound first, and the media-specific code below then overrides some
        // of the same views, so the order matters: contentText is hidden again for a
        // PhotoViewHolder after bindMomentItem may have shown it.
        bindMomentItem(holder, moment, position);

        if ("FEELING".equals(moment.getType())) {
            final FeelingPreview feeling = moment.getFeeling();

            if (holder instanceof PhotoViewHolder) {
                PhotoViewHolder viewHolder = (PhotoViewHolder) holder;
                // A text row shows its content only in richText, complete and without folding, so
                // the folding view and its button are hidden here.
                viewHolder.contentText.setVisibility(View.GONE);
                viewHolder.actionButton.setVisibility(View.GONE);
                viewHolder.richText.setVisibility(View.VISIBLE);
                // getContent() is trimmed without a null check, so a text feeling bound here must
                // have content.
                viewHolder.richText.setContentText(feeling.getFeeling().getContent().trim());
                viewHolder.richText.setMovementMethod(ScrollingMovementMethod.getInstance());

                // Same interception handling as for the folding text, with log lines for down,
                // move and up.
                viewHolder.richText.setOnTouchListener((v, event) -> {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_MOVE: {
                            // 通知 parent 不要 拦截 action 事件
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            Logger.d("action down and move");
                            break;
                        }

                        case MotionEvent.ACTION_UP: {
                            // 通知 父布局，放开拦截
                            Logger.d("action up");
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                        }
                    }

                    return false;
                });

                viewHolder.richText.addRichTextStyle(new LinkHighlighter());
                // Hashtag taps in richText use openFeelingTag, which matches tags the same way as
                // openFeelingHashTag.
                viewHolder.richText.setOnTagContentClickListenter((view, tagItem) -> {
                    openFeelingTag(feeling, view, tagItem);
                });

                // Applied after both the text and the style are set, so the link style covers the
                // new content.
                viewHolder.richText.applyStyles();

                // getActivity() is dereferenced without a check, so a feeling bound here must have
                // an activity; the cover is loaded only when its URL is non-empty.
                if (!TextUtils.isEmpty(feeling.getActivity().getCoverUrl())) {
                    Picasso.get()
                            .load(ImageUrlBuilder.buildImageUrl(feeling.getActivity().getCoverUrl(), 1080, 0, false, 0, 20, 10))
                            .into(viewHolder.imageView);
                }
            } else if (holder instanceof VideoMomentViewHolder) {
                VideoMomentViewHolder viewHolder = (VideoMomentViewHolder) holder;

                // Rounds the first media item's duration to whole seconds. Example: 12.6 becomes
                // "13", which labels the row "13″" and sets the progress maximum to 13000.
                final String duration = String.format("%.0f", feeling.getFeeling().getMedia().get(0).getDuration());

                if (!TextUtils.isEmpty(feeling.getActivity().getCoverUrl())) {
                    Picasso.get()
                            .load(ImageUrlBuilder.buildImageUrl(feeling.getActivity().getCoverUrl(), 1080, 0, false, 0, 20, 10))
                            .into(viewHolder.videoCoverImage);
                }

                viewHolder.durationText.setText(duration + "″");
                // Parses the formatted seconds back to an int and scales them to milliseconds for
                // the bar's maximum.
                viewHolder.progressBar.setMax(Integer.parseInt(duration) * 1000);
                viewHolder.playButton.setOnClickListener(v -> {
                });

                // Only the first media item is played; the list must hold at least one item.
                viewHolder.videoView.setUrl(feeling.getFeeling().getMedia().get(0).getUrl());
                viewHolder.videoView.setLooping(true);
            } else if (holder instanceof ViewPagerMomentViewHolder) {
                ViewPagerMomentViewHolder viewHolder = (ViewPagerMomentViewHolder) holder;
                // A photo tap in the pager is reported as onMediaClick with the bind-time
                // position.
                MediaPagerAdapter.OnPhotoClickListener callback = () -> onFeelingMediaBind(moment, position);

                // A new pager adapter is built on every bind with this feeling's media list.
                MediaPagerAdapter adapter = new MediaPagerAdapter(activity, feeling.getFeeling().getMedia(), callback);
                viewHolder.viewPager.setAdapter(adapter);
            } else if (holder instanceof VideoViewHolder) {
                VideoViewHolder viewHolder = (VideoViewHolder) holder;
                // A new title bar is built on each bind and named after the feeling's activity.
                TitleView titleView = new TitleView(activity);
                titleView.setTitle(feeling.getActivity().getName());
                // The back button in the title bar finishes the hosting activity.
                titleView.findViewById(com.luck.picture.lib.R.id.back).setOnClickListener(v -> onFeelingBackClick(v));

                // Swaps out the title bar left by an earlier bind before adding this one.
                replaceTitleView(viewHolder, titleView);
                viewHolder.videoView.setUrl(feeling.getFeeling().getMedia().get(0).getUrl());
                viewHolder.videoView.setLooping(true);

                // A tap on the controller reports onMediaClick with the bind-time position.
                viewHolder.videoController.setOnClickListener(v -> onFeelingVideoClick(moment, position, v));
            }
        } else if ("POST".equals(moment.getType())) {
            final PostPreview post = moment.getPost();

            // Same text handling as for feelings, but no cover image is loaded for posts.
            if (holder instanceof PhotoViewHolder) {
                PhotoViewHolder viewHolder = (PhotoViewHolder) holder;
                viewHolder.contentText.setVisibility(View.GONE);
                viewHolder.actionButton.setVisibility(View.GONE);
                viewHolder.richText.setVisibility(View.VISIBLE);
                viewHolder.richText.setContentText(post.getPost().getContent().trim());
                viewHolder.richText.setMovementMethod(ScrollingMovementMethod.getInstance());

                viewHolder.richText.setOnTouchListener((v, event) -> {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_MOVE: {
                            // 通知 parent 不要 拦截 action 事件
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            Logger.d("action down and move");
                            break;
                        }

                        case MotionEvent.ACTION_UP: {
                            // 通知 父布局，放开拦截
                            Logger.d("action up");
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                        }
                    }

                    return false;
                });

                viewHolder.richText.addRichTextStyle(new LinkHighlighter());
                viewHolder.richText.setOnTagContentClickListenter((view, tagItem) -> {
                    openPostTag(post, view, tagItem);
                });

                viewHolder.richText.applyStyles();
            } else if (holder instanceof VideoMomentViewHolder) {
                VideoMomentViewHolder viewHolder = (VideoMomentViewHolder) holder;

                // Same rounding as for feelings; the post must have at least one media item.
                final String duration = String.format("%.0f", post.getPost().getMedia().get(0).getDuration());

                viewHolder.durationText.setText(duration + "″");
                viewHolder.progressBar.setMax(Integer.parseInt(duration) * 1000);
                viewHolder.playButton.setOnClickListener(v -> {
                });

                viewHolder.videoView.setUrl(post.getPost().getMedia().get(0).getUrl());
                viewHolder.videoView.setLooping(true);
            } else if (holder instanceof ViewPagerMomentViewHolder) {
                ViewPagerMomentViewHolder viewHolder = (ViewPagerMomentViewHolder) holder;
                // The pager callback for posts goes through onMediaBind to onMediaClick.
                MediaPagerAdapter.OnPhotoClickListener callback = () -> onMediaBind(moment, position);

                MediaPagerAdapter adapter = new MediaPagerAdapter(activity, post.getPost().getMedia(), callback);
                viewHolder.viewPager.setAdapter(adapter);
            } else if (holder instanceof VideoViewHolder) {
                VideoViewHolder viewHolder = (VideoViewHolder) holder;
                TitleView titleView = new TitleView(activity);
                // The post's title bar gets no title, only the back action.
                titleView.findViewById(com.luck.picture.lib.R.id.back).setOnClickListener(v -> onPostBackClick(v));

                replaceTitleView(viewHolder, titleView);
                viewHolder.videoView.setUrl(post.getPost().getMedia().get(0).getUrl());
                viewHolder.videoView.setLooping(true);

                viewHolder.videoController.setOnClickListener(v -> onPostVideoClick(moment, position, v));
            }
        }
    }

    /**
     * Matches the tapped tag against the feeling's hashtags just as openFeelingHashTag does; it
     * serves the richText of text rows.
     */
    private void openFeelingTag(FeelingPreview feeling, int index, String tag) {
        if (feeling.getHashtags() != null && feeling.getHashtags().size() > 0) {
            for (HashTagItem feelingTagItem : feeling.getHashtags()) {
                String feelingTag = feelingTagItem.getHashtag().getName();
                if (tag.replace("#", "").equals(feelingTag)) {
                    Intent intent = new Intent(activity, HashTagMomentActivity.class);
                    intent.putExtra("hash_tag_item", feelingTagItem);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }
            }
        }
    }

    /**
     * Same matching for the richText of post text rows.
     */
    private void openPostTag(PostPreview post, int index, String tag) {
        if (post.getHashTags() != null && post.getHashTags().size() > 0) {
            for (HashTagItem postTagItem : post.getHashTags()) {
                String postTag = postTagItem.getHashtag().getName();
                if (tag.replace("#", "").equals(postTag)) {
                    Intent intent = new Intent(activity, HashTagMomentActivity.class);
                    intent.putExtra("hash_tag_item", postTagItem);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }
            }
        }
    }


    /**
     * A non-empty payload list triggers a partial refresh that leaves the author header, text and
     * media as they are.
     */
    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (payloads.isEmpty()) {
            // 进行全量刷新
            Logger.d("payloads is empty");
            onBindViewHolder(holder, position);
        } else {
            Logger.d("payloads is not empty");
            // 进行局部刷新，只刷新同感状态、艺术家、同感头像、同感人数、同感值和评论数
            Moment moment = (Moment) payloads.get(0);

            // Only the first payload is read and cast to Moment; updateMoment is the call here
            // that supplies such a payload.
            if ("FEELING".equals(moment.getType())) {
                FeelingPreview feeling = moment.getFeeling();

                // 当前用户是否已同感
                if (feeling.getSimul().isSimul() == 1) {
                    holder.coverImage.setImageResource(R.drawable.ic_moment_like);
                    holder.dateText.setTextColor(activity.getResources().getColor(R.color.simul_text_theme_pink_pressed));
                } else {
                    holder.coverImage.setImageResource(R.drawable.ic_moment_unlike);
                    holder.dateText.setTextColor(activity.getResources().getColor(R.color.darkGray));
                }

                // 作者本身信息无需更新，更新关联的人，艺术家
                if (feeling.getArtists() != null && feeling.getArtists().size() > 0) {
                    // Unlike the full bind, the artist list here is shown only when it has items
                    // and is hidden otherwise.
                    holder.photoList.setVisibility(View.VISIBLE);
                    LinearLayoutManager artistManager = new LinearLayoutManager(this.activity, LinearLayoutManager.HORIZONTAL, false);
                    holder.photoList.setLayoutManager(artistManager);
                    if (holder.photoList.getItemDecorationCount() == 0) {
                        holder.photoList.addItemDecoration(divider);
                    }
                    ArtistListAdapter artistAdapter = new ArtistListAdapter(this.activity, feeling.getArtists(), false, (artistProfile, index) -> onArtistItemClick(moment, artistProfile, index));
                    holder.photoList.setAdapter(artistAdapter);
                } else {
                    holder.photoList.setVisibility(View.GONE);
                }

                // 同感者头像列表
                if (feeling.getSimulUsers() != null && feeling.getSimulUsers().size() > 0) {
                    holder.videoList.setVisibility(View.VISIBLE);
                    LinearLayoutManager manager = new LinearLayoutManager(this.activity, LinearLayoutManager.HORIZONTAL, false);
                    holder.videoList.setLayoutManager(manager);

                    // Liker taps go through onFeelingSimulUserBind, which reports the moment just
                    // as onFeelingSimulUserClick does.
                    UserAvatarAdapter adapter = new UserAvatarAdapter((user, index) -> onFeelingSimulUserBind(moment, user, index));
                    holder.videoList.setAdapter(adapter);
                    adapter.setUsers(feeling.getSimulUsers());

                    holder.countText.setVisibility(View.VISIBLE);
                    holder.countText.setText((feeling.getSt() == null ? 0 : feeling.getSt().getSimulCount()) + "人同感");
                } else {
                    holder.videoList.setVisibility(View.GONE);
                    holder.countText.setVisibility(View.GONE);
                }

                // Same rule as the full bind: a zero total hides dateText, and a zero comment
                // count leaves tipText empty.
                if (feeling.getSt() != null) {
                    if (feeling.getSt().getTotalSimulVal() != 0) {
                        holder.dateText.setVisibility(View.VISIBLE);
                        holder.dateText.setText(String.valueOf(feeling.getSt().getTotalSimulVal()));
                    } else {
                        holder.dateText.setVisibility(View.GONE);
                    }

                    if (feeling.getSt().getCommentCount() != 0) {
                        holder.tipText.setText(String.valueOf(feeling.getSt().getCommentCount()));
                    } else {
                        holder.tipText.setText("");
                    }
                }
            } else if ("POST".equals(moment.getType())) {
                final PostPreview post = moment.getPost();

                // 当前用户是否已同感
                if (post.getSimul().isSimul() == 1) {
                    holder.coverImage.setImageResource(R.drawable.ic_moment_like);
                    holder.dateText.setTextColor(activity.getResources().getColor(R.color.simul_text_theme_pink_pressed));
                } else {
                    holder.coverImage.setImageResource(R.drawable.ic_moment_unlike);
                    holder.dateText.setTextColor(activity.getResources().getColor(R.color.darkGray));
                }

                // 作者本身信息无需更新，post 不显示艺术家列表
                holder.photoList.setVisibility(View.GONE);

                // 同感者头像列表
                if (post.getSimulUsers() != null && post.getSimulUsers().size() > 0) {
                    // Rebuilt from the post in the payload, with a fresh layout manager and
                    // adapter.
                    holder.videoList.setVisibility(View.VISIBLE);
                    LinearLayoutManager manager = new LinearLayoutManager(this.activity, LinearLayoutManager.HORIZONTAL, false);
                    holder.videoList.setLayoutManager(manager);

                    UserAvatarAdapter adapter = new UserAvatarAdapter((user, index) -> onPostSimulUserBind(moment, user, index));
                    holder.videoList.setAdapter(adapter);
                    adapter.setUsers(post.getSimulUsers());

                    holder.countText.setVisibility(View.VISIBLE);
                    holder.countText.setText((post.getSt() == null ? 0 : post.getSt().getSimulCount()) + "人同感");
                } else {
                    holder.videoList.setVisibility(View.GONE);
                    holder.countText.setVisibility(View.GONE);
                }

                if (post.getSt() != null) {
                    if (post.getSt().getTotalSimulVal() != 0) {
                        holder.dateText.setVisibility(View.VISIBLE);
                        holder.dateText.setText(String.valueOf(post.getSt().getTotalSimulVal()));
                    } else {
                        holder.dateText.setVisibility(View.GONE);
                    }

                    if (post.getSt().getCommentCount() != 0) {
                        holder.tipText.setText(String.valueOf(post.getSt().getCommentCount()));
                    } else {
                        holder.tipText.setText("");
                    }
                }
            }
        }
    }

    /**
     * Forwards an artist tap when a listener exists; unlike onArtistItemClick, it does not check
     * the artist's id.
     */
    private void onArtistBind(ArtistProfile artistProfile, int index) {
        if (listener != null) {
            listener.onArtistClick(artistProfile);
        }
    }

    /**
     * Reports the whole moment for a liker tap, ignoring the tapped user and index.
     */
    private void onFeelingSimulUserBind(Moment moment, User user, int index) {
        if (listener != null) {
            listener.onSimulUserClick(moment);
        }
    }

    private void onPostSimulUserBind(Moment moment, User user, int index) {
        if (listener != null) {
            listener.onSimulUserClick(moment);
        }
    }

    /**
     * Maps each view type from getItemViewType to its layout and holder: 1 to a pager, 2 to
     * layout_moment_player, 3 to layout_moment_video and 4 to the text layout.
     */
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView;
        switch (viewType) {
            case 1: {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_moment_pager, parent, false);
                return new ViewPagerMomentViewHolder(itemView);
            }

            case 2: {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_moment_player, parent, false);
                return new VideoMomentViewHolder(itemView);
            }

            case 4: {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_moment_text, parent, false);
                return new PhotoViewHolder(itemView);
            }

            case 3: {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_moment_video, parent, false);
                return new VideoViewHolder(itemView);
            }

            default:
                break;
        }

        // Any other view type, including 0, returns null.
        return null;
    }

    /**
     * Must be called before the first like tap, because both like handlers post to this handler
     * without a null check.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Reached from the post's related activity line.
     */
    private void onPostActivityClick(Moment moment, View v) {
        if (listener != null) {
            listener.onActivityClick(moment);
        }
    }

    /**
     * Feeling video taps and pager photo taps both end in onMediaClick with the bind-time
     * position.
     */
    private void onFeelingVideoClick(Moment moment, int position, View view) {
        if (listener != null) {
            listener.onMediaClick(moment, position);
        }
    }

    private void onPostVideoClick(Moment moment, int position, View view) {
        if (listener != null) {
            listener.onMediaClick(moment, position);
        }
    }

    /**
     * Callback for a photo tap in a feeling's media pager.
     */
    private void onFeelingMediaBind(Moment moment, int position) {
        if (listener != null) {
            listener.onMediaClick(moment, position);
        }
    }

    /**
     * Callback for a photo tap in a post's media pager.
     */
    private void onMediaBind(Moment moment, int position) {
        if (listener != null) {
            listener.onMediaClick(moment, position);
        }
    }

    /**
     * Finishes the hosting activity; the activity's own back handling is not involved.
     */
    private void onFeelingBackClick(View v) {
        activity.finish();
    }

    private void onPostBackClick(View v) {
        activity.finish();
    }

    /**
     * The controller's tag holds the title bar added by the last bind, so a recycled row removes
     * it before adding the new one. Without this, each rebind would stack another title bar on the
     * same controller.
     */
    private void replaceTitleView(VideoViewHolder viewHolder, TitleView titleView) {
        Object previous = viewHolder.videoController.getTag();
        if (previous instanceof TitleView) {
            viewHolder.videoController.removeControlComponent((TitleView) previous);
        }
        viewHolder.videoController.setTag(titleView);
        viewHolder.videoController.addControlComponent(titleView);
    }

    /**
     * Lays out the text at contentWidth less the view's horizontal padding, with its paint and
     * line spacing, and with includePad false, so getLineCount() and getLineEnd() predict the
     * wrapping before the view is drawn. Example: a contentWidth of 984 and 8 px padding on each
     * side give a width of 968 px.
     */
    public final Layout buildTextLayout(RichTextView textView, String text) {
        return new StaticLayout(
                text,
                textView.getPaint(),
                this.contentWidth - textView.getPaddingLeft() - textView.getPaddingRight(),
                Layout.Alignment.ALIGN_NORMAL,
                textView.getLineSpacingMultiplier(), textView.getLineSpacingExtra(),
                false);
    }

    /**
     * The host implements these callbacks; the adapter calls them only from tap handlers and never
     * during binding.
     */
    public interface MomentListener {
        void onUserClick(User user);//头像
        void onArtistClick(ArtistProfile artistProfile);//艺术家
        void onMediaClick(Moment moment, int index);//图片视频播放
        /**
         * Fired by a tap on the row's closeIcon, with the position passed at bind time.
         */
        void onImageClick(Moment moment, int index);//关闭
        void onSimulUserClick(Moment moment);//同感人数
        void onActivityClick(Moment moment);
        void onCommentClick(int position, Moment moment);//评论按钮
        void onLikeClick(int position, Moment moment);//同感按钮
        void onShareClick(Moment moment);//分享
    }

}
