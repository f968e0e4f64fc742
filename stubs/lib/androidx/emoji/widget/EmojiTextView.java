// A stand-in for androidx.emoji (EmojiTextView/EmojiEditText), which no registry here serves: the
// system font draws emoji, so a plain AppCompatTextView does the work.
package androidx.emoji.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class EmojiTextView extends AppCompatTextView {
    public EmojiTextView(Context context) { super(context); }

    public EmojiTextView(Context context, AttributeSet attrs) { super(context, attrs); }

    public EmojiTextView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }
}
