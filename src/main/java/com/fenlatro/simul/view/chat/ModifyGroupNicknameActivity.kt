/*
 * Lets the user change their nickname in a group and returns the new value to the caller. initView
 * fills the field from the group config, toggles a clear button as the text changes, and on the
 * save menu item rejects empty input or sends the text through GroupViewModel. When lastMsg fires,
 * the nickname captured at save time goes back in the result intent with RESULT_OK and the screen
 * closes. Errors are shown by a shared observer as the error code and message.
 */
package com.fenlatro.simul.view.chat

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import app.common.arch.mvvm.ApiException
import app.core.viewmodel.EventViewModel
import app.util.ToastUtils
import app.viewmodel.GroupViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.GroupInfo
import com.fenlatro.simul.model.Msg

class ModifyGroupNicknameActivity : BaseActivity()  {

    private val groupInfo by lazy { intent.getParcelableExtra<GroupInfo>("group_info") }
    private lateinit var chatViewModel: GroupViewModel
    /**
     * Set when save is pressed and read by the success observer; it keeps the returned value equal
     * to what was sent even if the field changes meanwhile.
     */
    private var sentNickname: String? = null

    override fun getViewModel(): EventViewModel {
        chatViewModel = obtainViewModel(GroupViewModel::class.java)


        // 为ViewModel对象设置正常请求回调
        chatViewModel.lastMsg.observe(this, Observer<Msg> { s ->
            ToastUtils.showToast("修改成功")
            // The launching intent is reused as the result data, so its existing extras, such as
            // group_info, go back to the caller with the nickname.
            val i = intent
            // Returns the text that was sent with the request, not the field's current text.
            i.putExtra("nickname", sentNickname ?: findViewById<EditText>(R.id.editText).text.toString())
            setResult(Activity.RESULT_OK, i)
            finish()
        })

        // 为ViewModel对象设置请求失败回调
        chatViewModel.error.observe(this, GroupErrorObserver.instance)

        return chatViewModel
    }


    fun initView() {
        val tb = findViewById<Toolbar>(R.id.tool_bar)
        tb.title = "修改群昵称"
        tb.setNavigationOnClickListener { finish() }
        tb.inflateMenu(R.menu.modify_menu)
        tb.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.save) {
                // Only a zero-length field is rejected; whitespace-only text passes and is sent.
                if (TextUtils.isEmpty(findViewById<EditText>(R.id.editText).text)) {
                    ToastUtils.showToast("昵称不能为空")
                } else {
                    sentNickname = findViewById<EditText>(R.id.editText).text.toString()
                    chatViewModel.setNickname(groupInfo!!.group!!.id!!, sentNickname!!)
                }
            }
            // Returning true marks every menu click as handled, including items other than save.
            true
        }
        val editText = findViewById<EditText>(R.id.editText)
        // The watcher is added after this call, so filling the field here does not run
        // afterTextChanged; the clear button's first visibility comes from the layout.
        editText.setText(groupInfo!!.config!!.myGroupNickName)
        editText.requestFocus()
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (TextUtils.isEmpty(s.toString())) {
                    findViewById<ImageView>(R.id.cleanImage).visibility = View.INVISIBLE
                } else {
                    findViewById<ImageView>(R.id.cleanImage).visibility = View.VISIBLE
                }
            }
        })
        findViewById<ImageView>(R.id.cleanImage).setOnClickListener {
            // Clearing the text already fires the watcher, which hides the button; the next line
            // sets the same state directly.
            editText.setText("")
            findViewById<ImageView>(R.id.cleanImage).visibility = View.INVISIBLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_modify_group)
        initView()
    }
    /**
     * Stateless, so one shared instance serves as the error observer; each failure shows as a
     * toast of "code : message".
     */
    internal class GroupErrorObserver : Observer<ApiException> {
        override fun onChanged(t: ApiException) { // 请求失败，显示错误提示
            ToastUtils.showToast("${t.code} : ${t.message}")
        }

        companion object {
            val instance = GroupErrorObserver()
        }
    }
}
