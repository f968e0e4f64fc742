/*
 * Shows artist profiles as one-line text rows in a RecyclerView. Profiles only accumulate through
 * addProfiles, which appends and notifies the new range; binding sets the name, an optional
 * leading icon and a click handler that passes the row's profile to the listener, if one was
 * given.
 */
package app.activity.detail.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenlatro.simul.R
import com.fenlatro.simul.model.ArtistProfile

class ArtistProfileAdapter(
    context: Context,
    private val hasIcon: Boolean,
    private val listener: ArtistClickListener?
): RecyclerView.Adapter<ArtistProfileAdapter.ArtistViewHolder>() {

    private var artistProfiles = mutableListOf<ArtistProfile>()

    fun addProfiles(list: List<ArtistProfile>) {
        // Size is taken before appending so the range starts at the old end, e.g. 3 existing plus
        // 2 new notifies positions 3 and 4.
        val prevSize = artistProfiles.size
        this.artistProfiles.addAll(list)
        notifyItemRangeInserted(prevSize, list.size)
    }

    override fun onBindViewHolder(holder: ArtistViewHolder, position: Int) {
        val artistProfile = artistProfiles[position]
        // A null artist sets null text, which TextView shows as empty.
        holder.nameText.text = artistProfile.artist?.name
        // Show a leading icon only when requested; otherwise clear any recycled drawable
        if (hasIcon) {
            holder.nameText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_group_24px, 0, 0, 0)
        }
        else {
            holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }

        // Rebinding replaces the handler so a recycled row reports the profile it now shows.
        holder.itemView.setOnClickListener {
            listener?.onArtistClick(artistProfile = artistProfile)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArtistViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.textview_item, parent, false)

        return ArtistViewHolder(view)
    }

    override fun getItemCount(): Int {
        return artistProfiles.count()
    }

    class ArtistViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val nameText: TextView = view.findViewById(R.id.artist_name_text)
    }

    interface ArtistClickListener {
        fun onArtistClick(artistProfile: ArtistProfile)
    }
}
