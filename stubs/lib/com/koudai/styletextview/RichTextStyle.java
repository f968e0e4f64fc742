/*
 * Stand-in for a StyleTextView text style (com.koudai.styletextview, kendada/StyleTextView), which
 * no registry here serves: a kind of text RichTextView highlights and makes clickable, found by a
 * pattern and drawn in a colour.
 */
package com.koudai.styletextview;

import java.util.regex.Pattern;

public interface RichTextStyle {
    /** Passed back to the tag click listener for text of this style. */
    int getStyleType();

    /** Finds the pieces of text this style highlights. */
    Pattern getPattern();

    int getTextColor();
}
