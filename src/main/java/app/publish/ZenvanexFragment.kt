/*
 * Reads the cached zenvanex.json once, when the view is created, and builds a pager of category
 * grids titled by category name. The fragment is registered on EventBus only between onViewCreated
 * and onDestroyView, and its one subscriber just closes the sheet when a grid posts a pick. The
 * remove button posts its own event and closes the sheet directly.
 */
package app.publish

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import app.base.BaseViewFragment
import app.event.ZenvanexRemoveEvent
import app.event.ZenvanexSelectEvent
import app.util.FileUtils2
import app.zenvanex.ui.adapter.TabPagerAdapter
import com.alibaba.fastjson.JSON
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Zenvanex
import com.google.android.material.tabs.TabLayout
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 表情选择: one tab per category of the cached zenvanex.json, each a ZenvanexCategoryFragment
 * grid. A pick is posted by the grid as ZenvanexSelectEvent and closes the sheet; "移除" posts
 * ZenvanexRemoveEvent.
 */
class ZenvanexFragment : BaseViewFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_zenvanex, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered per view and matched by the unregister in onDestroyView, so a recreated view
        // does not register twice.
        EventBus.getDefault().register(this)
        val zenvanex = JSON.parseObject(FileUtils2.readCacheFile(requireContext(), "zenvanex.json"), Zenvanex::class.java)
        // If parsing yields null, there are no categories: the pager and tabs stay empty, but the
        // remove button still works.
        val categories = zenvanex?.categories ?: mutableListOf()
        // A category without a name gets an empty tab title.
        val titles = categories.map { it.name ?: "" }
        val fragments: List<Fragment> = categories.map { ZenvanexCategoryFragment.newInstance(it) }
        val viewPager = view.findViewById<ViewPager>(R.id.view_pager)
        // Uses childFragmentManager, so the category grids are owned by this fragment.
        viewPager.adapter = TabPagerAdapter(childFragmentManager, titles, fragments)
        view.findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(viewPager)
        view.findViewById<TextView>(R.id.remove_zenvanex).setOnClickListener {
            EventBus.getDefault().post(ZenvanexRemoveEvent(0, null))
            dismiss()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onZenvanexSelected(event: ZenvanexSelectEvent) {
        // The event's content is not read here; this only closes the sheet.
        dismiss()
    }

    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    companion object {
        @JvmStatic
        fun newInstance(): ZenvanexFragment {
            return ZenvanexFragment()
        }
    }
}
