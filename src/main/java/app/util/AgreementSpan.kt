/*
 * Clickable text span that opens the user agreement screen for tag "one" and the privacy policy
 * screen for tag "two". Any other tag does nothing, and the text is drawn in a fixed color.
 */
package app.util

import android.content.Intent
import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.fenlatro.simul.view.signin.PrivacyPolicyActivity
import com.fenlatro.simul.view.signin.UserAgreementActivity

class AgreementSpan(val tag: String) : ClickableSpan() {
    override fun onClick(widget: View) {
        if (widget is TextView)
            // A transparent highlight hides the tap background the TextView would paint over the
            // span.
            widget.highlightColor= Color.TRANSPARENT
        when(tag){
            "one"-> widget.context.startActivity(Intent(widget.context, UserAgreementActivity::class.java))
            "two"-> widget.context.startActivity(Intent(widget.context, PrivacyPolicyActivity::class.java))
        }
    }

    override fun updateDrawState(ds: TextPaint) {
        // Sets only the color and skips the base call, so no underline is drawn.
        ds.color = Color.parseColor("#FFED5167")
    }
}
