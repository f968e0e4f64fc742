/*
 * Hands a fixed array of fragments to a pager by index, so page order and page count follow the
 * array given to the constructor.
 */
package share

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class ShareFragmentPagerAdapter(
        fm: FragmentManager,
        private val fragments: Array<Fragment>
) : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }

}
