/*
 * Completes a phone login by asking for the code sent to the area code and number passed in, then
 * handing it to LoginViewModel.loginByPhone. The result comes back through the loginData observer
 * set up in getViewModel. That observer saves the user, the token and the account list in
 * LoginAccountPrefs, then opens the next screen and closes this one. A FinishPageEvent posted on
 * the EventBus also closes the page.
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
import kotlinx.android.synthetic.main.activity_submit_verify_code.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SubmitVerifyCodeActivity : BaseActivity() {

    /**
     * Both are read from the launching intent in onCreate and reused for the tip text and every
     * login request.
     */
    lateinit var areaCode: String
    lateinit var mobile: String

    /**
     * This is assigned only in getViewModel, and the submit handler assumes that has already run.
     */
    lateinit var accountViewModel: LoginViewModel

    override fun getViewModel(): EventViewModel {
        accountViewModel = obtainViewModel(LoginViewModel::class.java)
        accountViewModel.loginData.observe(this, object : Observer<LoginData> {
            override fun onChanged(t: LoginData) {
                // A response without a user, or below without a non-empty token, stops here with a
                // toast and leaves the page open for another try.
                if (t.user != null) {
                    LoginAccountPrefs.setUser(t.user)
                    if (!TextUtils.isEmpty(t.token)) {
                        // The token is stored under the user's id, and that id under
                        // current_login; a null id makes the !! throw.
                        LoginAccountPrefs.put(t.user?.id!!, t.token!!)
                        LoginAccountPrefs.put("current_login", t.user?.id!!)
                        val users = LoginAccountPrefs.getUsers("login_account")
                        // Move the account to the front of the saved list
                        if (users.contains(t.user)) {
                            // contains and remove rely on the user type's equality. For example, a
                            // saved list [A, B, C] becomes [B, A, C] when B logs in.
                            users.remove(t.user)
                        }
                        users.add(0, t.user!!)

                        LoginAccountPrefs.putUsers("login_account", users)

                        // Only the exact type BINDWX goes to the bind screen, with the action
                        // attached. Otherwise, users without tags pick tags first and the rest go
                        // to the main screen.
                        when (t.action?.type) {
                            "BINDWX" -> {
                                startActivity(Intent(getContext(), BindWXActivity::class.java).putExtra("action", t.action))
                            }
                            else -> {
                                if (TextUtils.isEmpty(t.user?.tags)) {
                                    startActivity(Intent(this@SubmitVerifyCodeActivity, SelectTagActivity::class.java))
                                } else {
                                    startActivity(Intent(this@SubmitVerifyCodeActivity, MainActivity::class.java))
                                }
                            }
                        }

                        // Finishing after starting the next screen means back navigation does not
                        // return to code entry.
                        finish()
                    } else {
                        ToastUtils.showToast("登录接口没有返回token")
                    }
                } else {
                    ToastUtils.showToast("登录接口没有返回用户信息")
                }
            }
        })

        accountViewModel.error.observe(this, Observer {
            ToastUtils.showToast(it.message.toString())
        })

        return accountViewModel
    }

    /**
     * Lets another screen close this one by posting a FinishPageEvent, which is delivered on the
     * main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun finishPageEvent(event: FinishPageEvent) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_submit_verify_code)

        // EventBus accepts this registration because of the @Subscribe method above, and onDestroy
        // undoes it.
        EventBus.getDefault().register(this)

        // Both extras are required: if either is missing, the !! throws and the page fails to
        // open.
        areaCode = intent.getStringExtra("area_code")!!
        mobile = intent.getStringExtra("mobile")!!

        back_arrow.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        // Long numbers are shown with their middle digits masked
        if (mobile.length > 11) {
            // For example, the 13-digit number 1234567890123 is shown as 1234 **** 90123, while
            // numbers of 11 digits or fewer are shown whole.
            input_tips.text = "请输入+" + areaCode + " " + mobile.substring(0, 4) + " **** " + mobile.substring(8) + "收到的验证码"
        } else {
            input_tips.text = "请输入+" + areaCode + " " + mobile + " " + "收到的验证码"
        }

        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {

            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                // This runs only on edits, so the layout decides the button's state before any
                // typing, which is why the click handler checks for empty input again.
                submit_button.isClickable = !TextUtils.isEmpty(charSequence)
            }

        })

        submit_button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (TextUtils.isEmpty(editText.text)) {
                    ToastUtils.showToast("验证码不能为空")
                } else {
                    // The response arrives later through the loginData or error observer set up in
                    // getViewModel.
                    accountViewModel.loginByPhone(areaCode, mobile, editText.text.toString(), 0, null)
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in onCreate so the bus no longer holds this destroyed
        // activity.
        EventBus.getDefault().unregister(this)
    }
}
