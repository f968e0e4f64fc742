package app.activity.detail;

import androidx.fragment.app.Fragment;

import com.fenlatro.simul.model.FeaturedActivity;

import e.o.a.j_2;
import e.o.a.m_2;

import java.util.ArrayList;

/**
 * Gives one FeaturedActivityFragment per featured activity. The list is kept by reference, not
 * copied.
 */
public class FeaturedPagerAdapter extends m_2 {
    public ArrayList<FeaturedActivity> activities;

    public FeaturedPagerAdapter(j_2 fm, ArrayList<FeaturedActivity> features) {
        super(fm);
        activities = features;
    }

    @Override
    public Fragment a(int position) {
        return FeaturedActivityFragment.newInstance(activities.get(position));
    }

    @Override
    public int getCount() {
        return activities.size();
    }
}
