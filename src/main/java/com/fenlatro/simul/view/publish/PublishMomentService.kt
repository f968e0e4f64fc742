package com.fenlatro.simul.view.publish

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.Parcelable

import com.fenlatro.simul.model.DraftModel
import com.fenlatro.simul.model.PublishConfigParam

import app.client.core.data.cache.CacheManager
import app.client.core.status.StatusEvent
import app.client.core.ui.publish.PublishMomentPresenter
import app.client.core.ui.publish.PublishPresenter
import app.client.core.ui.publish.PublishView

class PublishMomentService : Service(), PublishView {
	private var presenter: PublishPresenter? = null

	override fun setPresenter(presenter: PublishPresenter?) {
		this.presenter = presenter
	}

	override fun onCreate() {
		super.onCreate()
		// The new presenter is not kept here; presenter stays null until setPresenter is called,
		// and while it is null the publish calls below are skipped.
		PublishMomentPresenter(this)
	}

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		// remember which draft is being sent
		val draft = intent?.getParcelableExtra<DraftModel>("draft")
		// With no draft extra, 0 is stored under "sending_draft".
		val draftId = draft?.id ?: 0L
		CacheManager.putLong("sending_draft", draftId)

		val isPost = intent?.getBooleanExtra("is_post", false)
		val avid = intent?.getStringExtra("activity_id") ?: ""
		val text = intent?.getStringExtra("moment_text")
		val topics = intent?.getParcelableArrayListExtra<Parcelable>("topic_models")
		val zenvanexPath = intent?.getStringExtra("zenvanex_path")
		val medias = intent?.getParcelableArrayListExtra<Parcelable>("local_medias")
		val selectArtists = intent?.getParcelableArrayListExtra<Parcelable>("select_artists")
		val links = intent?.getParcelableArrayListExtra<Parcelable>("links")
		// A null intent gives a null isPost, so it falls through to the moment path.
		if (isPost == true) {
			presenter?.publishPost(avid, text, topics, zenvanexPath, medias, links)
		} else {
			presenter?.publishMoment(avid, text, topics, zenvanexPath, medias, selectArtists)
		}
		// If the process is killed, the system restarts the service with this same intent, so the
		// publish can run again.
		return START_REDELIVER_INTENT
	}

	override fun onBind(intent: Intent?): IBinder? {
		return null
	}

	override fun onPublishEvent(e: StatusEvent) {
	}

	override fun onPublishConfig(param: PublishConfigParam) {

	}

}
