/*
 * Shows a vertical, divider-separated list of artist profiles for the user id passed in the
 * arguments, and opens an artist's profile screen when a row is tapped. getViewModel connects the
 * ArtistViewModel's list and error streams to the adapter, the empty-state view and the isLoading
 * flag, and onViewCreated builds the list and asks for the first load. A scroll listener records
 * the direction of the last scroll. When scrolling stops on the last fully visible row after a
 * downward scroll, it requests more only if the view model's page info reports a next page and no
 * request is pending.
 */
package app.moment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenlatro.simul.R
import com.fenlatro.simul.model.ArtistProfile
import com.fenlatro.simul.view.artist.ArtistProfileActivity
import app.artist.adapter.ArtistTagAdapter
import app.base.BaseAndroidXFragment
import app.core.viewmodel.EventViewModel
import app.util.ToastUtils
import app.viewmodel.ArtistViewModel
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import kotlinx.android.synthetic.main.inner_recycle_view.*

/**
 * 劳动者列表
 */
class ArtistListFragment:BaseAndroidXFragment() {

    // Assigned in getViewModel. loadArtists and the scroll listener read it, so they rely on
    // getViewModel having run before them.
    private lateinit var artistViewModel: ArtistViewModel

    private lateinit var layoutManager: LinearLayoutManager

    private var adapter: ArtistTagAdapter? = null

    // True from a request until the list or error observer fires, so a second settle at the bottom
    // does not start another request meanwhile.
    private var isLoading = false
    // Set from each onScrolled delta, where dy > 0 means the last movement was downward.
    private var isScrollingDown = false
    private var userId:String?=null


    override fun getViewModel(): EventViewModel? {
        artistViewModel = getViewModel(ArtistViewModel::class.java)
        // Each emission is appended with addArtists instead of replacing the list. The visibility
        // switch then checks the adapter's total count, so an empty later page keeps the list
        // shown once earlier items exist.
        artistViewModel.artistListData.observe(this,Observer{
            isLoading = false
            adapter?.addArtists(it)
            if((adapter?.itemCount?:0)>0){
                recycler_view.visibility = View.VISIBLE
                empty_tips.visibility = View.GONE
            }else{
                recycler_view.visibility = View.GONE
                empty_tips.visibility = View.VISIBLE
            }
        })
        artistViewModel.errorData.observe(this,Observer{
            isLoading = false
            // When the throwable has no message, toString on the null message shows the text
            // "null".
            ToastUtils.showToast(it.message.toString())
        })
        return artistViewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment has no arguments. newInstance always sets them.
        userId = requireArguments().getString("user_id")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.inner_recycle_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        layoutManager = LinearLayoutManager(getContext2())
        recycler_view.layoutManager = layoutManager
        val itemDecoration = DividerItemDecoration(getContext2(), DividerItemDecoration.VERTICAL)
        itemDecoration.setDrawable(ContextCompat.getDrawable(getContext2(), R.drawable.cb_divider)!!)
        recycler_view.addItemDecoration(itemDecoration)
        adapter = ArtistTagAdapter(getContext2(), onArtistClickListener)
        recycler_view.adapter = adapter
        recycler_view.addOnScrollListener(scrollListener)
        loadArtists()
    }

    private fun loadArtists(){
        // With no userId there is nothing to load.
        val id = userId ?: return
        isLoading = true
        artistViewModel.loadArtists(false,id)
    }

    private val onArtistClickListener = object : ArtistTagAdapter.OnTagArtistClickListener {
        override fun onItemClick(position: Int, profile: ArtistProfile) {
            val artist = profile.artist
            // A null artist passes a null id on to the launcher.
            ArtistProfileActivity.Launcher.start(activity,artist?.id)
        }

    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            isScrollingDown = dy > 0
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)

            // Example: with 20 items, position 19 must be fully visible when scrolling settles,
            // and the last delta must have been downward. Settling at the bottom after an upward
            // scroll does nothing.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.itemCount - 1 && isScrollingDown) {
                val pageInfo = artistViewModel.artistPageInfo
                // Only a hasNextPage value of 1 allows loading. A null page info or any other
                // value shows the no-more toast instead, without checking isLoading.
                if(pageInfo!=null&&pageInfo.hasNextPage==1){
                    if(!isLoading){
                        loadArtists()
                    }
                }else{
                    ToastUtils.showToast("没有更多了")
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // newInstance stores userId under "user_id", the key onCreate reads. A null userId is stored
    // as is, which later makes loadArtists return without loading.
    companion object Factory {

        fun newInstance(userId: String?): ArtistListFragment {
            val fragment = ArtistListFragment()
            val args = Bundle()
            args.putString("user_id", userId)
            fragment.arguments = args
            return fragment
        }
    }
}
