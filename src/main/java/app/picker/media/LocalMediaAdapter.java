/*
 * Shows picked local media in a grid and adds a trailing add tile while fewer than maxCount items
 * are held. The position equal to the list size is the add tile (type 1), and every other position
 * is a media cell (type 2) with a delete button. Tapping the add tile calls the listener given to
 * the constructor, and tapping a media cell calls the optional item listener. Delete removes the
 * item from the list in place and sends the matching notifications. setData adopts the caller's
 * list object, so later deletes change that same list.
 */
package app.picker.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.luck.picture.lib.entity.LocalMedia;
import com.fenlatro.simul.R;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 * local media adapter
 * </pre>
 */
public class LocalMediaAdapter extends RecyclerView.Adapter<LocalMediaAdapter.MediaViewHolder> {

  public LayoutInflater inflater;

  public List<LocalMedia> mediaList = new ArrayList<>();

  /**
   * Example with 9: eight items show nine cells counting the add tile, and nine items show nine
   * cells with no tile.
   */
  public int maxCount = 9;

  /**
   * Must be non-null, since handleAddClick calls it without a check.
   */
  public AddClickListener addListener;

  public ItemClickListener itemClickListener;

  public LocalMediaAdapter(Context context, AddClickListener listener) {
    inflater = LayoutInflater.from(context);
    addListener = listener;
  }

  @Override
  public int getItemViewType(int position) {
    if (isAddItem(position)) {
      return 1;
    } else {
      return 2;
    }
  }

  private void handleAddClick(View view) {
    addListener.onAddClick();
  }

  private void handleDeleteClick(MediaViewHolder viewHolder, View view) {
    // Reads the holder's current position rather than the one it was bound with, which stays right
    // after earlier deletes have shifted rows. NO_POSITION means the row is being removed or not
    // laid out, so the tap does nothing.
    final int pos = viewHolder.getAdapterPosition();
    if (pos == RecyclerView.NO_POSITION) {
      return;
    }

    mediaList.remove(pos);
    notifyItemRemoved(pos);
    // A full list that loses one item shows its add tile again.
    if (mediaList.size() == maxCount - 1) {
      notifyItemInserted(mediaList.size());
    }
    // Rebinds from pos onward so the shifted cells pick up new positions for their click handlers.
    // The count passed is the new list size.
    notifyItemRangeChanged(pos, mediaList.size());
  }

  private void handleItemClick(int currentPos, LocalMedia currentMedia, View view) {
    if (itemClickListener != null) {
      itemClickListener.onMediaClick(currentPos, currentMedia);
    }
  }

  /**
   * Example: with 3 items, position 3 is the add tile. With maxCount 3 and 3 items, getItemCount
   * returns 3, so position 3 is never bound.
   */
  public final boolean isAddItem(int position) {
    return position == mediaList.size();
  }

  @Override
  public int getItemCount() {
    if (mediaList.size() < maxCount) {
      return mediaList.size() + 1;
    }

    return mediaList.size();
  }

  @Override
  public void onBindViewHolder(@NonNull MediaViewHolder holder, int position) {
    // The add tile reuses the media layout, with the delete button hidden and the default image as
    // its thumbnail.
    if (getItemViewType(position) == 1) {
      holder.deleteButton.setVisibility(View.GONE);
      holder.thumbnailImage.setImageResource(R.drawable.image_default);
      holder.thumbnailImage.setOnClickListener(this::handleAddClick);
      return;
    }

    holder.deleteButton.setVisibility(View.VISIBLE);
    holder.deleteButton.setOnClickListener(v -> handleDeleteClick(holder, v));

    final LocalMedia media = mediaList.get(position);
    media.getMimeType();
    String path;
    // Path preference: compressed file first, then the getAndroidQToPath copy, then the raw path.
    // TextUtils.isEmpty treats null and empty alike, so either one falls through to the next
    // choice.
    if (!TextUtils.isEmpty(media.getCompressPath())) {
      path = media.getCompressPath();
    } else if (!TextUtils.isEmpty(media.getAndroidQToPath())) {
      path = media.getAndroidQToPath();
    } else {
      path = media.getPath();
    }

    RequestOptions options = new RequestOptions()
        .centerCrop()
        .placeholder(R.color.image_placeholder)
        .diskCacheStrategy(DiskCacheStrategy.ALL);

    Glide.with(holder.itemView.getContext())
        .load(path)
        .apply(options)
        .into(holder.thumbnailImage);
    // Passes the position this cell was bound with, together with its media object.
    holder.itemView.setOnClickListener(v -> handleItemClick(position, media, v));
  }

  @Override
  public @NonNull MediaViewHolder onCreateViewHolder(
      @NonNull ViewGroup parent, int viewType) {
    View layout = inflater.inflate(R.layout.view_grid_media, parent, false);
    return new MediaViewHolder(layout);
  }

  /**
   * No notification is sent, so the new cap shows on the next count query or refresh.
   */
  public void setMaxCount(int count) {
    this.maxCount = count;
  }

  @SuppressLint("NotifyDataSetChanged")
  public void setData(List<LocalMedia> list) {
    this.mediaList = list;
    notifyDataSetChanged();
  }

  public void setOnItemClickListener(ItemClickListener listener) {
    this.itemClickListener = listener;
  }

  public interface AddClickListener {
    void onAddClick();
  }

  public interface ItemClickListener {
    void onMediaClick(int position, LocalMedia media);
  }

  public class MediaViewHolder extends RecyclerView.ViewHolder {

    public ImageView thumbnailImage;

    public ImageView deleteButton;
    public MediaViewHolder(@NonNull View itemView) {
      super(itemView);

      thumbnailImage = itemView.findViewById(R.id.thumbnailImage);
      deleteButton = itemView.findViewById(R.id.deleteButton);
    }
  }
}
