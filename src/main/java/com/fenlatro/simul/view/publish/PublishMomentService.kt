/*
 * Publishes moments and posts as a started Android service that also serves as the view for a
 * publish presenter. Each start command records the draft id, reads the content extras and hands
 * them to the presenter. Results return through the PublishView callbacks as StatusEvent values or
 * config updates.
 */
package com.fenlatro.simul.view.publish

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.Parcelable

import com.fenlatro.simul.model.DraftModel
import com.fenlatro.simul.model.PublishConfigParam

import app.storage.SimulDataPrefs
import app.event.StatusEvent
import app.publish.PublishPresenterImpl as PublishMomentPresenter
import app.publish.PublishPresenter
import app.publish.PublishView
import app.common.arch.mvvm.ApiException
import com.fenlatro.simul.model.Moment

class PublishMomentService : Service(), PublishView {
	/**
	 * Assigned only through setPresenter; while it is null, the safe calls in onStartCommand skip
	 * publishing without any error.
	 */
	private var presenter: PublishPresenter? = null

	override fun setPresenter(presenter: PublishPresenter) {
		this.presenter = presenter
	}

	override fun onCreate() {
		super.onCreate()
		// The presenter is built with this service as its view, so it can report back through the
		// PublishView callbacks below.
		PublishMomentPresenter(this)
	}

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		// remember which draft is being sent
		val draft = intent?.getParcelableExtra<DraftModel>("draft")
		// With no intent or no draft extra, the id falls back to 0, so 0 is what gets stored under
		// "sending_draft".
		val draftId = draft?.id ?: 0L
		SimulDataPrefs.putLong("sending_draft", draftId)

		val isPost = intent?.getBooleanExtra("is_post", false)
		val activityId = intent?.getStringExtra("activity_id") ?: ""
		val text = intent?.getStringExtra("moment_text")
		val topics = intent?.getParcelableArrayListExtra<Parcelable>("topic_models")
		val zenvanexPath = intent?.getStringExtra("zenvanex_path")
		val medias = intent?.getParcelableArrayListExtra<Parcelable>("local_medias")
		val selectArtists = intent?.getParcelableArrayListExtra<Parcelable>("select_artists")
		val links = intent?.getParcelableArrayListExtra<Parcelable>("links")
		// isPost is null when the intent is null, so both null and false go to publishMoment; only
		// posts receive links, and only moments receive selectArtists.
		if (isPost == true) {
			presenter?.publishPost(activityId, text, topics, zenvanexPath, medias, links)
		} else {
			presenter?.publishMoment(activityId, text, topics, zenvanexPath, medias, selectArtists)
		}
		// If the process is killed, the system restarts the service and delivers the same intent
		// again, which runs the publish a second time.
		return START_REDELIVER_INTENT
	}

	override fun onBind(intent: Intent?): IBinder? {
		return null
	}

	fun onPublishEvent(e: StatusEvent) {
	}

	fun onPublishConfig(param: PublishConfigParam) {

	}

	// PublishPresenterImpl reports through PublishView: the outcome is the status event, the limits the config.
	override fun showOptions(e: ApiException) = onPublishEvent(StatusEvent(-1, e.message))

	override fun setLoading(loading: Boolean) {}

	override fun showConfig(param: PublishConfigParam) = onPublishConfig(param)

	/**
	 * Success is status 0 with the moment's type, while showOptions reports -1 with the error
	 * message.
	 */
	override fun showMoment(moment: Moment) = onPublishEvent(StatusEvent(0, moment.type))

}
