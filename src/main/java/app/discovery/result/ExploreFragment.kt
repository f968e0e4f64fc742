/*
 * Drives an explore screen with three horizontal lists (recommended activities, artists and nearby
 * venues) that load one after another rather than in parallel. A refresh starts the activity load.
 * When activities arrive or fail, the artist load starts. When artists arrive or fail, the venue
 * load starts, and the venue result or error ends the refresh spinner. Observers are registered in
 * getViewModelList, adapters are built in onViewCreated, and an EventBus subscription, held
 * between onCreate and onDestroy, pushes follow-state changes into the activity list.
 */
package app.discovery.result

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.base.BaseAndroidXFragment
import app.storage.SimulDataPrefs
import app.core.viewmodel.EventViewModel
import app.event.ActivityUpdateEvent
import app.util.ToastUtils
import app.explore.adapter.ActivityAdapter
import app.explore.adapter.ExploreTagAdapter
import app.explore.adapter.VenueAdapter
import app.viewmodel.ActivityViewModel
import app.viewmodel.ArtistViewModel
import app.viewmodel.VenueViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.model.ActivityDetail
import com.fenlatro.simul.model.Artist
import com.fenlatro.simul.model.VenueItem
import com.fenlatro.simul.view.activity.ActivityDetailActivity
import com.fenlatro.simul.view.artist.ArtistListActivity
import com.fenlatro.simul.view.artist.ArtistProfileActivity
import com.fenlatro.simul.view.main.explore.ExploreActivityActivity
import com.fenlatro.simul.view.main.explore.ExploreSearchActivity
import com.fenlatro.simul.view.venue.VenueListActivity
import com.fenlatro.simul.view.venue.VenueProfileActivity
import androidx.recyclerview.widget.PagerSnapHelper
import com.orhanobut.logger.Logger
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ExploreFragment : BaseAndroidXFragment() {

    private lateinit var activityViewModel: ActivityViewModel
    /**
     * Nullable because the adapters are only built in onViewCreated, while observers may exist
     * earlier. Data that arrives while an adapter is still null is dropped by the safe calls, and
     * the section is still made visible.
     */
    private var activityAdapter: ActivityAdapter? = null

    private lateinit var artistViewModel: ArtistViewModel
    private var artistAdapter: ExploreTagAdapter? = null

    private lateinit var venueViewModel: VenueViewModel
    private var venueAdapter: VenueAdapter? = null

    /**
     * Creates the three view models, wires the load chain through their observers and returns them
     * in activity, artist, venue order. The first observers reference artistViewModel and
     * venueViewModel, which are lateinit and assigned further down this method, so no observer may
     * fire before the method returns.
     */
    override fun getViewModelList(): List<EventViewModel> {
        val viewModelList = ArrayList<EventViewModel>()
        activityViewModel = getViewModel(ActivityViewModel::class.java)
        viewModelList.add(activityViewModel)
        activityViewModel.recommendedActivities.observe(this, Observer {
            // Each section layout stays hidden until its first successful result, so a section
            // whose load fails is never shown.
            requireView().findViewById<LinearLayout>(R.id.activity_layout).visibility = View.VISIBLE
            // Clearing before adding makes each emission replace the list, so a pull-to-refresh
            // does not append duplicates.
            activityAdapter?.clearActivities()
            activityAdapter?.addActivities(it)
            //load artists
            artistViewModel.loadExploreArtists()
        })
        // On failure the chain still continues to artists, so one failed request does not leave
        // the later sections empty.
        activityViewModel.error.observe(this, Observer {
            ToastUtils.showToast(it.message.toString())
            // Only cleared if still spinning. The spinner is normally cleared by the venue result,
            // so an early error stops the indicator while the later loads carry on quietly.
            if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing =
                    false
            }

            //load artists
            artistViewModel.loadExploreArtists()
        })

        artistViewModel = getViewModel(ArtistViewModel::class.java)
        viewModelList.add(artistViewModel)
        artistViewModel.exploreListData.observe(this, Observer {
            requireView().findViewById<LinearLayout>(R.id.artist_layout).visibility = View.VISIBLE
            artistAdapter?.clearItems()
            artistAdapter?.addItems(it)
            //load venues
            venueViewModel.loadNearbyVenues(
                1, 20,
                SimulDataPrefs.getDouble("located_latitude"),
                SimulDataPrefs.getDouble("located_longitude"),
            )

        })
        artistViewModel.errorData.observe(this, Observer {
            ToastUtils.showToast(it.message.toString())
            if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing =
                    false
            }
            //load venues
            venueViewModel.loadNearbyVenues(
                1,
                20,
                SimulDataPrefs.getDouble("located_latitude"),
                SimulDataPrefs.getDouble("located_longitude"),
            )
        })

        venueViewModel = getViewModel(VenueViewModel::class.java)
        viewModelList.add(venueViewModel)
        venueViewModel.userVenues.observe(this, Observer {
            // The venue result is the last link of the chain, so the spinner is switched off here
            // unconditionally.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing =
                false
            requireView().findViewById<LinearLayout>(R.id.venue_layout).visibility = View.VISIBLE
            venueAdapter?.clearVenues()
            venueAdapter?.addVenues(it)
        })
        // A venue error ends the chain; nothing further is loaded after it.
        venueViewModel.error.observe(this, Observer {
            ToastUtils.showToast(it.message.toString())
            if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing =
                    false
            }
        })

        return viewModelList
    }

    /**
     * Starts the first load. The spinner is set by hand because assigning isRefreshing does not
     * fire the refresh listener. activityViewModel must already be assigned by getViewModelList at
     * this point, or the lateinit access throws.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing =
            true
        activityViewModel.loadRecommended()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)
        // Paired with the unregister in onDestroy. Registration needs at least one @Subscribe
        // method on this class, which updateActivityEvent provides.
        EventBus.getDefault().register(this)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_explore, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        Logger.d("onHiddenChanged--->$hidden")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // These colours cycle in the pull-to-refresh indicator.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
            .setColorSchemeColors(Color.RED, Color.BLUE, Color.GREEN)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
            .setOnRefreshListener {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing =
                    true
                activityViewModel.loadRecommended()
            }

        requireView().findViewById<TextView>(R.id.search_bar).setOnClickListener {
            startActivity(
                Intent(
                    getContext2(), ExploreSearchActivity::class.java
                )
            )
        }

        // The fixed "recent_type" extra is passed on to the full activity list screen unchanged.
        requireView().findViewById<TextView>(R.id.more_activity).setOnClickListener {
            startActivity(
                Intent(
                    getContext2(), ExploreActivityActivity::class.java
                ).putExtra("recent_type", "RECENTBEGIN")
            )
        }

        val activityLayoutManager =
            LinearLayoutManager(
                getContext2(),
                LinearLayoutManager.HORIZONTAL,
                false,

                )
        requireView().findViewById<RecyclerView>(R.id.activity_recycler_view)
            .setLayoutManager(activityLayoutManager)
        // A DividerItemDecoration with a custom drawable serves as horizontal spacing between
        // cards. The drawable's size sets the gap.
        val activityItemSpace = DividerItemDecoration(getContext2(), LinearLayoutManager.HORIZONTAL)
        val activityDrawable = ContextCompat.getDrawable(getContext2(), R.drawable.item_space_10)
        // The !! throws at view creation if the drawable resource cannot be resolved.
        activityItemSpace.setDrawable(activityDrawable!!)
        requireView().findViewById<RecyclerView>(R.id.activity_recycler_view)
            .addItemDecoration(activityItemSpace)
        activityAdapter = ActivityAdapter(
            getContext2(),
            object : ActivityAdapter.ActivityClickListener {
                override fun onActivityClick(position: Int, activityDetail: ActivityDetail) {
                    // The nested activity id may be null, and it is passed on as is along with a
                    // null third argument.
                    ActivityDetailActivity.start(
                        activity, activityDetail.activity?.id, null
                    )
                }
            }
        )
        requireView().findViewById<RecyclerView>(R.id.activity_recycler_view)
            .setAdapter(activityAdapter)

        requireView().findViewById<TextView>(R.id.more_artist).setOnClickListener {
            startActivity(
                Intent(
                    getContext2(), ArtistListActivity::class.java
                )
            )
        }

        val artistLayoutManager =
            LinearLayoutManager(
                getContext2(),
                LinearLayoutManager.HORIZONTAL,
                false,
            )
        requireView().findViewById<RecyclerView>(R.id.artist_recycler_view)
            .setLayoutManager(artistLayoutManager)
        // The artist row has no spacing decoration, unlike the activity and venue rows.
        artistAdapter = ExploreTagAdapter(
            getContext2(),
            object : ExploreTagAdapter.ArtistSelectListener {
                override fun onArtistSelected(artist: Artist) {
                    ArtistProfileActivity.start(
                        activity, artist.id
                    )
                }
            }
        )
        requireView().findViewById<RecyclerView>(R.id.artist_recycler_view).setAdapter(artistAdapter)
        // Makes the artist row settle on one item per fling. attachToRecyclerView throws if the
        // view already has a different fling listener, so it must be attached only once per
        // created view.
        PagerSnapHelper().attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.artist_recycler_view))

        requireView().findViewById<TextView>(R.id.more_venue).setOnClickListener {
            startActivity(
                Intent(
                    getContext2(),
                    VenueListActivity::class.java
                )
            )
        }

        val venueLayoutManager =
            LinearLayoutManager(
                getContext2(),
                LinearLayoutManager.HORIZONTAL,
                false,

                )
        requireView().findViewById<RecyclerView>(R.id.venue_recycler_view)
            .setLayoutManager(venueLayoutManager)
        val venueItemSpace = DividerItemDecoration(getContext2(), LinearLayoutManager.HORIZONTAL)
        val venueDrawable = ContextCompat.getDrawable(getContext2(), R.drawable.item_space_40)
        // Same spacing approach as the activity row, with a larger drawable, and the same !!
        // failure if the resource is missing.
        venueItemSpace.setDrawable(venueDrawable!!)
        requireView().findViewById<RecyclerView>(R.id.venue_recycler_view)
            .addItemDecoration(venueItemSpace)
        venueAdapter = VenueAdapter(
            getContext2(),
            object : VenueAdapter.VenueClickListener {
                // The venue id comes from the nested venue and may be null when the profile screen
                // is started.
                override fun onVenueClick(position: Int, venueItem: VenueItem) {
                    VenueProfileActivity.start(
                        activity,
                        venueItem.venue?.id
                    )
                }
            }
        )
        requireView().findViewById<RecyclerView>(R.id.venue_recycler_view).setAdapter(venueAdapter)
    }

    /**
     * MAIN delivery runs the handler on the UI thread, so the adapter can be changed directly. If
     * the event arrives before onViewCreated or after the view is gone, the null adapter makes it
     * a no-op.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateActivityEvent(event: ActivityUpdateEvent) {
        activityAdapter?.updateFollowState(event.activityDetail)
    }
}
