/*
 * Lists every instance of a series in a horizontal strip and opens the detail screen for the one
 * tapped. The ActivityItem comes through arguments from newInstance and is read in onCreate.
 * onViewCreated sets up the layout manager, divider and adapter, hands the adapter all instances
 * plus the matched activity id, then scrolls to that matched entry. Tapping an item starts
 * ActivityDetailActivity and dismisses the dialog.
 */
package app.share.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseViewFragment
import app.activity.detail.SeriesActivityAdapter
import com.fenlatro.simul.R
import com.fenlatro.simul.model.ActivityItem
import com.fenlatro.simul.view.activity.ActivityDetailActivity

class SeriesListDialog : BaseViewFragment() {

    private var activityItem: ActivityItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            activityItem = it.getParcelable("activity_item")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_series_list_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(getContext2(), RecyclerView.HORIZONTAL, false)
        val dividerDecoration = DividerItemDecoration(getContext2(), DividerItemDecoration.HORIZONTAL)
        val dividerDrawable = ContextCompat.getDrawable(getContext2(), R.drawable.activity_instance_divider)!!
        dividerDecoration.setDrawable(dividerDrawable)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(dividerDecoration)

        // A click starts the detail screen with the tapped item's activity id and null as the
        // third argument, then closes this dialog.
        var adapter = SeriesActivityAdapter(getContext2(), SeriesActivityAdapter.OnSeriesItemClickListener { position, activityItem ->
            ActivityDetailActivity.start(getContext2(), activityItem.activity?.id, null)

            dismiss()
        })
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        // Without an item the adapter gets no data, so the list stays empty and no scroll happens.
        activityItem?.let { item ->

            val allInstance = item.allInstance
            // hitInstance and its activity must be set, or the !! throws NullPointerException; the
            // same holds for allInstance and for each entry's activity in the loop below.
            val hitInstance = item.hitInstance!!

            val hitActivity = hitInstance.activity!!

            adapter.setItems(allInstance, hitActivity.id)

            // Stays 0 when no entry matches; when several entries share the id, the loop keeps the
            // last one, e.g. ids [5, 7, 7] with hit id 7 give 2.
            var initPosition = 0

            // Scroll to the instance that matched
            for(i in 0 until allInstance!!.size) {
                val activity = allInstance[i].activity!!
                if(activity.id == hitActivity.id) {
                    initPosition = i
                }
            }

            // Animates from the current position to initPosition; with 0 the strip stays at its
            // start.
            requireView().findViewById<RecyclerView>(R.id.recycler_view).smoothScrollToPosition(initPosition)
        }

        requireView().findViewById<TextView>(R.id.cancel).setOnClickListener {
            dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object Factory {
        @JvmStatic
        fun newInstance(activityItem: ActivityItem): SeriesListDialog {
            return SeriesListDialog().apply {
                arguments = Bundle().apply {
                    putParcelable("activity_item", activityItem)
                }
            }
        }
    }
}
