package share

import androidx.fragment.app.Fragment
import e.o.a.j_2
import e.o.a.m_2

class ShareFragmentPagerAdapter(
        fm: j_2,
        private val fragments: Array<Fragment>
) : m_2(fm) {

    /**
     * Each position indexes the array directly, so it must stay within fragments' bounds.
     */
    override fun a(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }

}
