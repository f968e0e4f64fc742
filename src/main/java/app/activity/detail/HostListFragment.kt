/*
 * Shows a horizontal list of hosts that reaches the fragment through its arguments bundle.
 * newInstance stores the list under "hosts" and onCreate reads it back. onViewCreated then sets up
 * the RecyclerView, a divider and a HostAdapter, but only when the list is non-empty. Tapping a
 * row starts the artist, brand or venue profile activity with that host's id.
 */
package app.activity.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseAndroidXFragment
import com.fenlatro.simul.R
import com.fenlatro.simul.model.HostItem
import com.fenlatro.simul.view.artist.ArtistProfileActivity
import com.fenlatro.simul.view.brand.BrandProfileActivity
import com.fenlatro.simul.view.venue.VenueProfileActivity
import com.orhanobut.logger.Logger
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration

class HostListFragment : BaseAndroidXFragment() {

    /**
     * Stays null until onCreate reads the arguments, and remains null if the arguments or the
     * "hosts" key are absent.
     */
    private var hosts: List<HostItem>? = null
    /**
     * Assigned only when hosts is non-empty; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adapter: HostAdapter

    /**
     * Logs the tapped item, then starts the profile screen for its type. The id passed can be null
     * when the nested host object is missing. Other types are ignored.
     */
    private val hostClickListener: HostAdapter.OnHostClickListener = object : HostAdapter.OnHostClickListener {
        override fun onHostClick(position: Int, hostItem: HostItem) {
            Logger.d(hostItem)
            when (hostItem.hostType) {
                "ARTIST" -> {
                    val artistId = hostItem.host?.artist?.id
                    ArtistProfileActivity.Companion.start(activity, artistId)
                }
                "BRAND" -> {
                    val brandId = hostItem.host?.brand?.id
                    BrandProfileActivity.Companion.start(activity, brandId)
                }
                "VENUE" -> {
                    val venueId = hostItem.host?.venue?.id
                    VenueProfileActivity.Companion.start(activity, venueId)
                }
                else -> {}
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The key must match the one written in newInstance.
        if (arguments != null) {
            hosts = arguments!!.getParcelableArrayList("hosts")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_host_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // For a null or empty list, the RecyclerView gets no layout manager, adapter or divider at
        // all.
        if (hosts != null && hosts!!.isNotEmpty()) {
            requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(getContext2(), RecyclerView.HORIZONTAL, false)
            adapter = HostAdapter(getContext2(), hostClickListener)
            requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
            // Add the divider only once
            if (requireView().findViewById<RecyclerView>(R.id.recycler_view).itemDecorationCount == 0) {
                val dividerDecoration = DividerItemDecoration(getContext2(), RecyclerView.HORIZONTAL)
                // The !! throws if the divider drawable cannot be resolved.
                dividerDecoration.setDrawable(ContextCompat.getDrawable(getContext2(), R.drawable.recycler_view_divider)!!)
                requireView().findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(dividerDecoration)
            }
            // Items are added after the adapter is attached, so the insert notification reaches
            // the RecyclerView.
            adapter.addHosts(hosts!!)
        }
    }

    companion object {
        /**
         * Lets Java callers use HostListFragment.newInstance without going through Companion.
         */
        @JvmStatic
        fun newInstance(hosts: ArrayList<HostItem>): HostListFragment {
            val fragment = HostListFragment()
            val args = Bundle()
            // putParcelableArrayList needs an ArrayList, which is why the parameter is typed as
            // ArrayList and not List.
            args.putParcelableArrayList("hosts", hosts)
            fragment.arguments = args
            return fragment
        }
    }
}
