/*
 * Hosts four tab containers and switches between them by visibility. Each tab's fragment is added
 * the first time it is shown, under the tag "tab_i", and is kept after that. handleIntent applies
 * the extras on create and on every new intent; onNewIntent first drops all tab fragments so they
 * are rebuilt for the account now signed in. A static weak reference to the live instance lets
 * outside code start navigations from it. onCreate uses appConfigViewModel and groupViewModel
 * after super.onCreate, so it relies on getViewModelList having set them by then.
 */
package com.fenlatro.simul.view.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import app.core.viewmodel.EventViewModel
import app.message.tab.MessageFragment
import app.storage.LoginAccountPrefs
import app.storage.SimulDataPrefs
import app.util.NavigationRouter
import app.viewmodel.AppConfigViewModel
import app.viewmodel.GroupViewModel
import app.viewmodel.NavigationViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.Moment
import com.fenlatro.simul.model.Navigation
import com.fenlatro.simul.view.signin.SignInActivity
import io.rong.imkit.RongIM
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * 主页面：底部四个tab（首页、发现、消息、我的），每个tab一个页面容器。
 *
 * Extras:
 * - "tab_index": Int, the tab to show (0 首页, 1 发现, 2 消息, 3 我的)
 * - "navigation": Navigation, handed to NavigationRouter; NOTICE (系统消息) shows the 消息 tab
 * - "id": String, the conversation of a CHATLIST navigation; shows the 消息 tab
 * - "moment": Moment, the moment just published; shows the 首页 tab
 * - "source": String, where the user came from ("regist", "invite", …)
 * - "g": String, a shared navigation key from WeChat; its navigation is loaded and followed
 */
class MainActivity : BaseActivity() {

    companion object {
        const val TAB_HOME = 0
        const val TAB_EXPLORE = 1
        const val TAB_MESSAGE = 2
        const val TAB_ME = 3

        /**
         * Weak, so the static field does not keep a destroyed activity alive; set in onCreate and
         * cleared in onDestroy.
         */
        private var current: WeakReference<MainActivity>? = null

        /**
         * The MainActivity that is alive now, or null.
         */
        @JvmStatic
        fun currentActivity(): Activity? = current?.get()
    }

    /**
     * The activity that navigations from outside a screen (e.g. chat notices) start from: the
     * live MainActivity.
     */
    object MainActivityNavigator {
        /**
         * JvmStatic lets Java callers call it without going through the object.
         */
        @JvmStatic
        fun getInstance(): Activity? = currentActivity()
    }

    private lateinit var navigationViewModel: NavigationViewModel
    private lateinit var appConfigViewModel: AppConfigViewModel
    private lateinit var groupViewModel: GroupViewModel

    /**
     * Index i in containerIds, tabIds, the TAB constants and the tag "tab_i" all mean the same
     * tab, so the order of these arrays must match.
     */
    private val containerIds = intArrayOf(
        R.id.home_container, R.id.explore_container, R.id.message_container, R.id.me_container
    )
    private val tabIds = intArrayOf(R.id.home_tab, R.id.explore_tab, R.id.message_tab, R.id.me_tab)

    var currentTab = TAB_HOME
        private set

    /** 刚发布的动态（"moment"） */
    var moment: Moment? = null
        private set

    /** 来源（"source"） */
    var source: String? = null
        private set

    /** 消息列表要打开的会话（CHATLIST 的 "id"） */
    var chatListId: String? = null
        private set

    /**
     * 每个tab的页面。页面加入构建后，在对应的一行返回它。
     */
    private fun createTabFragment(index: Int): Fragment? = when (index) {
        TAB_HOME -> app.moment.feed.IndexFragment()
        TAB_EXPLORE -> app.discovery.result.ExploreFragment()
        TAB_MESSAGE -> MessageFragment()
        // The account type is checked when the fragment is created; after an account change,
        // onNewIntent removes it so the choice is made again.
        TAB_ME -> if (isProAccount()) app.contribute.ranking.ProfileFragment() else app.contribute.ranking.PersonalFragment()
        else -> null
    }

    /**
     * 艺术家、场地、品牌账号（type 1、2、3）的"我的"是 ProfileFragment，普通用户是 PersonalFragment。
     */
    fun isProAccount(): Boolean = when (LoginAccountPrefs.user?.type) {
        // No signed-in user gives false.
        1, 2, 3 -> true
        else -> false
    }

    override fun getViewModelList(): List<EventViewModel>? {
        navigationViewModel = obtainViewModel(NavigationViewModel::class.java)
        // The suite loaded for a "g" key is routed; a null suite hands the router a null
        // navigation.
        navigationViewModel.navigationSuite.observe(this, Observer { suite ->
            NavigationRouter.navigate(this, suite?.navigation)
        })
        navigationViewModel.error.observe(this, ErrorToastObserver)
        // 应用配置（消息标签等）存入 SimulDataPrefs
        appConfigViewModel = obtainViewModel(AppConfigViewModel::class.java)
        appConfigViewModel.config.observe(this, AppConfigObserver)
        // 融云：取 token 后连接；CHATLIST 的会话的群信息存入缓存
        groupViewModel = obtainViewModel(GroupViewModel::class.java)
        // Connects to RongIM with the fetched token; the callback is null, so the result is not
        // observed.
        groupViewModel.token.observe(this, Observer { RongIM.connect(it.ryToken, null) })
        groupViewModel.groupInfo.observe(this, GroupInfoObserver)
        return listOf(navigationViewModel, appConfigViewModel, groupViewModel)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        current = WeakReference(this)

        for (index in tabIds.indices) {
            findViewById<TextView>(tabIds[index]).setOnClickListener { selectTab(index) }
        }
        // Restores the saved tab. If that is 消息 or 我的 and the login is not valid, selectTab opens
        // sign-in and currentTab stays TAB_HOME.
        selectTab(savedInstanceState?.getInt("tab_index", TAB_HOME) ?: TAB_HOME)
        // Runs after the first selectTab, so tab extras override the restored tab.
        handleIntent(intent)
        // A null versionName is sent as an empty string.
        appConfigViewModel.loadAppConfig(packageManager.getPackageInfo(packageName, 0).versionName ?: "")
        if (LoginAccountPrefs.user != null) {
            groupViewModel.loadToken()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // 登录、切换、退出账号或发布后回到这里：去掉旧账号的tab页面，像新启动一样按现在的账号显示
        supportFragmentManager.beginTransaction().apply {
            // The removal is committed now so that the selectTab below does not still find the old
            // tag and skip creating a fresh fragment.
            containerIds.indices.mapNotNull { supportFragmentManager.findFragmentByTag("tab_$it") }.forEach { remove(it) }
        }.commitNowAllowingStateLoss()
        selectTab(TAB_HOME)
        handleIntent(intent)
        if (LoginAccountPrefs.user != null) {
            groupViewModel.loadToken()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("tab_index", currentTab)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A newer MainActivity may already have replaced current, and clearing it unconditionally
        // would drop that one.
        if (current?.get() === this) {
            current = null
        }
    }

    private fun handleIntent(intent: Intent?) {
        if (intent == null) return
        // Extras are handled in a fixed order, and the last selectTab wins. For example, an intent
        // with "moment" and "tab_index" 1 ends on the 发现 tab.
        intent.getStringExtra("source")?.let { source = it }
        intent.getParcelableExtra<Moment>("moment")?.let {
            moment = it
            selectTab(TAB_HOME)
        }
        // chatListId is stored and the group info is loaded even when selectTab sends the user to
        // sign-in instead.
        intent.getStringExtra("id")?.let {
            chatListId = it
            selectTab(TAB_MESSAGE)
            groupViewModel.loadGroupInfo(it)
        }
        if (intent.hasExtra("tab_index")) {
            // If the value cannot be read as an Int, getIntExtra falls back to the current tab.
            selectTab(intent.getIntExtra("tab_index", currentTab))
        }
        intent.getParcelableExtra<Navigation>("navigation")?.let { navigation ->
            // NOTICE opens this screen itself: its page is the 消息 tab.
            if (navigation.toPage?.uppercase(Locale.getDefault()) == "NOTICE") {
                selectTab(TAB_MESSAGE)
            } else {
                NavigationRouter.navigate(this, navigation)
            }
        }
        intent.getStringExtra("g")?.let { navigationKey ->
            navigationViewModel.loadNavigationSuite(navigationKey)
        }
    }

    /**
     * 显示第 index 个tab：它的容器可见、标签选中；页面在第一次显示时加入容器。
     * 消息和我的是登录用户的页面：未登录时去登录，tab 不变。
     */
    fun selectTab(index: Int) {
        // Out-of-range indexes, for example from a bad "tab_index" extra, are ignored.
        if (index !in containerIds.indices) return
        // A null user id is passed to isValidLogin as it is.
        if ((index == TAB_MESSAGE || index == TAB_ME) && !SimulDataPrefs.isValidLogin(LoginAccountPrefs.user?.id)) {
            startActivity(Intent(this, SignInActivity::class.java))
            return
        }
        currentTab = index
        for (i in containerIds.indices) {
            findViewById<FrameLayout>(containerIds[i]).visibility =
                if (i == index) View.VISIBLE else View.GONE
            // isSelected drives the selected look of the tab label.
            findViewById<TextView>(tabIds[i]).isSelected = i == index
        }
        val tag = "tab_$index"
        // Each tab is built only once; later selections just toggle visibility, so the page keeps
        // its state.
        if (supportFragmentManager.findFragmentByTag(tag) == null) {
            createTabFragment(index)?.let {
                supportFragmentManager.beginTransaction()
                    .add(containerIds[index], it, tag)
                    .commitNowAllowingStateLoss()
            }
        }
    }
}
