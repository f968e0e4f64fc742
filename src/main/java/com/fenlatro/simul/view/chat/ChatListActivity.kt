/*
 * Lets the user pick a conversation to share content into. It reads up to three parcelable extras
 * (a feeling, a post or an activity) and hands the first one present to ConversationShareFragment.
 * That fragment is then swapped into the layout container.
 */
package com.fenlatro.simul.view.chat

import android.os.Bundle
import app.chat.conversation.ConversationShareFragment
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.ActivityDetail
import com.fenlatro.simul.model.FeelingPreview
import com.fenlatro.simul.model.PostPreview
import kotlinx.android.synthetic.main.activity_chat_list.*

class ChatListActivity : BaseActivity() {
	lateinit var chatListFragment: ConversationShareFragment
	var feelingPreview: FeelingPreview? = null
	var postPreview: PostPreview? = null
	var activityDetail: ActivityDetail? = null
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_chat_list)
		tool_bar.title = "选择会话"
		tool_bar.setNavigationOnClickListener {
			finish()
		}

		feelingPreview = intent.getParcelableExtra("feeling_preview")
		postPreview = intent.getParcelableExtra("post_preview")
		activityDetail = intent.getParcelableExtra("activity_detail")
		// Checked in order: feeling, then post, then activity, and the first non-null one wins.
		// The intent must carry at least one of them; otherwise chatListFragment stays unassigned
		// and reading it in the replace call below throws.
		when {
			feelingPreview != null -> {
				chatListFragment = ConversationShareFragment.newInstance(feelingPreview = feelingPreview!!)
			}

			postPreview != null -> {
				chatListFragment = ConversationShareFragment.newInstance(postPreview = postPreview!!)
			}

			activityDetail != null -> {
				chatListFragment = ConversationShareFragment.newInstance(activityDetail = activityDetail!!)
			}
		}
		val fragmentTransaction = supportFragmentManager.beginTransaction()
		// Uses replace rather than add and has no savedInstanceState check, so on recreation a
		// fresh fragment replaces the restored one instead of sitting beside it.
		fragmentTransaction.replace(R.id.layoutContainer, chatListFragment)
		fragmentTransaction.commit()


	}
}
