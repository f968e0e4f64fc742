package app.text

import android.graphics.Color
import com.koudai.styletextview.RichTextStyle
import java.util.regex.Pattern

/**
 * The RichTextView style that highlights web links in a moment's text.
 */
class LinkHighlighter : RichTextStyle {
    override fun getStyleType(): Int = 1
    override fun getPattern(): Pattern = Pattern.compile("https?://\\S+")
    override fun getTextColor(): Int = Color.BLUE
}
