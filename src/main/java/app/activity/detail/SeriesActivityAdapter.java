/*
 * Lists the sessions of an activity series as cards styled by whether each session is running, not
 * yet begun or over, and by whether it is the selected one. setItems supplies the list and the
 * selected id and redraws every row. Each holder caches its views and the status label's original
 * background, which onBindViewHolder restores before restyling. A tap goes to the listener given
 * at construction.
 */
package app.activity.detail;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlatro.simul.R;
import com.fenlatro.simul.model.SeriesActivityItem;

import app.util.DateUtils;

import java.util.ArrayList;

public class SeriesActivityAdapter extends  RecyclerView.Adapter<SeriesActivityAdapter.SeriesItemViewHolder> {

    public Context context;
    /**
     * Null until setItems is called; getItemCount then returns 0, so no row is bound.
     */
    public ArrayList<SeriesActivityItem> items;

    /**
     * Compared as getId().equals(selectedId), so a null selectedId highlights no row.
     */
    public String selectedId;

    public OnSeriesItemClickListener listener;

    public SeriesActivityAdapter(Context context, OnSeriesItemClickListener listener) {
        this.context = context;
        this.listener = listener;
    }


    @Override
    public void onBindViewHolder(@NonNull SeriesItemViewHolder holder, int position) {

        SeriesActivityItem item = items.get(position);

        holder.timeText.setText(DateUtils.formatDateRange(item.getActivity().getBeginTime(), item.getActivity().getEndTime(), false));

        if (item.getVenue() != null) {
            holder.venueText.setText(item.getVenue().getCity() + " • " + item.getVenue().getName());
        } else {
            holder.venueText.setText("暂无场地信息");
        }

        // Status comes from the clock: begin < now < end is running, begin > now is not started,
        // and now > end is ended. For example, begin 10:00, end 12:00 and now 11:00 gives running.
        // If now equals begin or end exactly, no branch runs and the text and colours from an
        // earlier binding stay.
        long currentTime = System.currentTimeMillis();
        // Restores the label's layout background because the ended and selected paths replace it,
        // and a recycled holder would otherwise carry that over.
        holder.statusText.setBackground(holder.statusBackground);
        // 当前时间在开始时间和结束时间之间，表示最新的活动
        if (item.getActivity().getBeginTime() < currentTime && currentTime < item.getActivity() .getEndTime()) {
            holder.container.setBackground(context.getResources().getDrawable(R.drawable.bg_series_item));
            holder.statusText.setText("最新场");
            holder.timeText.setTextColor(context.getResources().getColor(R.color.white));
            holder.venueText.setTextColor(context.getResources().getColor(R.color.white));
        }
        else if (item.getActivity().getBeginTime() > currentTime) {
            holder.container.setBackground(context.getResources().getDrawable(R.drawable.bg_series_item_uncheck));
            holder.statusText.setText("未开始");
            holder.timeText.setTextColor(context.getResources().getColor(R.color.white));
            holder.venueText.setTextColor(context.getResources().getColor(R.color.white));
        }
        // 已经结束的灰色
        else if (currentTime > item.getActivity().getEndTime()) {
            holder.container.setBackground(context.getResources().getDrawable(R.drawable.bg_series_item_ended));
            holder.statusText.setText("已结束");
            holder.statusText.setBackgroundResource(R.drawable.bg_series_item_arrow_1);

            holder.timeText.setTextColor(context.getResources().getColor(R.color.color_AAAAAA));
            holder.venueText.setTextColor(context.getResources().getColor(R.color.color_AAAAAA));
        }

        // Runs after the status branches and replaces the container background in both outcomes,
        // so every card's background comes from selection alone. Selected rows also get their own
        // arrow background and text colour.
        if (item.getActivity().getId().equals(selectedId)) {
            holder.container.setBackground(context.getResources().getDrawable(R.drawable.bg_series_item_uncheck));
            holder.statusText.setBackgroundResource(R.drawable.bg_series_item_arrow_2);

            holder.timeText.setTextColor(context.getResources().getColor(R.color.color_FF00C6AE));
            holder.venueText.setTextColor(context.getResources().getColor(R.color.color_FF00C6AE));
        } else {
            holder.container.setBackground(context.getResources().getDrawable(R.drawable.bg_series_item));
        }

        // position and item are captured at bind time and handed to the listener; the clicked view
        // reaches notifyItemClicked but is not passed on to the listener.
        holder.itemView.setOnClickListener(view -> {
            notifyItemClicked(position, item, view);
        });
    }

    @NonNull
    @Override
    public SeriesItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.series_activity_item, parent, false);
        return new SeriesItemViewHolder(view);
    }

    /**
     * Keeps the caller's list object itself and redraws all rows; a null list shows no rows.
     */
    public void setItems(ArrayList<SeriesActivityItem> items, String selectedId) {
        this.items = items;
        this.selectedId = selectedId;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (items == null) { return 0; }
        return items.size();
    }

    private void notifyItemClicked(int position, SeriesActivityItem item, View view) {
        if (listener != null) {
            listener.onItemClick(position, item);
        }
    }


    public class SeriesItemViewHolder extends RecyclerView.ViewHolder {

        public FrameLayout container;
        public TextView timeText;
        public TextView venueText;
        public TextView statusText;
        /**
         * The label's background as inflated, captured before any binding changes it.
         */
        private Drawable statusBackground;


        public SeriesItemViewHolder(@NonNull View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.cardContainer);

            statusText = itemView.findViewById(R.id.statusLabel);
            statusBackground = statusText.getBackground();

            timeText = itemView.findViewById(R.id.time);
            venueText = itemView.findViewById(R.id.venue);
        }
    }

    public interface OnSeriesItemClickListener {
        void onItemClick(int position, SeriesActivityItem item);
    }
}
