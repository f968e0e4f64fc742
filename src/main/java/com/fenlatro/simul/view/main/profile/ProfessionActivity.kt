/*
 * Lets the user pick a profession from a list of options loaded by ProfileViewModel, or type a
 * custom one, and then saves it. onCreate reads the current value from the intent and requests the
 * options. getViewModel's options observer then builds one RadioButton per option and restores
 * that value. selectedProfession is the state that the radio group, the text field and the confirm
 * button all read and write. A successful update closes the screen.
 */
package com.fenlatro.simul.view.main.profile

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioButton
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import app.common.arch.mvvm.ApiException
import app.core.viewmodel.EventViewModel
import app.util.ChineseLengthFilter
import app.util.DimenUtils
import app.util.ToastUtils
import app.viewmodel.ProfileViewModel
import com.orhanobut.logger.Logger
import androidx.lifecycle.Observer
import kotlinx.android.synthetic.main.activity_profession.*

class ProfessionActivity : BaseActivity() {

    // Keeps the order in which the options arrived; each button's id is its position here, so a
    // checked id indexes this list directly.
    private val professions = mutableListOf<String>()
    // Holds the current choice: the intent extra at first, then a list entry or the typed text,
    // and an empty string once the field is cleared.
    var selectedProfession: String? = null
    lateinit var userViewModel: ProfileViewModel

    override fun getViewModel(): EventViewModel? {
        userViewModel = obtainViewModel(ProfileViewModel::class.java)
        userViewModel.fieldNames.observe(this, {
            if (it.isNullOrEmpty()) {
                radio_group.visibility = View.GONE
            } else {
                radio_group.visibility = View.VISIBLE
                professions.addAll(it)
                // Example: options [A, B, C] with selectedProfession B give buttons with ids 0, 1
                // and 2, and only id 1 is checked.
                professions.forEachIndexed { index, profession ->
                    val radioButton = LayoutInflater.from(this)
                        .inflate(R.layout.item_radio_button, null) as RadioButton
                    radioButton.width = DimenUtils.screenWidth()
                    radioButton.height = DimenUtils.dp2px(50)
                    radioButton.id = index
                    radioButton.text = profession
                    if (selectedProfession != null){
                        radioButton.isChecked = selectedProfession == profession
                    }
                    radio_group.addView(radioButton)
                }
                // A blank value selects the custom entry. A listed value checks its button. Any
                // other value, say X with options [A, B], goes into the field as custom text.
                if (selectedProfession.isNullOrBlank()) {
                    custom_radio.isChecked = true
                } else {
                    if (professions.contains(selectedProfession)){
                        val index = professions.indexOf(selectedProfession)
                        radio_group.check(index)
                    }else {
                        custom_radio.isChecked = true
                        edit_text.setText(selectedProfession)
                    }
                }
            }
        })

        // Both the confirm button and the reset link end here on success.
        userViewModel.updateResult.observe(this, {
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
        setContentView(R.layout.activity_profession)
        tool_bar.title = "我的职业"
        tool_bar.setNavigationOnClickListener {
            finish()
        }
        tool_bar.inflateMenu(R.menu.confirm)
        tool_bar.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.ok -> {
                    // Blank covers both no choice and an emptied custom field, so nothing is sent
                    // in either case.
                    if (selectedProfession.isNullOrBlank()){
                        ToastUtils.showToast("职业信息不能为空")
                    }else {
                        userViewModel.updateProfile(profession = selectedProfession)
                    }
                }
            }
            true
        }

        // This is read before loadFieldNames is called, so the options observer sees the value to
        // restore.
        selectedProfession = intent.getStringExtra("profession")
        edit_text.filters = arrayOf(ChineseLengthFilter(30))
        edit_text.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(editable: Editable?) {
                selectedProfession = when (TextUtils.isEmpty(editable)) {
                    true -> {
                        ""
                    }
                    false -> {
                        editable.toString()
                    }
                }
            }
        })
        // userViewModel must already be assigned by getViewModel at this point.
        userViewModel.loadFieldNames("PROFESSION")

        custom_radio.setOnClickListener {
            radio_group.clearCheck()
        }
        radio_group.setOnCheckedChangeListener { group, checkedId ->
            Logger.d(checkedId)
            // Clearing the field runs the watcher, which empties selectedProfession. The list
            // value is assigned afterwards so it is not overwritten.
            edit_text.setText("")
            // clearCheck reports -1, for example when the custom entry is tapped. The choice then
            // stays empty until text is typed.
            if (checkedId != -1) {
                custom_radio.isChecked = false
                selectedProfession = professions[checkedId]
                Logger.d(selectedProfession)
            } else {
                custom_radio.isChecked = true
            }
        }

        // Clears the saved profession
        reset_text.setOnClickListener {
            userViewModel.updateProfile(profession = "")
        }
    }
}
