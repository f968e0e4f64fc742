/*
 * Stand-in for StyleTextView's tag click listener (com.koudai.styletextview, kendada/StyleTextView),
 * which no registry here serves: told the style type and the text of a tapped highlight, e.g.
 * "#topic#".
 */
package com.koudai.styletextview;

public interface OnTagContentClickListenter {
    void onClick(int styleType, String tagContent);
}
