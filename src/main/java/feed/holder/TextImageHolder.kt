/*
 * Holds a text-over-image feed item, adding its background image, text and background view to the
 * shared fields; each id must exist in the layout.
 */
package feed.holder

import android.view.View
import android.widget.ImageView

import com.koudai.styletextview.RichTextView
import com.fenlatro.simul.R

class TextImageHolder(view: View) : BaseFeedHolder(view) {

    val backgroundImage: ImageView = view.findViewById(R.id.bg_image)
    val contentText: RichTextView = view.findViewById(R.id.content_text)
    val backgroundView: View = view.findViewById(R.id.bg_view)

    init {
        view.tag = this
    }
}
