/*
 * Shows a list of artist names, one row per ArtistProfile, and forwards row taps with the profile
 * and its position. The compact flag chooses both the row layout in onCreateViewHolder and the
 * music icon drawn beside the name in onBindViewHolder, so the two stay in matching variants. The
 * list is the caller's own reference, not a copy.
 */
package app.checkin.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlatro.simul.R;
import com.fenlatro.simul.model.ArtistProfile;

import java.util.List;

public class ArtistListAdapter extends RecyclerView.Adapter<ArtistListAdapter.ArtistListViewHolder> {

    /**
     * Read on every getItemCount and bind; a null list yields zero rows.
     */
    public List<ArtistProfile> artists;
    public boolean compact;
    public OnArtistClickListener listener;

    public ArtistListAdapter(Context context,
                             List<ArtistProfile> artists, boolean compact, OnArtistClickListener listener) {
        this.artists = artists;
        this.compact = compact;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ArtistListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Compact rows use the search-artist layout and the others the padded layout; every holder
        // has the same view type.
        if (compact) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_music_search_artist,
                    parent, false);
            return new ArtistListViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_music_search_artist_more_pad,
                    parent, false);
            return new ArtistListViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ArtistListViewHolder holder, final int position) {
        ArtistProfile artistProfile = artists.get(position);
        // entries without an artist id are shown without an icon
        if (artistProfile.getArtist().getId() == null) {
            holder.nameView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            // Caps the name at 12 ems for entries without an artist id.
            holder.nameView.setMaxEms(12);
        } else {
            // setMaxWidth lifts the 12-em cap that a recycled row may still carry from an entry
            // without an id.
            holder.nameView.setMaxWidth(Integer.MAX_VALUE);
            // The icon sits on the start side of the text; the padded variant pairs with the
            // non-compact layout.
            if (compact) {
                holder.nameView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.music_icon,
                        0, 0, 0);
            } else {
                holder.nameView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.music_icon_more_pad,
                        0, 0, 0);
            }
        }
        holder.nameView.setText(artistProfile.getArtist().getName());

        // The lambda captures the profile and position as they were at bind time.
        holder.itemView.setOnClickListener(v -> onItemClicked(artistProfile, position, v));
    }

    @Override
    public int getItemCount() {
        return artists == null ? 0 : artists.size();
    }

    public class ArtistListViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;

        public ArtistListViewHolder(@NonNull View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name_view);
        }
    }

    private void onItemClicked(ArtistProfile profile, int position, View v) {
        if (listener != null) {
            listener.onArtistClick(profile, position);
        }
    }

    /**
     * Callback given the tapped profile and its bound position.
     */
    public interface OnArtistClickListener {
        void onArtistClick(ArtistProfile artistProfile, int position);
    }
}
