/*
 * Lets the user pick interest tags and submits them once at least three are chosen. Each tag is a
 * tab, and each tab shows a stack of swipeable cards that autoplay their video. The profile view
 * model supplies the already-selected and unselected tags, and its observer turns them into tabs.
 * Selecting a tab loads that tag's feelings, whose observer fills the card stack and starts the
 * first card. Toggle and skip both move to the next tab, wrapping to the first, and
 * updateSelectionState redraws the chip list, toggle and submit button from selectedTags. One
 * VideoView is moved between card containers, and currentCardIndex records which card holds it,
 * with -1 meaning none.
 */
package com.fenlatro.simul.view.signin

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.ToggleButton
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dueeeke.videocontroller.StandardVideoController
import com.dueeeke.videocontroller.component.ErrorView
import com.dueeeke.videocontroller.component.PrepareView
import com.dueeeke.videoplayer.player.AbstractPlayer
import com.dueeeke.videoplayer.player.VideoView
import com.dueeeke.videoplayer.player.VideoViewManager
import com.google.android.material.tabs.TabLayout
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.Feeling
import com.fenlatro.simul.model.ManageTag
import com.fenlatro.simul.model.Tag
import com.fenlatro.simul.view.main.MainActivity
import com.fenlatro.simul.widget.java.SwipeCardsView
import app.core.viewmodel.EventViewModel
import app.event.FinishPageEvent
import app.event.TagChangeEvent
import app.ui.feed.FeelingAdapter
import app.ui.feed.TagAdapter
import app.util.ToastUtils
import app.util.VideoUtils
import app.viewmodel.MomentViewModel
import app.viewmodel.ProfileViewModel
import app.util.log.Logger2
import org.greenrobot.eventbus.EventBus

/**
 * 标签选择页面，至少选择3个标签后才能提交
 */
class SelectTagActivity : BaseActivity() {
    /**
     * Tag of the tab now shown. It is set by the tab listener, and to allTags[0] when tags load;
     * while it is null the toggle button ignores clicks.
     */
    var selectedTag: Tag? = null
    var selectedPosition: Int = 0 // TabLayout当前选中的tab位置
    var tagAdapter: TagAdapter? = null
    var cardsAdapter: FeelingAdapter? = null

    // video player
    lateinit var mVideoView: VideoView<AbstractPlayer>
    lateinit var mController: StandardVideoController
    lateinit var mErrorView: ErrorView
    /**
     * Intent extra read in onCreate. Only the value "modify_profile" changes what happens after a
     * successful submit.
     */
    var source: String? = null

    // view model
    lateinit var momentViewModel: MomentViewModel
    lateinit var userViewModel: ProfileViewModel

    /**
     * Order matches the tabs: tab i is built from allTags[i], and onTabSelected relies on this to
     * map a tab position back to its tag.
     */
    private var allTags = mutableListOf<Tag>() // 所有标签
    private var selectedTags = mutableListOf<Tag>() // 已选标签
    /**
     * -1 means no card holds the player. playCard compares against this value so it does not
     * restart the card already playing.
     */
    private var currentCardIndex = -1 // 当前播放的卡片index
    private var pausedCardIndex = -1 // 进入后台前播放的卡片index
    private val feelings = mutableListOf<Feeling>() // 感受列表

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_select_tag)

        EventBus.getDefault().post(FinishPageEvent(0, null))

        source = intent.getStringExtra("source")

        // tag list panel
        val tabLayout = findViewById<TabLayout>(R.id.tab_layout)
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Valid only because tabs are created in allTags order. The feelings loaded below
                // arrive through the feelings observer, which calls playCard(0). resetVideoPlayer
                // has just set currentCardIndex to -1, so that first card is always started.
                selectedTag = allTags[tab.position]

                // 刷新标签选择状态
                updateSelectionState()

                // 重置播放器
                resetVideoPlayer()

                // 刷新对应标签的卡片
                momentViewModel.loadTagFeelings(selectedTag?.id ?: "")
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        tabLayout.selectTab(tabLayout.getTabAt(0))

        // card panel
        findViewById<SwipeCardsView>(R.id.swipeCardsView).apply {
            setLeftImage(true)
            setRightImage(true)
        }

        // toggle the selected status of a tag
        val toggleButton = findViewById<ToggleButton>(R.id.toggle_button)
        toggleButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (selectedTag == null) return
                // 切换选中状态
                if (selectedTags.contains(selectedTag)) {
                    // Already chosen, so this click unselects it. contains and remove use Tag
                    // equality, and selectedTags holds the same instances that were put into
                    // allTags.
                    selectedTags.remove(selectedTag)
                } else {
                    // Toggling needs a current tag; with no tags loaded selectedTag is null and
                    // the click is ignored.
                    selectedTags.add(selectedTag!!)
                }

                // 切换到tab list顺序的下一个tab
                val tabLayout = findViewById<TabLayout>(R.id.tab_layout)
                // With 5 tags, positions 0 to 3 move to position + 1 and position 4 wraps to tab
                // 0. Selecting the new tab already refreshes the state through onTabSelected. With
                // a single tag, the current tab is selected again, which only reaches the empty
                // onTabReselected, so the explicit updateSelectionState below is what updates the
                // toggle then.
                selectedPosition = tabLayout.selectedTabPosition
                if (selectedPosition < allTags.size - 1) {
                    tabLayout.selectTab(tabLayout.getTabAt(selectedPosition + 1), true)
                } else {
                    selectedPosition = 0
                    tabLayout.selectTab(tabLayout.getTabAt(selectedPosition), true)
                }

                // 刷新标签选择状态
                updateSelectionState()
            }
        })

        // skip the current tag
        val skipTag = findViewById<Button>(R.id.skip_button)
        skipTag.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // 跳过，切换到tab list顺序的下一个tab
                val tabLayout = findViewById<TabLayout>(R.id.tab_layout)
                // Same wrap-around as the toggle, but selectedTags is left unchanged. With one tag
                // the tab is selected again and nothing reloads.
                selectedPosition = tabLayout.selectedTabPosition
                if (selectedPosition < allTags.size - 1) {
                    tabLayout.selectTab(tabLayout.getTabAt(selectedPosition + 1), true)
                } else {
                    selectedPosition = 0
                    tabLayout.selectTab(tabLayout.getTabAt(selectedPosition), true)
                }
            }
        })

        // selected tag list
        findViewById<RecyclerView>(R.id.selected_tag_recycler_view).apply {
            layoutManager = LinearLayoutManager(this@SelectTagActivity, RecyclerView.HORIZONTAL, false)

            // tag adapter
            tagAdapter = TagAdapter(object : TagAdapter.TagClickListener {
                override fun onTagClick(tag: Tag) {
                    // 切换到被点击标签的tab
                    for (i in 0 until allTags.size) {
                        // Tabs are matched by the tag stored on each tab when tabs are built,
                        // using Tag equality. If several tabs compare equal, each is selected in
                        // turn and the last one wins.
                        val tabLayout = findViewById<TabLayout>(R.id.tab_layout)
                        val tab = tabLayout.getTabAt(i)
                        val tabTag = tab?.tag as? Tag
                        if (tag == tabTag) {
                            tabLayout.selectTab(tab)
                        }
                    }
                }
            })
            adapter = tagAdapter
        }

        // Submit check
        findViewById<Button>(R.id.submit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // 提交选中标签
                if (selectedTags.size < 3) {
                    ToastUtils.showToast("请至少选择三个")
                } else {
                    // toList hands the view model a new list, so later toggles do not change what
                    // is being saved.
                    userViewModel.saveTags(selectedTags.toList())
                }
            }
        })

        getContext()

        // A single player reused for every card; it loops and crops the video to fill the card.
        mVideoView = VideoView<AbstractPlayer>(this).apply {
            this.setLooping(true)
            this.setScreenScaleType(VideoView.SCREEN_SCALE_CENTER_CROP)
            this.setOnStateChangeListener(object : VideoView.SimpleOnStateChangeListener() {
                override fun onPlayStateChanged(playState: Int) {
                    // When the player reports idle it is taken out of its card container, so
                    // playCard can later add it to another card's container.
                    if (playState == VideoView.STATE_IDLE) {
                        VideoUtils.detachFromParent(mVideoView)
                    }
                }
            })
        }

        // The error view stays on the controller for its whole life, while playCard adds each
        // card's own PrepareView.
        mController = StandardVideoController(this)
        mErrorView = ErrorView(this)
        mController.addControlComponent(mErrorView)
        mController.setEnableOrientation(false)
        mVideoView.setVideoController(mController)

        // 初始化用户标签
        userViewModel.loadManageTags()
    }

    /**
     * Creates both view models, stores them in the lateinit fields that onCreate later uses, and
     * registers every observer on this screen. It returns the two models.
     */
    override fun getViewModelList(): List<EventViewModel>? {
        val viewModels = mutableListOf<EventViewModel>()

        // card panel
        momentViewModel = obtainViewModel(MomentViewModel::class.java)
        viewModels.add(momentViewModel)

        // 订阅感受列表
        momentViewModel.feelings.observe(this, Observer {
            // On a null or empty result the stack is hidden, and the feelings list keeps its
            // previous contents.
            if (it.isNullOrEmpty()) {
                // 无数据，隐藏列表
                ToastUtils.showToast("暂无数据")
                val swipeCardsView = findViewById<SwipeCardsView>(R.id.swipeCardsView)
                swipeCardsView.visibility = View.INVISIBLE
            } else {
                // 加载完，显示列表
                val swipeCardsView = findViewById<SwipeCardsView>(R.id.swipeCardsView)
                swipeCardsView.visibility = View.VISIBLE

                // Each load copies the new feelings into the list that playCard indexes and builds
                // a fresh adapter and slide listener.
                feelings.clear()
                feelings.addAll(it)

                cardsAdapter = FeelingAdapter()
                cardsAdapter!!.setFeelings(feelings)

                findViewById<SwipeCardsView>(R.id.swipeCardsView).apply {
                    setAdapter(cardsAdapter)
                    setCardsSlideListener(object : SwipeCardsView.CardsSlideListener {
                        override fun onItemClick(cardImageView: View, index: Int) {
                            // do nothing...
                        }
                        // playCard ignores an index equal to currentCardIndex, so repeated notices
                        // for the same top card do not restart its video.
                        override fun onCardShown(index: Int) {
                            // Top card has been swiped
                            Logger2.log("index: $index")
                            playCard(index)
                        }

                        override fun onCardSwiped(index: Int, type: SwipeCardsView.SlideType) {
                            // Leaves currentCardIndex at -1, so the next onCardShown always starts
                            // its card.
                            resetVideoPlayer()
                        }
                    })
                }

                // 播放第一个视频
                playCard(0)
            }
        })
        momentViewModel.errors.observe(this, Observer { ToastUtils.showToast(it.message.toString()) })

        // tag adapter
        userViewModel = obtainViewModel(ProfileViewModel::class.java)
        viewModels.add(userViewModel)

        // Selected tags are added first, so they fill the first tabs and are also preloaded into
        // selectedTags; unselected tags follow. A null ManageTag, or an entry whose tag is null,
        // throws.
        userViewModel.getManageTags().observe(this, Observer { manageTag: ManageTag? ->
            allTags.clear()
            selectedTags.clear()

            // 添加已选标签
            manageTag!!.selected?.takeIf { it.isNotEmpty() }?.let {
                allTags.addAll(it.map { m -> m.tag!! })
                selectedTags.addAll(it.map { m -> m.tag!! })
            }

            // 添加未选标签
            manageTag.unselected?.takeIf { it.isNotEmpty() }?.let {
                allTags.addAll(it.map { m -> m.tag!! })
            }

            // 添加到TabLayout
            if (allTags.isNotEmpty()) {
                for (t in allTags) {
                    val tabLayout = findViewById<TabLayout>(R.id.tab_layout)
                    val tab = tabLayout.newTab()
                    tab.text = t.name
                    // onTagClick compares against the tag object stored here.
                    tab.tag = t
                    // When the first tab is added to an empty TabLayout, TabLayout selects it.
                    // That runs onTabSelected and loads the cards for that tag.
                    tabLayout.addTab(tab)
                }

                // 切换到第一个Tab
                selectedTag = allTags[0]
            }

            // 刷新界面
            updateSelectionState()
        })

        // 修改标签成功后，发送事件或跳到MainActivity
        userViewModel.getSubmitResult().observe(this, Observer {
            // From profile editing, a TagChangeEvent is posted; from any other source,
            // MainActivity is started. The activity finishes in both cases.
            if (source == "modify_profile") {
                EventBus.getDefault().post(TagChangeEvent(0, null))
            } else {
                // 标签修改成功，进入首页
                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
            }

            finish()
        })

        // 修改用户标签出错
        userViewModel.getErrors().observe(this, Observer { ToastUtils.showToast(it.message.toString()) })

        return viewModels
    }

    override fun onPause() {
        super.onPause()
        // Releases the players registered under "list", the tag playCard uses for mVideoView.
        VideoViewManager.instance().releaseByTag("list")
        // Say card 2 is playing: pausedCardIndex becomes 2 and currentCardIndex becomes -1.
        // onResume then calls playCard(2), which starts the card without a reset.
        pausedCardIndex = currentCardIndex
        currentCardIndex = -1
    }

    override fun onResume() {
        super.onResume()
        if (pausedCardIndex != -1 && currentCardIndex == -1) {
            playCard(pausedCardIndex)
        }
        // Cleared whether or not a card was replayed, so a later resume cannot replay an old
        // index.
        pausedCardIndex = -1
    }

    private fun updateSelectionState() {
        // Called after tags load, after each tab change and after each toggle. With nothing
        // selected, the hint shows, the chips hide and submit is disabled, while the toggle keeps
        // its last state.
        if (selectedTags.isNullOrEmpty()) {
            // 未选中任何标签
            val tipsText = findViewById<TextView>(R.id.select_tag_tips_text)
            tipsText.visibility = View.VISIBLE

            val selectedTagsRecyclerView = findViewById<RecyclerView>(R.id.selected_tag_recycler_view)
            selectedTagsRecyclerView.visibility = View.GONE

            val submit = findViewById<Button>(R.id.submit)
            submit.setBackgroundResource(R.drawable.forbidden_button)
            submit.isEnabled = false
        } else {
            // 选中了各种标签
            val tipsText = findViewById<TextView>(R.id.select_tag_tips_text)
            tipsText.visibility = View.GONE

            val selectedTagsRecyclerView = findViewById<RecyclerView>(R.id.selected_tag_recycler_view)
            selectedTagsRecyclerView.visibility = View.VISIBLE

            // 刷新已选标签
            tagAdapter?.setTags(this@SelectTagActivity.selectedTags.toList())

            // 切换选中按钮状态
            if (this@SelectTagActivity.selectedTags.contains(selectedTag)) {
                // The toggle is checked with black text only when the current tab's tag is among
                // those chosen; otherwise it is unchecked with white text.
                val toggleButton = findViewById<ToggleButton>(R.id.toggle_button)
                toggleButton.isChecked = true
                toggleButton.setTextColor(Color.BLACK)
            } else {
                val toggleButton = findViewById<ToggleButton>(R.id.toggle_button)
                toggleButton.isChecked = false

                // 恢复toggle_button到默认状态
                val toggleButton2 = findViewById<ToggleButton>(R.id.toggle_button)
                getContext()

                // 恢复经典样式
                toggleButton2.setTextColor(ContextCompat.getColor(this, R.color.white))
            }

            // With two tags chosen, submit stays disabled; choosing a third enables it here.
            if (this@SelectTagActivity.selectedTags.size >= 3) {
                // 当标签至少3个时，激活下一步按钮
                val submit = findViewById<Button>(R.id.submit)
                submit.setBackgroundResource(R.drawable.button_rainbow)
                submit.isEnabled = true
            } else {
                val submit = findViewById<Button>(R.id.submit)
                submit.setBackgroundResource(R.drawable.forbidden_button)
                submit.isEnabled = false
            }
        }
    }

    /**
     * Runs on tab change, on swipe, and before switching cards. Setting currentCardIndex to -1
     * makes the next playCard treat any index as new.
     */
    private fun resetVideoPlayer() {
        // 重置视频播放器
        mVideoView.release()
        if (mVideoView.isFullScreen()) {
            mVideoView.stopFullScreen()
        }
        // 重置竖屏
        if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        currentCardIndex = -1
    }

    /**
     * newIndex must be a valid index into feelings. A new index first stops any video already
     * playing. Only VIDEO feelings whose first media URL is not blank are played, by moving
     * mVideoView into the top card's video container together with that card's PrepareView.
     */
    private fun playCard(newIndex: Int) {
        // 当待播放视频与被改变的视频不是同一个，才播放视频
        if (currentCardIndex != newIndex) {
            // 切换到下一个视频需要重置视频播放器
            if (currentCardIndex != -1) {
                // 重置视频播放器
                resetVideoPlayer()
            }

            // 播放newIndex的视频
            val feeling = feelings[newIndex]
            when (feeling.type) {
                "VIDEO" -> {
                    if (!feeling.media?.get(0)?.url.isNullOrBlank()) {
                        // 设置视频链接
                        mVideoView.setUrl(feeling.media?.get(0)?.url)
                        // 恢复播放控制
                        val swipeCardsView = findViewById<SwipeCardsView>(R.id.swipeCardsView)
                        val cardView = swipeCardsView.topView
                        // 找到card view的video_container
                        val videoContainer = cardView.findViewById<FrameLayout>(R.id.video_container)
                        val prepareView: PrepareView = cardView.findViewById<PrepareView>(R.id.prepare_view)
                        // 添加Prepare view
                        mController.addControlComponent(prepareView, true)

                        // Adding a view that still has a parent would throw, so the player is
                        // detached first. It is then inserted at index 0, beneath the container's
                        // other children.
                        VideoUtils.detachFromParent(mVideoView) // 防止某些情况下videoView可能在其他container下

                        // 将video view加入到container
                        videoContainer.addView(mVideoView, 0)

                        // 需要添加到视频集合，方便视频界面切换时释放视频资源
                        VideoViewManager.instance().add(mVideoView, "list")
                        // The player was registered under "list" just before starting, so onPause
                        // can release it.
                        mVideoView.start()
                    }
                }

                "IMAGE" -> {
                }
            }
        }

        // Set even for IMAGE cards or blank URLs, so asking for the same index again does nothing
        // until a reset.
        currentCardIndex = newIndex
    }
}
