// A stand-in for RongCloud IM (io.rong.*), a chat SDK that no registry here serves. No server:
// the kit's emoji helper; the system font draws emoji here, so the text comes back as it is.
package io.rong.imkit.emoticon;

import android.text.SpannableStringBuilder;

public class AndroidEmoji {
    public static CharSequence ensure(String input) {
        return input == null ? null : new SpannableStringBuilder(input);
    }
}
