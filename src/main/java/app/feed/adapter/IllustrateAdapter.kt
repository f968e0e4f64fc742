/*
 * Binds a list of Illustrate items to rows that show a title, a content line and a 40dp avatar
 * loaded with Picasso. A default placeholder is used when the header URL is blank. setIllustrates
 * swaps in the whole list, and taps go to the listener given at construction.
 */
package app.feed.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.util.DimenUtils
import app.util.buildImageUrl
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Illustrate
import com.squareup.picasso.Picasso
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.feelings_list_item.*

class IllustrateAdapter(context: Context, private val listener: OnIllustrateClickListener) : RecyclerView.Adapter<IllustrateAdapter.IllustrateViewHolder>() {

    // Kept apart from the caller's list, because setIllustrates copies the elements in; later
    // edits to the passed list are not seen here.
    private val illustrates: MutableList<Illustrate> = mutableListOf()

    // Replaces the whole list, so every row is redrawn.
    fun setIllustrates(illustrates: MutableList<Illustrate>) {
        this.illustrates.clear()
        this.illustrates.addAll(illustrates)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: IllustrateViewHolder, position: Int) {

        val illustrate = illustrates[position]

        // Safe calls give null text when view is null, and the TextView then shows nothing.
        holder.name_text.text = illustrate.view?.title

        holder.tips_text.text = illustrate.view?.content

        // Both size arguments use the same "WxH" string; for example, a DimenUtils.dp(40) of 110
        // gives "110x110".
        val size = "" + DimenUtils.dp(40) + "x" + DimenUtils.dp(40)

        // On a blank URL, any pending Picasso load for this recycled view is cancelled first, so a
        // late result can't overwrite the placeholder.
        if (!illustrate.view?.header?.url.isNullOrBlank()) {
            Picasso.get()
                    .load(buildImageUrl(illustrate.view?.header?.url!!, size, size))
                    .into(holder.avatar_image)
        } else {
            Picasso.get().cancelRequest(holder.avatar_image)
            holder.avatar_image.setImageResource(R.drawable.avatar_placeholder_default)
        }

        holder.containerView.setOnClickListener {
            // Reports the position as it was at this bind.
            listener.onIllustrateClick(position, illustrate)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IllustrateViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.feelings_list_item, parent, false)
        return IllustrateViewHolder(view)
    }

    override fun getItemCount(): Int {
        return illustrates.size
    }

    // LayoutContainer lets synthetic names such as name_text resolve and cache their views against
    // containerView.
    class IllustrateViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer

    interface OnIllustrateClickListener {
        fun onIllustrateClick(position: Int, illustrate: Illustrate)
    }
}
