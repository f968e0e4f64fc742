/*
 * Lets the user enter a phone number with an area code, request an SMS verification code, and then
 * sign in by phone (with the token passed in the intent) or by SMS, depending on the uppercased
 * type of the Action passed in. getViewModel creates the LoginViewModel and attaches the message,
 * login and error observers; the click handlers set up in onCreate call into that same lateinit
 * view model, so it must be set before any click. A login result with a user and a token is saved
 * to LoginAccountPrefs, the user is moved to the front of the saved account list, and MainActivity
 * opens. A 60-second CountDownTimer keeps the send button disabled between code requests.
 */
package com.fenlatro.simul.view.signin

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.core.viewmodel.EventViewModel
import app.storage.LoginAccountPrefs
import app.util.ToastUtils
import app.viewmodel.LoginViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.Action
import com.fenlatro.simul.view.main.MainActivity
import kotlinx.android.synthetic.main.activity_bind_phone.*
import java.util.Locale

class BindPhoneActivity : BaseActivity() {

    private var action: Action? = null
    private var token :String? = null
    /**
     * Starts at "86" and is replaced by the dialog choice; the same value is sent with the code
     * request and with both login calls.
     */
    private var areaCode = "86"
    private lateinit var accountViewModel: LoginViewModel

    override fun getViewModel(): EventViewModel? {
        accountViewModel = obtainViewModel(LoginViewModel::class.java)
        accountViewModel.msg.observe(this, MessageObserver)
        // Only a result that has both a user and a non-empty token moves on; if either is missing,
        // a toast is shown and the user stays on this page.
        accountViewModel.loginData.observe(this) { data ->
            if (data.user != null) {
                LoginAccountPrefs.setUser(data.user)
                if (!TextUtils.isEmpty(data.token)) {
                    LoginAccountPrefs.put(data.user!!.id!!, data.token!!)
                    //更新当前登陆的用户id
                    LoginAccountPrefs.put("current_login", data.user!!.id!!)
                    // Any entry equal to this user is removed before the user is inserted at index
                    // 0, so the list has no duplicates and is ordered most recent first; for
                    // example, [B, A] becomes [A, B] when A logs in.
                    val users =
                        LoginAccountPrefs.getUsers("login_account")
                    if (users.contains(data.user)) {
                        users.remove(data.user)
                    }
                    users.add(0, data.user!!)
                    // 保存所有登陆过的账号的用户信息
                    LoginAccountPrefs.putUsers(
                        "login_account",
                        users
                    )
                    startActivity(Intent(this,
                        MainActivity::class.java))
                    // Finishing takes this page off the back stack once the main screen is
                    // started.
                    finish()
                } else {
                    ToastUtils.showToast("登录接口没有返回token")
                }
            } else {
                ToastUtils.showToast("登录接口没有返回用户信息")
            }
        }
        accountViewModel.error.observe(this, ErrorObserver)
        return accountViewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_phone)
        // Both values come from the launching intent; the token is used only by the REGIST branch
        // below.
        action = intent.getParcelableExtra<Action>("action")
        token = intent.getStringExtra("token")
        back_image.setOnClickListener {
            finish()
        }
        area_code_text.setOnClickListener {
            val array = resources.getStringArray(R.array.area_code_array)
            hideKeyboard()
            // 区号选择对话框
            val builder = AlertDialog.Builder(this).apply {
                setTitle("选择国家和地区代码")
                // The item index picks the area code; an index above 3 leaves areaCode unchanged
                // but still rewrites the label from it.
                setItems(array) { _, i ->
                    when (i) {
                        0 -> areaCode = "86"
                        1 -> areaCode = "852"
                        2 -> areaCode = "853"
                        3 -> areaCode = "886"
                    }
                    area_code_text.text = "+$areaCode"
                }
            }
            builder.show()
        }
        send_check_code.setOnClickListener {
            if (TextUtils.isEmpty(phone_edit.text)) {
                hideKeyboard()
                Toast.makeText(
                    this@BindPhoneActivity,
                    "手机号不能为空",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                accountViewModel.sendVerifyCode(
                    areaCode,
                    phone_edit.text.toString(),
                    action?.type!!
                )
                // The button is disabled right away so no second code can be requested until the
                // timer's onFinish enables it again after 60 seconds.
                send_check_code.text = "还剩60s"
                send_check_code.isEnabled = false
                countDownTimer.start()
            }
        }
        bind_phone.setOnClickListener {
            // 绑定手机号
            if (TextUtils.isEmpty(phone_edit.text) || TextUtils.isEmpty(verify_code_edit.text)) {
                hideKeyboard()
                Toast.makeText(
                    this@BindPhoneActivity,
                    "手机号验证码均不能为空",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                // Matching on the uppercased type means "regist" and "Regist" both take the REGIST
                // branch; a null action or any other type does nothing.
                when (action?.type?.uppercase(Locale.ROOT)) {
                    "REGIST" -> {
                        accountViewModel.loginByPhone(
                            areaCode,
                            phone_edit.text.toString(),
                            verify_code_edit.text.toString(),
                            0,
                            token
                        )
                    }
                    "BINDPHONE" -> {
                        accountViewModel.loginBySms(
                            areaCode,
                            phone_edit.text.toString(),
                            verify_code_edit.text.toString(),
                            0
                        )
                    }
                }
            }
        }
    }


    override fun onDestroy() {
        // Cancelling stops pending ticks from writing to the button after the activity is gone.
        countDownTimer.cancel()
        super.onDestroy()
    }

    /**
     * 定义倒计时类
     */
    private val countDownTimer = object : CountDownTimer(60000, 1000) {
        override fun onFinish() {
            send_check_code.text = "获取验证码"
            send_check_code.isEnabled = true
        }

        override fun onTick(millisUntilFinished: Long) {
            // Integer division truncates, so 59,400 ms left shows as 59 seconds.
            val time = (millisUntilFinished / 1000).toInt()
            send_check_code.text = "还剩${time}秒"
        }
    }
}
