/*
 * Lets the user write and publish a feeling post tied to one activity, with text, topics, images
 * or a single video, chosen artists and an optional zenvanex key. The activity detail can arrive
 * in three ways: as an intent extra, through ActivityViewModel's LiveData, or as the result of the
 * selection screen. Each way runs bindActivityDetail, bindDefaultArtist, bindUploadConfig and
 * bindCityName in that order, and that order fills publishConfig from the detail or asks the
 * presenter for it. Most controls only toast until activityDetail is set. Picked media and topics
 * come back through onActivityResult request codes, zenvanex choices and upload progress come
 * through EventBus, and the presenter reports back through the PublishView overrides.
 */
package com.fenlatro.simul.view.publish

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSON
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.ActivityDetail
import com.fenlatro.simul.model.Artist
import com.fenlatro.simul.model.HashTag
import com.fenlatro.simul.model.Moment
import com.fenlatro.simul.model.PublishConfigParam
import com.fenlatro.simul.model.Zenvanex
import com.fenlatro.simul.view.main.MainActivity
import com.fenlatro.simul.view.publish.media.TrimVideoActivity
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.android.synthetic.main.activity_publish_feeling.*

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration

import com.orhanobut.logger.Logger
import com.shuyu.textutillib.RichEditBuilder
import com.shuyu.textutillib.listener.OnEditTextAfterTextChangedListener
import com.shuyu.textutillib.listener.OnEditTextUtilJumpListener
import com.shuyu.textutillib.model.TopicModel
import app.common.arch.mvvm.ApiException
import app.core.viewmodel.EventViewModel
import app.event.MediaUploadProgressEvent
import app.event.ZenvanexRemoveEvent
import app.event.ZenvanexSelectEvent
import app.text.TextCounter
import app.util.DimenUtils
import app.util.FileUtils
import app.util.GlideImageEngine
import app.util.buildThumbnailUrl
import app.publish.PublishPresenter
import app.publish.PublishPresenterImpl
import app.publish.PublishView
import app.publish.ZenvanexFragment
import app.zenvanex.ui.adapter.ArtistAdapter
import app.picker.media.LocalMediaAdapter
import app.viewmodel.ActivityViewModel
import app.widget.LoadingDialog
import com.squareup.picasso.Picasso
import org.greenrobot.eventbus.EventBus
import androidx.core.content.ContextCompat

import java.io.File

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Screen and PublishView in one. The presenter is built in onCreate with this view but is stored
 * only when setPresenter is called, so every presenter call goes through ?. and is skipped while
 * the field is null.
 */
class PublishFeelingActivity : BaseActivity(), PublishView {


    /**
     * Set only through setPresenter. The publish button, bindUploadConfig and onDestroy call it
     * with ?., so while it is null those calls do nothing.
     */
    private var presenter: PublishPresenter? = null
    /**
     * Read from the intent and used only when no activity detail was passed in. It then triggers
     * an asynchronous load through activityViewModel.
     */
    private var activityId: String? = null
    private var activityDetail: ActivityDetail? = null
    /**
     * Upload limits and publish time window. It is null until bindUploadConfig copies it from the
     * detail or showConfig delivers it. Publishing and adding media both stop with a retry toast
     * while it is null.
     */
    private var publishConfig: PublishConfigParam? = null
    private var hashTag: HashTag? = null
    private var zenvanex: Zenvanex? = null
    /**
     * Key chosen in the zenvanex dialog and passed to publishWithArtists. Null means no zenvanex
     * is sent.
     */
    private var zenvanexKey: String? = null
    private var adapter: LocalMediaAdapter? = null
    private lateinit var activityViewModel: ActivityViewModel

    /**
     * The same list object is handed to LocalMediaAdapter.setData. A picker result replaces the
     * reference, so every reassignment is followed by another setData call to keep the adapter in
     * step.
     */
    private var selectedMedia: MutableList<LocalMedia> = mutableListOf()

    /**
     * Style resource passed to every PictureSelector call. It is assigned in initViews before any
     * picker can be opened.
     */
    private var theme: Int = 0
    /**
     * id, type and support are read from the intent and forwarded unchanged to
     * ActivitySelectActivity. They are not used anywhere else in this class.
     */
    private var id: String? = null
    private var type: Int = 0
    private var support: Boolean = false
    /**
     * Kept so that a second tap on the artist row while the sheet is showing is ignored instead of
     * stacking a new sheet.
     */
    private var dialog: BottomSheetDialog? = null

    override fun setPresenter(presenter: PublishPresenter) {
        this.presenter = presenter
    }

    /**
     * Error callback from the presenter. It closes the publishing dialog opened by setLoading
     * before showing the error message.
     */
    override fun showOptions(e: ApiException) {
        LoadingDialog.dismiss()
        showToast(e.message.toString())
    }


    /**
     * The extras are read before initViews because initViews prefills the header from
     * activityDetail. activityViewModel is lateinit and assigned only in getViewModelList, so that
     * method must have run before the load call below.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_publish_feeling)
        // Registration here is matched by unregister in onDestroy. Without it the zenvanex and
        // progress subscribers below would receive nothing.
        EventBus.getDefault().register(this)
        PublishPresenterImpl(this)
        activityId = intent.getStringExtra("activity_id")
        activityDetail = intent.getParcelableExtra("activity_detail")
        hashTag = intent.getParcelableExtra("hash_tag")
        id = intent.getStringExtra("id")
        type = intent.getIntExtra("type", 0)
        support = intent.getBooleanExtra("support", false)
        initViews()
        // The hash_tag extra becomes a TopicModel inserted into the editor. This runs after
        // initViews, so the rich-edit helper is already attached to moment.
        if (hashTag != null) {
            Logger.d(hashTag)
            val tag = TopicModel(hashTag!!.name, hashTag!!.id)
            moment.resolveTopicResult(tag)
        }
        // A passed-in detail is bound at once. Otherwise a non-empty activity_id starts a load
        // whose result is bound by the observer in getViewModelList. With neither, activityDetail
        // stays null and the gated controls only toast.
        if (activityDetail != null) {
            bindActivityDetail(activityDetail)
            bindDefaultArtist()
            bindUploadConfig()
            bindCityName()
        }
        else {
            if (!TextUtils.isEmpty(activityId))
                activityViewModel.loadActivityDetail(false, activityId!!)
        }
    }

    /**
     * Creates the single ActivityViewModel and hooks up its observers, then returns it in a
     * one-element list.
     */
    override fun getViewModelList(): MutableList<EventViewModel>? {
        val models: MutableList<EventViewModel> = mutableListOf()
        activityViewModel = obtainViewModel(ActivityViewModel::class.java)
        models.add(activityViewModel)
        activityViewModel.activityDetail.observe(
            this,
            object : Observer<ActivityDetail> {
                // A loaded detail goes through the same four bind steps as in onCreate, so
                // publishConfig is filled or requested the same way.
                override fun onChanged(detail: ActivityDetail?) {
                    bindActivityDetail(detail)
                    bindDefaultArtist()
                    bindUploadConfig()
                    bindCityName()
                }
            })
        // Load errors are shown as a toast of the exception message only. The screen state is left
        // unchanged.
        activityViewModel.error.observe(this, Observer<ApiException> { showToast(it.message.toString()) })
        return models
    }

    private fun initViews() {

        // Opens a bottom sheet listing the activity's artists. Requires a bound activity.
        findViewById<LinearLayout>(R.id.artist_layout).setOnClickListener {
            if (activityDetail == null) {
                showToast("请先选择一个活动")
            } else {
                if (dialog != null && dialog!!.isShowing)
                    return@setOnClickListener
                dialog = BottomSheetDialog(this)
                val contentView = layoutInflater.inflate(R.layout.dialog_select_artist_layout, null)
                contentView.findViewById<TextView>(R.id.countText).text = "1/6"
                val recyclerView = contentView.findViewById<View>(R.id.recycler_view) as RecyclerView
                recyclerView.layoutManager = LinearLayoutManager(getContext())
                // The adapter gets the activity's artist list and the shared selectedArtists list.
                // Check changes come back through artistSelectListener, which edits that same
                // list.
                val adapter =
                    ArtistAdapter(
                        getContext(),
                        artistSelectListener,
                        activityDetail!!.artists,
                        selectedArtists
                    )
                recyclerView.adapter = adapter

                contentView.findViewById<TextView>(R.id.close)
                    .setOnClickListener { dialog!!.dismiss() }
                dialog!!.setContentView(contentView)
                dialog!!.show()
            }
        }

        theme = R.style.picture_white_style
        // The image and the surrounding layout below run the same steps, so tapping either one
        // opens the same dialog.
        select_zenvanex_image.setOnClickListener {
            if (activityDetail == null) {
                showToast("请先选择一个活动")
            } else {
                // The zenvanex cache file is re-read on every click. The dialog opens only when the
                // file is non-empty and parses.
                val result = FileUtils.readCacheFile(getContext(), "zenvanex.json")
                if (!TextUtils.isEmpty(result)) {
                    zenvanex = JSON.parseObject(result, Zenvanex::class.java)
                    if (zenvanex != null) {
                        ZenvanexFragment.newInstance()
                            .show(supportFragmentManager, "zenvanex_select")
                    }
                }
            }
        }
        zenvanex_layout.setOnClickListener {
            if (activityDetail == null) {
                showToast("请先选择一个活动")
            } else {
                val result = FileUtils.readCacheFile(getContext(), "zenvanex.json")
                if (!TextUtils.isEmpty(result)) {
                    zenvanex = JSON.parseObject(result, Zenvanex::class.java)
                    if (zenvanex != null) {
                        ZenvanexFragment.newInstance()
                            .show(supportFragmentManager, "zenvanex_select")
                    }
                }
            }
        }
        // Goes through the overridden finish, which also clears the selected media and the
        // trimmed-video cache.
        close.setOnClickListener {
            finish()
        }
        // Checks run in this order: activity bound, config present, time window, then content.
        // Times are compared as epoch milliseconds. For example, with limitStartTime 1000,
        // limitEndTime 2000 and a current time of 2500, the window toast is shown and nothing is
        // sent.
        publish.setOnClickListener {
            if (activityDetail != null) {
                val currentTime = System.currentTimeMillis()
                // A missing config triggers another fetch through bindUploadConfig, and the user
                // is asked to retry later.
                if (publishConfig == null) {
                    bindUploadConfig()
                    showToast("请稍后再试")
                } else if (currentTime < publishConfig!!.limitStartTime!! || currentTime > publishConfig!!.limitEndTime!!) {
                    showToast("当前时刻不能发表感受")
                } else {
                    // With media attached, the text is sent as is, with no minimum length and no
                    // trimming. Without media, the text must count at least 10 by TextCounter and
                    // is trimmed of leading and trailing characters at or below a space before
                    // sending.
                    if (selectedMedia.size > 0) {
                        presenter?.publishWithArtists(
                            activityDetail!!.activity!!.id!!,
                            moment.text.toString(), moment.getRealTopicList(),
                            zenvanexKey, selectedMedia, selectedArtists
                        )
                    } else {
                        if (!TextUtils.isEmpty(moment.text)) {
                            if (TextCounter.count(moment.text!!) < 10) {
                                showToast("请至少输入10个字")
                            } else {
                                presenter?.publishWithArtists(
                                    activityDetail!!.activity!!.id!!,
                                    moment.text.toString().trim { it <= ' ' },
                                    moment.getRealTopicList(),
                                    zenvanexKey,
                                    null, selectedArtists
                                )
                            }
                        } else {
                            showToast("至少需要填写文字感受信息")
                        }
                    }
                }
            } else {
                showToast("请先选择一个活动")
            }
        }

        // Topic picker started from the button. Its result is handled under request code 258 in
        // onActivityResult.
        addTopicButton.setOnClickListener {
            if (activityDetail == null) {
                showToast("请先选择一个活动")
            } else {
                val topicIntent = Intent(this, SelectTopicActivity::class.java)
                // Request code 258 inserts the returned topic through resolveTopicResult,
                // while 259 from the helper callback inserts through resolveTopicResultByEnter.
                startActivityForResult(topicIntent, 258)
            }
        }
        // Tapping the editor has no effect of its own. It only tells the user to choose an
        // activity first.
        moment.setOnClickListener {
            if (activityDetail == null) {
                showToast("请先选择一个活动")
            }
        }
        moment.setOnEditTextAfterTextChangedListener(textWatcher)

        // Attaches topic highlighting to moment, starting with an empty topic list. notifyTopic
        // opens the topic picker under 259, and notifyAt is empty, so no mention picker is
        // offered.
        val topicHelper = RichEditBuilder()
        topicHelper.setEditText(moment)
        topicHelper.setTopicModels(ArrayList())
        topicHelper.setColorTopic("#ED5167")
        topicHelper.setEditTextAtUtilJumpListener(object : OnEditTextUtilJumpListener {
            override fun notifyTopic() {
                val topicIntent = Intent(this@PublishFeelingActivity, SelectTopicActivity::class.java)
                startActivityForResult(topicIntent, 259)
            }

            override fun notifyAt() {}
        })
        topicHelper.builder()

        // Prefills the header when the detail came through the intent. Otherwise
        // bindActivityDetail and bindCityName do this later.
        if (activityDetail != null) {
            select_concert.text = activityDetail!!.activity!!.name
            // Screen size as a "WxH" string, for example "1080x2340". It is passed as both size
            // arguments of buildThumbnailUrl together with "20x10".
            val screenParams =
                DimenUtils.getScreenWidth().toString() + "x" + DimenUtils.getScreenHeight()
            Picasso.get().load(
                buildThumbnailUrl(
                    activityDetail!!.activity!!.coverUrl!!, screenParams, screenParams,
                    "20x10"
                )
            ).into(
                findViewById<ImageView>(R.id.bg_image)
            )

            // The city row is shown only when the venue has a non-empty name, but the text it
            // shows is venue.city.
            if (activityDetail?.venue != null && !TextUtils.isEmpty(activityDetail?.venue?.name)) {
                cityName.visibility = View.VISIBLE
                cityName.text = activityDetail!!.venue!!.city
            } else {
                cityName.visibility = View.GONE
            }
        }

        // Opens the activity picker under request code 256, forwarding the intent's id, type and
        // support values.
        select_concert.setOnClickListener {
            val selectIntent =
                Intent(this, ActivitySelectActivity::class.java)
            selectIntent.putExtra("id", id)
            selectIntent.putExtra("type", type)
            selectIntent.putExtra("support", support)
            startActivityForResult(
                selectIntent,
                256
            )
            overridePendingTransition(R.anim.dialog_enter, 0)
        }
        // Horizontal strip of selected media, using a divider drawable between items.
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView
            .layoutManager = LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false)
        val divider = DividerItemDecoration(recyclerView.context, RecyclerView.HORIZONTAL)
        divider.setDrawable(
            ContextCompat.getDrawable(
                getContext(),
                R.drawable.picture_divider_tran
            )!!
        )

        recyclerView.addItemDecoration(divider)

        // The adapter's add tile goes to addClickListener and item taps go to
        // mediaItemClickListener. setData shares the selectedMedia list with it.
        adapter = LocalMediaAdapter(getContext(), addClickListener)
        adapter!!.setData(selectedMedia)
        recyclerView.adapter = adapter
        adapter!!.setOnItemClickListener(mediaItemClickListener)
    }

    /**
     * Requires activity and coverUrl to be non-null, because the !! operators throw otherwise.
     * After storing the detail it sets the title and background, then enables the editor.
     */
    private fun bindActivityDetail(activityDetail: ActivityDetail?) {
        this.activityDetail = activityDetail
        select_concert.text = this.activityDetail?.activity?.name
        val screenParams = DimenUtils.getScreenWidth().toString() + "x" + DimenUtils.getScreenHeight()
        Picasso.get().load(
            buildThumbnailUrl(
                this.activityDetail!!.activity!!.coverUrl!!, screenParams, screenParams,
                "20x10"
            )
        ).into(
            findViewById<ImageView>(R.id.bg_image)
        )
        moment.isEnabled = true
    }

    /**
     * Preselects only when the activity has exactly one artist. With one artist, selectedArtists
     * becomes [that artist] and the tag row replaces the placeholder. With three artists, the
     * current selection is left untouched.
     */
    private fun bindDefaultArtist() {
        if (activityDetail!!.artists != null && activityDetail!!.artists!!.size == 1) {
            selectedArtists.clear()
            selectedArtists.add(activityDetail?.artists?.get(0)?.artist!!)
            artist_text.visibility = View.GONE
            artist_split.visibility = View.GONE
            selected_artist.visibility = View.VISIBLE
            selected_artist.adapter = object : TagAdapter<Artist>(selectedArtists) {
                override fun getView(parent: FlowLayout, position: Int, artist: Artist): View {
                    val tv = LayoutInflater.from(getContext()).inflate(
                        R.layout.tag_flow_selected,
                        selected_artist, false
                    ) as TextView
                    tv.text = artist.name
                    return tv
                }
            }
        }
    }

    /**
     * The detail's config is used only if it has all three limits: image count, text length and
     * video length. Otherwise the presenter's showMessage is called with the activity id, and
     * publishConfig stays null until showConfig sets it.
     */
    private fun bindUploadConfig() {
        if (activityDetail?.upLoadAccessConfigVo != null && activityDetail?.upLoadAccessConfigVo?.imageMaxNumber != null
            && activityDetail?.upLoadAccessConfigVo?.textMaxLength != null
            && activityDetail?.upLoadAccessConfigVo?.videoMaxLength != null
        ) {

            publishConfig = activityDetail?.upLoadAccessConfigVo
        } else presenter?.showMessage(activityDetail?.activity?.id!!)
    }

    /**
     * Same visibility rule as the prefill in initViews: a non-empty venue name shows the row with
     * the city text.
     */
    private fun bindCityName() {
        if (activityDetail!!.venue != null && !TextUtils.isEmpty(activityDetail!!.venue!!.name)) {
            cityName.visibility = View.VISIBLE
            cityName.text = activityDetail!!.venue!!.city
        } else cityName.visibility = View.GONE
    }

    /**
     * Callback that supplies the upload config from the presenter. It unblocks publishing and
     * adding media.
     */
    override fun showConfig(param: PublishConfigParam) {
        publishConfig = param
    }

    /**
     * The loading dialog cannot be cancelled by the user. It is closed here when loading ends or
     * in showOptions on error.
     */
    override fun setLoading(loading: Boolean) {
        if (loading) LoadingDialog.show(
            this,
            "正在发布...",
            false
        ) else LoadingDialog.dismiss()
    }

    /**
     * On success the moment is tagged FEELING and takes its createTime from the nested feeling. It
     * is handed to MainActivity, and this screen finishes.
     */
    override fun showMoment(moment: Moment) {
        val momintIntent = Intent(this, MainActivity::class.java)
        moment.type = "FEELING"
        moment.createTime = moment.feeling!!.feeling!!.createTime
        momintIntent.putExtra("moment", moment)
        startActivity(momintIntent)
        finish()
    }


    /**
     * Results other than RESULT_OK are ignored entirely, so cancelling any picker leaves the
     * current state as it is.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == android.app.Activity.RESULT_OK) {
            // A newly chosen activity resets the artist selection and its placeholder before
            // rebinding, so no artists carry over from the previous activity.
            if (requestCode == 256) {
                if (data != null) {
                    activityDetail = data.getParcelableExtra<ActivityDetail>("activity_detail")
                    Logger.d(activityDetail)
                    selectedArtists.clear()
                    artist_text.visibility = View.VISIBLE
                    artist_split.visibility = View.VISIBLE
                    selected_artist.visibility = View.INVISIBLE
                    bindActivityDetail(activityDetail)
                    bindDefaultArtist()
                    bindUploadConfig()
                    bindCityName()
                }
            } else if (requestCode == PictureConfig.CHOOSE_REQUEST) {
                if (data != null) {
                    // The picker result replaces the selection. For an image result nothing more
                    // happens. For a video result the first item is sent to TrimVideoActivity
                    // under 257.
                    selectedMedia = PictureSelector.obtainMultipleResult(data)
                    if (selectedMedia.isNotEmpty()) {
                        adapter!!.setData(selectedMedia)
                        val mediaType = selectedMedia[0].mimeType
                        publish.isEnabled = true
                        publish.setBackgroundResource(R.drawable.btn_red)
                        when (PictureMimeType.getMimeType(mediaType)) {
                            PictureConfig.TYPE_VIDEO -> {
                                // The first non-empty source path wins, in this order:
                                // androidQToPath, realPath, compressPath, then path. The limit is
                                // videoMaxLength in seconds times 1000; for example, 15 becomes
                                // 15000.
                                when {
                                    !TextUtils.isEmpty(selectedMedia[0].androidQToPath) -> startActivityForResult(
                                        Intent(getContext(), TrimVideoActivity::class.java)
                                            .putExtra(
                                                "videoMaxSecond",
                                                publishConfig!!.videoMaxLength!! * 1000L
                                            )
                                            .putExtra("videoPath", selectedMedia[0].androidQToPath),
                                        257
                                    )
                                    !TextUtils.isEmpty(selectedMedia[0].realPath) -> startActivityForResult(
                                        Intent(getContext(), TrimVideoActivity::class.java)
                                            .putExtra(
                                                "videoMaxSecond",
                                                publishConfig!!.videoMaxLength!! * 1000L
                                            )
                                            .putExtra("videoPath", selectedMedia[0].realPath),
                                        257
                                    )
                                    !TextUtils.isEmpty(selectedMedia[0].compressPath) -> startActivityForResult(
                                        Intent(getContext(), TrimVideoActivity::class.java)
                                            .putExtra(
                                                "videoMaxSecond",
                                                publishConfig!!.videoMaxLength!! * 1000L
                                            )
                                            .putExtra("videoPath", selectedMedia[0].compressPath),
                                        257
                                    )
                                    else -> startActivityForResult(
                                        Intent(getContext(), TrimVideoActivity::class.java)
                                            .putExtra(
                                                "videoMaxSecond",
                                                publishConfig!!.videoMaxLength!! * 1000L
                                            )
                                            .putExtra("videoPath", selectedMedia[0].path),
                                        257
                                    )
                                }
                            }
                        }
                    }
                } else {
                    // Reached when an OK result carries no data. The publish button is disabled
                    // and a toast says no media path was obtained.
                    publish.isEnabled = false
                    publish.setBackgroundResource(R.drawable.btn_red_choose)
                    Toast.makeText(getContext(), "没有获取到媒体文件地址", Toast.LENGTH_SHORT).show()
                }
            } else if (requestCode == 257) {
                // The trimmed file path replaces path, compressPath and cutPath of the single
                // video item, so the upload uses the trimmed file.
                if (data != null) {
                    val result = data.getStringExtra("compressed_video")
                    Logger.d(result)
                    if (TextUtils.isEmpty(result)) {
                        Toast.makeText(getContext(), "没有获取到媒体文件地址", Toast.LENGTH_SHORT).show()
                    } else {
                        selectedMedia[0].path = result
                        selectedMedia[0].compressPath = result
                        selectedMedia[0].cutPath = result
                        adapter!!.setData(selectedMedia)
                        publish.isEnabled = true
                        publish.setBackgroundResource(R.drawable.btn_red)
                    }

                } else {
                    // An OK result with no data drops the video selection and disables publishing.
                    selectedMedia.clear()
                    adapter!!.setData(selectedMedia)
                    publish.isEnabled = false
                    publish.setBackgroundResource(R.drawable.btn_red_choose)
                }
            } else if (requestCode == 258) {
                // Topic from the button picker, inserted through resolveTopicResult.
                if (data != null) {
                    val topic = data.getSerializableExtra("topic") as TopicModel?
                    moment.resolveTopicResult(topic)
                }
            } else if (requestCode == 259) {
                if (data != null) {
                    val topic = data.getSerializableExtra("topic") as TopicModel?
                    moment.resolveTopicResultByEnter(topic)
                } else {
                    // Without a returned topic, one character before the cursor is deleted, on the
                    // basis of the log text.
                    Logger.d("delete #")
                    val start = moment.selectionStart
                    moment.text!!.delete(start - 1, start)
                }
            }
        }
    }

    /**
     * At 10 or more counted characters the tip shows "n/1000", and publish is enabled only with an
     * activity. Below 10, publish needs an activity and media; for example, 7 characters with 2
     * images is enabled and the tip shows "7". Empty text only resets the tip to "0" and leaves
     * the button unchanged.
     */
    private val textWatcher: OnEditTextAfterTextChangedListener = object : OnEditTextAfterTextChangedListener {
        override fun afterTextChanged(editable: Editable?) {
            if (!TextUtils.isEmpty(editable)) {
                val length: Int = TextCounter.count(editable!!)
                if (length >= 10) {
                    textNumberTipsText.text = "$length/1000"
                    if (activityDetail != null) {
                        publish.isEnabled = true
                        publish.setBackgroundResource(R.drawable.btn_red)
                    } else {
                        publish.isEnabled = false
                        publish.setBackgroundResource(R.drawable.btn_red_choose)
                    }
                } else {
                    textNumberTipsText.text = length.toString()
                    if ((activityDetail != null && !selectedMedia.isNullOrEmpty())) {
                        publish.isEnabled = true
                        publish.setBackgroundResource(R.drawable.btn_red)
                    } else {
                        publish.isEnabled = false
                        publish.setBackgroundResource(R.drawable.btn_red_choose)
                    }
                }
            } else {
                textNumberTipsText.text = "0"
            }
        }
    }

    /**
     * Balances the register call in onCreate and lets the presenter release its resources.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        presenter?.onDestroy()
    }

    /**
     * Delivered on the main thread from the zenvanex dialog. It loads the chosen image from a file
     * URI and hides the hint.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun addZenvanexEvent(event: ZenvanexSelectEvent) {
        zenvanexKey = event.zenvanex
        // The image path is built as cacheDir/zenvanex + "/" + first theme path + the mapping path
        // for the key. It relies on zenvanex having been parsed by the click that opened the dialog.
        val basePath =
            FileUtils.getCacheDirectory(getContext(), "zenvanex") + "/" + zenvanex!!.themes!![0].path +
                    zenvanex!!.mapping!![zenvanexKey!!]!!.path
        Logger.d(basePath)
        Picasso.get().load("file://$basePath").into(
            zenvanex_image
        )
        zenvanex_hint_text.visibility = View.GONE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun removeZenvanexEvent(event: ZenvanexRemoveEvent?) {
        // Clearing the key means no zenvanex is sent with the next publish, and the hint text
        // returns.
        zenvanexKey = null
        // Resource 0 clears the previously shown zenvanex image.
        zenvanex_image.setImageResource(0)
        zenvanex_hint_text.visibility = View.VISIBLE
    }

    /**
     * Forwards upload progress to the dialog opened by setLoading.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateUploadProgress(event: MediaUploadProgressEvent) {
        LoadingDialog.updateProgress(event.progress)
    }

    /**
     * Index 0 opens the image picker and index 1 the video picker, matching the when positions in
     * addClickListener.
     */
    private val pickerOptions = arrayOf("选择图片", "选择视频")
    /**
     * Besides finishing, it clears the selection and deletes the trimmed-video cache directory, so
     * trimmed files do not outlive the screen.
     */
    override fun finish() {
        super.finish()
        selectedMedia.clear()
        val cacheSubDir =
            FileUtils.getCacheSubDir(this, "small_video/trimmedVideo")
        if (!TextUtils.isEmpty(cacheSubDir)) {
            FileUtils.deleteRecursive(File(cacheSubDir))
        }
        overridePendingTransition(R.anim.pull_up_in, R.anim.push_down_out)
    }


    /**
     * With no selection, it offers a choice between images and video. With images already
     * selected, it reopens the image picker prefilled with them. With a video selected, it only
     * toasts, because one video is the limit.
     */
    private val addClickListener = object : LocalMediaAdapter.AddClickListener {
        override fun onAddClick() {
            if (activityDetail == null) {
                showToast("请先选择一个活动")
            } else if (publishConfig == null) {
                bindUploadConfig()
                showToast("请稍后再试")
            } else if (selectedMedia.isEmpty()) {
                val optionDialog = androidx.appcompat.app.AlertDialog.Builder(this@PublishFeelingActivity)
                optionDialog.setItems(pickerOptions, object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface?, position: Int) {

                        when (position) {

                            // Image mode allows 1 to imageMaxNumber GIF, PNG or JPEG files. The
                            // adapter's cap is set to the same maximum.
                            0 -> {
                                adapter!!.setMaxCount(publishConfig!!.imageMaxNumber!!)
                                PictureSelector.create(this@PublishFeelingActivity)
                                    .openGallery(PictureMimeType.ofImage())
                                    .theme(theme)
                                    .imageEngine(GlideImageEngine.getInstance())
                                    .isOriginalImageControl(true)
                                    .isAndroidQTransform(false)
                                    .maxSelectNum(publishConfig!!.imageMaxNumber!!)
                                    .minSelectNum(1)
                                    .imageSpanCount(4)
                                    .querySpecifiedFormatSuffix(PictureMimeType.ofGIF())
                                    .querySpecifiedFormatSuffix(PictureMimeType.ofPNG())
                                    .querySpecifiedFormatSuffix(PictureMimeType.ofJPEG())
                                    .selectionMode(PictureConfig.MULTIPLE)
                                    .isReturnEmpty(false)
                                    .isNotPreviewDownload(false)
                                    .isPreviewImage(true)
                                    .isCamera(true) //是否显示拍照按钮
                                    .isEnableCrop(false) //是否裁剪
                                    .isAutomaticTitleRecyclerTop(true)
                                    .isGif(false)
                                    .selectionData(selectedMedia)
                                    .isPreviewEggs(true)
                                    .isCompress(true)
                                    .minimumCompressSize(300) // 小于300K的图片不压缩
                                    .forResult(PictureConfig.CHOOSE_REQUEST)
                            }

                            // Video mode selects a single item. Recording is capped at
                            // videoMaxLength seconds, and the result is trimmed afterwards in
                            // TrimVideoActivity.
                            1 -> {
                                adapter!!.setMaxCount(1)
                                PictureSelector.create(this@PublishFeelingActivity)
                                    .openGallery(PictureMimeType.ofVideo())
                                    .theme(theme)
                                    .imageEngine(GlideImageEngine.getInstance())
                                    .isAndroidQTransform(false)
                                    .minVideoSelectNum(0)
                                    .maxVideoSelectNum(1)
                                    .imageSpanCount(4)
                                    .selectionMode(PictureConfig.SINGLE)
                                    .isPreviewVideo(true)
                                    .isCamera(true) //是否显示拍照按钮
                                    .isEnableCrop(false) //是否裁剪
                                    .isCompress(true)
                                    .isAutomaticTitleRecyclerTop(true)
                                    .selectionData(selectedMedia)
                                    .videoQuality(1)
                                    .videoMinSecond(3)
                                    .recordVideoSecond(publishConfig!!.videoMaxLength!!)
                                    .forResult(PictureConfig.CHOOSE_REQUEST)
                            }
                        }
                    }
                })
                optionDialog.create().show()
            } else {
                val media = selectedMedia[0]
                val mediaType = media.mimeType
                when (PictureMimeType.getMimeType(mediaType)) {

                    // Same picker options as the image choice in the dialog. The current selection
                    // is passed in so the user can add or remove items.
                    PictureConfig.TYPE_IMAGE -> {
                        PictureSelector.create(this@PublishFeelingActivity)
                            .openGallery(PictureMimeType.ofImage())
                            .theme(theme)
                            .imageEngine(GlideImageEngine.getInstance())
                            .isOriginalImageControl(true)
                            .isAndroidQTransform(false)
                            .maxSelectNum(publishConfig!!.imageMaxNumber!!)
                            .minSelectNum(1)
                            .imageSpanCount(4)
                            .selectionMode(PictureConfig.MULTIPLE)
                            .isReturnEmpty(false)
                            .isNotPreviewDownload(false)
                            .isPreviewImage(true)
                            .isCamera(true) //是否显示拍照按钮
                            .isEnableCrop(false) //是否裁剪
                            .querySpecifiedFormatSuffix(PictureMimeType.ofGIF())
                            .querySpecifiedFormatSuffix(PictureMimeType.ofPNG())
                            .querySpecifiedFormatSuffix(PictureMimeType.ofJPEG())
                            .isAutomaticTitleRecyclerTop(true)
                            .isGif(false)
                            .selectionData(selectedMedia)
                            .isPreviewEggs(true)
                            .isCompress(true)
                            .minimumCompressSize(300) // 小于300K的图片不压缩
                            .forResult(PictureConfig.CHOOSE_REQUEST)
                    }
                    PictureConfig.TYPE_VIDEO -> {
                        Toast.makeText(
                            getContext(),
                            "一次只能选择一个视频", Toast.LENGTH_SHORT
                        ).show()

                    }
                }
            }
        }
    }

    /**
     * Uses the first item's type check on the tapped item. Images open a gallery preview starting
     * at the tapped position, and videos play from the item's path.
     */
    private val mediaItemClickListener: LocalMediaAdapter.ItemClickListener =
        object : LocalMediaAdapter.ItemClickListener {
            override fun onMediaClick(position: Int, media: LocalMedia) {
                if (selectedMedia.isNotEmpty()) {
                    val selectMedia = selectedMedia[position]
                    val mimeType = selectMedia.mimeType
                    when (PictureMimeType.getMimeType(mimeType)) {
                        PictureConfig.TYPE_IMAGE -> PictureSelector.create(this@PublishFeelingActivity)
                            .themeStyle(theme) // xml设置主题
                            .isNotPreviewDownload(true) // 预览图片长按是否可以下载
                            .loadImageEngine(GlideImageEngine.getInstance())
                            .openExternalPreview(position, selectedMedia)
                        PictureConfig.TYPE_VIDEO -> PictureSelector.create(this@PublishFeelingActivity)
                            .externalPictureVideo(selectMedia.path)
                    }
                }
            }
        }

    /**
     * Shared by ArtistAdapter, bindDefaultArtist and the publish call. Property initializers run
     * at construction, before onCreate, so it exists before initViews uses it.
     */
    private val selectedArtists: MutableList<Artist> = mutableListOf()
    /**
     * Adds or removes the toggled artist, then rebuilds the tag row from the whole list. An empty
     * list brings back the placeholder text and divider.
     */
    private val artistSelectListener = object : ArtistAdapter.ArtistSelectionListener {
        override fun onArtistSelected(artist: Artist, isChecked: Boolean) {
            if (isChecked) {
                selectedArtists.add(artist)
            } else {
                selectedArtists.remove(artist)
            }
            if (selectedArtists.size > 0) {
                artist_text.visibility = View.GONE
                artist_split.visibility = View.GONE
                selected_artist.visibility = View.VISIBLE
                selected_artist.adapter = object : TagAdapter<Artist>(selectedArtists) {
                    override fun getView(parent: FlowLayout, position: Int, artist: Artist): View {
                        val tv = LayoutInflater.from(getContext()).inflate(
                            R.layout.tag_flow_selected,
                            selected_artist, false
                        ) as TextView
                        tv.text = artist.name
                        return tv
                    }
                }
            } else {
                artist_split.visibility = View.VISIBLE
                selected_artist.visibility = View.INVISIBLE
                artist_text.visibility = View.VISIBLE
            }
        }
    }
}
