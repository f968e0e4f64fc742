/*
 * Edits a Barea's title and introduction and saves them through
 * ProfileViewModel.updateIntroduction. onCreate pre-fills two EmojiEditText fields from the
 * Parcelable "b_area" extra and keeps a live character counter beside each one. The toolbar's edit
 * item sends both texts only when neither is empty. userViewModel is lateinit and is assigned only
 * in getViewModelList, so that override must run before the edit item is tapped. Its observers
 * show a success toast and close the screen, or show each error as a toast.
 */
package com.fenlatro.simul.view.main.profile

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiEditText
import androidx.lifecycle.Observer
import app.common.arch.mvvm.ApiException
import app.core.viewmodel.EventViewModel
import app.util.ToastUtils
import app.viewmodel.ProfileViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.Barea

class BAreaSetActivity: BaseActivity() {
    private lateinit var userViewModel: ProfileViewModel
    /**
     * Stays null when the "b_area" extra is absent; the safe calls below then pass null to
     * setText, so both fields start empty.
     */
    private var barea: Barea? = null

    @Override
    override fun getViewModelList(): MutableList<EventViewModel> {
        val viewModels = ArrayList<EventViewModel>()
        userViewModel = obtainViewModel(ProfileViewModel::class.java)
        viewModels.add(userViewModel)
        // Any emission counts as success, whatever its value, and ends the screen after the toast.
        userViewModel.getUpdateResult().observe(this) {
            ToastUtils.showToast("更新b端专区信息成功！")
            finish()
        }
        // Errors go to a single stateless object, so no reference to this activity is captured.
        userViewModel.getErrors().observe(this, BAreaErrorObserver)

        return viewModels
    }

    @Override
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_b_area_set)
        // The key must match the one the launching code used, or barea stays null.
        barea = intent.getParcelableExtra("b_area")
        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        toolbar.setTitle("管理专区")
        toolbar.setNavigationOnClickListener {
            finish();
        }
        toolbar.inflateMenu(R.menu.profile_menu)
        toolbar.setOnMenuItemClickListener { item ->
            when(item.itemId) {
                R.id.edit_menu -> {
                    val contributeTitle = findViewById<EmojiEditText>(R.id.title_edit)
                    // The title is checked first and the introduction second; either one empty
                    // gives the same toast saying the fields cannot be empty, and nothing is sent.
                    if (!TextUtils.isEmpty(contributeTitle.text)) {
                        val contributeIntro = findViewById<EmojiEditText>(R.id.introduction_edit)
                        if (!TextUtils.isEmpty(contributeIntro.text)) {
                            userViewModel.updateIntroduction(contributeTitle.getText().toString(), contributeIntro.getText().toString())
                        } else {
                            ToastUtils.showToast("不能为空")
                        }
                    } else {
                        ToastUtils.showToast("不能为空")
                    }
                }
            }
            // Returns false, so the toolbar is told the click was not handled even when an update
            // was sent.
            false
        }
        val titleEdit = findViewById<EmojiEditText>(R.id.title_edit)  // 编辑者专区名
        titleEdit.setText(barea?.title)
        titleEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (TextUtils.isEmpty(s)) {
                    val limitText = findViewById<TextView>(R.id.title_limit_text)
                    limitText.text = "0/15" // 字数计数
                } else {
                    val limitText = findViewById<TextView>(R.id.title_limit_text)
                    // Counts UTF-16 chars, so typing "hello" shows "5/15", and an emoji outside
                    // the BMP adds 2.
                    limitText.text = s!!.length.toString() + "/15" // 字数计数
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
        })

        val introductionEdit = findViewById<EmojiEditText>(R.id.introduction_edit) // 编辑者专区简介
        introductionEdit.setText(barea?.introduction)
        introductionEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (TextUtils.isEmpty(s)) {
                    val limitText = findViewById<TextView>(R.id.introduction_limit_text)
                    limitText.text = "0/40" // 字数计数
                } else {
                    val limitText = findViewById<TextView>(R.id.introduction_limit_text)
                    // Same rule as the title counter but out of 40, e.g. 12 chars shows "12/40".
                    limitText.text = s!!.length.toString() + "/40" // 字数计数
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
        })
    }

    private object BAreaErrorObserver: Observer<ApiException> {
        @Override
        override fun onChanged(t: ApiException?) {
            // t!! throws if the LiveData ever emits null; a null message is shown as the text
            // "null".
            ToastUtils.showToast(t!!.message.toString())
        }
    }
}
