/*
 * Shows nearby ActivityDetail items from the intent in a horizontal snapping list and opens the
 * detail screen of whichever item is snapped. The snap helper is kept in a field so the button's
 * listener can read its current position at click time.
 */
package com.fenlatro.simul.view.nearby

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.activity.detail2.ActivityAdapter
import app.widget.ActivitySnapHelper
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.ActivityDetail
import com.fenlatro.simul.view.activity.ActivityDetailActivity

class NearByActivityActivity : BaseActivity() {
    private var activityList: ArrayList<ActivityDetail>? = null
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var adapter: ActivityAdapter
    private var snapHelper: ActivitySnapHelper? = null

    /**
     * Returns this activity as the Context for the list setup.
     */
    private fun getActivity() = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_near_by_activity)
        activityList = intent.getParcelableArrayListExtra<ActivityDetail>("activity_list")
        // With a null or empty list nothing is set up, layoutManager and adapter stay
        // uninitialised, and only the close button works.
        if (!activityList.isNullOrEmpty()) {
            layoutManager = LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false)
            val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
            recyclerView.layoutManager = layoutManager
            adapter = ActivityAdapter(activityList!!)
            recyclerView.adapter = adapter

            val divider = DividerItemDecoration(getActivity(), DividerItemDecoration.HORIZONTAL)
            // The !! throws if the spacing drawable cannot be resolved.
            divider.setDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.recycler_view_space_12)!!)
            recyclerView.addItemDecoration(divider)

            val helper = ActivitySnapHelper()
            snapHelper = helper
            helper.attachToRecyclerView(recyclerView)

            findViewById<TextView>(R.id.go_to_activity).setOnClickListener {
                // Opens the activity currently snapped into view
                val id = activityList?.get(snapHelper?.currentPosition ?: 0)?.activity?.id
                ActivityDetailActivity.start(getActivity(), id, null)
            }
        }
        findViewById<ImageView>(R.id.close_image).setOnClickListener { finish() }
    }
}
