package app.ui.tagpick.adapter

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import app.moment.feed.MomentFeedFragment
import com.fenlatro.simul.model.Tag

/**
 * Each position gets a new MomentFeedFragment for that tag. The page count follows the tag list.
 */
class TagFragmentPagerAdapter(
        fm: FragmentManager,
        private val tags: List<Tag>) : FragmentPagerAdapter(fm) {
    override fun getItem(position: Int): MomentFeedFragment {
        val tag = tags[position]
        return MomentFeedFragment.newInstance(tag)
    }

    override fun getCount() = tags.size
}
