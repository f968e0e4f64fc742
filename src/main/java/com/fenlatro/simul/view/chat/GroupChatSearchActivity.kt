/*
 * Searches the message history of one group chat. The base class obtains the view model through
 * getViewModel; its msgTags stream fills a tag cloud, and onCreate asks it to load those tags. A
 * tag tap or the keyboard's search action hides the cloud, shows the result list and runs a
 * RongIMClient group message search whose results feed MessageHistoryAdapter. Tapping a result
 * opens the sender's profile. The clear icon empties the query and the results and brings the tag
 * cloud back.
 */
package com.fenlatro.simul.view.chat

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import app.util.log.Logger2
import app.core.viewmodel.EventViewModel
import app.chat.conversation.MessageHistoryAdapter
import app.util.NavigationRouter
import app.viewmodel.GroupViewModel
import com.alibaba.fastjson.JSON
import com.fenlatro.simul.R
import com.fenlatro.simul.SimulApp
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.GroupInfo
import com.fenlatro.simul.model.MsgTag
import com.fenlatro.simul.rc.UserInfoExtra
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import com.zhy.view.flowlayout.TagFlowLayout
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import kotlinx.android.synthetic.main.activity_group_chat_search.*

class GroupChatSearchActivity : BaseActivity() {
	// Read lazily from the intent on first access. Later code unwraps group!!.id, so the intent
	// must carry a group_info that has a group.
	val groupInfo: GroupInfo? by lazy { intent.getParcelableExtra<GroupInfo>("group_info") }
	lateinit var chatViewModel: GroupViewModel
	var searchAdapter: MessageHistoryAdapter? = null
	// Besides creating the view model, this registers both observers before it is returned, so tag
	// updates and lastMsg toasts reach the screen as soon as they are emitted.
	override fun getViewModel(): EventViewModel? {
		chatViewModel = obtainViewModel(GroupViewModel::class.java)
		chatViewModel.msgTags.observe(this, object : Observer<List<MsgTag>> {
			override fun onChanged(tags: List<MsgTag>?) {
				// Every emission builds a new adapter, so the cloud always shows the latest list;
				// each tag becomes an inflated TextView that shows its name.
				msgTagListLayout.adapter = object : TagAdapter<MsgTag>(tags) {
					override fun getView(parent: FlowLayout, position: Int, msgTag: MsgTag): View {
						val tv = LayoutInflater.from(SimulApp.appContext).inflate(R.layout.msg_tag_text, msgTagListLayout, false) as TextView
						tv.text = msgTag.name
						return tv
					}
				}
				msgTagListLayout.setOnTagClickListener(object : TagFlowLayout.OnTagClickListener {
					override fun onTagClick(view: View, position: Int, parent: FlowLayout): Boolean {
						searchEdit.setText(tags!![position].name)
						searchResultRecyclverView.visibility = View.VISIBLE
						msgTagText.visibility = View.GONE
						msgTagListLayout.visibility = View.GONE
						// Searches this group's messages for the tapped tag's name. The callback
						// writes into searchAdapter, which is only set in initView.
						RongIMClient.getInstance().searchMessages(Conversation.ConversationType.GROUP, groupInfo!!.group!!.id, tags!![position].name, 0, 0, object : RongIMClient.ResultCallback<List<Message>> {
							override fun onSuccess(messages: List<Message>) {
								Logger2.log(messages)
								// Unlike the keyboard search, this does not clear the adapter
								// first, so results from earlier tag taps stay in the list.
								searchAdapter?.addMessages(messages)
							}

							override fun onError(errorCode: RongIMClient.ErrorCode) {
								Toast.makeText(this@GroupChatSearchActivity, errorCode.toString(), Toast.LENGTH_SHORT).show()
							}
						})
						// Returning true marks the tap as handled.
						return true
					}

				})
			}
		})
		// Each lastMsg value is shown as a toast by the shared MsgObserver.
		chatViewModel.lastMsg.observe(this, MsgObserver)
		return chatViewModel
	}

	fun initView() {
		cancelText.setOnClickListener { finish() }
		searchResultRecyclverView.layoutManager = LinearLayoutManager(this)
		searchAdapter = MessageHistoryAdapter(this, object : MessageHistoryAdapter.OnItemClickListener {

			// Results whose content has no userInfo are ignored. Otherwise the extra JSON is
			// parsed into UserInfoExtra, and a profile opens only if it contains a user.
			override fun onItemClick(position: Int, message: Message) {
				if (message.content?.userInfo != null) {
					val userInfoExtra = JSON.parseObject(message.content.userInfo.extra, UserInfoExtra::class.java)
					val user = userInfoExtra.user
					if (user != null)
						NavigationRouter.openProfile(this@GroupChatSearchActivity, user.type.toString(), user.id, user.entityId)
				}
			}

		})
		searchResultRecyclverView.adapter = searchAdapter
		searchEdit.addTextChangedListener(object : TextWatcher {
			override fun afterTextChanged(s: Editable) {
				when {
					// The clear icon shows only while the box holds text.
					TextUtils.isEmpty(s) -> closeSearchImage.visibility = View.GONE
					else -> closeSearchImage.visibility = View.VISIBLE
				}
			}

			override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
			}

			override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
			}

		})

		searchEdit.setOnEditorActionListener(object : TextView.OnEditorActionListener {
			override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
				// Only the search action is handled: the keyboard is hidden, the result list
				// replaces the tag cloud, and the current text is searched.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
					imm.hideSoftInputFromWindow(searchEdit.windowToken, 0)
					searchResultRecyclverView.visibility = View.VISIBLE
					msgTagText.visibility = View.GONE
					msgTagListLayout.visibility = View.GONE
					RongIMClient.getInstance().searchMessages(Conversation.ConversationType.GROUP, groupInfo!!.group!!.id, searchEdit.text.toString(), 0, 0, object : RongIMClient.ResultCallback<List<Message>> {
						override fun onSuccess(messages: List<Message>) {
							Logger2.log(messages)
							// The adapter is cleared first, so the list holds only the latest
							// query's results.
							searchAdapter?.clear()
							searchAdapter?.addMessages(messages)
						}

						override fun onError(errorCode: RongIMClient.ErrorCode) {
							Toast.makeText(this@GroupChatSearchActivity, errorCode.toString(), Toast.LENGTH_SHORT).show()
						}
					})
				}
				// Returns false even after a search, so the action is never reported as consumed.
				return false
			}

		})
		// Returns the screen to its starting state: empty query, no results, tag cloud visible.
		closeSearchImage.setOnClickListener {
			searchEdit.setText("")
			searchAdapter?.clear()
			searchResultRecyclverView.visibility = View.GONE
			msgTagText.visibility = View.VISIBLE
			msgTagListLayout.visibility = View.VISIBLE
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_group_chat_search)
		// chatViewModel is lateinit and assigned only in getViewModel, so this relies on that
		// having run by now; it also needs group_info with a non-null group id.
		chatViewModel.loadMsgTags(groupInfo!!.group!!.id!!)
		// Runs after setContentView because the synthetic view properties it touches need the
		// inflated layout.
		initView()
	}
}
