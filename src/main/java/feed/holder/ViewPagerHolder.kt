/*
 * Holds a feed item that shows paged content, keeping its pager beside the shared views.
 */
package feed.holder

import android.view.View

import androidx.viewpager.widget.ViewPager

import com.fenlatro.simul.R

class ViewPagerHolder(view: View) : BaseFeedHolder(view) {

    val viewPager: ViewPager =view.findViewById(R.id.view_pager)

    init {
        view.tag = this
    }
}
