// A stand-in for androidx.emoji (EmojiTextView/EmojiEditText), which no registry here serves: the
// system font draws emoji, so a plain AppCompatEditText does the work.
package androidx.emoji.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class EmojiEditText extends AppCompatEditText {
    public EmojiEditText(Context context) { super(context); }

    public EmojiEditText(Context context, AttributeSet attrs) { super(context, attrs); }

    public EmojiEditText(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }
}
