/*
 * Shows a group's members in a paged list with pull-to-refresh and load-more on scroll. onCreate
 * inflates the layout, initView wires the toolbar, refresh gesture, list and scroll listener, and
 * then the first page is fetched as a refresh. fetchMembers asks GroupViewModel for a page and
 * sets the shared `loading` flag. The observers set up in getViewModel clear that flag and stop
 * the spinner, and the members observer either replaces or appends rows. The spinner's state is
 * how a full reload is told apart from an appended page.
 */
package com.fenlatro.simul.view.chat

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.chat.conversation.MemberListAdapter
import app.core.viewmodel.EventViewModel
import app.util.NavigationRouter
import app.util.ToastUtils
import app.viewmodel.GroupViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.SimulApp
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.GroupInfo
import com.fenlatro.simul.model.Member

class GroupMembersActivity : BaseActivity() {

    /**
     * Read lazily from the "group_info" extra; the group id is force-unwrapped in fetchMembers, so
     * a missing extra or group id throws at the first fetch.
     */
    private val groupInfo by lazy { intent.getParcelableExtra<GroupInfo>("group_info") }
    private lateinit var chatViewModel: GroupViewModel
    private lateinit var layoutManager: LinearLayoutManager

    private lateinit var groupMembersAdapter: MemberListAdapter
    /**
     * True from a request until the members, lastMsg or error observer fires; it keeps the scroll
     * listener from starting a second load-more while one is pending.
     */
    private var loading = false

    /**
     * Holds only the sign of the most recent scroll delta; a last event with dy of 0 counts as not
     * scrolling down.
     */
    private var scrollingDown = false

    private val memberClickListener = object : MemberListAdapter.OnItemClickListener {
        override fun onItemClick(position: Int, member: Member) {
            // When `user` is null, the type argument becomes the string "null", because Kotlin's
            // toString on a null receiver returns that.
            NavigationRouter.openProfile(this@GroupMembersActivity, member.user?.type.toString(), member
                .user?.id, member.user?.entityId)
        }

    }

    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // 向下滑动并停在最后一项时加载下一页
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // Example: with 20 rows, index 19 fully visible equals itemCount - 1, so the end
                // has been reached.
                val lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition()
                if (lastVisibleItemPosition == layoutManager.itemCount - 1 && scrollingDown && !loading) {
                    // A null memberPage, or any hasNextPage value other than 1, is treated as the
                    // last page.
                    if (chatViewModel.memberPage != null && chatViewModel.memberPage!!.hasNextPage == 1) {
                        fetchMembers(true)
                    } else {
                        hideLoading()
                        Toast.makeText(this@GroupMembersActivity, "没有了", Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            scrollingDown = dy > 0
        }
    }


    fun fetchMembers(loadMore: Boolean) {
        // The spinner shows only for a full reload; the members observer checks this state to
        // decide whether to clear the adapter or append.
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = !loadMore

        chatViewModel.loadMembers(
            loadMore,
            groupInfo!!.group!!.id!!
        )
        loading = true
    }


    override fun getViewModel(): EventViewModel {
        // chatViewModel is lateinit, so this must run before fetchMembers or any scroll callback
        // uses it.
        chatViewModel = obtainViewModel(GroupViewModel::class.java)

        // 为ViewModel对象设置数据变更回调
        chatViewModel.members.observe(this, Observer { members ->
            if (findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing) {
                findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
                groupMembersAdapter!!.clear()
            }
            groupMembersAdapter!!.addMembers(members.toMutableList())
            loading = false
        })


        // 为ViewModel对象设置正常请求回调
        chatViewModel.lastMsg.observe(this, Observer { msg ->
            // 获取最新Message并将它显示到界面上
            loading = false
            if (findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing) {
                findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
            }
            ToastUtils.showToast(msg.msg.toString())
        })

        // 为ViewModel对象设置请求失败回调
        chatViewModel.error.observe(this, Observer { error -> // 请求失败，显示错误提示
            ToastUtils.showToast(error.message.toString())
            loading = false
            if (findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing) {
                findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
            }
        })

        return chatViewModel
    }

    fun initView() {
        val tb = findViewById<Toolbar>(R.id.tool_bar)
        // If st or memberCount is null, the title shows "null" after the label.
        tb.title = "群成员 ${groupInfo?.st?.memberCount}"
        tb.setNavigationOnClickListener { finish() }
        groupInfo!!.role!!.type.equals("ADMIN")

        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
            .setOnRefreshListener { fetchMembers(false) }
        // The scroll listener reads this layoutManager, so it must exist before the listener is
        // attached below.
        layoutManager = LinearLayoutManager(this@GroupMembersActivity)
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = layoutManager

        // 添加分割线(如不需要可以注释掉)
        val decoration = DividerItemDecoration(this@GroupMembersActivity, LinearLayoutManager.VERTICAL)
        decoration.setDrawable(
            ContextCompat.getDrawable(
                SimulApp.getAppContext(),
                R.drawable.shap_transparent_divider
            )!!
        )
        findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(decoration)
        // The adapter must exist before the members observer delivers data, since the observer
        // dereferences it.
        groupMembersAdapter = MemberListAdapter(this@GroupMembersActivity, memberClickListener)
        findViewById<RecyclerView>(R.id.recycler_view).adapter = groupMembersAdapter
        findViewById<RecyclerView>(R.id.recycler_view).addOnScrollListener(scrollListener)

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_members)
        initView()
        // The first page is requested as a refresh, so the spinner shows and the adapter starts
        // empty.
        fetchMembers(false)
    }
}
