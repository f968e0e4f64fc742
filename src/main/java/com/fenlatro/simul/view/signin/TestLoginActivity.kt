/*
 * Logs in with an area code and phone number from the launching intent plus a typed value, sending
 * all three to LoginViewModel.loginByPhone. It follows the same path as the verification code
 * screen: the loginData observer in getViewModel stores the user, the token and the reordered
 * account list in LoginAccountPrefs, then opens the bind, tag or main screen and finishes. Unlike
 * that screen, it shows no number tip and accepts any non-null token. A FinishPageEvent from the
 * EventBus also closes it.
 */
package com.fenlatro.simul.view.signin

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import androidx.lifecycle.Observer
import app.event.FinishPageEvent
import app.storage.LoginAccountPrefs
import app.core.viewmodel.EventViewModel
import app.util.ToastUtils
import app.viewmodel.LoginViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.LoginData
import com.fenlatro.simul.view.main.MainActivity
import kotlinx.android.synthetic.main.activity_test_login.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Locale

class TestLoginActivity : BaseActivity() {

    /**
     * Both are read once in onCreate and resent unchanged with each login attempt.
     */
    lateinit var areaCode: String
    lateinit var mobile: String

    /**
     * This is set in getViewModel, and the submit handler relies on that having happened first.
     */
    lateinit var accountViewModel: LoginViewModel

    override fun getViewModel(): EventViewModel {
        accountViewModel = obtainViewModel(LoginViewModel::class.java)
        accountViewModel.loginData.observe(this, object : Observer<LoginData> {
            override fun onChanged(t: LoginData) {
                if (t.user != null) {
                    LoginAccountPrefs.setUser(t.user)
                    // Only a null token is turned away here, so an empty string still passes and
                    // is saved as the user's token.
                    if (t.token != null) {
                        // The user's id must be non-null, or these !! calls throw before anything
                        // is saved.
                        LoginAccountPrefs.put(t.user?.id!!, t.token!!)
                        LoginAccountPrefs.put("current_login", t.user?.id!!)
                        val users = LoginAccountPrefs.getUsers("login_account")
                        // Move the account to the front of the saved list
                        if (users.contains(t.user)) {
                            // For example, [A, B] stays [A, B] when A logs in again, and becomes
                            // [C, A, B] when a new user C logs in.
                            users.remove(t.user)
                        }
                        users.add(0, t.user!!)

                        LoginAccountPrefs.putUsers("login_account", users)
                        // A bind action skips tag selection and the main screen. The type is
                        // upper-cased first, so "bindwx" and "BINDWX" both match; any other type,
                        // or no action, goes on to tag selection or the main screen.
                        when (t.action?.type?.toUpperCase(Locale.ROOT)) {
                            "BINDWX" -> {
                                startActivity(Intent(getContext(), BindWXActivity::class.java).putExtra("action", t.action))
                            }
                            else -> {
                                if (TextUtils.isEmpty(t.user?.tags)) {
                                    startActivity(Intent(this@TestLoginActivity, SelectTagActivity::class.java))
                                } else {
                                    startActivity(Intent(this@TestLoginActivity, MainActivity::class.java))
                                }
                            }
                        }

                        // Finishing after starting the next screen keeps back navigation from
                        // returning here.
                        finish()
                    } else {
                        ToastUtils.showToast("登录接口没有返回token")
                    }
                } else {
                    ToastUtils.showToast("登录接口没有返回用户信息")
                }
            }
        })

        // Errors only show a toast, and the page stays open so the user can submit again.
        accountViewModel.error.observe(this, Observer {
            ToastUtils.showToast(it.message.toString())
        })

        return accountViewModel
    }

    /**
     * Any posted FinishPageEvent closes this page on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun finishPageEvent(event: FinishPageEvent) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_test_login)

        // This registration works because of the @Subscribe method above, and it must be undone in
        // onDestroy.
        EventBus.getDefault().register(this)

        // A missing extra makes the !! throw during onCreate.
        areaCode = intent.getStringExtra("area_code")!!
        mobile = intent.getStringExtra("mobile")!!

        back_arrow.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {

            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                // This fires only after an edit, so the button's clickability before typing comes
                // from the layout, and the click handler checks again.
                submit_button.isClickable = !TextUtils.isEmpty(charSequence)
            }

        })

        submit_button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (TextUtils.isEmpty(editText.text)) {
                    ToastUtils.showToast("密码不能为空")
                } else {
                    // The typed text goes in as the third argument, the position the verification
                    // screen uses for its code, and the observers in getViewModel handle the
                    // reply.
                    accountViewModel.loginByPhone(areaCode, mobile, editText.text.toString(), 0, null)
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the onCreate registration so no further events reach this finished activity.
        EventBus.getDefault().unregister(this)
    }
}
