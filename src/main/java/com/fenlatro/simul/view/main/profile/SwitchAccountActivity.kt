/*
 * Lists the stored login accounts and switches to the one the user taps. onCreate loads the users
 * stored under "login_account" into a UserAdapter, whose click listener is accountSwitchListener.
 * Tapping a user whose stored value under its id is blank opens sign-in. Otherwise the cached
 * per-account keys are removed, the tapped user is made current, the chat and push sessions are
 * stopped, and MainActivity is started. The "more" entry always opens sign-in.
 */
package com.fenlatro.simul.view.main.profile

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.storage.SimulDataPrefs
import app.storage.LoginAccountPrefs
import app.ui.adapter.user.UserAdapter
import app.util.ToastUtils
import cn.jpush.android.api.JPushInterface
import com.fenlatro.simul.R
import com.fenlatro.simul.SimulApp
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.User
import com.fenlatro.simul.view.main.MainActivity
import com.fenlatro.simul.view.signin.SignInActivity
import androidx.recyclerview.widget.DividerItemDecoration
import com.orhanobut.logger.Logger
import io.rong.imkit.RongIM
import kotlinx.android.synthetic.main.activity_switch_account.*
import androidx.core.content.ContextCompat

class SwitchAccountActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_switch_account)
        tool_bar.title = "切换登录"
        tool_bar.setNavigationOnClickListener { finish() }
        val recycler_view = findViewById<RecyclerView>(R.id.recycler_view)
        recycler_view.layoutManager = LinearLayoutManager(getContext())
        val adapter = UserAdapter(getContext(), accountSwitchListener)
        recycler_view.adapter = adapter
        val divider = DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL)
        divider.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.divider_8dp_white)!!)
        recycler_view.addItemDecoration(divider)
        adapter.setUsers(LoginAccountPrefs.getUsers("login_account"))
    }

    /**
     * This is a property initialised when the activity is constructed, so it already exists when
     * onCreate passes it to the adapter.
     */
    private val accountSwitchListener = object : UserAdapter.OnUserItemClickListener {
        override fun onItemClick(position: Int,user: User) {//用户切换
            Logger.d(user)
            // The value stored under the user's id decides the branch. A blank value, including
            // one that is only whitespace, sends the user to sign in again instead of switching.
            if (LoginAccountPrefs.getString(user.id!!).isBlank()) {
                ToastUtils.showToast("请重新登录")
                startActivity(Intent(getContext(), SignInActivity::class.java))
            } else {
                // These keys are removed before the new user is set, so screens opened afterwards
                // do not read the previous account's search history, unread counts or alias flag.
                SimulDataPrefs.remove("search_history", "notice_unread_count",
                    "message_unread_count", "is_alias_set") //清除缓存的数据
                LoginAccountPrefs.setUser(user)
                // The stored user and the "current_login" id are both written before MainActivity
                // starts.
                LoginAccountPrefs.put("current_login", user.id!!)
                RongIM.getInstance().logout()//融云的注销
                // Push is stopped and its alias deleted using the application instance rather than
                // this activity, so the calls do not depend on this screen's lifetime.
                JPushInterface.stopPush(SimulApp.getInstance())
                JPushInterface.deleteAlias(SimulApp.getInstance(), 8002)
                ToastUtils.showToast("切换成功")
                // No flags are set and this activity is not finished, so it stays on the back
                // stack below MainActivity.
                startActivity(Intent(getContext(), MainActivity::class.java))
            }
        }

        override fun onMoreClick() {
            // Adding an account goes through the same sign-in screen as an account with a blank
            // stored value.
            startActivity(Intent(getContext(), SignInActivity::class.java))
        }
    }
}
