/*
 * Lets the user change a nickname and save it through ProfileViewModel. onCreate sets up the
 * toolbar with back and OK actions, limits the input field, keeps a length counter and pre-fills
 * the field from the "nickname" intent extra. getViewModel wires the update result to close the
 * screen and sends errors to a toast. The OK action reads userViewModel, so getViewModel must have
 * assigned it before the menu is tapped.
 */
package com.fenlatro.simul.view.main.profile

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import app.common.arch.mvvm.ApiException
import app.core.viewmodel.EventViewModel
import app.util.ChineseCharCounter
import app.util.ChineseLengthFilter
import app.util.ToastUtils
import app.viewmodel.ProfileViewModel
import com.google.android.material.textfield.TextInputEditText
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity

class NicknameActivity : BaseActivity() {

    private lateinit var userViewModel: ProfileViewModel

    override fun getViewModel(): EventViewModel? {
        userViewModel = obtainViewModel(ProfileViewModel::class.java)
        // Any emitted update result closes the screen, whatever its value.
        userViewModel.updateResult.observe(this, Observer {
            // 更新结果
            finish()
        })
        userViewModel.errors.observe(this, ErrorMessageObserver)
        return userViewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nickname)
        findViewById<Toolbar>(R.id.tool_bar).title = "换个昵称"
        findViewById<Toolbar>(R.id.tool_bar).setNavigationOnClickListener {
            finish()
        }
        findViewById<Toolbar>(R.id.tool_bar).inflateMenu(R.menu.menu_ok)
        findViewById<Toolbar>(R.id.tool_bar).setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.menu_ok -> {
                    // Empty or whitespace-only text is rejected. Otherwise the full text,
                    // including any surrounding spaces, is sent.
                    if (findViewById<TextInputEditText>(R.id.nickname_edit).text?.trim().isNullOrBlank()) {
                        ToastUtils.showToast("昵称不能为空")
                    } else {
                        userViewModel.updateProfile(
                            findViewById<TextInputEditText>(R.id.nickname_edit).text.toString()
                        )
                    }
                }
            }
            // Returning true marks every menu click as handled, not only menu_ok.
            true
        }
        findViewById<TextInputEditText>(R.id.nickname_edit).apply {
            filters = arrayOf(ChineseLengthFilter(20))
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    // Do nothing
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Do nothing
                }

                override fun afterTextChanged(s: Editable?) {
                    // Cleared or blank text returns here, so font_limit_text keeps showing its
                    // last count.
                    if (s.isNullOrBlank()) return
                    val currentLength = ChineseCharCounter.weightedLength(s.toString())
                    // For example, a weightedLength of 12 shows "12/20", while 21 shows the toast
                    // and leaves the counter unchanged.
                    if (currentLength > 20) {
                        ToastUtils.showToast("昵称不能超过20个字哦～")
                    } else {
                        this@NicknameActivity.findViewById<TextView>(R.id.font_limit_text).text = "$currentLength/20"
                    }
                }
            })
        }
        val currentNickName = intent.getStringExtra("nickname")
        // The extra is used only if it has non-whitespace content, and it is set untrimmed.
        if (!currentNickName?.trim().isNullOrBlank()) {
            findViewById<TextInputEditText>(R.id.nickname_edit).setText(currentNickName)
        }
    }

    private object ErrorMessageObserver: Observer<ApiException> {
        override fun onChanged(value: ApiException) {
            // A null message is shown as the text "null", because toString is called on the
            // nullable value.
            ToastUtils.showToast(value.message.toString())
        }
    }

}
