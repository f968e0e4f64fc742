/*
 * Extends the shared row holder with an image, an overlay view and a rich-text view for photo
 * rows; each field stays null when the inflated layout lacks its id.
 */
package app.activity.detail;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.koudai.styletextview.RichTextView;
import com.fenlatro.simul.R;

public class PhotoViewHolder extends BaseViewHolder {

    public ImageView imageView;

    public View overlayView;

    public RichTextView richText;

    public PhotoViewHolder(@NonNull View itemView) {
        super(itemView);

        imageView = itemView.findViewById(R.id.imageView);
        richText = itemView.findViewById(R.id.richText);
        overlayView = itemView.findViewById(R.id.overlayView);
        itemView.setTag(this);
    }
}
