/*
 * Pairs a fixed array of fragments with tab titles by index. The FragmentManager must not be null
 * because the constructor asserts it, and tabText needs at least as many entries as fragments.
 */
package app.moment.feed

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class TextFragmentPagerAdapter(
        fm: FragmentManager?,
        private val tabText: Array<String>,
        private val fragments: Array<Fragment>) : FragmentPagerAdapter(fm!!) {
    override fun getItem(position: Int) = fragments[position]

    override fun getCount() = fragments.size

    override fun getPageTitle(position: Int) = tabText[position]
}
