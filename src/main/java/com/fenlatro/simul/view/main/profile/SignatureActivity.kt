/*
 * Lets the user edit a profile signature. onCreate fills the text field from the "signature"
 * intent extra and wires up the toolbar, and the save menu item sends the field's text to
 * ProfileViewModel.updateProfile. getViewModel creates that view model and observes two things on
 * it: updateResult, which closes the screen, and errors, which are shown as toasts. userViewModel
 * is lateinit and is assigned only in getViewModel, so a save click before that call would throw.
 */
package com.fenlatro.simul.view.main.profile

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import app.common.arch.mvvm.ApiException
import app.core.viewmodel.EventViewModel
import app.util.ChineseLengthFilter
import app.util.ToastUtils
import app.viewmodel.ProfileViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import androidx.lifecycle.Observer
import kotlinx.android.synthetic.main.activity_edit_signature.*

@Suppress("DEPRECATION")
class SignatureActivity : BaseActivity() {

    private lateinit var userViewModel: ProfileViewModel

    override fun getViewModel(): EventViewModel? {
        userViewModel = obtainViewModel(ProfileViewModel::class.java)
        // Any emission of updateResult finishes the activity, whatever value it carries.
        userViewModel.updateResult.observe(this, {
            finish()
        })
        userViewModel.errors.observe(this, SignatureErrorObserver)
        return userViewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_signature)
        tool_bar.title = "换个签名"
        tool_bar.setNavigationOnClickListener {
            finish()
        }
        tool_bar.inflateMenu(R.menu.profile)
        // Every menu click returns true and so is consumed, but only the savekef item starts an
        // update.
        tool_bar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.savekef) {
                userViewModel.updateProfile(signature = signature_edit.text.toString()) //更新用户签名
            }
            true
        }

        val signature = intent.getStringExtra("signature")
        // A null or whitespace-only extra leaves the field as the layout set it. A value such as "
        // hi " passes the check and is set untrimmed.
        if (!signature?.trim().isNullOrBlank()) {
            signature_edit.setText(signature)
        }
        // Assigning the array replaces any input filters the layout set, leaving
        // ChineseLengthFilter with the value 160 as the only filter.
        signature_edit.filters = arrayOf(ChineseLengthFilter(80 * 2))
        signature_edit.addTextChangedListener(EmptyTextWatcher())
    }

    private object SignatureErrorObserver : Observer<ApiException> {
        override fun onChanged(exception: ApiException) {
            // Kotlin's toString on a null message yields the text "null", so an exception without
            // a message still shows a toast.
            ToastUtils.showToast(exception.message.toString())
        }
    }

    private class EmptyTextWatcher : TextWatcher {
        override fun afterTextChanged(s: Editable?) {}
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }
}
