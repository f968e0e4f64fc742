/*
 * Gives a ViewPager one MomentFeedFragment per tag. instantiateItem records each fragment the
 * pager places by position, so getFragment can return the one already in use.
 */
package app.ui.tagpick.adapter

import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import app.moment.feed.MomentFeedFragment
import com.fenlatro.simul.model.Tag

class TagFragmentPagerAdapter(
        fm: FragmentManager,
        private val tags: List<Tag>) : FragmentPagerAdapter(fm) {
    /**
     * Builds a new fragment on every call. The base adapter calls it only when the FragmentManager
     * has no fragment for this item id yet.
     */
    override fun getItem(position: Int): MomentFeedFragment {
        val tag = tags[position]
        return MomentFeedFragment.newInstance(tag)
    }

    override fun getCount() = tags.size

    /** 页面按标签找回，标签改动后每一页仍是自己标签的动态 */
    override fun getItemId(position: Int) = tags[position].id.hashCode().toLong()

    /** 已放入 ViewPager 的页面 */
    private val fragments = HashMap<Int, MomentFeedFragment>()

    /**
     * super either reattaches an existing fragment or creates one through getItem. The cast
     * assumes it is a MomentFeedFragment, and a later call for the same position replaces the
     * stored entry.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any =
        super.instantiateItem(container, position).also { fragments[position] = it as MomentFeedFragment }

    /** 第 position 页的页面：已放入的那个，否则新建的一个 */
    fun getFragment(position: Int): MomentFeedFragment = fragments[position] ?: getItem(position)
}
