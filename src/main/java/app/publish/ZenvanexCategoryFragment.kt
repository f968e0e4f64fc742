/*
 * Shows one category's items as a three-column grid and broadcasts each tap on the default
 * EventBus. newInstance stores the category as a parcelable argument, and onViewCreated reads it
 * back, builds the grid with its spacing and hands the category's list to the adapter. The adapter
 * reports a tap to the nested listener with a path, and the listener posts it as a
 * ZenvanexSelectEvent.
 */
package app.publish

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseAndroidXFragment
import app.event.ZenvanexSelectEvent
import app.zenvanex.ui.adapter.ZenvanexAdapter
import app.widget.decoration.GridSpacingItemDecoration
import app.util.DensityUtils
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Zenvanex
import org.greenrobot.eventbus.EventBus

@Suppress("DEPRECATION")
class ZenvanexCategoryFragment : BaseAndroidXFragment() {
    private lateinit var category: Zenvanex.Category
    private val listener = ZenvanexSelectionListener()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_zenvanex_category, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The category comes only from the arguments that newInstance sets. If arguments are null,
        // category stays unset and reading zenvanexList below throws.
        arguments?.let {
            @Suppress("DEPRECATION")
            category = it.getParcelable(KEY_CATEGORY)!!
        }

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // The same span count goes to both the layout manager and the spacing decoration, so the
        // gaps line up with the columns.
        val spanCount = 3
        recyclerView.layoutManager = GridLayoutManager(getContext2(), spanCount)
        val adapter = ZenvanexAdapter(getContext2(), listener)
        recyclerView.adapter = adapter

        val spacing = DensityUtils.dpToPx(context, 5f)
        recyclerView.addItemDecoration(GridSpacingItemDecoration(spanCount, spacing, false))

        val simojis = category.zenvanexList
        // zenvanexList must be non-null here; an empty list leaves the grid empty.
        adapter.addPaths(simojis!!)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Forwards each tapped path as an event on the default bus rather than calling back into the
     * fragment.
     */
    private class ZenvanexSelectionListener : ZenvanexAdapter.OnZenvanexClickListener {
        override fun onZenvanexClick(path: String) {
            EventBus.getDefault().post(ZenvanexSelectEvent(0, path, null))
        }
    }

    companion object Factory {
        private const val KEY_CATEGORY = "category"

        @JvmStatic
        fun newInstance(category: Zenvanex.Category): ZenvanexCategoryFragment {
            val fragment = ZenvanexCategoryFragment()
            val args = Bundle().apply {
                putParcelable(KEY_CATEGORY, category)
            }
            fragment.arguments = args
            return fragment
        }
    }
}
