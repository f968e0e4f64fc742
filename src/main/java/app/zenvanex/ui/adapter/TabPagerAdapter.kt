package app.zenvanex.ui.adapter

import androidx.fragment.app.Fragment
import e.o.a.j_2
import e.o.a.m_2

/**
 * Page count comes from fragments, so tabTitles needs at least as many entries, or getPageTitle
 * throws.
 */
class TabPagerAdapter(fm: j_2, private val tabTitles: List<String>, private val fragments: List<Fragment>) : m_2(fm) {

    override fun getCount(): Int {
        return fragments.size
    }

    /**
     * Returns the fragment at the same index as its title.
     */
    override fun a(position: Int): Fragment {
        return fragments[position]
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return tabTitles[position]
    }
}
