/*
 * Lets the user pick a short signal from a list of options loaded by ProfileViewModel, or type a
 * custom one, and shows a quoted preview under their avatar and nickname. The flow matches the
 * profession screen. onCreate reads the current signal from the intent and requests the options,
 * and getViewModel's options observer builds one RadioButton per option and restores that signal.
 * The radio group, the text watchers, the reset link and updateSignalText share the signal field.
 * On a successful update the screen returns the saved text to its caller with RESULT_OK.
 */
package com.fenlatro.simul.view.main.profile

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioButton
import androidx.lifecycle.Observer
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.orhanobut.logger.Logger
import com.squareup.picasso.Picasso
import app.common.arch.mvvm.ApiException
import app.core.viewmodel.EventViewModel
import app.storage.LoginAccountPrefs
import app.util.ChineseLengthFilter
import app.util.DimenUtils
import app.util.ToastUtils
import app.util.buildThumbnailUrl
import app.viewmodel.ProfileViewModel
import kotlinx.android.synthetic.main.activity_signal.*

class SignalActivity : BaseActivity() {

    // Keeps the order in which the options arrived; each button's id is its position here, so
    // signals[checkedId] gives the chosen text.
    private val signals = mutableListOf<String>()
    // Holds the current signal: the intent extra, a list entry or the typed text. It becomes an
    // empty string when the field is cleared or the reset link is tapped.
    var signal: String? = null
    lateinit var userViewModel: ProfileViewModel

    override fun getViewModel(): EventViewModel? {
        userViewModel = obtainViewModel(ProfileViewModel::class.java)
        userViewModel.fieldNames.observe(this, {
            if (it.isNullOrEmpty()) {
                radio_group.visibility = View.GONE
            } else {
                radio_group.visibility = View.VISIBLE
                signals.addAll(it)
                // Example: options [A, B] with signal B give buttons with ids 0 and 1, and only id
                // 1 is checked.
                signals.forEachIndexed { index, option ->
                    val radioButton = LayoutInflater.from(this)
                        .inflate(R.layout.item_radio_button, null) as RadioButton
                    radioButton.width = DimenUtils.screenWidth()
                    radioButton.height = DimenUtils.dp2px(50)
                    radioButton.id = index
                    radioButton.text = option
                    if (signal != null) {
                        radioButton.isChecked = signal == option
                    }
                    radio_group.addView(radioButton)
                }
                // A blank signal selects the custom entry. A listed one checks its button. Any
                // other text is put into the field as custom input.
                if (signal.isNullOrBlank()) {
                    custom_radio.isChecked = true
                } else {
                    if (signals.contains(signal)) {
                        val index = signals.indexOf(signal)
                        radio_group.check(index)
                    } else {
                        custom_radio.isChecked = true
                        edit_text.setText(signal)
                    }

                }
            }
        })

        userViewModel.updateResult.observe(this, {
            // Non-empty field text takes priority over signal. Picking a preset clears the field,
            // so signal is used for presets, and after a reset the caller receives an empty
            // string.
            if (TextUtils.isEmpty(edit_text.text)){
                intent.putExtra("signal",signal)
            }else {
                intent.putExtra("signal",edit_text.text.toString())
            }
            setResult(Activity.RESULT_OK, intent)
            finish()
        })

        userViewModel.errors.observe(this, ErrorObserver)
        return userViewModel
    }

    private object ErrorObserver : Observer<ApiException> {
        override fun onChanged(t: ApiException) {
            ToastUtils.showToast(t.message.toString())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signal)
        tool_bar.title = "发个信号"
        tool_bar.setNavigationOnClickListener {
            finish()
        }
        tool_bar.inflateMenu(R.menu.confirm)
        tool_bar.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.ok -> {
                    // Blank covers both no choice and an emptied custom field, so no update is
                    // sent.
                    if (signal.isNullOrBlank()){
                        ToastUtils.showToast("信号内容不能为空")
                    }else {
                        userViewModel.updateProfile(sign = signal)
                    }

                }
            }
            true
        }

        val userInfo = LoginAccountPrefs.getUser()
        // Builds a "WxH" thumbnail size from 40dp converted to pixels. It is passed as both the
        // width and the height to get a square image.
        val size40 = "${DimenUtils.dp2px(40)}x${DimenUtils.dp2px(40)}"
        Picasso.get().load(userInfo?.avatarUrl()!!.buildThumbnailUrl(size40, size40)).into(avatar_image)
        nickname_text.text = userInfo?.nickname
        // The value is read before the options are requested so the options observer can restore
        // it. It is shown at once in the preview.
        signal = intent.getStringExtra("signal")
        updateSignalText()

        // The custom signal is limited to 20 units as counted by ChineseLengthFilter. The
        // profession screen allows 30.
        edit_text.filters = arrayOf(ChineseLengthFilter(20))
        edit_text.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(editable: Editable?) {
                // Typing makes the text the current signal and refreshes the preview. Clearing the
                // field sets an empty string, which hides the preview.
                signal = when (TextUtils.isEmpty(editable)) {
                    true -> {
                        ""
                    }
                    false -> {
                        editable.toString()
                    }
                }
                updateSignalText()
            }
        })

        custom_radio.setOnClickListener {
            radio_group.clearCheck()
        }
        radio_group.setOnCheckedChangeListener { group, checkedId ->
            Logger.d(checkedId)
            // Clearing the field runs both watchers and empties signal. The chosen option is
            // assigned afterwards so it survives.
            edit_text.setText("")
            // clearCheck reports -1, for example when the custom entry is tapped. The preview then
            // hides because signal was just emptied.
            if (checkedId != -1) {
                custom_radio.isChecked = false
                signal = signals[checkedId]
                Logger.d(signal)
            } else {
                custom_radio.isChecked = true
            }
            updateSignalText()
        }

        edit_text.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(editable: Editable?) {
                when (TextUtils.isEmpty(editable)) {
                    true -> {

                    }
                    false -> {
                        sign_text.text = editable.toString()
                    }
                }
            }
        })
        // Requests the options under the SIGN key, and the options observer in getViewModel fills
        // the group when they arrive.
        userViewModel.loadFieldNames("SIGN")


        // Clears the saved signal
        reset_text.setOnClickListener {
            // signal is cleared and the preview hidden before the request, so the screen already
            // shows no signal while the update is in flight.
            signal = ""
            updateSignalText()
            userViewModel.updateProfile(sign = "")
        }
    }


    // Shows the current signal in quotes, or hides the preview when it is blank
    private fun updateSignalText(){
        // Example: signal hi shows “hi”. A null, empty or whitespace-only signal hides the
        // preview.
        if (signal.isNullOrBlank()){
            sign_text.visibility = View.GONE
        }else {
            sign_text.visibility = View.VISIBLE
            sign_text.text = "“$signal”"
        }
    }
}
