/*
 * Stand-in for StyleTextView's RichTextView (com.koudai.styletextview, kendada/StyleTextView), which
 * no registry here serves: a TextView that shows its content text with "#topic#" tags and the
 * added styles highlighted and clickable.
 */
package com.koudai.styletextview;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds a SpannableString from the content text, or from the current text when none was set, and
 * gives each match of the built-in "#…#" pattern and of every added style a coloured,
 * non-underlined clickable span that reports the style type and matched text to the listener. The
 * setters only store their values; nothing changes on screen until applyStyles runs.
 */
public class RichTextView extends AppCompatTextView {
    public static final int STYLE_TYPE_TOPIC = 0;

    private static final RichTextStyle TOPIC_STYLE = new RichTextStyle() {
        private final Pattern pattern = Pattern.compile("#[^#\\n]+#");

        @Override
        public int getStyleType() {
            return STYLE_TYPE_TOPIC;
        }

        @Override
        public Pattern getPattern() {
            return pattern;
        }

        @Override
        public int getTextColor() {
            return Color.parseColor("#ED5167");
        }
    };

    private final List<RichTextStyle> styles = new ArrayList<>();
    private String contentText;
    private OnTagContentClickListenter onTagContentClickListenter;

    public RichTextView(Context context) {
        super(context);
    }

    public RichTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RichTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setContentText(String contentText) {
        this.contentText = contentText;
    }

    public void setOnTagContentClickListenter(OnTagContentClickListenter listener) {
        this.onTagContentClickListenter = listener;
    }

    /**
     * Adds a style; a style of the same class added before is replaced, so binding a recycled
     * view again does not stack styles.
     */
    public void addRichTextStyle(RichTextStyle style) {
        for (int i = 0; i < styles.size(); i++) {
            if (styles.get(i).getClass() == style.getClass()) {
                styles.set(i, style);
                return;
            }
        }
        styles.add(style);
    }

    /**
     * Shows the content text (or the current text) with the topic tags and every added style
     * highlighted.
     */
    public void applyStyles() {
        String text = contentText != null ? contentText : (getText() == null ? "" : getText().toString());
        SpannableString spannable = new SpannableString(text);
        List<RichTextStyle> all = new ArrayList<>();
        all.add(TOPIC_STYLE);
        all.addAll(styles);
        for (final RichTextStyle style : all) {
            Matcher matcher = style.getPattern().matcher(text);
            while (matcher.find()) {
                final String tag = matcher.group();
                final int color = style.getTextColor();
                spannable.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (onTagContentClickListenter != null) {
                            onTagContentClickListenter.onClick(style.getStyleType(), tag);
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(color);
                        ds.setUnderlineText(false);
                    }
                }, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        setText(spannable);
        if (getMovementMethod() == null) {
            setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
