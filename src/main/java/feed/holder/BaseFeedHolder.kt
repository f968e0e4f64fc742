/*
 * Binds the shared parts of one feed item view (author header, counters, texts, child lists,
 * images and footer) to typed fields once, when the holder is built. Binding code can then read
 * these fields instead of searching the view tree. Subclasses add the views for one kind of item,
 * and their fields are set after these.
 */
package feed.holder

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.emoji.widget.EmojiTextView
import androidx.recyclerview.widget.RecyclerView

import com.koudai.styletextview.RichTextView
import com.fenlatro.simul.R

import de.hdodenhof.circleimageview.CircleImageView

open class BaseFeedHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * Each lookup runs in the constructor. The layout must hold this id with a view of the
     * declared type; otherwise construction fails with a cast error, or, for a missing id, a null
     * error from the non-null type.
     */
    val avatar: CircleImageView = view.findViewById(R.id.avatar)
    val authorName: TextView = view.findViewById(R.id.author_name)
    val vipTitle: TextView = view.findViewById(R.id.vip_title)
    val simulUserCount: TextView = view.findViewById(R.id.simul_user_count)
    val simulCount: TextView = view.findViewById(R.id.simul_count)
    val commentCount: TextView = view.findViewById(R.id.comment_count)
    val activityText: TextView = view.findViewById(R.id.rl_activity_text)
    val linkText: TextView = view.findViewById(R.id.rl_link_text)
    val emotionText: EmojiTextView = view.findViewById(R.id.simul_emotion)
    val feelingText: RichTextView = view.findViewById(R.id.feeling_text)
    val expandCollapse: ImageButton = view.findViewById(R.id.expand_collapse)
    val artistRecycler: RecyclerView = view.findViewById(R.id.artist_recycler_view)
    val simulUserRecycler: RecyclerView = view.findViewById(R.id.simul_user_recycler_view)
    val simulImage: ImageView = view.findViewById(R.id.simul_image)
    val share: ImageView = view.findViewById(R.id.share)
    val more: ImageView = view.findViewById(R.id.more)
    val typeImage: ImageView = view.findViewById(R.id.type_image)
    val zenvanexImage: ImageView = view.findViewById(R.id.zenvanex_image)
    val authorInfoLayout: LinearLayout = view.findViewById(R.id.author_info_layout)
    val footerLayout: LinearLayout = view.findViewById(R.id.footer_layout)
    val linkLayout: LinearLayout = view.findViewById(R.id.link_layout)
    val containerLayout: FrameLayout = view.findViewById(R.id.container_layout)
    val curSimulCountLayout: LinearLayout = view.findViewById(R.id.cur_simul_count_layout)
    val curSimulCountText: TextView = view.findViewById(R.id.cur_simul_count_text)

    init {
        // Code that holds only the item View can get its holder back from the tag.
        view.tag = this
    }

}
