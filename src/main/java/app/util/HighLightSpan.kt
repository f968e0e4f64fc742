/*
 * Clickable span for a HighLight. When tapped, it shows the highlight text as a toast if the
 * navigation action is "toast", ignoring case, and otherwise does nothing. Its text is drawn in a
 * fixed color without an underline.
 */
package app.util

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.fenlatro.simul.rc.model.HighLight

class HighLightSpan(val highLight:HighLight) : ClickableSpan() {
    override fun onClick(widget: View) {
        if (widget is TextView)
            widget.highlightColor= Color.TRANSPARENT
        when(highLight.navigation?.action?.lowercase()){
            "toast"-> ToastUtils.showToast(highLight.highLightText.toString())
            "navigation"->{
                // navigation actions are not handled here
            }

        }
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.color = Color.parseColor("#FFED5167")
    }
}
