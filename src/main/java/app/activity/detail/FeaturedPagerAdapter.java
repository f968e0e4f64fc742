/*
 * Feeds a pager one FeaturedActivityFragment per FeaturedActivity, in list order, so page N shows
 * element N. The page count is the size of the list, and the adapter keeps the caller's list
 * itself rather than a copy.
 */
package app.activity.detail;

import androidx.fragment.app.Fragment;

import com.fenlatro.simul.model.FeaturedActivity;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class FeaturedPagerAdapter extends FragmentPagerAdapter {
    public ArrayList<FeaturedActivity> activities;

    public FeaturedPagerAdapter(FragmentManager fm, ArrayList<FeaturedActivity> features) {
        super(fm);
        activities = features;
    }

    @Override
    public Fragment getItem(int position) {
        return FeaturedActivityFragment.newInstance(activities.get(position));
    }

    @Override
    public int getCount() {
        return activities.size();
    }
}
