/*
 * Screen for composing a post tied to an activity: the user picks an activity, then adds text,
 * images or one video, artists and a zenvanex image, and can insert topics into the rich editor.
 * onCreate registers with EventBus, reads the intent extras and calls initView, which wires the
 * click listeners and the media list; once an activity id is known it asks ActivityViewModel for
 * details, and the observer set up in getViewModels stores them in activityDetail and calls
 * bindActivityDetail. Most actions check activityDetail first and only show a toast while it is
 * null. The picker, trimming, activity and topic screens report back through onActivityResult by
 * request code, which replaces selectedMedia and switches the publish button on or off. Zenvanex
 * choices and upload progress arrive as EventBus events on the main thread.
 */
package com.fenlatro.simul.view.publish

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.shuyu.textutillib.RichEditText
import com.shuyu.textutillib.model.TopicModel
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.ActivityDetail
import com.fenlatro.simul.model.Artist
import com.fenlatro.simul.model.PublishConfigParam
import com.fenlatro.simul.model.Zenvanex
import com.fenlatro.simul.model.Tag
import com.fenlatro.simul.view.publish.media.TrimVideoActivity
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagFlowLayout
import app.core.viewmodel.EventViewModel
import app.event.MediaUploadProgressEvent
import app.event.ZenvanexRemoveEvent
import app.event.ZenvanexSelectEvent
import app.picker.media.LocalMediaAdapter
import app.publish.ZenvanexFragment
import app.zenvanex.ui.adapter.ArtistAdapter
import app.util.DimenUtils
import app.util.FileUtils
import app.util.FileUtils2
import app.util.GlideImageEngine
import app.shared.core.util.ImageUrlUtils
import app.util.ToastUtils
import app.viewmodel.ActivityViewModel
import app.shared.core.widget.LoadingDialog
import com.orhanobut.logger.Logger
import com.squareup.picasso.Picasso
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PublishFeelingActivity1 : BaseActivity() {

    /**
     * Read from the intent extras in onCreate and passed on unchanged to ActivitySelectActivity
     * when the user changes the activity.
     */
    private var type: Int = 0
    private var id: String? = null
    private var support: Boolean = false
    /**
     * Artist picker dialog; kept in a field so that a click while it is still showing returns
     * early instead of opening a second one.
     */
    private var dialog: h.e.a.a.f.a? = null
    /**
     * Set from the "activity_id" extra, or from the result of activity selection (request 256).
     */
    private var activityId: String? = null
    /**
     * Null until the view model delivers details; the click handlers, the text watcher and the
     * publish check all test it.
     */
    private var activityDetail: ActivityDetail? = null
    /**
     * Taken from activityDetail in bindActivityDetail; supplies the image limit, the video length
     * and the publish time window, and every use falls back to 0 when it is null.
     */
    private var publishConfig: PublishConfigParam? = null
    private var hashTag: Tag? = null
    /**
     * Parsed from zenvanex.json on each click that opens the zenvanex picker; addZenvanexEvent
     * reads its themes and mapping to build the image path.
     */
    private var zenvanex: Zenvanex? = null
    /**
     * Key of the chosen zenvanex, looked up in zenvanex.mapping; set to null again by
     * removeZenvanexEvent.
     */
    private var zenvanexPath: String? = null
    /**
     * Created in initView; the listeners use it with !!, so they rely on initView having run.
     */
    private var adapter: LocalMediaAdapter? = null
    private lateinit var activityViewModel: ActivityViewModel
    private var countText: TextView? = null
    /**
     * Theme passed to every PictureSelector call in this class.
     */
    private val themeResId = 2132017953
    /**
     * Order matters: in addMediaListener, dialog index 0 opens the image picker and index 1 the
     * video picker.
     */
    private val mediaOptions = arrayOf("选择图片", "选择视频")
    /**
     * A var because the picker result replaces the whole list; every replacement or change is
     * followed by adapter.setData with the current list, and the list is passed to the picker as
     * selectionData so earlier picks come back preselected.
     */
    private var selectedMedia: MutableList<LocalMedia> = mutableListOf()
    /**
     * The same list object is handed to ArtistAdapter and to each flow-layout adapter, and is
     * changed by artistSelectListener and bindActivityDetail.
     */
    private val selectedArtists = arrayListOf<Artist>()

    /**
     * Forwards upload progress to LoadingDialog; ThreadMode.MAIN makes it run on the UI thread
     * whatever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateUploadProgress(event: MediaUploadProgressEvent) {
        LoadingDialog.updateProgress(event.progress)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun addZenvanexEvent(event: ZenvanexSelectEvent) {
        // The key is kept so that removeZenvanexEvent can clear it; it is also the lookup into
        // zenvanex.mapping below.
        zenvanexPath = event.zenvanex
        // Builds the image path from the "zenvanex" cache directory, the first theme path and the
        // mapped path for the selected key. zenvanex is loaded from zenvanex.json before the picker
        // fragment is shown.
        val imagePath: String = FileUtils2.getCacheDirectory(this, "zenvanex").toString() + '/' + (zenvanex?.themes?.get(0)?.path) + (zenvanexPath?.let {zenvanex?.mapping?.get(it)?.path})
        Logger.d("zenvanexImagePath:$imagePath")
        Picasso.get().load("file://$imagePath").into(findViewById<ImageView>(R.id.zenvanex_image))
        // The hint is hidden while an image is shown; removeZenvanexEvent makes it visible again.
        findViewById<TextView>(R.id.zenvanex_hint_text).visibility = View.GONE
    }

    /**
     * Besides closing, unregisters from EventBus, empties the media list and deletes the
     * trimmed-video cache, so leaving the screen with the close button or back discards the draft
     * media.
     */
    override fun finish() {
        super.finish()
        EventBus.getDefault().unregister(this)
        selectedMedia.clear()
        // The cache subdirectory small_video/trimmedVideo is removed with everything under it; an
        // empty path from getCacheSubDir skips the deletion.
        val videoDir = FileUtils.getCacheSubDir(this, "small_video/trimmedVideo")
        if (!TextUtils.isEmpty(videoDir)) {
            FileUtils.deleteRecursive(File(videoDir))
        }
        // Sets the exit animation; it is called after super.finish(), the point at which Android
        // applies a pending transition for a finishing activity.
        overridePendingTransition(2130771999, 2130771997)
    }

    override fun onDestroy() {
        // finish() may already have unregistered, and an activity destroyed without finish() is
        // still registered, so the check covers both paths.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onDestroy()
    }

    /**
     * Assigns the lateinit activityViewModel and returns it as the only entry in the list; it must
     * have run before onCreate or onActivityResult call loadActivityDetail.
     */
    override fun getViewModels(): MutableList<EventViewModel>? {
        val viewModels = mutableListOf<EventViewModel>()
        activityViewModel = getViewModel(ActivityViewModel::class.java)
        viewModels.add(activityViewModel)
        // Each emission replaces activityDetail and rebinds the screen, so picking another
        // activity later refreshes city, name, cover, artists and upload limits.
        activityViewModel.activityDetail.observe(this, Observer<ActivityDetail> {
            this.activityDetail = it
            bindActivityDetail(it)
        })
        // Load failures are shown as toasts with the exception message.
        activityViewModel.error.observe(this, ToastErrorObserver)

        return viewModels
    }

    /**
     * After each edit, updates the counter and the publish button from the value returned by
     * h.a0.a.a.a.a.a for the text; for example 12 shows 12/1000 and enables publishing once an
     * activity is bound, while 5 shows 5 and enables it only if media is also selected.
     */
    private val textWatcher = object : h.t.a.f.b {
        override fun afterTextChanged(editable: Editable?) {
            if (!TextUtils.isEmpty(editable)) {
                val count = h.a0.a.a.a.a.a(editable!!)
                // 10 is the same threshold the publish button checks for text-only posts.
                if (count >= 10) {
                    findViewById<TextView>(R.id.textNumberTipsText).text = "$count/1000"
                    if (activityDetail != null) {
                        findViewById<Button>(R.id.publish_button).isEnabled = true
                        findViewById<Button>(R.id.publish_button).setBackgroundResource(2131230897)
                    } else {
                        findViewById<Button>(R.id.publish_button).isEnabled = false
                        findViewById<Button>(R.id.publish_button).setBackgroundResource(2131230898)
                    }
                } else {
                    findViewById<TextView>(R.id.textNumberTipsText).text = "" + count.toString()
                    if (activityDetail != null && !selectedMedia.isEmpty()) {
                        findViewById<Button>(R.id.publish_button).isEnabled = true
                        findViewById<Button>(R.id.publish_button).setBackgroundResource(2131230897)
                    } else {
                        findViewById<Button>(R.id.publish_button).isEnabled = false
                        findViewById<Button>(R.id.publish_button).setBackgroundResource(2131230898)
                    }
                }
            } else {
                // With empty text only the counter resets to 0; the button keeps whatever state it
                // had.
                findViewById<TextView>(R.id.textNumberTipsText).text = "0"
            }
        }

    }

     /**
      * Needs an activity first. With no media yet, a dialog offers images or a video; with media
      * already chosen, an image selection reopens the image picker with the current picks, and a
      * video selection only shows a toast, since one video is the limit.
      */
     private val addMediaListener = object : LocalMediaAdapter.AddClickListener {
        override fun onAddClick() {
            if (activityDetail == null) {
                ToastUtils.showToast("请先选择一个活动")
                return
            }
            if (selectedMedia.isEmpty()) {
                val dialog = e.b.a.b.a(this@PublishFeelingActivity1)
                dialog.g(mediaOptions, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        when (which) {
                            0 -> {
                                // The adapter limit follows imageMaxNumber, or 0 when the activity
                                // has no upload config.
                                adapter!!.setMaxCount(publishConfig?.imageMaxNumber ?: 0)
                                PictureSelector.create(this@PublishFeelingActivity1)
                                    .openGallery(PictureMimeType.ofImage())
                                    .theme(themeResId)
                                    .imageEngine(GlideImageEngine.getInstance())
                                    .isOriginalImageControl(true)
                                    .isAndroidQTransform(false)
                                    .maxSelectNum(publishConfig?.imageMaxNumber ?: 0)
                                    .minSelectNum(1)
                                    .imageSpanCount(4)
                                    .querySpecifiedFormatSuffix(PictureMimeType.ofGIF())
                                    .querySpecifiedFormatSuffix(PictureMimeType.ofPNG())
                                    .querySpecifiedFormatSuffix(PictureMimeType.ofJPEG())
                                    .selectionMode(PictureConfig.MULTIPLE)
                                    .isReturnEmpty(false)
                                    .isNotPreviewDownload(false)
                                    .isPreviewImage(true)
                                    .isCamera(true)
                                    .isEnableCrop(false)
                                    .isAutomaticTitleRecyclerTop(true)
                                    .isGif(false)
                                    .selectionData(selectedMedia)
                                    .isPreviewEggs(true)
                                    .isCompress(true)
                                    .minimumCompressSize(300)
                                    .forResult(PictureConfig.CHOOSE_REQUEST)
                            }
                            1 -> {
                                // Video mode allows one item: single selection, a 3 second minimum
                                // and a recording length from videoMaxLength or 0.
                                adapter!!.setMaxCount(1)
                                PictureSelector.create(this@PublishFeelingActivity1)
                                    .openGallery(PictureMimeType.ofVideo())
                                    .theme(themeResId)
                                    .imageEngine(GlideImageEngine.getInstance())
                                    .isAndroidQTransform(false)
                                    .minVideoSelectNum(0)
                                    .maxVideoSelectNum(1)
                                    .imageSpanCount(4)
                                    .selectionMode(PictureConfig.SINGLE)
                                    .isPreviewVideo(true)
                                    .isCamera(true)
                                    .isEnableCrop(false)
                                    .isCompress(true)
                                    .isAutomaticTitleRecyclerTop(true)
                                    .selectionData(selectedMedia)
                                    .videoQuality(1)
                                    .videoMinSecond(3)
                                    .recordVideoSecond(publishConfig?.videoMaxLength ?: 0)
                                    .forResult(PictureConfig.CHOOSE_REQUEST)
                            }
                        }
                    }
                })
                val dialog2 = dialog.a()
                dialog2.show()
            } else {
                // The first item's type stands for the whole list, as each picker opens for one
                // media kind.
                val media = selectedMedia[0]
                val pictureType = media.mimeType
                when {
                    // getMimeType gives 1 for images and 2 for video; other values fall through
                    // with no action.
                    PictureMimeType.getMimeType(pictureType) == 1 -> {
                        PictureSelector.create(this@PublishFeelingActivity1)
                            .openGallery(PictureMimeType.ofImage())
                            .theme(themeResId)
                            .imageEngine(GlideImageEngine.getInstance())
                            .isOriginalImageControl(true)
                            .isAndroidQTransform(false)
                            .maxSelectNum(publishConfig?.imageMaxNumber ?: 0)
                            .minSelectNum(1)
                            .imageSpanCount(4)
                            .selectionMode(PictureConfig.MULTIPLE)
                            .isReturnEmpty(false)
                            .isNotPreviewDownload(false)
                            .isPreviewImage(true)
                            .isCamera(true)
                            .isEnableCrop(false)
                            .querySpecifiedFormatSuffix(PictureMimeType.ofGIF())
                            .querySpecifiedFormatSuffix(PictureMimeType.ofPNG())
                            .querySpecifiedFormatSuffix(PictureMimeType.ofJPEG())
                            .isAutomaticTitleRecyclerTop(true)
                            .isGif(false)
                            .selectionData(selectedMedia)
                            .isPreviewEggs(true)
                            .isCompress(true)
                            .minimumCompressSize(300)
                            .forResult(PictureConfig.CHOOSE_REQUEST)
                    }
                    PictureMimeType.getMimeType(pictureType) == 2 -> {
                        ToastUtils.showToast("一次只能选择一个视频")
                    }
                }
            }
        }
    }

    /**
     * Opens the tapped item: images get the library's full-screen preview starting at the tapped
     * position over the whole list, and a video plays from media.path.
     */
    private val itemClickListener = object : LocalMediaAdapter.ItemClickListener {
        override fun onMediaClick(position: Int, model: LocalMedia) {
            if (selectedMedia.size > 0) {
                // The guard only checks that the list is non-empty; position is used as an index
                // into selectedMedia, so the adapter's positions must match this list.
                val media = selectedMedia[position]
                val pictureType = media.mimeType
                when {
                    PictureMimeType.getMimeType(pictureType) == 1 -> {
                        PictureSelector.create(this@PublishFeelingActivity1)
                            .themeStyle(themeResId)
                            .isNotPreviewDownload(true) // 预览图片长按是否可以下载
                            .loadImageEngine(GlideImageEngine.getInstance())
                            .openExternalPreview(
                                position, selectedMedia
                            )
                    }
                    PictureMimeType.getMimeType(pictureType) == 2 -> {
                        PictureSelector.create(this@PublishFeelingActivity1)
                            .externalPictureVideo(media.path) // videoUrl
                    }
                }
            }
        }
    }

    /**
     * Adds or removes the artist, then redraws the summary: with at least one artist the title and
     * split are hidden and the flow layout shows the names; with none the title and split come
     * back.
     */
    private val artistSelectListener = object : ArtistAdapter.ArtistSelectListener {
        override fun onArtistSelect(artist: Artist, select: Boolean) {
            if (select) {
                selectedArtists.add(artist)
            } else {
                selectedArtists.remove(artist)
            }
            if (selectedArtists.size > 0) {
                findViewById<TextView>(R.id.artist_title_text).visibility = View.GONE
                findViewById<View>(R.id.artist_split).visibility = View.GONE
                findViewById<TagFlowLayout>(R.id.selected_artist).visibility = View.VISIBLE
                // A new adapter is set on every change so the flow layout is rebuilt from the
                // current list; each tag is a TextView inflated from a layout resource and showing
                // the artist's name.
                findViewById<TagFlowLayout>(R.id.selected_artist).adapter =
                    object : h.b0.a.a.a<Artist>(selectedArtists) {
                        override fun d(parent: FlowLayout, position: Int, artist: Artist): View {
                            val tv = LayoutInflater.from(this@PublishFeelingActivity1).inflate(2131558819, findViewById<TagFlowLayout>(R.id.selected_artist), false) as TextView
                            tv.text = artist.name
                            return tv

                        }

                    }
            } else {
                findViewById<View>(R.id.artist_split).visibility = View.VISIBLE
                // INVISIBLE keeps the flow layout's space in the layout, unlike the GONE used for
                // the title and split in the other branch.
                findViewById<TagFlowLayout>(R.id.selected_artist).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.artist_title_text).visibility = View.VISIBLE
            }
        }

    }


    /**
     * Fills the header from the activity details and takes the upload config; the city row is
     * hidden when the city is null or blank, and the cover is loaded only when its URL is not
     * blank.
     */
    fun bindActivityDetail(activityDetail: ActivityDetail)  {
        publishConfig = activityDetail.upLoadAccessConfigVo
        if (activityDetail.venue?.city.isNullOrBlank()) {
            findViewById<TextView>(R.id.city_name_text).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.city_name_text).visibility = View.VISIBLE
            findViewById<TextView>(R.id.city_name_text).text = activityDetail.venue?.city
        }
        findViewById<TextView>(R.id.select_activity_text).text = activityDetail.activity?.name
        if (!activityDetail.activity?.coverUrl.isNullOrBlank()) {
            val screenWidth = DimenUtils.getScreenWidth()
            val screenHeight = DimenUtils.getScreenHeight()
            // Screen width and height form a size string used for both size arguments; a 1080 by
            // 2340 screen gives 1080x2340.
            val size: String = "${screenWidth}x$screenHeight"
            Picasso.get()
                .load(ImageUrlUtils.buildThumbnailUrl(activityDetail.activity?.coverUrl!!, size, size, "20x10"))
                .into(findViewById<ImageView>(R.id.bg_image))
        }

        // Exactly one artist is auto-selected and replaces any earlier choice. With zero or
        // several artists the previous selection is cleared.
        selectedArtists.clear()
        // The condition holds only for a list of exactly one entry; a null list, an empty one or
        // several artists go to the else branch. The !! requires that single entry to carry an
        // artist.
        if (activityDetail.artists?.size != null && activityDetail.artists?.size == 1) {
            selectedArtists.clear()
            selectedArtists.add(activityDetail.artists?.get(0)?.artist!!)
            findViewById<TextView>(R.id.artist_title_text).visibility = View.GONE
            findViewById<View>(R.id.artist_split).visibility = View.GONE
            findViewById<TagFlowLayout>(R.id.selected_artist).visibility = View.VISIBLE
            findViewById<TagFlowLayout>(R.id.selected_artist).adapter =
                object : h.b0.a.a.a<Artist>(selectedArtists) {
                    override fun d(parent: FlowLayout, position: Int, artist: Artist): View {
                        val tv = LayoutInflater.from(this@PublishFeelingActivity1).inflate(2131558819, findViewById<TagFlowLayout>(R.id.selected_artist), false) as TextView
                        tv.text = artist.name
                        return tv

                    }

                }
        } else {
            findViewById<View>(R.id.artist_split).visibility = View.VISIBLE
            findViewById<TagFlowLayout>(R.id.selected_artist).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.artist_title_text).visibility = View.VISIBLE
        }
        // The editor is enabled here once an activity has been bound.
        findViewById<RichEditText>(R.id.text_edit).isEnabled = true
    }

    /**
     * Registers for events, reads the extras, inserts any hash tag into the editor, sets up the
     * views, then starts loading details when an activity id was given.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(2131558487)
        // Registration is needed before the zenvanex and upload-progress events can arrive. It is
        // undone in finish() or onDestroy().
        EventBus.getDefault().register(this)
        activityId = intent.getStringExtra("activity_id")
        // When a hash_tag extra is present, its name and id become a TopicModel handed to the
        // editor before any text is typed.
        hashTag = intent.getParcelableExtra("hash_tag")
        if (hashTag != null) {
            val topic = TopicModel(hashTag!!.name, hashTag!!.id)
            findViewById<RichEditText>(R.id.text_edit).x(topic)
        }
        id = intent.getStringExtra("id")
        type = intent.getIntExtra("type", 0)
        support = intent.getBooleanExtra("support", false)
        initView()
        // Without a non-empty activity_id, nothing is loaded and the user must pick an activity
        // through select_activity_text (request 256).
        if (!TextUtils.isEmpty(activityId)) {
            activityViewModel.loadActivityDetail(false, activityId!!)
        }
    }


    fun initView() {
        // Opens a dialog listing activityDetail.artists with the current selection; a fresh dialog
        // and adapter are built on each opening, and the complete button only dismisses it,
        // because selections already reach selectedArtists through artistSelectListener.
        findViewById<LinearLayout>(R.id.artist_layout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (activityDetail == null) {
                    ToastUtils.showToast("请先选择一个活动")
                } else {
                    if (dialog != null && dialog!!.isShowing) {
                        return
                    }
                    dialog = h.e.a.a.f.a(this@PublishFeelingActivity1)
                    val view = layoutInflater.inflate(2131558541, null)
                    countText = view.findViewById(R.id.artistCounts)
                    countText!!.text = "1/${6}"
                    val artistsRecyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
                    artistsRecyclerView.layoutManager = LinearLayoutManager(this@PublishFeelingActivity1)
                    val selectArtistAdapter = ArtistAdapter(this@PublishFeelingActivity1, artistSelectListener, activityDetail!!.artists, selectedArtists)
                    artistsRecyclerView.adapter = selectArtistAdapter
                    view.findViewById<TextView>(R.id.complete_button).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            dialog!!.dismiss()
                        }
                    })
                    //将布局设置给Dialog
                    dialog!!.setContentView(view)
                    dialog!!.show()
                }
            }
        })
        // This image and zenvanex_layout below run the same steps and open the same picker
        // fragment.
        findViewById<ImageView>(R.id.select_zenvanex_image).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (activityDetail == null) {
                    ToastUtils.showToast("请先选择一个活动")
                    return
                }
                // zenvanex.json is re-read and re-parsed on every click. An empty file or a failed
                // parse shows nothing.
                val zenvanexString = FileUtils2.readCacheFile(this@PublishFeelingActivity1, "zenvanex.json")
                if (!TextUtils.isEmpty(zenvanexString)) {
                    zenvanex = JSON.parseObject(zenvanexString, Zenvanex::class.java)
                    if (zenvanex != null) {
                        // The fragment is shown with the tag zenvanex_select; a choice or removal
                        // arrives as ZenvanexSelectEvent or ZenvanexRemoveEvent, handled by
                        // addZenvanexEvent and removeZenvanexEvent.
                        ZenvanexFragment.newInstance().show(supportFragmentManager, "zenvanex_select")
                    }
                }
            }
        })
        findViewById<LinearLayout>(R.id.zenvanex_layout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (activityDetail == null) {
                    ToastUtils.showToast("请先选择一个活动")
                    return
                }
                val zenvanexString = FileUtils2.readCacheFile(this@PublishFeelingActivity1, "zenvanex.json")
                if (!TextUtils.isEmpty(zenvanexString)) {
                    zenvanex = JSON.parseObject(zenvanexString, Zenvanex::class.java)

                    if (zenvanex != null) {
                        ZenvanexFragment.newInstance().show(supportFragmentManager, "zenvanex_select")
                    }
                }
            }
        })

        // Goes through the overridden finish(), so the cleanup there runs as well.
        findViewById<ImageButton>(R.id.close_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })


        // Checks in order that an activity is bound, that the current time is inside the upload
        // window and that a post without media has enough text; each failing check shows a toast
        // and returns.
        findViewById<Button>(R.id.publish_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (activityDetail != null) {
                    val currentTimestamp = System.currentTimeMillis()
                    val startTime = publishConfig?.limitStartTime
                    val endTime = publishConfig?.limitEndTime
                    // A missing bound counts as 0 and both ends are inclusive: start 1000, end
                    // 5000 and now 3000 passes, while no config at all gives the window 0 to 0, so
                    // every current time fails.
                    if (currentTimestamp >= (startTime ?: 0L) && currentTimestamp <= (endTime ?: 0L)) {
                        // With any media selected the text checks are skipped entirely.
                        if (selectedMedia.size <= 0) {
                            if (!TextUtils.isEmpty(findViewById<RichEditText>(R.id.text_edit).text)) {
                                // Rejected when the counted length is less than 10, so text-only
                                // posts need at least 10 by this count.
                                if (h.a0.a.a.a.a.a(findViewById<RichEditText>(R.id.text_edit).text!!) < 10) {
                                    Toast.makeText(this@PublishFeelingActivity1, "请至少输入10个字", Toast.LENGTH_SHORT).show()
                                    return
                                }
                            } else {
                                Toast.makeText(this@PublishFeelingActivity1, "至少需要填写文字感受信息", Toast.LENGTH_SHORT).show()
                                return
                            }
                        }
                    } else {
                        Toast.makeText(this@PublishFeelingActivity1, "当前时刻不能发表感受", Toast.LENGTH_SHORT).show()
                        return
                    }
                } else {
                    ToastUtils.showToast("请先选择一个活动")
                    return
                }
            }
        })

        // Opens topic selection with request 258; the chosen TopicModel comes back in
        // onActivityResult and is handed to the editor.
        findViewById<Button>(R.id.addTopicButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (activityDetail == null) {
                    ToastUtils.showToast("请先选择一个活动")
                    return
                }
                val intent = Intent(this@PublishFeelingActivity1, SelectTopicActivity::class.java)
                startActivityForResult(intent, 258)
            }
        })
        // Tapping the editor only reminds the user to pick an activity; with one bound it does
        // nothing.
        findViewById<RichEditText>(R.id.text_edit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (activityDetail == null) {
                    ToastUtils.showToast("请先选择一个活动")
                    return
                }
            }
        })
        findViewById<RichEditText>(R.id.text_edit).setOnEditTextAfterTextChangedListener(textWatcher)

        // The helper is given the editor, an empty list and a callback whose b() opens topic
        // selection with request 259, whose result is handled in onActivityResult.
        val topicHelper = h.t.a.a()
        topicHelper.c(findViewById<RichEditText>(R.id.text_edit))
        topicHelper.e(mutableListOf())
        topicHelper.d(object : h.t.a.f.c {
            override fun a() {
            }

            override fun b() {
                val intent = Intent(this@PublishFeelingActivity1, SelectTopicActivity::class.java)
                startActivityForResult(intent, 259)
            }

        })
        topicHelper.a()
        // Forwards id, type and support to the activity picker; the chosen id returns under
        // request 256.
        findViewById<TextView>(R.id.select_activity_text).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@PublishFeelingActivity1, ActivitySelectActivity::class.java)
                intent.putExtra("id", this@PublishFeelingActivity1.id)
                intent.putExtra("type", this@PublishFeelingActivity1.type)
                intent.putExtra("support", this@PublishFeelingActivity1.support)
                startActivityForResult(intent, 256)
                overridePendingTransition(2130771998, 0)
            }
        })

        // Horizontal strip of picked media with a drawable divider between items; the !! requires
        // the divider drawable to exist.
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = layoutManager

        val dividerDecoration  = DividerItemDecoration(this, DividerItemDecoration.HORIZONTAL)
        val divider = ContextCompat.getDrawable(this, 2131231430)
        dividerDecoration.setDrawable(divider!!)
        findViewById<RecyclerView>(R.id.recycler_view) .addItemDecoration(dividerDecoration)
        // The adapter starts from the current list and calls addMediaListener for its add action.
        adapter = LocalMediaAdapter(this, addMediaListener)
        adapter!!.setData(selectedMedia)
        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        adapter!!.setOnItemClickListener(itemClickListener)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only RESULT_OK is handled; a cancelled screen leaves the media, topics and activity as
        // they were.
        when (resultCode) {
            RESULT_OK -> when (requestCode) {
                256 -> {
                    if (data != null) {
                        // A null or blank id shows a toast and keeps the current activity and
                        // details.
                        activityId = data.getStringExtra("activity_id")
                        if (!activityId.isNullOrBlank()) {
                            activityViewModel.loadActivityDetail(false, activityId!!)
                        } else {
                            ToastUtils.showToast("活动id不存在")
                        }
                    }
                }

                PictureConfig.CHOOSE_REQUEST -> {
                    if (data != null) {
                        // The picker result replaces the whole selection rather than adding to it.
                        selectedMedia = PictureSelector.obtainMultipleResult(data) as MutableList<LocalMedia>
                        if (!selectedMedia.isNullOrEmpty()) {
                            adapter?.setData(selectedMedia)
                            val mediaType: Int = PictureMimeType.getMimeType(selectedMedia[0].mimeType)
                            // The button is enabled for any non-empty pick, even before a video
                            // has been trimmed.
                            findViewById<Button>(R.id.publish_button).isEnabled = true
                            findViewById<Button>(R.id.publish_button).setBackgroundResource(2131230897)
                            // A video is sent on to TrimVideoActivity (request 257) using the
                            // first non-empty path in the order androidQToPath, realPath,
                            // compressPath, path; for example, empty androidQToPath and realPath
                            // with compressPath set send compressPath.
                            if (mediaType == 2) {
                                if (!TextUtils.isEmpty(selectedMedia[0].androidQToPath)) {
                                    startActivityForResult(Intent(this, TrimVideoActivity::class.java)
                                        .putExtra("videoMaxSecond", publishConfig?.videoMaxLength ?: 0L)
                                        .putExtra("videoPath", selectedMedia[0].androidQToPath), 257)
                                } else if (!TextUtils.isEmpty(selectedMedia[0].realPath)) {
                                    startActivityForResult(Intent(this, TrimVideoActivity::class.java)
                                        .putExtra("videoMaxSecond", publishConfig?.videoMaxLength ?: 0L)
                                        .putExtra("videoPath", selectedMedia[0].realPath), 257)
                                } else if (!TextUtils.isEmpty(selectedMedia[0].compressPath)) {
                                    startActivityForResult(Intent(this, TrimVideoActivity::class.java)
                                        .putExtra("videoMaxSecond", publishConfig?.videoMaxLength ?: 0L)
                                        .putExtra("videoPath", selectedMedia[0].compressPath), 257)
                                } else {
                                    startActivityForResult(Intent(this, TrimVideoActivity::class.java)
                                        .putExtra("videoMaxSecond", publishConfig?.videoMaxLength ?: 0L)
                                        .putExtra("videoPath", selectedMedia[0].path), 257)
                                }
                            }
                        }
                    } else {
                        findViewById<Button>(R.id.publish_button).isEnabled = false
                        findViewById<Button>(R.id.publish_button).setBackgroundResource(2131230898)
                        ToastUtils.showToast("没有获取到媒体文件地址")
                    }
                }
                // The trimmed file's path from compressed_video replaces path, compressPath and
                // cutPath of the single video, so every one of these fields points to the trimmed
                // file; an empty path only shows a toast.
                257 -> {
                    if (data != null) {
                        val path = data.getStringExtra("compressed_video")
                        Logger.d(path)
                        if (TextUtils.isEmpty(path)) {
                            ToastUtils.showToast("没有获取到媒体文件地址")
                        } else {
                            selectedMedia[0].path = path
                            selectedMedia[0].compressPath = path
                            selectedMedia[0].cutPath = path
                            adapter!!.setData(selectedMedia)
                            findViewById<Button>(R.id.publish_button).isEnabled = true
                            findViewById<Button>(R.id.publish_button).setBackgroundResource(2131230897)
                        }
                    } else {
                        // Without result data the selection is dropped and publishing is disabled.
                        selectedMedia.clear()
                        adapter!!.setData(selectedMedia)
                        findViewById<Button>(R.id.publish_button).isEnabled = false
                        findViewById<Button>(R.id.publish_button).setBackgroundResource(2131230898)
                        ToastUtils.showToast("没有获取到媒体文件地址")
                    }
                }
                258 -> {
                    if (data != null) {
                        // A topic from the add-topic button is handed to the editor with x.
                        val topciTag: TopicModel = data.getSerializableExtra("topic") as TopicModel
                        findViewById<RichEditText>(R.id.text_edit).x(topciTag)
                    }
                }
                // For request 259, a returned topic goes to the editor with y; without data, the
                // character just before the cursor is deleted, for example the range 4 to 5 when
                // the cursor is at 5.
                259 -> {
                    if (data != null) {
                        val hashtag = data.getSerializableExtra("topic") as TopicModel
                        findViewById<RichEditText>(R.id.text_edit).y(hashtag)
                    } else {
                        Logger.d("delete #")
                        val index: Int = findViewById<RichEditText>(R.id.text_edit).selectionStart
                        val editable: Editable = findViewById<RichEditText>(R.id.text_edit).text!!
                        editable.delete(index - 1, index) //删除一个字#

                    }

                }
            }
        }
    }

    /**
     * Runs on the main thread when the zenvanex picker reports a removal; the event itself is not
     * read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun removeZenvanexEvent(event: ZenvanexRemoveEvent?) {
        // Clears the chosen zenvanex and restores the hint.
        zenvanexPath = null
        // Resource id 0 leaves the ImageView with no drawable.
        findViewById<ImageView>(R.id.zenvanex_image).setImageResource(0)
        findViewById<TextView>(R.id.zenvanex_hint_text).visibility = View.VISIBLE
    }
}
