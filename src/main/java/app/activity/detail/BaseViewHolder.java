/*
 * Holds references to the sub-views a detail list row may show, looked up once by id when the row
 * is created so binding code can reach them without searching the view tree again. One class
 * serves several row layouts: any id a given layout lacks leaves its field null, so binding code
 * must check before use. PhotoViewHolder and VideoViewHolder extend it with views of their own.
 */
package app.activity.detail;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.emoji.widget.EmojiTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.koudai.styletextview.RichTextView;
import com.fenlatro.simul.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class BaseViewHolder extends RecyclerView.ViewHolder {

    public FrameLayout container;
    public CircleImageView avatar;
    public TextView titleText;
    public TextView timeText;
    public TextView summaryText;
    public RichTextView contentText;
    public ImageButton actionButton;

    public LinearLayout tagLayout;

    public LinearLayout infoLayout;

    public LinearLayout statusLayout;
    public TextView statusText;

    public RecyclerView photoList;
    public RecyclerView videoList;

    public TextView countText;
    public ImageView coverImage;
    public TextView dateText;
    public EmojiTextView emojiText;

    public ImageView badge;
    public ImageView zenvanexImage;

    public TextView tipText;

    public ImageView moreIcon;
    public ImageView closeIcon;
    /**
     * Runs once per inflated row. The lookups happen here rather than at bind time because the
     * holder is reused for many positions.
     */
    public BaseViewHolder(@NonNull View itemView) {
        super(itemView);

        container = itemView.findViewById(R.id.container);

        avatar = itemView.findViewById(R.id.avatar);
        titleText = itemView.findViewById(R.id.titleText);

        timeText = itemView.findViewById(R.id.timeText);

        summaryText = itemView.findViewById(R.id.summaryText);
        contentText = itemView.findViewById(R.id.contentText);

        actionButton = itemView.findViewById(R.id.actionButton);

        tagLayout = itemView.findViewById(R.id.tagLayout);

        infoLayout = itemView.findViewById(R.id.infoLayout);

        statusLayout = itemView.findViewById(R.id.statusLayout);
        statusText = itemView.findViewById(R.id.statusText);

        photoList = itemView.findViewById(R.id.photoList);
        videoList = itemView.findViewById(R.id.videoList);

        countText = itemView.findViewById(R.id.countText);
        coverImage = itemView.findViewById(R.id.coverImage);
        dateText = itemView.findViewById(R.id.dateText);

        emojiText = itemView.findViewById(R.id.emojiText);

        badge = itemView.findViewById(R.id.badge);
        zenvanexImage = itemView.findViewById(R.id.zenvanexImage);

        tipText = itemView.findViewById(R.id.tipText);

        moreIcon = itemView.findViewById(R.id.moreIcon);
        // The close icon is found under the exitView id, not a closeIcon id, so a layout must give
        // that view the exitView id for this field to be set.
        closeIcon= itemView.findViewById(R.id.exitView);

        // Storing the holder as the row view's tag lets code that only has the View, such as a
        // click handler, get its holder back through getTag.
        itemView.setTag(this);
    }
}
