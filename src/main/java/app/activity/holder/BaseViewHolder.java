/*
 * Base RecyclerView holder for the item holders that extend it, adding a public view type number
 * that starts at 0.
 */
package app.activity.holder;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * <pre>
 * base view holder
 * </pre>
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {

  public BaseViewHolder(@NonNull final View itemView) {
    super(itemView);
  }

  public int viewType;
}
