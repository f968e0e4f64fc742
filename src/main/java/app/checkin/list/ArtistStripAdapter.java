/*
 * Builds a short strip of artist logos from a list of profiles. setArtists keeps a full copy in
 * artists and derives displayedArtists from it, limiting the strip to four items; the adapter
 * methods read only displayedArtists. The item count drives the rest: getItemViewType picks one of
 * four layouts from it and onBindViewHolder picks the logo thumbnail size from it, so a new list
 * triggers notifyDataSetChanged to rebuild every row. Logos load through Picasso, with a default
 * image for missing logos and a more icon for an entry that has no artist.
 */
package app.checkin.list;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlatro.simul.R;
import com.fenlatro.simul.model.ArtistProfile;

import de.hdodenhof.circleimageview.CircleImageView;

import app.util.DimenUtils;
import app.util.ImageUrlKt;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

public class ArtistStripAdapter extends RecyclerView.Adapter<ArtistStripAdapter.ArtistStripViewHolder> {

    /**
     * Full copy of the last list passed to setArtists; rows are not read from it.
     */
    public ArrayList<ArtistProfile> artists = new ArrayList<>();
    /**
     * Rows actually shown; setArtists keeps it at four entries or fewer.
     */
    public ArrayList<ArtistProfile> displayedArtists = new ArrayList<>();

    /**
     * Both lists start empty, so the strip shows nothing until setArtists is called.
     */
    public ArtistStripAdapter(Context context) {

    }

    public void setArtists(ArrayList<ArtistProfile> artists) {
        // Copies the caller's list instead of keeping it, so later changes to that list do not
        // reach the strip until setArtists runs again.
        this.artists.clear();
        this.artists.addAll(artists);
        displayedArtists.clear();
        // with more than four artists only the first three are shown, followed by an empty "more" item
        if (this.artists.size() > 4) {
            for (int i = 0; i < 3; i++) {
                displayedArtists.add(this.artists.get(i));
            }
            displayedArtists.add(new ArtistProfile());
        } else {
            displayedArtists.addAll(this.artists);
        }
        // A full refresh is used because the count, and with it the view type and logo size of
        // every row, can change together.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ArtistStripViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // View types 1 to 4 choose the small_2 to small_5 layouts for one to four items; any other
        // type also uses small_5.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_checked_in_artist_small_2,
                    parent, false);
            return new ArtistStripViewHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_checked_in_artist_small_3,
                    parent, false);
            return new ArtistStripViewHolder(view);
        } else if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_checked_in_artist_small_4,
                    parent, false);
            return new ArtistStripViewHolder(view);
        } else if (viewType == 4) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_checked_in_artist_small_5,
                    parent, false);
            return new ArtistStripViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_checked_in_artist_small_5,
                    parent, false);
            return new ArtistStripViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ArtistStripViewHolder holder, final int position) {
        ArtistProfile artist = displayedArtists.get(position);
        // A profile with no artist gets the more icon instead of a logo.
        if (artist.getArtist() != null) {
            if (!TextUtils.isEmpty(artist.getArtist().getLogo())) {
                // Thumbnail size follows the item count: 70 for a single logo, 50 for two, and 35
                // for three or more, each built as DimenUtils.dp(n) joined to itself around an x.
                if (displayedArtists.size() == 1) {
                    if (artist.getArtist().getLogo() != null) {
                        String size = DimenUtils.dp(70) + "x" + DimenUtils.dp(70);
                        RequestCreator request = Picasso.get().load(ImageUrlKt.buildThumbnailUrl(artist.getArtist().getLogo(), size, size, null));
                        // The default image shows both while the load runs and when it fails.
                        request.placeholder(R.drawable.default_gift);
                        request.error(R.drawable.default_gift);
                        request.into(holder.logoView);
                    } else {
                        holder.logoView.setImageResource(R.drawable.default_gift);
                    }
                } else if (displayedArtists.size() == 2) {
                    if (artist.getArtist().getLogo() != null) {
                        String size = DimenUtils.dp(50) + "x" + DimenUtils.dp(50);
                        RequestCreator request = Picasso.get().load(ImageUrlKt.buildThumbnailUrl(artist.getArtist().getLogo(), size, size, null));
                        request.placeholder(R.drawable.default_gift);
                        request.error(R.drawable.default_gift);
                        request.into(holder.logoView);
                    } else {
                        holder.logoView.setImageResource(R.drawable.default_gift);
                    }
                } else if (displayedArtists.size() == 3) {
                    if (artist.getArtist().getLogo() != null) {
                        String size = DimenUtils.dp(35) + "x" + DimenUtils.dp(35);
                        RequestCreator request = Picasso.get().load(ImageUrlKt.buildThumbnailUrl(artist.getArtist().getLogo(), size, size, null));
                        request.placeholder(R.drawable.default_gift);
                        request.error(R.drawable.default_gift);
                        request.into(holder.logoView);
                    } else {
                        holder.logoView.setImageResource(R.drawable.default_gift);
                    }
                } else if (displayedArtists.size() == 4) {
                    if (artist.getArtist().getLogo() != null) {
                        String size = DimenUtils.dp(35) + "x" + DimenUtils.dp(35);
                        RequestCreator request = Picasso.get().load(ImageUrlKt.buildThumbnailUrl(artist.getArtist().getLogo(), size, size, null));
                        request.placeholder(R.drawable.default_gift);
                        request.error(R.drawable.default_gift);
                        request.into(holder.logoView);
                    } else {
                        holder.logoView.setImageResource(R.drawable.default_gift);
                    }
                } else if (displayedArtists.size() > 4) {
                    if (artist.getArtist().getLogo() != null) {
                        String size = DimenUtils.dp(35) + "x" + DimenUtils.dp(35);
                        RequestCreator request = Picasso.get().load(ImageUrlKt.buildThumbnailUrl(artist.getArtist().getLogo(), size, size, null));
                        request.placeholder(R.drawable.default_gift);
                        request.error(R.drawable.default_gift);
                        request.into(holder.logoView);
                    } else {
                        holder.logoView.setImageResource(R.drawable.default_gift);
                    }
                } else {
                    if (artist.getArtist().getLogo() != null) {
                        String size = DimenUtils.dp(35) + "x" + DimenUtils.dp(35);
                        RequestCreator request = Picasso.get().load(ImageUrlKt.buildThumbnailUrl(artist.getArtist().getLogo(), size, size, null));
                        request.placeholder(R.drawable.default_gift);
                        request.error(R.drawable.default_gift);
                        request.into(holder.logoView);
                    } else {
                        holder.logoView.setImageResource(R.drawable.default_gift);
                    }
                }
            } else {
                // Cancels any load still pending for this recycled view so it cannot overwrite the
                // default image set next.
                Picasso.get().cancelRequest(holder.logoView);
                holder.logoView.setImageResource(R.drawable.default_gift);
            }
        } else {
            // the empty trailing "more" item
            Picasso.get().cancelRequest(holder.logoView);
            holder.logoView.setImageResource(R.drawable.more_icon);
        }
        // the last item has no margins
        if (position == displayedArtists.size() - 1) {
            // The copy takes the container's width and height, and its margins are then set to
            // zero.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(holder.container.getLayoutParams());
            lp.setMargins(0, 0, 0, 0);
            holder.container.setLayoutParams(lp);
        } else if (holder.container.getLayoutParams() != holder.defaultLayoutParams) {
            holder.container.setLayoutParams(holder.defaultLayoutParams);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items.
        return displayedArtists == null ? 0 : displayedArtists.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on the count, so every row in the strip shares one type; a count
        // of 0 or above 4 returns 0.
        if (getItemCount() == 1) {
            return 1;
        } else if (getItemCount() == 2) {
            return 2;
        } else if (getItemCount() == 3) {
            return 3;
        } else if (getItemCount() == 4) {
            return 4;
        } else {
            return 0;
        }
    }

    public class ArtistStripViewHolder extends RecyclerView.ViewHolder {

        public CircleImageView logoView;
        public FrameLayout container;
        /**
         * Captured at creation, before any bind can replace the container's params;
         * onBindViewHolder compares against this exact object.
         */
        private final ViewGroup.LayoutParams defaultLayoutParams;

        public ArtistStripViewHolder(@NonNull View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.root_view);
            // Read right after lookup so it holds the params the layout inflated, not ones set by
            // a later bind.
            defaultLayoutParams = container.getLayoutParams();
            logoView = itemView.findViewById(R.id.music_logo_view);

        }
    }
}
