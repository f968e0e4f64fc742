/*
 * onCreate sets the layout and runs initView, which fills the field from the group_info extra and
 * wires the toolbar; getViewModel obtains GroupViewModel and sets its success and error observers.
 * Save rejects empty text, otherwise stores it in sentAnnouncement and calls setAnnouncement; the
 * next lastMsg value shows a toast, puts that text in the result and finishes.
 */
package com.fenlatro.simul.view.chat

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import app.core.viewmodel.EventViewModel
import app.util.ToastUtils
import app.viewmodel.GroupViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.GroupInfo
import com.fenlatro.simul.model.Msg

/**
 * Edits the group announcement (admins only, opened from SettingGroupChatActivity with request code
 * 0x101). On success the new text goes back as the "announcement" result extra.
 */
class ModifyGroupNoticeActivity : BaseActivity() {

    /**
     * Saving dereferences group.id with !!, so this screen needs a group_info extra that carries a
     * group id.
     */
    private val groupInfo by lazy { intent.getParcelableExtra<GroupInfo>("group_info") }
    private lateinit var chatViewModel: GroupViewModel
    private var sentAnnouncement: String? = null

    override fun getViewModel(): EventViewModel {
        chatViewModel = obtainViewModel(GroupViewModel::class.java)

        chatViewModel.lastMsg.observe(this, Observer<Msg> {
            ToastUtils.showToast("修改成功")
            // The launching intent is reused as the result, so its group_info extra goes back
            // along with the announcement.
            val i = intent
            // Returns the text that was sent with the request, not the field's current text.
            i.putExtra("announcement", sentAnnouncement ?: findViewById<EditText>(R.id.editText).text.toString())
            setResult(Activity.RESULT_OK, i)
            finish()
        })

        // Errors go to the observer shared with ModifyGroupNicknameActivity.
        chatViewModel.error.observe(this, ModifyGroupNicknameActivity.GroupErrorObserver.instance)

        return chatViewModel
    }

    fun initView() {
        val tb = findViewById<Toolbar>(R.id.tool_bar)
        tb.title = "修改群公告"
        tb.setNavigationOnClickListener { finish() }
        tb.inflateMenu(R.menu.modify_menu)
        tb.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.save) {
                // Only empty text is refused; whitespace-only text passes and is sent.
                if (TextUtils.isEmpty(findViewById<EditText>(R.id.editText).text)) {
                    ToastUtils.showToast("公告不能为空")
                } else {
                    sentAnnouncement = findViewById<EditText>(R.id.editText).text.toString()
                    chatViewModel.setAnnouncement(groupInfo!!.group!!.id!!, sentAnnouncement!!)
                }
            }
            true
        }
        val editText = findViewById<EditText>(R.id.editText)
        editText.setText(groupInfo?.announcement?.text)
        editText.requestFocus()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_modify_group_notice)
        initView()
    }
}
