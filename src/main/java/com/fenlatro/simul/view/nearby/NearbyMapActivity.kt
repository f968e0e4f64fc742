/*
 * Shows nearby people and activity venues on a map, with one marker per item at zoom 13 and above
 * and grouped cluster markers below that zoom. The view models feed results into userItems and
 * activityItems, and both also go into the combined sceneItems. onCameraChangeFinish and the
 * switch listener send those lists either to renderSceneMarkers or to buildClusters followed by
 * assignClusters. Clustering runs on the "calculateCluster" HandlerThread, and each result is
 * posted to the "addMarker" thread, where renderClusters rebuilds the markers. Every marker keeps
 * its SceneItem or Cluster as its object, which removeMarkersByType and onMarkerClick read back;
 * tapping a marker fills the bottom sheet and lifts the location button.
 */
package com.fenlatro.simul.view.nearby

import android.annotation.SuppressLint
import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import com.amap.api.maps.AMap
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.makeramen.roundedimageview.RoundedImageView
import com.fenlatro.simul.R
import app.common.arch.mvvm.ApiException
import app.core.viewmodel.EventViewModel
import app.storage.LoginAccountPrefs
import app.storage.SimulDataPrefs
import com.fenlatro.simul.common.view.BaseActivity
import app.event.ActivitySelectEvent
import app.event.BehaviorStateChangeEvent
import app.event.SourceEvent
import app.event.TagEvent
import app.event.UpdateProfileEvent
import com.fenlatro.simul.model.ActivityDetail
import com.fenlatro.simul.model.InitParam
import com.fenlatro.simul.model.InviteBucket
import com.fenlatro.simul.model.SceneItem
import com.fenlatro.simul.model.Tag
import app.util.DimenUtils
import app.util.ToastUtils
import app.util.buildThumbnailUrl
import app.activity.detail2.ActivityDetailFragment
import app.activity.detail2.DayPickerDialog
import app.activity.detail2.SceneDetailFragment
import app.activity.detail2.SignalDialog
import app.invite.dialog.InviteDialogFragment2
import cluster.Cluster
import cluster.ClusterItem
import app.share.dialog.TagPickerDialog
import app.viewmodel.InviteViewModel
import app.viewmodel.VenueViewModel
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import com.orhanobut.logger.Logger

import kotlinx.android.synthetic.main.activity_nearby_map.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Registers itself in onCreate as the map's load, camera-change and marker-click listener. The
 * scene requests start in onMapLoaded, so no data is requested before the map has loaded.
 */
class NearbyMapActivity: BaseActivity(), AMap.OnMapLoadedListener, AMap.OnCameraChangeListener, AMap.OnMarkerClickListener {

    private lateinit var aMap: AMap
    private lateinit var inviteViewModel: InviteViewModel
    private lateinit var venueViewModel: VenueViewModel
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<LinearLayout>

    /**
     * Filters for the user scene request. They are set by the initParam observer or by the day and
     * tag events, and refreshUsers dereferences both with !!, so they must be set before it runs.
     */
    private var day: String? = null
    private var tag: Tag? = null

    /**
     * Camera target at the end of the previous camera change, used to measure how far the map was
     * panned. It is null until the first change finishes, which makes the first measured distance
     * 0.
     */
    private var lastCameraCenter: LatLng? = null

    /**
     * True when the zoom is below 13, which selects cluster mode in dispatchSceneItems, in the
     * switch listener and in onCameraChangeFinish.
     */
    private var zoomedOut: Boolean = false
    private var markerHandler: Handler? = null
    private var clusterHandler: Handler? = null
    /**
     * Ground distance in meters that clusterRadius spans at the current zoom: clusterRadius pixels
     * times the map's scale per pixel. For example, 270 px at 10 m per pixel gives 2700 m, the
     * join distance used by findNearbyCluster.
     */
    private var clusterDistance: Double = 0.0
    private var scalePerPixel: Float = 0.0f
    /**
     * Set by assignClusters on the main thread and cleared when calculateClusters starts on the
     * cluster thread. A running pass that finds it set stops and posts nothing.
     */
    private var clusteringCancelled: Boolean = false
    /**
     * Zoom recorded at the end of the previous camera change. It starts at 13 to match the
     * zoomTo(13f) in onCreate.
     */
    private var lastZoom = 13f

    private val markers: MutableList<Marker> = mutableListOf()
    /**
     * Items from dayScenes. When the switch is off, only these are rendered or clustered.
     */
    private val userItems: MutableList<SceneItem> = mutableListOf()
    /**
     * Items from scenes, counted by updateActivityCount.
     */
    private val activityItems: MutableList<SceneItem> = mutableListOf()
    /**
     * Union of user and activity items. It is the source when the switch is checked.
     */
    private val sceneItems: MutableList<SceneItem> = mutableListOf()
    private val clusters: MutableList<Cluster> = mutableListOf()
    /**
     * CopyOnWriteArrayList, so the cluster thread can iterate over the list while the main thread
     * clears and refills it.
     */
    private val clusterItems: MutableList<ClusterItem> = CopyOnWriteArrayList()
    private val markerThread = HandlerThread("addMarker")
    private val clusterThread = HandlerThread("calculateCluster")
    /**
     * Cluster join radius in pixels; onCreate and onCameraChangeFinish turn it into meters as
     * clusterDistance.
     */
    private val clusterRadius: Int = DimenUtils.dpToPx(90)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the layout draw under a translucent status bar.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        setContentView(R.layout.activity_nearby_map)
        // MapView needs the activity's lifecycle calls forwarded to it; onPause, onResume,
        // onSaveInstanceState and onDestroy below forward the rest.
        map_view.onCreate(savedInstanceState)
        // Needed for the @Subscribe methods at the end of the class; onDestroy unregisters.
        EventBus.getDefault().register(this)
        back_image.setOnClickListener {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN)
            finish()
        }
        // Hides the sheet before opening the picker. The chosen day comes back through
        // daySelectEvent.
        time_text.setOnClickListener {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN)
            DayPickerDialog.newInstance(day).show(supportFragmentManager, "day_select")
        }
        // The chosen tag comes back through tagSelectEvent.
        tag_text.setOnClickListener {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN)
            TagPickerDialog.newInstance(tag).show(supportFragmentManager, "tag_select")
        }

        // Builds a "WxH" size string from pixel values: if 30 dp is 90 px, it gives "90x90".
        val thumbSize = "${DimenUtils.dpToPx(30)}x${DimenUtils.dpToPx(30)}"
        // Requires a logged-in user whose avatarUrl() is non-null; otherwise !! throws a
        // NullPointerException.
        Picasso.get()
                .load(LoginAccountPrefs.getUser()?.avatarUrl()!!.buildThumbnailUrl(thumbSize, thumbSize))
                .into(avatar_image)

        // A blank or missing sign shows a prompt in a highlight color with the send icon.
        // Otherwise the sign appears in quotes, in black, with the sent icon. updateProfileEvent
        // repeats this after a profile change.
        if (LoginAccountPrefs.getUser()?.sign.isNullOrBlank()) {
            sign_text.text = "点我发个信号吧\uFE0F"
            sign_text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_signal_send, 0, R.drawable.ic_arrow_right_gray, 0)
            sign_text.setTextColor(ContextCompat.getColor(getContext(), R.color.simul_favorite_on))
        } else {
            sign_text.text = "“${LoginAccountPrefs.getUser()?.sign}”"
            sign_text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_signal_sent, 0, R.drawable.ic_arrow_right_gray, 0)
            sign_text.setTextColor(Color.BLACK)
        }
        send_sign_layout.setOnClickListener {
            SignalDialog.newInstance(LoginAccountPrefs.getUser()?.sign).show(supportFragmentManager, "signal_dialog")
        }
        // Checked means activities are shown alongside users. When zoomed out, the clusters are
        // rebuilt from sceneItems or from userItems. When zoomed in, checking adds venue markers
        // to the user markers already on the map, and unchecking removes markers of type 1, which
        // are the venue markers.
        nearby_user_count_switch.setOnCheckedChangeListener { compoundButton, isChecked ->
            if (isChecked) {
                // The refresh button is shown only while activities are shown, because
                // refreshActivities reloads only activity scenes.
                refresh_button.visibility = View.VISIBLE
                if (zoomedOut) {
                    clusterItems.clear()
                    // No cluster markers are removed first; renderClusters removes every marker in
                    // markers before drawing.
                    buildClusters(sceneItems)
                    assignClusters()
                } else {
                    renderSceneMarkers(activityItems)
                }
            } else {
                refresh_button.visibility = View.GONE
                if (zoomedOut) {
                    clusterItems.clear()
                    removeMarkersByType(3)
                    buildClusters(userItems)
                    assignClusters()
                } else {
                    removeMarkersByType(1)
                }
            }
        }
        // The result arrives through the inviteBucket observer in getViewModelList.
        notice_button.setOnClickListener {
            inviteViewModel.loadInviteBuckets()
        }
        refresh_button.setOnClickListener {
            refreshActivities()
        }
        // Recenters on the stored located coordinates with changeLatLng, which keeps the current
        // zoom.
        location_button.setOnClickListener {
            val latLng = LatLng(SimulDataPrefs.getDouble("located_latitude"), SimulDataPrefs.getDouble("located_longitude"), false)
            aMap.animateCamera(CameraUpdateFactory.changeLatLng(latLng))
        }

        // Makes the sheet as tall as the screen minus 100 dp.
        bottom_sheet_layout.layoutParams.height = DimenUtils.screenHeight() - DimenUtils.dpToPx(100)
        bottomSheetBehavior = BottomSheetBehavior.from(bottom_sheet_layout)
        // Starts hidden; marker taps and activitySelectEvent show it collapsed at a 300 dp peek.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN)
        bottomSheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {}

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when(newState) {
                    BottomSheetBehavior.STATE_DRAGGING -> {
                        Logger.d("STATE_DRAGGING")
                        // Posts state codes for subscribers outside this class: 2 for dragging, 0
                        // for collapsed and 1 for expanded. Hidden, half-expanded and settling
                        // post nothing.
                        EventBus.getDefault().post(BehaviorStateChangeEvent(2, null))
                    }
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        Logger.d("STATE_COLLAPSED")
                        EventBus.getDefault().post(BehaviorStateChangeEvent(0, null))
                    }
                    BottomSheetBehavior.STATE_HIDDEN -> {
                        Logger.d("STATE_HIDDEN")
                        // -dpToPx(0) is zero, so the button slides back to its resting place,
                        // undoing the 300 or 310 dp lift applied when a marker is tapped.
                        val animator = ObjectAnimator.ofFloat(location_button, "translationY", -DimenUtils.dpToPx(0).toFloat())
                        animator.duration = 200
                        animator.start()
                    }
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        Logger.d("STATE_EXPANDED")
                        EventBus.getDefault().post(BehaviorStateChangeEvent(1, null))
                    }
                    BottomSheetBehavior.STATE_HALF_EXPANDED -> Logger.d("STATE_HALF_EXPANDED")
                    BottomSheetBehavior.STATE_SETTLING -> Logger.d("STATE_SETTLING")

                }
            }

        })

        aMap = map_view.getMap()
        aMap.setOnMapLoadedListener(this)
        aMap.setOnMarkerClickListener(this)
        aMap.setOnCameraChangeListener(this)
        // Tapping empty map hides the sheet, and the hidden state then drops the location button.
        aMap.setOnMapClickListener { bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN) }

        val myLocationStyle = MyLocationStyle()
        // Set to location type 5, with an update interval of 10 * 60 * 1000 = 600000 ms.
        myLocationStyle.myLocationType(5)
        myLocationStyle.interval(10 * 60 * 1000)
        myLocationStyle.showMyLocation(true)
        aMap.setMyLocationStyle(myLocationStyle)
        // Built-in map buttons are off; location_button recenters instead.
        aMap.uiSettings.isMyLocationButtonEnabled = false
        aMap.uiSettings.isZoomControlsEnabled = false
        aMap.isMyLocationEnabled = true

        // Jumps to zoom 13, the cluster threshold, before animating to the stored location.
        // Because lastZoom also starts at 13, the first camera stop is handled as a pan.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(13f))
        val latLng = LatLng(SimulDataPrefs.getDouble("located_latitude"), SimulDataPrefs.getDouble("located_longitude"), false)
        aMap.animateCamera(CameraUpdateFactory.changeLatLng(latLng))

        // Each HandlerThread must be started before its looper is read for the handlers.
        markerThread.start()
        clusterThread.start()
        markerHandler = ClusterRenderHandler(markerThread.looper)
        clusterHandler = ClusterCalcHandler(clusterThread.looper)
        // Initial scale; onCameraChangeFinish refreshes both values after every camera move.
        scalePerPixel = aMap.getScalePerPixel()
        clusterDistance = clusterRadius * scalePerPixel.toDouble()
    }

    /**
     * Drops venue items from sceneItems and keeps the users, then clears activityItems, the
     * cluster input and the venue markers before requesting scenes again. For example, 3 users and
     * 2 venues leave 3 users. New data arrives through the scenes observer.
     */
    private fun refreshActivities() {
        clusterItems.clear()
        sceneItems.filter {
            it.venue != null
        }.apply {
            sceneItems.removeAll(this)
        }
        Logger.d("sceneItems_activity_size-->${sceneItems.size}")
        activityItems.clear()
        removeMarkersByType(1)
        venueViewModel.loadScenes()
    }

    /**
     * Same as refreshActivities for user items, but removes the markers of type 2. loadScenesByDay
     * needs both day and a tag with an id, or the !! throws.
     */
    private fun refreshUsers() {
        clusterItems.clear()
        sceneItems.filter {
            it.user != null
        }.apply {
            sceneItems.removeAll(this)
        }
        Logger.d("sceneItems_users_size-->${sceneItems.size}")
        userItems.clear()
        removeMarkersByType(2)
        venueViewModel.loadScenesByDay(day!!, tag?.id!!)
    }

    /**
     * When zoomed out, it appends the items to clusterItems without clearing them and schedules a
     * clustering pass. When zoomed in, it draws markers for the visible items.
     */
    private fun dispatchSceneItems(sceneItems: List<SceneItem>?) {
        if (zoomedOut) {
            buildClusters(sceneItems)
            assignClusters()
        } else {
            renderSceneMarkers(sceneItems)
        }
    }

    /**
     * Creates both view models, attaches their LiveData observers to this activity and returns
     * them in a list. Click listeners set in onCreate read inviteViewModel and venueViewModel,
     * which are assigned here.
     */
    override fun getViewModelList(): MutableList<EventViewModel> {
        val list = mutableListOf<EventViewModel>()

        inviteViewModel = obtainViewModel(InviteViewModel::class.java)
        list.add(inviteViewModel)
        inviteViewModel.inviteBucket.observe(this, object : Observer<InviteBucket> {
            override fun onChanged(t: InviteBucket) {
                val totalUnreadInviteCount = t.totalUnreadInviteCount
                // A null unread count counts as 0, so the invite dialog opens only for a positive
                // count; otherwise a toast is shown.
                if ((totalUnreadInviteCount ?: 0) > 0) {
                    InviteDialogFragment2.newInstance(t).show(supportFragmentManager, "invite_list")
                } else {
                    ToastUtils.showToast("暂时还没有约现场邀请噢")
                }
            }
        })
        inviteViewModel.error.observe(this, Observer<ApiException> { ToastUtils.showToast(it.message.toString()) })

        venueViewModel = obtainViewModel(VenueViewModel::class.java)
        list.add(venueViewModel)
        venueViewModel.initParam.observe(this, object : Observer<InitParam> {
            override fun onChanged(t: InitParam) {
                day = t.day
                tag = t.tag
                // Known day codes get fixed labels, and any other value is shown as it is.
                time_text.text = when(t.day) {
                    "TODAY" -> "今天"
                    "TOMORROW" -> "明天"
                    "AFTERTOMORROW" -> "后天"
                    else -> t.day
                }
                tag_text.text = t.tag?.name
                // Loads user scenes for the new day and tag.
                refreshUsers()
            }
        })
        venueViewModel.scenes.observe(this, object : Observer<List<SceneItem>> {
            override fun onChanged(t: List<SceneItem>) {
                // The new scenes are copied into activityItems and sceneItems before any users are
                // appended to t, so those two lists receive only the new scenes.
                activityItems.addAll(t)
                sceneItems.addAll(t)
                // In cluster mode, the users already loaded go into the same pass; buildClusters
                // skips items already present through its contains check.
                if (zoomedOut && userItems.isNotEmpty()) {
                    (t as MutableList<SceneItem>).addAll(userItems)
                }
                dispatchSceneItems(t)
            }
        })
        venueViewModel.dayScenes.observe(this, object : Observer<List<SceneItem>> {
            override fun onChanged(t: List<SceneItem>) {
                userItems.addAll(t)
                sceneItems.addAll(t)
                // Activities join the cluster pass only while the switch shows them.
                if (zoomedOut && activityItems.isNotEmpty()) {
                    when(nearby_user_count_switch.isChecked) {
                        true -> {
                            (t as MutableList<SceneItem>).addAll(activityItems)
                        }
                        false -> {

                        }
                    }
                }
                dispatchSceneItems(t)
                // Recounts the visible venues after user data changes the view.
                updateActivityCount(activityItems)
            }
        })
        venueViewModel.nearbyActivities.observe(this, object : Observer<ArrayList<ActivityDetail>> {
            override fun onChanged(t: ArrayList<ActivityDetail>?) {
                // Opens the list screen only when at least one nearby activity came back.
                if (!t.isNullOrEmpty()) {
                    startActivity(Intent(this@NearbyMapActivity, NearByActivityActivity::class.java)
                            .putParcelableArrayListExtra("activity_list", t))
                }
            }
        })
        venueViewModel.error.observe(this, Observer<ApiException> { ToastUtils.showToast(it.message.toString()) })

        return list
    }

    /**
     * Requests the initial day and tag (whose observer loads users), reloads activity scenes and
     * loads nearby activities for the stored coordinates, passed as strings.
     */
    override fun onMapLoaded() {
        venueViewModel.loadInitParam()
        refreshActivities()
        venueViewModel.loadNearbyActivities(SimulDataPrefs.getDouble("located_latitude").toString(), SimulDataPrefs.getDouble("located_longitude").toString())
    }

    /**
     * Returns true when the tap was handled. Returning false leaves the click to the map's default
     * handling.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        var hasAction = true
        val markerObject = marker.`object`
        // Cluster markers carry their Cluster object, set in addMarkerToMap.
        if (markerObject is Cluster) {
            val cluster = markerObject
            onClusterClick(marker, cluster.items)
        } else if (markerObject is SceneItem) {
            val sceneItem = markerObject
            if (sceneItem.user != null) {
                // Lifts location_button by the same 300 dp that is passed to setPeekHeight, keeping it
                // above the sheet.
                val animator = ObjectAnimator.ofFloat(location_button, "translationY", -DimenUtils.dpToPx(300).toFloat())
                animator.duration = 250
                animator.start()

                aMap.animateCamera(CameraUpdateFactory.changeLatLng(sceneItem.latLng()))
                supportFragmentManager.beginTransaction()
                        .replace(R.id.bottom_sheet_container, UserProfileFragment.newInstance(sceneItem.user!!))
                        .commit()
                bottomSheetBehavior.setPeekHeight(DimenUtils.dpToPx(300))
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED)
            } else if (sceneItem.activities != null && sceneItem.activities.isNotEmpty()) {
                aMap.animateCamera(CameraUpdateFactory.changeLatLng(sceneItem.latLng()))
                val oriY2 = -DimenUtils.dpToPx(310).toFloat()
                val animator = ObjectAnimator.ofFloat(location_button, "translationY", oriY2)
                animator.duration = 250
                animator.start()
                // A single activity opens its detail page with the scene's distance copied onto it
                // (null becomes 0.0). Several activities open the scene page instead.
                if (sceneItem.activities.size == 1) {
                    sceneItem.activities[0].distance = sceneItem.distance?.toDouble() ?: 0.0
                    supportFragmentManager.beginTransaction()
                            .replace(R.id.bottom_sheet_container, ActivityDetailFragment.newInstance(sceneItem.activities[0]))
                            .commit()
                    bottomSheetBehavior.setPeekHeight(DimenUtils.dpToPx(300))
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED)
                } else {
                    supportFragmentManager.beginTransaction()
                            .replace(R.id.bottom_sheet_container, SceneDetailFragment.newInstance(sceneItem))
                            .commit()
                    bottomSheetBehavior.setPeekHeight(DimenUtils.dpToPx(300))
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED)
                }
            } else {
                hasAction = false
            }
        } else {
            hasAction = false
        }
        return hasAction
    }

    /**
     * A one-item cluster opens the same sheet content as tapping that item's own marker in
     * onMarkerClick. A larger cluster animates the camera to the bounds of all its items with no
     * padding. The zoom usually rises, and the next onCameraChangeFinish splits the cluster.
     */
    fun onClusterClick(marker: Marker, clusterItems: List<ClusterItem>) {
        if (clusterItems.size == 1) {
            val sceneItem = clusterItems[0].sceneItem
            if (sceneItem.user != null) {
                val oriY = -DimenUtils.dpToPx(300).toFloat()
                val animator = ObjectAnimator.ofFloat(location_button, "translationY", oriY)
                animator.duration = 250
                animator.start()

                aMap.animateCamera(CameraUpdateFactory.changeLatLng(sceneItem.latLng()))
                supportFragmentManager.beginTransaction()
                        .replace(R.id.bottom_sheet_container, UserProfileFragment.newInstance(sceneItem.user!!))
                        .commit()
                bottomSheetBehavior.setPeekHeight(DimenUtils.dpToPx(300))
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED)
            } else if (sceneItem.activities != null && sceneItem.activities.isNotEmpty()) {
                val animator = ObjectAnimator.ofFloat(location_button, "translationY", -DimenUtils.dpToPx(310).toFloat())
                animator.duration = 250
                animator.start()
                if (sceneItem.activities.size == 1) {
                    sceneItem.activities[0].distance = sceneItem.distance?.toDouble() ?: 0.0
                    aMap.animateCamera(CameraUpdateFactory.changeLatLng(sceneItem.latLng()))
                    supportFragmentManager.beginTransaction()
                            .replace(R.id.bottom_sheet_container, ActivityDetailFragment.newInstance(sceneItem.activities[0]))
                            .commit()
                    bottomSheetBehavior.setPeekHeight(DimenUtils.dpToPx(300))
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED)
                } else {
                    aMap.animateCamera(CameraUpdateFactory.changeLatLng(sceneItem.latLng()))
                    supportFragmentManager.beginTransaction()
                            .replace(R.id.bottom_sheet_container, SceneDetailFragment.newInstance(sceneItem))
                            .commit()
                    bottomSheetBehavior.setPeekHeight(DimenUtils.dpToPx(300))
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED)
                }
            } else {
                // An item with neither a user nor activities opens nothing.
                Logger.d("onClick clusterItems.size == 1")
            }
        } else {
            val builder = LatLngBounds.Builder()
            // For three items, the bounds grow to contain all three positions.
            for (i in clusterItems.indices) {
                builder.include(clusterItems[i].latLng)
            }
            val latLngBounds = builder.build()
            aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 0))
        }
    }

    private fun getZoomLevel(): Float {
        return aMap.getCameraPosition().zoom
    }

    override fun onCameraChange(cameraPosition: CameraPosition) {}

    override fun onCameraChangeFinish(cameraPosition: CameraPosition) {
        Logger.d("$lastZoom......onCameraChangeFinish......${getZoomLevel()}")
        // Refreshes the join distance so that clustering in meters matches the new zoom.
        scalePerPixel = aMap.getScalePerPixel()
        clusterDistance = clusterRadius * scalePerPixel.toDouble()

        val target = aMap.cameraPosition.target
        // On the first stop, the previous center equals the new one, so the distance is 0 and no
        // pan redraw happens.
        if (lastCameraCenter == null) {
            lastCameraCenter = target
        }
        // Converts the pan from meters to screen pixels: 3000 m at 5 m per pixel is 600 px. On a
        // 1080 px wide screen this beats the 540 px threshold and triggers a redraw.
        val meters = AMapUtils.calculateLineDistance(lastCameraCenter, target)
        val screenMeters = meters / aMap.getScalePerPixel()
        // The center is saved on every stop, so a pan made of several small moves, each under half
        // a screen, never triggers the redraw.
        lastCameraCenter = target

        // The activity count is updated on every camera stop.
        updateActivityCount(activityItems)

        zoomedOut = getZoomLevel() < 13
        // Zooming out from 13 or above to below 13 (for example, 13.5 to 12.4) removes the
        // per-item markers and switches to clusters. Zooming out while already below 13 only
        // re-clusters at the new scale. Zooming out while staying at 13 or above changes nothing.
        if (lastZoom > getZoomLevel()) {   // scale grows large
            if (lastZoom >= 13 && zoomedOut) {
                refresh_button.visibility = View.GONE
                removeMarkersByType(1)
                removeMarkersByType(2)
                clusterItems.clear()
                // Checked uses all items; unchecked uses users only.
                when (nearby_user_count_switch.isChecked) {
                    true -> buildClusters(sceneItems)
                    false -> buildClusters(userItems)
                }
                assignClusters()
            } else if (zoomedOut) {
                clusterItems.clear()
                when (nearby_user_count_switch.isChecked) {
                    true -> buildClusters(sceneItems)
                    false -> buildClusters(userItems)
                }
                assignClusters()
            }
        } else if (lastZoom < getZoomLevel()) {
            if (lastZoom < 13 && !zoomedOut) {
                refresh_button.visibility = View.VISIBLE
                // Single-item clusters are also drawn as cluster markers, so type 3 clears them
                // too.
                removeMarkersByType(3)
                when (nearby_user_count_switch.isChecked) {
                    true -> renderSceneMarkers(sceneItems)
                    false -> renderSceneMarkers(userItems)
                }
            } else if (zoomedOut) {
                clusterItems.clear()
                when (nearby_user_count_switch.isChecked) {
                    true -> buildClusters(sceneItems)
                    false -> buildClusters(userItems)
                }
                assignClusters()
            }
        } else {
            // The pan rebuild runs only when the zoom did not change. At 13 or above it redraws
            // per-item markers for the visible items, below 13 it rebuilds clusters.
            if (screenMeters > DimenUtils.screenWidth() / 2) {
                if (!zoomedOut) {
                    removeMarkersByType(1)
                    removeMarkersByType(2)
                    when (nearby_user_count_switch.isChecked) {
                        true -> renderSceneMarkers(sceneItems)
                        false -> renderSceneMarkers(userItems)
                    }
                } else {
                    clusterItems.clear()
                    when (nearby_user_count_switch.isChecked) {
                        true -> buildClusters(sceneItems)
                        false -> buildClusters(userItems)
                    }
                    assignClusters()
                }
            }
        }

        // Saved after the branch so that the next stop compares against this zoom.
        lastZoom = getZoomLevel()
    }

    /**
     * Counts venues with at least one activity inside the visible region, not individual
     * activities: a venue with three activities adds 1. A null or empty list shows 0.
     */
    private fun updateActivityCount(sceneItems: List<SceneItem>?) {
        val latLngBounds = aMap.getProjection().visibleRegion.latLngBounds
        var num = 0
        if (sceneItems != null && sceneItems.isNotEmpty()) {
            for (sceneItem in sceneItems) {
                if (sceneItem.activities != null && sceneItem.activities.isNotEmpty() && sceneItem.venue != null) {
                    if (latLngBounds.contains(sceneItem.latLng())) num++
                }
            }
        }
        activity_count_text.text = "${num}场活动"
    }

    /**
     * The cancel flag stops a pass already running on the cluster thread. removeMessages drops any
     * queued request, so repeated calls leave at most one pending pass, which resets the flag when
     * it starts.
     */
    private fun assignClusters() {
        Logger.d("assignClusters")
        clusteringCancelled = true
        clusterHandler?.removeMessages(0)
        clusterHandler?.sendEmptyMessage(0)
    }

    /**
     * Adds cluster inputs without clearing; callers clear clusterItems first when they want a
     * fresh set. It keeps users that have a coordinate and venues that have a non-empty activity
     * list, logs and skips everything else, and skips items whose latLng() is null.
     */
    private fun buildClusters(sceneItems: List<SceneItem>?) {
        if (sceneItems != null && sceneItems.isNotEmpty()) {
            for (sceneItem in sceneItems) {
                var flag = false
                if (sceneItem.coordinate != null && sceneItem.user != null) {
                    flag = true
                } else if (sceneItem.venue != null && sceneItem.activities != null && sceneItem.activities.isNotEmpty()) {
                    flag = true
                }
                if (!flag) {
                    Logger.d("非法数据：$sceneItem")
                    continue
                }
                sceneItem.latLng()?.let {
                    val clusterItem = ClusterItem(it, sceneItem)
                    // Duplicates are detected through ClusterItem equality, so loading the same
                    // scene twice adds it once.
                    if (clusterItems.contains(clusterItem)) {
                        Logger.d("已有该数据：$sceneItem")
                    } else {
                        clusterItems.add(clusterItem)
                    }
                }
            }
        }
        Logger.d("clusters_size->${clusterItems.size}")
    }

    /**
     * Runs on the cluster thread. It groups the items inside the visible region greedily: each
     * item joins the first existing cluster within clusterDistance of its center, or starts a new
     * cluster at its own position. With 2700 m, an item 1000 m from the first center joins that
     * cluster, and one 3000 m away starts a new cluster.
     */
    private fun calculateClusters() {
        clusteringCancelled = false
        clusters.clear()
        val latLngBounds = aMap.getProjection().visibleRegion.latLngBounds

        // The main thread clears and refills clusterItems; the iterator walks the list as it
        // stood when the run began.
        for (clusterItem in clusterItems) {
            if (clusteringCancelled) {
                return
            }
            val position = clusterItem.latLng
            if (latLngBounds.contains(position)) {
                var positionCenter = findNearbyCluster(position, clusters)
                if (positionCenter != null) {
                    positionCenter.addItem(clusterItem)
                    continue
                }
                positionCenter = Cluster(position)
                clusters.add(positionCenter)
                positionCenter.addItem(clusterItem)
            }
        }
        // The result is copied into a separate list because the next pass clears clusters while
        // the marker thread may still be drawing.
        val arrayList = mutableListOf<Cluster>()
        arrayList.addAll(clusters)
        val msg = Message.obtain()
        msg.what = 0
        msg.obj = arrayList
        // Checked again so that a result superseded during the loop is never drawn.
        if (clusteringCancelled) {
            return
        }
        markerHandler?.sendMessage(msg)
    }

    /**
     * Returns the first cluster, in creation order, whose center is within clusterDistance. At
     * zoom 19 or above it never matches, so each item gets its own cluster.
     */
    private fun findNearbyCluster(latLng: LatLng, clusters: MutableList<Cluster>): Cluster? {
        for (cluster in clusters) {
            val center = cluster.center
            val distance = AMapUtils.calculateLineDistance(latLng, center)
            if (distance < clusterDistance && getZoomLevel() < 19) {
                return cluster
            }
        }
        return null
    }

    /**
     * Receives the finished cluster list from calculateClusters and draws it on the marker thread.
     */
    @SuppressLint("HandlerLeak")
    inner class ClusterRenderHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            if (msg.what == 0) {
                renderClusters(msg.obj as List<Cluster>)
            }
        }
    }

    /**
     * Runs on the marker thread. It removes every marker, including per-item ones, before drawing
     * the new clusters, so one pass replaces the map's whole marker set.
     */
    @Synchronized
    private fun renderClusters(clusters: List<Cluster>) {
        Logger.d("addClusterToMap")
        for (marker in markers) {
            marker.remove()
        }
        markers.clear()
        for (i in clusters.indices) {
            renderCluster(clusters[i])
        }
    }

    private fun renderCluster(cluster: Cluster) {
        // Multi-item clusters show counts. An item with both a user and activities counts in both,
        // and any non-null activity list, even an empty one, counts as an activity. With 2 users
        // and 3 venues, both labels show, with 3 and 2; a zero count hides its label.
        if (cluster.size > 1) {
            val clusterView = View.inflate(getContext(), R.layout.item_map_cluster, null)
            val activityCountText: TextView = clusterView.findViewById(R.id.activity_count_text)
            val userCountText: TextView = clusterView.findViewById(R.id.user_count_text)
            var userCount = 0
            var activityCount = 0
            for (item in cluster.items) {
                val sceneItem = item.sceneItem
                if (sceneItem.user != null) {
                    userCount++
                }
                if (sceneItem.activities != null) {
                    activityCount++
                }
            }
            Logger.d("userCount: $userCount, activityCount: $activityCount")

            if (activityCount != 0) {
                activityCountText.visibility = View.VISIBLE
                activityCountText.text = "${activityCount}场活动"
            } else {
                activityCountText.visibility = View.GONE
            }
            if (userCount != 0) {
                userCountText.visibility = View.VISIBLE
                userCountText.text = "${userCount}人"
            } else {
                userCountText.visibility = View.GONE
            }

            addMarkerToMap(null, cluster, clusterView)
        } else {
            // A one-item cluster keeps the item's own look but is attached to the cluster, so
            // tapping it goes through onClusterClick.
            val sceneItem = cluster.items[0].sceneItem
            if (sceneItem.user != null) {
                // Only positive coordinates inside the current visible region are drawn; a
                // missing, zero or negative value is skipped.
                if ((sceneItem.coordinate?.latitude ?: 0.0) > 0 && (sceneItem.coordinate?.longitude ?: 0.0) > 0) {
                    val latLngBounds = aMap.getProjection().visibleRegion.latLngBounds
                    if (latLngBounds.contains(LatLng(sceneItem.coordinate!!.latitude, sceneItem.coordinate.longitude, false))) {
                        renderSceneMarker(sceneItem, cluster)
                    }
                }
            } else if (sceneItem.activities != null && sceneItem.activities.isNotEmpty()) {
                if ((sceneItem.venue?.latitude ?: 0.0) > 0 && (sceneItem.venue?.latitude ?: 0.0) > 0) {
                    val latLngBounds = aMap.getProjection().visibleRegion.latLngBounds
                    if (latLngBounds.contains(LatLng(sceneItem.venue!!.latitude, sceneItem.venue.longitude, false))) {
                        renderActivityMarker(sceneItem, cluster)
                    }
                }
            } else {
                Logger.d("非法数据${sceneItem}")
            }
        }
    }

    /**
     * Per-item mode. The user case is checked first, so an item with both a user and activities is
     * drawn as a user. Only items visible at call time get markers, which is why large pans
     * redraw.
     */
    private fun renderSceneMarkers(sceneItems: List<SceneItem>?) {
        if (sceneItems != null && sceneItems.isNotEmpty()) {
            for (i in sceneItems.indices) {
                val sceneItem = sceneItems[i]
                if (sceneItem.user != null) {
                    if ((sceneItem.coordinate?.latitude ?: 0.0) > 0 && (sceneItem.coordinate?.longitude ?: 0.0) > 0) {
                        val latLngBounds = aMap.getProjection().visibleRegion.latLngBounds
                        if (latLngBounds.contains(LatLng(sceneItem.coordinate!!.latitude, sceneItem.coordinate.longitude, false))) {
                            renderSceneMarker(sceneItem, null)
                        }
                    }
                } else if (sceneItem.activities != null && sceneItem.activities.isNotEmpty()) {
                    if ((sceneItem.venue?.latitude ?: 0.0) > 0 && (sceneItem.venue?.latitude ?: 0.0) > 0) {
                        val latLngBounds = aMap.getProjection().visibleRegion.latLngBounds
                        if (latLngBounds.contains(LatLng(sceneItem.venue!!.latitude, sceneItem.venue.longitude, false))) {
                            renderActivityMarker(sceneItem, null)
                        }
                    }
                } else {
                    Logger.d("非法数据：${sceneItem}")
                }
            }
        }
    }

    /**
     * Without a cluster the marker is added for the scene item itself; with a cluster the image is
     * loaded on the UI thread and the marker is added for the cluster.
     */
    private fun renderSceneMarker(sceneItem: SceneItem, cluster: Cluster?) {
        val view = View.inflate(getContext(), R.layout.item_map_user, null)
        val parentLayout: FrameLayout = view.findViewById(R.id.bg_layout)
        val sceneTextView: TextView = view.findViewById(R.id.signal_text)
        val scaleImageView: RoundedImageView = view.findViewById(R.id.avatar_image)

        // Callers pass only items whose user is non-null.
        if (sceneItem.user!!.sign.isNullOrBlank()) {
            sceneTextView.visibility = View.GONE
        } else {
            sceneTextView.visibility = View.VISIBLE
            sceneTextView.text = "“${sceneItem.user.sign}”"
        }
        // Sex 1 and 2 each select their own pair of backgrounds; any other value selects the third
        // pair.
        when (sceneItem.user.sex) {
            1 -> {
                parentLayout.setBackgroundResource(R.drawable.bg_map_user_male)
                sceneTextView.setBackgroundResource(R.drawable.bg_map_signal_male)
            }
            2 -> {
                parentLayout.setBackgroundResource(R.drawable.bg_map_user_female)
                sceneTextView.setBackgroundResource(R.drawable.bg_map_signal_female)
            }
            else -> {
                parentLayout.setBackgroundResource(R.drawable.bg_map_user_other)
                sceneTextView.setBackgroundResource(R.drawable.bg_map_signal_other)
            }
        }
        // For example, if 40 dp is 120 px, the size string is "120x120".
        val thumbSize = "${DimenUtils.dpToPx(40)}x${DimenUtils.dpToPx(40)}"
        // The marker is added only in the load-success callback, so a failed avatar load leaves
        // the item without a marker.
        if (cluster == null) {
            Picasso.get()
                    .load(sceneItem.user.avatarUrl!!.buildThumbnailUrl(thumbSize, thumbSize))
                    .placeholder(R.drawable.avatar_default)
                    .into(scaleImageView, object : Callback {
                        override fun onSuccess() {
                            addMarkerToMap(sceneItem, null, view)
                        }
                        override fun onError(e: Exception) {

                        }
                    })
        } else {
            // The cluster path runs on the marker thread, and Picasso's into() must be called on
            // the main thread.
            runOnUiThread {
                Picasso.get()
                        .load(sceneItem.user.avatarUrl!!.buildThumbnailUrl(thumbSize, thumbSize))
                        .into(scaleImageView, object : Callback {
                            override fun onSuccess() {
                                addMarkerToMap(null, cluster, view)
                            }
                            override fun onError(e: Exception?) {}
                        })
            }
        }
    }

    /**
     * The count badge shows only with more than one activity, for example "3". The image comes
     * from the first activity's cover, and a blank cover means no marker is added at all.
     */
    private fun renderActivityMarker(sceneItem: SceneItem, cluster: Cluster?) {
        val view = View.inflate(getContext(), R.layout.item_map_activity, null)
        val coverRoundedImage: RoundedImageView = view.findViewById(R.id.image_view)
        val countTextView: TextView = view.findViewById(R.id.activity_count_text)

        if (sceneItem.activities!!.size > 1) {
            countTextView.visibility = View.VISIBLE
            countTextView.text = sceneItem.activities.size.toString()
        } else {
            countTextView.visibility = View.GONE
        }

        if (cluster == null) {
            val cover = sceneItem.activities[0].activity?.coverUrl
            if (!cover.isNullOrBlank()) {
                // Cover thumbnails are 40 by 53 dp, converted to pixels.
                val thumbSize = "${DimenUtils.dpToPx(40)}x${DimenUtils.dpToPx(53)}"
                Picasso.get()
                        .load(cover.buildThumbnailUrl(thumbSize, thumbSize))
                        .placeholder(R.drawable.image_placeholder)
                        .into(coverRoundedImage, object : Callback {
                            override fun onSuccess() {
                                addMarkerToMap(sceneItem, null, view)
                            }

                            override fun onError(e: Exception) {}
                        })
            }
        } else if (!sceneItem.activities[0].activity?.coverUrl.isNullOrBlank()) {
            val thumbSize = "${DimenUtils.dpToPx(40)}x${DimenUtils.dpToPx(53)}"
            // Posted to the UI thread for the same reason as in renderSceneMarker.
            runOnUiThread {
                Picasso.get()
                        .load(sceneItem.activities[0].activity?.coverUrl!!.buildThumbnailUrl(thumbSize, thumbSize))
                        .into(coverRoundedImage, object : Callback {
                            override fun onSuccess() {
                                addMarkerToMap(null, cluster, view)
                            }

                            override fun onError(e: Exception?) {}
                        })
            }
        }
    }

    /**
     * Snapshots the prepared view into a bitmap icon anchored at its bottom center. The item or
     * cluster is stored on the marker for taps and for removeMarkersByType. It is called from
     * Picasso callbacks on the main thread and from renderCluster on the marker thread.
     */
    @Synchronized
    private fun addMarkerToMap(sceneItem: SceneItem?, cluster: Cluster?, view: View) {
        val icon = BitmapDescriptorFactory.fromView(view)
        if (sceneItem != null) {
            val position = sceneItem.latLng()
            val markerOption = MarkerOptions().anchor(0.5f, 1f)
                    .icon(icon)
                    .position(position)
            val marker = aMap.addMarker(markerOption)
            marker.`object` = sceneItem
            markers.add(marker)
        } else if (cluster != null) {
            val position = cluster.center
            val markerOption = MarkerOptions().anchor(0.5f, 1f)
                    .icon(icon)
                    .position(position)
            val marker = aMap.addMarker(markerOption)
            marker.`object` = cluster
            // Gives the cluster a reference to its own marker.
            cluster.setMarker(marker)
            markers.add(marker)
        }
    }

    /**
     * Type codes: 1 removes SceneItem markers that have a venue, 2 removes those that have a user,
     * 3 removes cluster markers. Other codes remove nothing. The iterator is used so entries can
     * be removed while looping.
     */
    @Synchronized
    private fun removeMarkersByType(type: Int) {
        val iterator = markers.iterator()
        while (iterator.hasNext()) {
            val marker: Marker = iterator.next()
            val markerObject = marker.`object`
            // An item with both a venue and a user is removed by either type 1 or type 2.
            if (markerObject is SceneItem) {
                when(type) {
                    1 -> {
                        if (markerObject.venue != null) {
                            marker.remove()
                            iterator.remove()
                        }
                    }
                    2 -> {
                        if (markerObject.user != null) {
                            marker.remove()
                            iterator.remove()
                        }
                    }
                }
            } else if (markerObject is Cluster && type == 3) {
                marker.remove()
                iterator.remove()
            }
        }
        Logger.d("markers_size->${markers.size}")
    }


    /**
     * Receives message 0 from assignClusters and runs calculateClusters on the cluster thread.
     */
    @SuppressLint("HandlerLeak")
    inner class ClusterCalcHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            if (msg.what == 0) {
                calculateClusters()
            }
        }
    }

    /**
     * Forwards the lifecycle calls to the MapView, as onCreate requires.
     */
    override fun onPause() {
        super.onPause()
        map_view.onPause()
    }

    override fun onResume() {
        super.onResume()
        map_view.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        map_view.onSaveInstanceState(outState)
    }

    /**
     * Quitting the loopers drops any clustering or drawing messages that have not yet been
     * delivered.
     */
    override fun onDestroy() {
        super.onDestroy()
        map_view.onDestroy()
        EventBus.getDefault().unregister(this)
        markerThread.quit()
        clusterThread.quit()
    }

    /**
     * Called on the main thread after DayPickerDialog posts a choice. It updates the label with
     * the same mapping as the initParam observer and reloads users.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun daySelectEvent(event: SourceEvent) {
        day = event.source
        time_text.text = when(day) {
            "TODAY" -> "今天"
            "TOMORROW" -> "明天"
            "AFTERTOMORROW" -> "后天"
            else -> day
        }
        refreshUsers()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun tagSelectEvent(event: TagEvent) {
        // A null tag clears the label, but refreshUsers then needs tag?.id and throws without it.
        tag = event.tag
        tag_text.text = tag?.name
        refreshUsers()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateProfileEvent(event: UpdateProfileEvent) {
        // Repeats the sign display from onCreate so that it matches the updated profile.
        if (LoginAccountPrefs.getUser()?.sign.isNullOrBlank()) {
            sign_text.text = "点我发个信号吧\uFE0F"
            sign_text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_signal_send, 0, R.drawable.ic_arrow_right_gray, 0)
            sign_text.setTextColor(ContextCompat.getColor(getContext(), R.color.simul_favorite_on))
        } else {
            sign_text.text = "“${LoginAccountPrefs.getUser()?.sign}”"
            sign_text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_signal_sent, 0, R.drawable.ic_arrow_right_gray, 0)
            sign_text.setTextColor(Color.BLACK)
        }
    }

    /**
     * Opens the chosen activity in the sheet at the usual 300 dp peek; unlike marker taps, it does
     * not move the location button.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun activitySelectEvent(event: ActivitySelectEvent) {
        supportFragmentManager.beginTransaction()
                .replace(R.id.bottom_sheet_container, ActivityDetailFragment.newInstance(event.activityDetail))
                .commit()
        bottomSheetBehavior.setPeekHeight(DimenUtils.dpToPx(300))
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED)
    }
}
