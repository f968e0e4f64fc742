/*
 * Shows the users linked to a moment in a four-column grid, under a header with the author's name
 * and a count. newInstance stores the moment in the arguments, and onCreate reads it back.
 * onViewCreated builds the grid, adapter and scroll listener, then calls loadMomentUsers for the
 * first page. The observers set up in getViewModel append each page to the adapter and clear
 * isLoadingMore. The scroll listener then asks ProfileViewModel for further pages while its page
 * info reports more.
 */
package app.share.dialog

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseViewFragment
import app.checkin.list.UserAdapter
import app.widget.decoration.GridSpacingItemDecoration
import app.core.viewmodel.EventViewModel
import app.util.NavigationRouter
import app.util.ToastUtils
import app.viewmodel.ProfileViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Moment
import com.fenlatro.simul.model.St
import com.fenlatro.simul.model.User

class MomentUsersDialog : BaseViewFragment() {

    /**
     * Stays null until onCreate reads the "moment" argument, and every load path dereferences it
     * with !!.
     */
    var moment: Moment? = null
    /**
     * Holds the stats block of the last loaded preview; it is only used to fill the count text.
     */
    private var st: St? = null

    companion object {
        @JvmStatic
        fun newInstance(moment: Moment): MomentUsersDialog {
            val dialog = MomentUsersDialog()
            val bundle = Bundle()
            bundle.putParcelable("moment", moment)
            dialog.arguments = bundle
            return dialog
        }
    }

    private lateinit var layoutManager: GridLayoutManager
    /**
     * Reflects only the sign of the most recent scroll delta, so an upward or zero-delta scroll
     * clears it.
     */
    private var isScrollingDown: Boolean = false
    private var scrollState: Int = RecyclerView.SCROLL_STATE_IDLE
    private lateinit var momentSimulUsersAdapter: UserAdapter

    // Loads the next page once the list has been scrolled down to its last item.
    private val scrollListener = object: RecyclerView.OnScrollListener() {
        // With 12 users loaded, the last visible position 11 equals itemCount - 1, so a downward
        // drag that settles to idle starts the next page.
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            scrollState = newState
            if (scrollState == RecyclerView.SCROLL_STATE_IDLE
                && layoutManager.findLastVisibleItemPosition() == (layoutManager.itemCount - 1)
                && isScrollingDown && !isLoadingMore) {
                val contentPageInfo = userViewModel.getContentPageInfo()
                // If page info is null or hasNextPage is anything other than 1, the toast is shown
                // and no request is made.
                if (contentPageInfo != null && contentPageInfo.hasNextPage == 1) {
                    loadMomentUsers(moment!!, true)
                    // Both observers in getViewModel clear this flag, after a page or after an
                    // error, so paging can start again.
                    isLoadingMore = true
                } else {
                    ToastUtils.showToast("没有更多了")
                }
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            isScrollingDown = dy > 0
        }
    }

    private var isLoadingMore: Boolean = false


    /**
     * POST and FEELING moments follow the same steps on different preview fields, and any other
     * type does nothing. The header texts are rewritten on every call, including load-more calls.
     * The users request is only sent when the content id is non-empty, and fromLoadMore is passed
     * through to the view model.
     */
    private fun loadMomentUsers(moment: Moment, fromLoadMore: Boolean) {
        when (moment.type) {
            "POST" -> {
                val preview = moment.post
                if (preview != null) {
                    st = preview.st
                    if (st != null) {
                        val count = requireView().findViewById<TextView>(R.id.simul_user_count)
                        count.text = "${st!!.simulCount}人表示有同感"
                    }
                    val user = preview.user
                    if (user != null) {
                        val userView = requireView().findViewById<TextView>(R.id.feeling_author)
                        // A null nickname falls back to the fixed placeholder, so the header
                        // always shows an "@" name.
                        userView.text = "@${user.nickname ?: "无名氏"}"
                    }

                    val post = preview.post
                    if (post != null && !TextUtils.isEmpty(post.id)) {
                        userViewModel.loadContentUsers(fromLoadMore, post.id!!, moment.type!!)
                    }
                }
            }
            "FEELING" -> {
                val preview = moment.feeling
                if (preview != null) {
                    st = preview.st
                    if (st != null) {
                        val count = requireView().findViewById<TextView>(R.id.simul_user_count)
                        count.text = "${st!!.simulCount}人表示有同感"
                    }
                    val user = preview.user
                    if (user != null) {
                        val userView = requireView().findViewById<TextView>(R.id.feeling_author)
                        userView.text = "@${user.nickname ?: "无名氏"}"
                    }

                    val feeling = preview.feeling
                    if (feeling != null && !TextUtils.isEmpty(feeling.id)) {
                        userViewModel.loadContentUsers(fromLoadMore, feeling.id!!, moment.type!!)
                    }
                }
            }
        }
    }

    private lateinit var userViewModel: ProfileViewModel

    /**
     * Creates the view model, registers both observers with the fragment as lifecycle owner, and
     * returns the view model as an EventViewModel.
     */
    override fun getViewModel(): EventViewModel? {
        userViewModel = getViewModel(ProfileViewModel::class.java)
        userViewModel.getContentUsers().observe(this, {
            // Each emitted page is appended rather than replacing the list, so pages accumulate in
            // the order they arrive.
            momentSimulUsersAdapter.addUsers(it)
            isLoadingMore = false
        })
        userViewModel.getErrors().observe(this, {
            ToastUtils.showToast(it.message.toString())
            isLoadingMore = false
        })
        return userViewModel
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            moment = it.getParcelable("moment")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.dialog_moment_users, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The column count of 4 here must match the span count passed to
        // GridSpacingItemDecoration, so the spacing lines up with the columns.
        layoutManager = GridLayoutManager(getContext2(), 4)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager = layoutManager
        // The decoration is only added when none is present, so calling this again does not stack
        // extra spacing.
        if(requireView().findViewById<RecyclerView>(R.id.recycler_view).itemDecorationCount == 0) {
            requireView().findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(GridSpacingItemDecoration(4, 20, false))
        }

        momentSimulUsersAdapter = UserAdapter(getContext2(), object: UserAdapter.OnUserClickListener {
            override fun onUserClick(user: User) {
                NavigationRouter.openProfile(activity, user.type.toString(), user.id, user.entityId)
                // The dialog closes once the profile screen is requested, so the list is not left
                // open behind it.
                dismiss()
            }

        })

        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = momentSimulUsersAdapter

        requireView().findViewById<RecyclerView>(R.id.recycler_view).addOnScrollListener(scrollListener)

        // Without a moment, no request is made and the grid stays empty.
        if(moment != null) {
            loadMomentUsers(moment = moment!!, fromLoadMore = false)
        }
    }

    /**
     * Only defers to the base class; the scroll listener and adapter are not detached here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

}
