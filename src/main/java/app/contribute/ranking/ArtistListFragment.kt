/*
 * Shows a paged, vertical list of artist profiles for the user id passed in the fragment's
 * arguments, and loads more when the list is scrolled to the end. newInstance stores the id and
 * onCreate reads it back; onViewCreated builds the RecyclerView and its adapter, and
 * onActivityCreated requests the first page. Results and errors arrive through the LiveData
 * observers registered in getViewModel. Both observers clear the isLoading flag that fetchPage
 * sets, so a scroll to the bottom asks for another page only when no load is running and the view
 * model reports a next page.
 */
package app.contribute.ranking

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.arch.mvvm.ApiException
import app.base.BaseAndroidXFragment
import app.core.viewmodel.EventViewModel
import app.artist.adapter.ArtistTagAdapter
import app.util.ToastUtils
import app.viewmodel.ProfileViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.model.ArtistProfile
import com.fenlatro.simul.model.PageInfo
import com.fenlatro.simul.view.artist.ArtistProfileActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration

class ArtistListFragment : BaseAndroidXFragment() {

    private lateinit var userViewModel: ProfileViewModel
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var wishesActivityAdapter: ArtistTagAdapter

    /**
     * Read from the "user_id" argument in onCreate; fetchPage asserts it is non-null, so a
     * fragment created without that argument throws on its first request.
     */
    var userId: String? = null

    /**
     * Set by fetchPage and cleared by both the result observer and the error observer; the scroll
     * listener skips further page requests while it is true.
     */
    private var isLoading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            userId = requireArguments().getString("user_id")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_artist_list, container, false)
    }

    /**
     * Besides returning the view model, this registers both observers. The artist observer uses
     * wishesActivityAdapter, which is only assigned in onViewCreated, so results must not arrive
     * before the view exists.
     */
    override fun getViewModel(): EventViewModel? {
        userViewModel = getViewModel(ProfileViewModel::class.java)
        userViewModel.artistProfiles
            .observe(
                this,
                Observer<List<ArtistProfile>?> { artists ->
                    isLoading = false
                    // Each emission is handed to the adapter. Whether the list or the empty tip is
                    // shown then depends on the adapter's total count after adding, not on this
                    // emission alone.
                    wishesActivityAdapter.addArtists(artists!!)
                    val recyclerView: RecyclerView = requireView().findViewById(R.id.recycler_view)
                    val emptyTipsText: TextView = requireView().findViewById(R.id.empty_tips)
                    if (wishesActivityAdapter.itemCount > 0) {
                        recyclerView.visibility = View.VISIBLE
                        emptyTipsText.visibility = View.GONE
                    } else {
                        emptyTipsText.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    }
                })
        userViewModel.errors
            .observe(this, Observer<ApiException> { e ->
                isLoading = false
                ToastUtils.showToast(e.message.toString())
            })
        return userViewModel
    }

    /**
     * Requests the first page with loadMore set to false; this runs after onViewCreated, so the
     * adapter that the results feed into is already in place.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        fetchPage(false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        layoutManager = LinearLayoutManager(
            getContext2(),
            RecyclerView.VERTICAL,
            false
        )
        requireView().findViewById<RecyclerView>(R.id.recycler_view).setLayoutManager(layoutManager)
        val divider = DividerItemDecoration(
            getContext2(),
            RecyclerView.VERTICAL
        )
        divider.setDrawable(
            ContextCompat.getDrawable(
                getContext2(),
                R.drawable.item_line_divider
            )!!
        )
        requireView().findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(divider)
        // Tapping a row opens that artist's profile; the id passed is null when the profile has no
        // artist.
        wishesActivityAdapter = ArtistTagAdapter(
            getContext2(),
            object : ArtistTagAdapter.OnTagArtistClickListener {
                override fun onItemClick(
                    position: Int,
                    artistSearch: ArtistProfile
                ) {
                    val artist = artistSearch.artist
                    ArtistProfileActivity.start(
                        activity,
                        artist?.id
                    )
                }
            })
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = wishesActivityAdapter
        requireView().findViewById<RecyclerView>(R.id.recycler_view)
            .addOnScrollListener(scrollListener)
    }

    /**
     * Rewritten on every onScrolled call and true when the latest delta had dy > 0, so the idle
     * check below loads more only after a downward scroll, not after scrolling back up.
     */
    private var scrollingDown = false

    /**
     * 滚动到底部的监听
     * 触底后请求请求数据
     */
    private val scrollListener: RecyclerView.OnScrollListener =
        object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(
                recyclerView: RecyclerView,
                newState: Int
            ) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Completely visible, not just partly, so the last row must be fully on
                    // screen. Example: with 20 items the check passes only when index 19 is fully
                    // shown.
                    val lastVisiblePosition: Int = layoutManager.findLastCompletelyVisibleItemPosition()
                    /**
                     * 触底的条件
                     * 1.列表滚动状态停止
                     * 2.正在滚动时后最后可见项等于总Item数量 - 1
                     * 3.正在向下滚动
                     * 4.存在下一页
                     * 5.当前不处于正在加载状态
                     */
                    if (lastVisiblePosition == layoutManager.getItemCount() - 1 && scrollingDown) {
                        // With no page info, or hasNextPage not equal to 1, a toast is shown
                        // instead. When a next page exists but a load is running, nothing happens.
                        val pageInfo: PageInfo? = userViewModel.artistPageInfo
                        if (pageInfo != null && pageInfo.hasNextPage == 1) {
                            if (!isLoading) {
                                fetchPage(true)
                            }
                        } else {
                            ToastUtils.showToast("没有了")
                        }
                    }
                }
            }

            override fun onScrolled(
                recyclerView: RecyclerView,
                dx: Int,
                dy: Int
            ) {
                super.onScrolled(recyclerView, dx, dy)
                scrollingDown = dy > 0
            }
        }

    /**
     * 分页请求
     *
     * @param loadMore 是否为加载更多
     */
    fun fetchPage(loadMore: Boolean) {
        // Raised before the request so that another idle event at the bottom does not start a
        // duplicate load.
        isLoading = true
        userViewModel.loadArtistProfiles(loadMore, userId!!)
    }

    companion object {
        /**
         * @param userId 用户ID
         * @return A new instance of fragment ArtistListFragment.
         */
        fun newInstance(userId: String?): ArtistListFragment {
            // Stores the id under the same "user_id" key that onCreate reads; a null id is stored
            // as it is.
            val fragment = ArtistListFragment()
            val args = Bundle()
            args.putString(
                "user_id",
                userId
            )
            fragment.arguments = args
            return fragment
        }
    }
}
