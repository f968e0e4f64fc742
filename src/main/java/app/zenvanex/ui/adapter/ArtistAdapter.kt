/*
 * Shows a fixed list of artist profiles as checkable rows and keeps the selection per position in
 * a SparseBooleanArray. A preselected artist list marks matching rows the first time they bind.
 * Row taps toggle selection, up to six artists, and report each change to the optional listener.
 * selectedArtists derives the current picks from the positions each time it is read.
 */
package app.zenvanex.ui.adapter

import android.content.Context
import android.text.TextUtils
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import app.util.DimenUtils
import app.util.buildThumbnailUrl
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Artist
import com.fenlatro.simul.model.ArtistProfile
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView

@Suppress("DEPRECATION")
class ArtistAdapter(
        private val context: Context,
        private val listener: ArtistSelectionListener?,
        val artistProfiles: List<ArtistProfile>?,
        private val preselected: List<Artist>?
) : RecyclerView.Adapter<ArtistAdapter.ArtistViewHolder>() {
    /**
     * A missing position reads as false. A position stored as false marks a row the user
     * deselected, which stops the preselection from turning it back on.
     */
    private val selectedPositions = SparseBooleanArray()

    /**
     * Rebuilt on every read by walking all profiles, so artistProfiles must be non-null. The
     * result holds null for a selected profile whose artist is null.
     */
    val selectedArtists: MutableList<Artist?>
        get() {
            val selectedArtists = ArrayList<Artist?>()
            artistProfiles!!.forEachIndexed { index, profile ->
                if (isSelected(index)) {
                    selectedArtists.add(profile.artist)
                }
            }

            return selectedArtists
        }

    interface ArtistSelectionListener {
        fun onArtistSelected(artist: Artist, isSelected: Boolean)
    }

    inner class ArtistViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var checkBox: CheckBox
        var nameText: TextView
        var avatarImage: CircleImageView

        init {
            checkBox = itemView.findViewById(R.id.checkbox)
            nameText = itemView.findViewById(R.id.artist_name)
            avatarImage = itemView.findViewById(R.id.artist_avatar)
        }
    }

    fun setSelected(position: Int, isSelected: Boolean) {
        selectedPositions.put(position, isSelected)
    }

    fun isSelected(position: Int): Boolean {
        return selectedPositions.get(position)
    }

    override fun onBindViewHolder(holder: ArtistViewHolder, position: Int) {
        val artistProfile = artistProfiles!![position]

        // The preselection is checked only while this position has no stored entry. Once a tap
        // stores a value, later binds keep the user's choice.
        preselected?.takeIf { selectedPositions.indexOfKey(position) < 0 }?.forEach { pre ->
            if(artistProfile.artist != null && pre.id == artistProfile.artist!!.id){
                setSelected(position, true)
            }
        }

        holder.checkBox.setChecked(isSelected(position))
        holder.nameText.text = artistProfile.artist?.name

        // The VIP icon appears only when vipLevel is 1. Otherwise it is cleared so that a reused
        // holder does not keep it.
        if(artistProfile.artist != null && artistProfile.artist!!.vipLevel == 1){
            holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_vip, 0);
        }else{
            holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // The logo is loaded as a 30 dp square thumbnail. Without a logo, the default avatar is
        // shown.
        if(!TextUtils.isEmpty(artistProfile.artist?.logo)){
            val width = DimenUtils.dpToPx(30)
            val height = DimenUtils.dpToPx(30)
            val size = "${width}x${height}"
            Picasso.get().load(
                artistProfile.artist?.logo!!.buildThumbnailUrl(
                size,
                size
            )).into(holder.avatarImage)
        }else{
            holder.avatarImage.setImageResource(R.drawable.default_artist_avatar)
        }

        holder.itemView.setOnClickListener {
            // Deselecting is always allowed. Selecting is refused once six are picked, so a
            // seventh tap shows a toast and changes nothing.
            if(isSelected(position)){
                setSelected(position, false)

                listener?.onArtistSelected(artistProfile.artist!!, false)
            }else{
                if(selectedArtists.size < 6){
                    setSelected(position, true)

                    listener?.onArtistSelected(artistProfile.artist!!, true)
                }else{
                    Toast.makeText(context, "最多关联6位艺术家哦", Toast.LENGTH_SHORT).show()
                }
            }

            // Rebinds this row so the checkbox shows the new state.
            notifyItemChanged(position)
        }
    }

    override fun getItemCount(): Int {
        // A null profile list gives zero rows.
        return artistProfiles?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArtistViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_activity_filter_artist, parent, false)
        return ArtistViewHolder(view)
    }
}
