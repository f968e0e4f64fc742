/*
 * Shows one scene's venue and its list of activities, built from a SceneItem passed in through the
 * fragment arguments. onCreate registers the fragment on the default EventBus and reads the
 * SceneItem. onViewCreated then fills in the venue name, distance and logo, wires the navigation
 * button to MapNavigator, and fills a divided list using the adapter from
 * app.activity.detail.adapter. Tapping a row stamps the scene's distance onto that ActivityDetail
 * and posts an ActivitySelectEvent. BehaviorStateChangeEvent codes swap the drag hint arrow
 * between up and down.
 */
package app.activity.detail2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.activity.detail.adapter.ActivityAdapter as SceneActivityAdapter
import app.base.BaseAndroidXFragment
import app.event.ActivitySelectEvent
import app.event.BehaviorStateChangeEvent
import app.util.DimenUtils
import app.util.MapNavigator
import app.util.buildThumbnailUrl
import com.makeramen.roundedimageview.RoundedImageView
import com.fenlatro.simul.R
import com.fenlatro.simul.model.ActivityDetail
import com.fenlatro.simul.model.SceneItem
import com.orhanobut.logger.Logger
import com.squareup.picasso.Picasso
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SceneDetailFragment : BaseAndroidXFragment() {

    private var sceneItem: SceneItem? = null

    private val activityListener = object : SceneActivityAdapter.OnActivityClickListener {
        override fun onActivityClicked(activityDetail: ActivityDetail) {
            activityDetail.distance = sceneItem?.distance?.toDouble() ?: 0.0
            // The event is posted only while the fragment has a host activity.
            if (activity != null && (activity as FragmentActivity).supportFragmentManager != null)
                EventBus.getDefault().post(ActivitySelectEvent(0, activityDetail, null))
        }
    }

    /**
     * Runs on the main thread because it changes a view. Code 0 shows the up arrow and code 1 the
     * down arrow; any other code leaves the current image unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBehaviorStateChangeEvent(event: BehaviorStateChangeEvent) {
        if (event.code == 0) {
            requireView().findViewById<ImageView>(R.id.drag_tips_image)
                    .setImageResource(R.drawable.vector_drawable_drag_up)
        } else if (event.code == 1) {
            requireView().findViewById<ImageView>(R.id.drag_tips_image)
                    .setImageResource(R.drawable.vector_drawable_drag_down)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration here is paired with unregister in onDestroy, so it covers the whole
        // fragment lifetime rather than only the lifetime of its view.
        EventBus.getDefault().register(this)
        arguments?.apply {
            // If there is no SCENE_ITEM argument, sceneItem stays null and every view below takes
            // its null or empty branch.
            sceneItem = getParcelable("SCENE_ITEM")
            Logger.d(sceneItem)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fr_scene_details, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val venue = sceneItem?.venue

        requireView().findViewById<TextView>(R.id.venue_name_text)
                .text = venue?.name

        requireView().findViewById<TextView>(R.id.distance_text)
                .text = "距离你${sceneItem?.distance}km"

        // Unlike the adapter rows, no Picasso placeholder is set here. placeholder_4 appears only
        // when the logo is blank or the load fails.
        if (venue?.logo.isNullOrBlank()) {
            requireView().findViewById<RoundedImageView>(R.id.venue_logo_image)
                    .setImageResource(R.drawable.placeholder_4)
        } else {
            val logoUrl = venue?.logo

            // The logo is requested square. For example, dpToPx(35) returning 105 gives "105x105"
            // for both dimensions.
            val size = "${DimenUtils.dpToPx(35)}x${DimenUtils.dpToPx(35)}"
            val thumbnailUrl = logoUrl!!.buildThumbnailUrl(size, size)
            // load the logo thumbnail into the image view
            Picasso
                    .get()
                    .load(thumbnailUrl)
                    .error(R.drawable.placeholder_4)
                    .into(requireView().findViewById<RoundedImageView>(R.id.venue_logo_image))
        }

        requireView().findViewById<TextView>(R.id.nav_image)
                .setOnClickListener {
                    MapNavigator.openMap(
                            getContext2(),
                            venue?.city,
                            venue?.latitude!!,
                            venue.longitude,
                            venue.name
                    )
                }

        val activities = sceneItem?.activities
        // A null or empty activity list hides the RecyclerView entirely instead of showing an
        // empty list.
        if (activities.isNullOrEmpty()) {
            requireView().findViewById<RecyclerView>(R.id.recycler_view)
                    .visibility = View.GONE
        } else {
            val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view)
            recyclerView.visibility = View.VISIBLE
            recyclerView.layoutManager = LinearLayoutManager(getContext2())
            val divider = DividerItemDecoration(getContext2(), DividerItemDecoration.VERTICAL)
            // The dark divider drawable is asserted non-null; if getDrawable returned null, the !!
            // would throw here.
            divider.setDrawable(ContextCompat.getDrawable(getContext2(), R.drawable.decor_list_divider_dark)!!)
            recyclerView.addItemDecoration(divider)
            val adapter = SceneActivityAdapter(getContext2(), activityListener)
            recyclerView.adapter = adapter
            // Activities are handed over after the adapter is attached to the RecyclerView. The
            // list is the same one checked as non-empty above.
            adapter.addActivities(sceneItem?.activities!!)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object Factory {
        @JvmStatic
        fun newInstance(sceneItem: SceneItem): SceneDetailFragment = SceneDetailFragment().apply {
            arguments = Bundle().apply {
                putParcelable("SCENE_ITEM", sceneItem)
            }
        }
    }
}
