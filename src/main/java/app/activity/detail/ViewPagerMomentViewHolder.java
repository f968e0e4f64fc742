/*
 * Holds a moment item whose media is paged in a ViewPager, and tags the item view with this holder
 * so it can be found from the view.
 */
package app.activity.detail;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import com.fenlatro.simul.R;

public class ViewPagerMomentViewHolder extends BaseViewHolder {
    public ViewPager viewPager;
    public ViewPagerMomentViewHolder(@NonNull View itemView) {
        super(itemView);
        viewPager = itemView.findViewById(R.id.view_pager);
        itemView.setTag(this);
    }
}
