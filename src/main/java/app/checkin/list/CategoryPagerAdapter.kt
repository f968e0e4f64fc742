package app.checkin.list

import androidx.fragment.app.Fragment
import e.o.a.j_2
import e.o.a.m_2

class CategoryPagerAdapter(fm: j_2, private val fragments: Array<Fragment>) : m_2(fm) {
    /**
     * Pages come straight from the fixed array, so i must be below its size.
     */
    override fun a(i: Int): Fragment {
        return fragments[i]
    }

    override fun getCount(): Int = fragments.size
}
