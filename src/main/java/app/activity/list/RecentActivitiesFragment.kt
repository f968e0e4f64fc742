/*
 * Shows a horizontal strip of recent activities for one artist (type 1), venue (type 2) or brand
 * (type 3), taking the entity id, type and visible flag from its arguments. getViewModelList
 * creates all three view models and routes their activity lists to updateSection and their errors
 * to the toast observers. onViewCreated then starts a load on only the view model that matches
 * type. updateSection shows or hides the section, the empty tips and the create-schema link, then
 * rebuilds the RecyclerView. The lateinit view models must be set by getViewModelList before
 * onViewCreated runs, or the load call there throws.
 */
package app.activity.list

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseAndroidXFragment
import app.core.viewmodel.EventViewModel
import app.util.ToastUtils
import app.viewmodel.ArtistViewModel
import app.viewmodel.BrandViewModel
import app.viewmodel.VenueViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.model.ActivityDetail
import com.fenlatro.simul.view.activity.ActivityDetailActivity
import com.fenlatro.simul.view.activity.recent.CreateSchemaActivity
import com.fenlatro.simul.view.activity.recent.RecentActivitiesActivity
import androidx.lifecycle.Observer

/**
 * Shows the recent activities of an artist (type 1), venue (type 2) or brand (type 3).
 */
class RecentActivitiesFragment : BaseAndroidXFragment() {

    companion object {
        /**
         * Stores the values under the keys "id", "type" and "visible", which onCreate reads back,
         * so the keys in both places must match.
         */
        fun newInstance(
            entityId: String,
            type: Int,
            visible: Boolean
        ): RecentActivitiesFragment {
            val args = Bundle()
            args.putString("id", entityId)
            args.putInt("type", type)
            args.putBoolean("visible", visible)
            val fragment = RecentActivitiesFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Stays null only when there is no arguments bundle; with a bundle that lacks "type", getInt
     * gives 0, which reaches the else branch in onViewCreated.
     */
    private var type: Int? = null
    private var entityId: String? = null
    /**
     * When a loaded list is empty, true keeps the section visible with empty tips, while false
     * hides the whole section.
     */
    private var visible: Boolean = false

    private lateinit var artistViewModel: ArtistViewModel
    private lateinit var venueViewModel: VenueViewModel
    private lateinit var brandViewModel: BrandViewModel

    /**
     * Builds and returns all three view models even though only one is loaded, and registers this
     * fragment as the lifecycle owner of each observer.
     */
    override fun getViewModelList(): MutableList<EventViewModel> {
        val viewModels = mutableListOf<EventViewModel>()

        artistViewModel = getViewModel(ArtistViewModel::class.java)
        viewModels.add(artistViewModel)
        // All three list observers feed the same updateSection, so whichever view model posts data
        // redraws the section.
        artistViewModel.activityListData.observe(this, Observer<List<ActivityDetail>> { list ->
            updateSection(list)
        })
        // The error observers are shared singleton objects that only show a toast and keep no
        // state.
        artistViewModel.errorData.observe(this, ArtistErrorObserver)

        venueViewModel = getViewModel(VenueViewModel::class.java)
        viewModels.add(venueViewModel)
        venueViewModel.activities.observe(this, Observer<List<ActivityDetail>> { list ->
            updateSection(list)
        })
        venueViewModel.error.observe(this, VenueErrorObserver)

        brandViewModel = getViewModel(BrandViewModel::class.java)
        viewModels.add(brandViewModel)
        brandViewModel.activityListData.observe(this, Observer<List<ActivityDetail>> { list ->
            updateSection(list)
        })
        brandViewModel.errorData.observe(this, BrandErrorObserver)

        return viewModels
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments, entityId and type stay null, and onViewCreated shows a toast and
        // skips loading.
        arguments?.let {
            entityId = it.getString("id")
            type = it.getInt("type")
            visible = it.getBoolean("visible")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_recent_activities, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Stops before any click listener or load is set up when the id or type is missing.
        if (type == null || entityId == null) {
            ToastUtils.showToast("id或者type不能为空")
            return
        }

        // The listener reads type when it is clicked and passes the same id and type on to the
        // full-list screen.
        requireView().findViewById<TextView>(R.id.more_text).setOnClickListener {
            activity?.let {
                RecentActivitiesActivity.start(it, entityId, type!!)
            }
        }

        // Picks the view model from type; for example, type 2 calls venueViewModel.loadActivities
        // with the entity id.
        when (type) {
            1 -> {
                artistViewModel.loadArtistActivities(false, entityId!!, "All")
            }
            2 -> {
                venueViewModel.loadActivities(false, entityId!!, "All")
            }
            3 -> {
                brandViewModel.loadBrandActivities(false, entityId!!, "All")
            }
            else -> {
                // Covers any unknown type, for example 0 from a bundle without "type"; nothing is
                // loaded, so updateSection never runs.
                ToastUtils.showToast("type值不正确 ${type}")
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Takes a null list the same as an empty one, and always ends by fitting a new adapter with
     * the list (or an empty list).
     */
    private fun updateSection(list: List<ActivityDetail>?) {
        if (list.isNullOrEmpty()) {
            // Shows the section title and empty tips, and hides the create-schema link, split
            // line, more link and card list.
            if (visible) {
                requireView().findViewById<LinearLayout>(R.id.section_layout).visibility =
                    View.VISIBLE
                requireView().findViewById<TextView>(R.id.section_name).text = "近期活动"
                requireView().findViewById<TextView>(R.id.section_name).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.empty_tips).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.empty_tips).text =
                    "哎呀，目前啥也没有\n快去同感PRO上传活动吧"
                requireView().findViewById<TextView>(R.id.create_schema_text).visibility =
                    View.GONE
                requireView().findViewById<TextView>(R.id.split_line).visibility =
                    View.GONE
                requireView().findViewById<TextView>(R.id.more_text).visibility =
                    View.GONE
                requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility =
                    View.GONE
            } else {
                // Hides the whole section and its children, so nothing of this fragment shows.
                requireView().findViewById<LinearLayout>(R.id.section_layout).visibility =
                    View.GONE
                requireView().findViewById<TextView>(R.id.empty_tips).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.create_schema_text).visibility =
                    View.GONE
                requireView().findViewById<TextView>(R.id.split_line).visibility =
                    View.GONE
                requireView().findViewById<TextView>(R.id.more_text).visibility =
                    View.GONE
                requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility =
                    View.GONE
            }
        } else {
            // Shows the title and cards and hides the empty tips, whatever the visible flag is.
            requireView().findViewById<TextView>(R.id.section_name).text = "近期活动"
            requireView().findViewById<LinearLayout>(R.id.section_layout).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.empty_tips).visibility = View.GONE
            // Only type 2 offers the create-schema link, which opens CreateSchemaActivity with the
            // entity id as the "id" extra.
            if (type == 2) {
                requireView().findViewById<TextView>(R.id.create_schema_text).visibility =
                    View.VISIBLE
                requireView().findViewById<TextView>(R.id.split_line).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.create_schema_text).setOnClickListener {
                    val intent = Intent(activity, CreateSchemaActivity::class.java)
                    intent.putExtra("id", entityId)
                    startActivity(intent)
                }
            } else {
                // Hides the link and its split line for the other types, so no earlier state stays
                // visible.
                requireView().findViewById<TextView>(R.id.create_schema_text).visibility =
                    View.GONE
                requireView().findViewById<TextView>(R.id.split_line).visibility =
                    View.GONE
            }

        }
        // Runs for empty lists too, so the RecyclerView always gets a horizontal layout manager,
        // even while it is hidden.
        requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
            LinearLayoutManager(getContext2(), LinearLayoutManager.HORIZONTAL, false)
        val adapter = ActivityCardAdapter(getContext2(), object : ActivityCardAdapter.OnItemClickListener {
            override fun onItemClick(position: Int, activityDetail: ActivityDetail) {
                // Opens the detail screen with the nested activity id, which may be null, and a
                // null third argument.
                ActivityDetailActivity.start(activity, activityDetail.activity?.id, null)
            }
        })
        // Spaces the horizontal cards with the recycler_divider_12px drawable.
        val dividerDecoration = DividerItemDecoration(getContext2(), LinearLayoutManager.HORIZONTAL)
        dividerDecoration.setDrawable(ContextCompat.getDrawable(getContext2(), R.drawable.recycler_divider_12px)!!)
        requireView().findViewById<RecyclerView>(R.id.recycler_view)
            .addItemDecoration(dividerDecoration)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        // orEmpty turns a null list into an empty one before it is handed to the adapter.
        adapter.setData(list.orEmpty())
    }
}
