/*
 * Lets the user compose and publish a post made of rich text with topics, up to nine images or one
 * trimmed video, one link, an optional activity and an optional zenvanex image. The activity
 * collects its state through view clicks, picker and selector results in onActivityResult,
 * EventBus events from its dialogs, and a LiveData observer, and keeps it in fields. The publish
 * button passes those fields to the PublishPresenter. The presenter reports back through the
 * PublishView methods: setLoading, updateUploadProgress for upload progress, showOptions on
 * failure, and showMoment on success. showMoment opens MainActivity and finishes, and finish
 * clears the selection and deletes the trimmed-video cache.
 */
package com.fenlatro.simul.view.publish

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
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
import com.shuyu.textutillib.RichEditBuilder
import com.shuyu.textutillib.RichEditText
import com.shuyu.textutillib.listener.OnEditTextAfterTextChangedListener
import com.shuyu.textutillib.listener.OnEditTextUtilJumpListener
import com.shuyu.textutillib.model.TopicModel
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.ActivityDetail
import com.fenlatro.simul.model.Link
import com.fenlatro.simul.model.Moment
import com.fenlatro.simul.model.PublishConfigParam
import com.fenlatro.simul.model.Zenvanex
import com.fenlatro.simul.model.Tag
import com.fenlatro.simul.view.main.MainActivity
import com.fenlatro.simul.view.publish.media.TrimVideoActivity

import app.core.viewmodel.EventViewModel
import app.event.AddLinkEvent
import app.event.MediaUploadProgressEvent
import app.event.ZenvanexRemoveEvent
import app.event.ZenvanexSelectEvent
import app.publish.PublishPresenter
import app.publish.PublishPresenterImpl
import app.publish.PublishView
import app.picker.media.LocalMediaAdapter
import app.publish.LinkInputFragment
import app.publish.ZenvanexFragment
import app.common.arch.mvvm.ApiException
import app.text.TextCounter
import app.util.DateUtils
import app.util.DimenUtils
import app.util.FileUtils
import app.util.FileUtils2
import app.util.GlideImageEngine
import app.util.ToastUtils
import app.util.buildThumbnailUrl
import app.viewmodel.ActivityViewModel
import app.widget.LoadingDialog

import com.squareup.picasso.Picasso

import com.orhanobut.logger.Logger

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import java.io.File

/**
 * Acts as both the screen and the PublishView the presenter calls back into, so the presenter must
 * be set and torn down in step with this activity's lifecycle.
 */
class PublishPostActivity : BaseActivity(), PublishView {

    /**
     * Stays null until setPresenter runs; every call goes through presenter?, so a publish tap
     * before then does nothing.
     */
    private var presenter: PublishPresenter? = null
    /**
     * Comes from the "tag" intent extra; when present, onCreate inserts it into the editor as the
     * first topic.
     */
    private var tag: Tag? = null
    /**
     * Set in initViews to a picture selector style, and reused by every picker and preview, so
     * initViews must run before any of them opens.
     */
    private var themeStyle = 0
    /**
     * Parsed from the cached zenvanex.json on each zenvanex tap; addZenvanexEvent reads its themes
     * and mapping to build the preview image path.
     */
    private var zenvanex: Zenvanex? = null
    /**
     * The id sent with every publish call; set by ZenvanexSelectEvent and reset to null by
     * ZenvanexRemoveEvent.
     */
    private var selectedZenvanexId: String? = null
    /**
     * Filled either by the view model observer or by the activity selector result, and cleared by
     * the remove icon; the publish handler sends its activity id only when it is non-null.
     */
    private var activityDetail: ActivityDetail? = null
    private lateinit var mediaAdapter: LocalMediaAdapter
    private lateinit var activityViewModel: ActivityViewModel
    /**
     * The "activity_id" intent extra; when non-empty, onCreate asks the view model to load that
     * activity, and the observer then fills activityDetail.
     */
    private var activityId: String? = null
    /**
     * Holds the link chosen in LinkInputFragment; the add button is disabled after one link is
     * added, so the UI lets it hold only one at a time.
     */
    private val links = mutableListOf<Link>()
    /**
     * The current picker result shown by mediaAdapter. It is either up to nine images or one
     * video, decided by the MIME type of element 0. It is replaced, not appended, on each picker
     * result, and cleared by a cancelled trim and by finish.
     */
    private var selectedMedia: MutableList<LocalMedia> = ArrayList()

    /**
     * The dialog index matters: onAddClick treats index 0 as images and index 1 as video.
     */
    private val mediaPickerOptions = arrayOf(
        "选择图片",
        "选择视频"
    )

    /**
     * Opens a preview for a tapped thumbnail. The position indexes selectedMedia directly, so the
     * adapter must show the same list in the same order.
     */
    private val mediaItemClickListener: LocalMediaAdapter.ItemClickListener =
        object : LocalMediaAdapter.ItemClickListener {
            override fun onMediaClick(position: Int, media: LocalMedia) {
                // Guards against a click arriving while the list is empty, for example right after
                // a cancelled trim cleared it.
                if (this@PublishPostActivity.selectedMedia.size > 0) {
                    val tappedMedia: LocalMedia = this@PublishPostActivity.selectedMedia[position]
                    val mimeType: String = tappedMedia.mimeType
                    // Images open the full-screen gallery starting at the tapped position with
                    // downloads turned off. Videos play only the tapped item's path, which after
                    // trimming is the trimmed output.
                    if (PictureMimeType.getMimeType(mimeType) == PictureConfig.TYPE_IMAGE) {
                        PictureSelector.create(this@PublishPostActivity)
                            .themeStyle(themeStyle).isNotPreviewDownload(true)
                            .imageEngine(GlideImageEngine.getInstance())
                            .openExternalPreview(position, this@PublishPostActivity.selectedMedia)
                    } else if (PictureMimeType.getMimeType(mimeType) == PictureConfig.TYPE_VIDEO) {
                        PictureSelector.create(this@PublishPostActivity)
                            .externalPictureVideo(tappedMedia.path)
                    }
                }
            }
        }

    /**
     * Wires every control on the screen. It must run after setContentView and before the tag topic
     * is inserted, because it builds the editor's topic helper and sets up the media adapter.
     */
    private fun initViews() {
        this.themeStyle = R.style.picture_white_style
        // Dropping the activity only nulls the field and hides the card, so the next publish goes
        // out with a null activity id.
        findViewById<ImageView>(R.id.remove_activity_image).setOnClickListener {
            this@PublishPostActivity.activityDetail = null
            findViewById<CardView>(R.id.activity_layout).visibility =
                View.GONE
        }
        findViewById<ImageButton>(R.id.close).setOnClickListener { this@PublishPostActivity.finish() }
        // Two paths lead to publishing. With media selected, the text is sent untrimmed and
        // unchecked, so a post can be media alone. Without media, the text must be non-empty and
        // have a TextCounter count of at least 10, and it is then sent trimmed with null media. In
        // both paths the activity id is sent only when activityDetail is set.
        findViewById<Button>(R.id.publish).setOnClickListener {
            // Media decides the path: for example, three images with empty text publish at once,
            // while no media with a text count of 7 shows a toast and publishes nothing.
            if (this@PublishPostActivity.selectedMedia.isNotEmpty()) {
                if (this@PublishPostActivity.activityDetail != null) {
                    this@PublishPostActivity.presenter?.publishWithLinks(
                        this@PublishPostActivity.activityDetail?.activity?.id,
                        findViewById<RichEditText>(R.id.moment).text.toString(),
                        findViewById<RichEditText>(R.id.moment).getRealTopicList(),
                        this@PublishPostActivity.selectedZenvanexId,
                        this@PublishPostActivity.selectedMedia,
                        this@PublishPostActivity.links
                    )
                } else {
                    this@PublishPostActivity.presenter?.publishWithLinks(
                        null,
                        findViewById<RichEditText>(R.id.moment).text.toString(),
                        findViewById<RichEditText>(R.id.moment).getRealTopicList(),
                        this@PublishPostActivity.selectedZenvanexId,
                        this@PublishPostActivity.selectedMedia,
                        this@PublishPostActivity.links
                    )
                }
            } else {
                // An empty editor falls through to the else branch, which shows a toast asking for
                // some text; the count check is reached only for non-empty text.
                if (!TextUtils.isEmpty(findViewById<RichEditText>(R.id.moment).text)) {
                    // The same TextCounter count drives the textWatcher, so the button state
                    // and this check agree on the limit of 10.
                    if (TextCounter.count(findViewById<RichEditText>(R.id.moment).text!!) < 10) {
                        this@PublishPostActivity.hideKeyboard()
                        Toast.makeText(
                            this@PublishPostActivity, "请至少输入10个字", Toast.LENGTH_SHORT
                        ).show()
                    } else if (this@PublishPostActivity.activityDetail != null) {
                        // text is trimmed of leading and trailing spaces and control characters
                        this@PublishPostActivity.presenter?.publishWithLinks(
                            this@PublishPostActivity.activityDetail?.activity?.id,
                            findViewById<RichEditText>(R.id.moment).text.toString().trim { it <= ' ' },
                            findViewById<RichEditText>(R.id.moment).getRealTopicList(),
                            this@PublishPostActivity.selectedZenvanexId,
                            null,
                            this@PublishPostActivity.links
                        )
                    } else {
                        this@PublishPostActivity.presenter?.publishWithLinks(
                            null,
                            findViewById<RichEditText>(R.id.moment).text.toString().trim { it <= ' ' },
                            findViewById<RichEditText>(R.id.moment).getRealTopicList(),
                            this@PublishPostActivity.selectedZenvanexId,
                            null,
                            this@PublishPostActivity.links
                        )
                    }
                } else {
                    this@PublishPostActivity.hideKeyboard()
                    Toast.makeText(
                        this@PublishPostActivity, "至少需要填写文字感受信息", Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        // The button route and the in-editor route both open SelectTopicActivity; only the request
        // code tells onActivityResult which editor method should insert the result.
        findViewById<Button>(R.id.addTopicButton).setOnClickListener {
            // A topic picked here comes back under request 0x102 for the editor's resolveTopicResult.
            startActivityForResult(
                Intent(
                    this@PublishPostActivity,
                    SelectTopicActivity::class.java
                ), 0x102
            )
        }

        // The fragment returns its result as an AddLinkEvent, handled by addLink, and not through
        // onActivityResult.
        findViewById<Button>(R.id.add_link_btn).setOnClickListener {
            LinkInputFragment.newInstance().show(
                supportFragmentManager, "add_link"
            )
        }


        // The editor gets a no-op click listener, so a tap on it only does what the view does by
        // default.
        findViewById<RichEditText>(R.id.moment).setOnClickListener(EmptyClickListener)
        // Keeps the counter text and the publish button state in step with the typed text.
        findViewById<RichEditText>(R.id.moment).setOnEditTextAfterTextChangedListener(textWatcher)

        // RichEditBuilder connects the editor to topic handling: topic highlighting in the given
        // colour, an empty starting topic list, and the callback below. builder() must be called
        // after all setters, because it applies them.
        val topicHelper =
            RichEditBuilder()
        topicHelper.setEditText(findViewById<RichEditText>(R.id.moment))
        topicHelper.setTopicModels(ArrayList())
        topicHelper.setColorTopic("#ED5167")
        // A topic picked from this callback comes back under request 0x103 and is passed to
        // resolveTopicResultByEnter, not resolveTopicResult.
        topicHelper.setEditTextAtUtilJumpListener(object : OnEditTextUtilJumpListener {
            override fun notifyTopic() {
                this@PublishPostActivity.startActivityForResult(
                    Intent(
                        this@PublishPostActivity, SelectTopicActivity::class.java
                    ), 0x103
                )
            }

            override fun notifyAt() {}
        })
        // Applies the helper's settings to the editor; the tag topic that onCreate inserts later
        // depends on this being done.
        topicHelper.builder()
        // Request 0x100 returns the chosen ActivityDetail as the "activity_detail" parcelable,
        // which onActivityResult shows in the activity card.
        findViewById<Button>(R.id.bind_activity_btn).setOnClickListener {
            this@PublishPostActivity.startActivityForResult(
                Intent(
                    this@PublishPostActivity,
                    ActivitySelectActivity::class.java
                ).putExtra("is_b", true), 0x100
            )
            this@PublishPostActivity.overridePendingTransition(2130771998, 0)
        }

        findViewById<ImageView>(R.id.select_zenvanex_image).setOnClickListener {
            this@PublishPostActivity.hideKeyboard()
            // The cache file is read again on every tap. A missing or empty file, or JSON that
            // parses to null, opens nothing. zenvanex must be set here before a ZenvanexSelectEvent
            // can be handled.
            var jsonText: String? = FileUtils2.readCacheFile(
                this@PublishPostActivity, "zenvanex.json"
            )
            if (!TextUtils.isEmpty(jsonText)) {
                this@PublishPostActivity.zenvanex = JSON.parseObject(
                    jsonText, Zenvanex::class.java
                )
                if (this@PublishPostActivity.zenvanex != null) {
                    ZenvanexFragment.newInstance().show(
                        this@PublishPostActivity.supportFragmentManager, "zenvanex_select"
                    )
                }
            }
        }

        // Does the same as the zenvanex image click, so both targets re-read the cache and open
        // the same selector.
        findViewById<LinearLayout>(R.id.zenvanex_layout).setOnClickListener {
            this@PublishPostActivity.hideKeyboard()
            var jsonText: String? = FileUtils2.readCacheFile(
                this@PublishPostActivity, "zenvanex.json"
            )
            if (!TextUtils.isEmpty(jsonText)) {
                this@PublishPostActivity.zenvanex = JSON.parseObject(
                    jsonText, Zenvanex::class.java
                )
                if (this@PublishPostActivity.zenvanex != null) {
                    ZenvanexFragment.newInstance().show(
                        this@PublishPostActivity.supportFragmentManager, "zenvanex_select"
                    )
                }
            }
        }

        this@PublishPostActivity.hideKeyboard()
        // The horizontal strip of selected media, with a divider decoration from the
        // picture_divider_tran drawable; getDrawable is asserted non-null.
        val layoutManager = LinearLayoutManager(this@PublishPostActivity, RecyclerView.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = layoutManager
        this@PublishPostActivity.hideKeyboard()
        val dividerDecoration = DividerItemDecoration(
            this@PublishPostActivity,
            layoutManager.orientation
        )
        this@PublishPostActivity.hideKeyboard()
        dividerDecoration.setDrawable(
            ContextCompat.getDrawable(
                this@PublishPostActivity, R.drawable.picture_divider_tran
            )!!
        )
        findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(dividerDecoration)

        this@PublishPostActivity.hideKeyboard()
        // The adapter shows the selectedMedia list, reports the add tile to mediaActionListener
        // and reports thumbnail taps to mediaItemClickListener.
        mediaAdapter =
            LocalMediaAdapter(
                this@PublishPostActivity,
                mediaActionListener
            )
        findViewById<RecyclerView>(R.id.recycler_view).adapter = mediaAdapter
        // The adapter receives the initially empty list here. Later picker results call setData
        // again, because onActivityResult assigns a new list to selectedMedia.
        mediaAdapter.setData(selectedMedia)
        mediaAdapter.setOnItemClickListener(mediaItemClickListener)
    }

    /**
     * Decides what the add tile opens from the current selection. An empty list offers a choice
     * between images and video. A list of images reopens the image picker with the current images
     * preselected, so the returned list replaces them. A video shows a toast instead, because only
     * one video is allowed.
     */
    private val mediaActionListener: LocalMediaAdapter.AddClickListener =
        object : LocalMediaAdapter.AddClickListener {
            override fun onAddClick() {
                if (this@PublishPostActivity.selectedMedia.isEmpty()) {
                    AlertDialog.Builder(this@PublishPostActivity).setItems(
                        mediaPickerOptions, object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                // Index 1 is the video option; any index other than 0 or 1 does
                                // nothing.
                                if (which != 0) {
                                    if (which == 1) {
                                        // The adapter limit matches the picker: one video in
                                        // single-selection mode, at least 3 seconds long, with the
                                        // camera allowed and compression on. The result comes back
                                        // under CHOOSE_REQUEST and then goes through trimming.
                                        this@PublishPostActivity.mediaAdapter.setMaxCount(1)
                                        PictureSelector.create(this@PublishPostActivity)
                                            .openGallery(PictureMimeType.ofVideo())
                                            .theme(this@PublishPostActivity.themeStyle)
                                            .imageEngine(GlideImageEngine.getInstance())
                                            .isAndroidQTransform(false).minVideoSelectNum(0)
                                            .maxVideoSelectNum(1).imageSpanCount(4).selectionMode(
                                                PictureConfig.SINGLE
                                            ).isPreviewVideo(true).isCamera(true).isEnableCrop(false)
                                            .isCompress(true)
                                            .isAutomaticTitleRecyclerTop(true)
                                            .selectionData(this@PublishPostActivity.selectedMedia)
                                            .videoQuality(1)
                                            .videoMinSecond(3)
                                            .forResult(PictureConfig.CHOOSE_REQUEST)
                                    }
                                } else {
                                    // Images allow 1 to 9 items in multiple-selection mode. GIF,
                                    // PNG and JPEG are queried, but GIF picking is switched off,
                                    // and compression applies above the 300 minimum. The adapter
                                    // limit is set to 9 to match.
                                    this@PublishPostActivity.mediaAdapter.setMaxCount(9)
                                    PictureSelector.create(this@PublishPostActivity)
                                        .openGallery(PictureMimeType.ofImage())
                                        .theme(themeStyle)
                                        .imageEngine(GlideImageEngine.getInstance())
                                        .isOriginalImageControl(true).isAndroidQTransform(false)
                                        .maxSelectNum(9).minSelectNum(1).imageSpanCount(4)
                                        .querySpecifiedFormatSuffix(PictureMimeType.ofGIF())
                                        .querySpecifiedFormatSuffix(PictureMimeType.ofPNG())
                                        .querySpecifiedFormatSuffix(PictureMimeType.ofJPEG())
                                        .selectionMode(PictureConfig.MULTIPLE).isReturnEmpty(false)
                                        .isNotPreviewDownload(false).isPreviewImage(true)
                                        .isCamera(true).isEnableCrop(false)
                                        .isAutomaticTitleRecyclerTop(true).isGif(false)
                                        .selectionData(this@PublishPostActivity.selectedMedia)
                                        .isPreviewEggs(true).isCompress(true)
                                        .minimumCompressSize(300).forResult(PictureConfig.CHOOSE_REQUEST)
                                }
                            }
                        })
                        .create().show()
                } else if (PictureMimeType.getMimeType(this@PublishPostActivity.selectedMedia[0].mimeType) == PictureConfig.TYPE_IMAGE) {
                    // Passing the current selection as selectionData means a user with 4 images
                    // sees them ticked and can add up to 5 more; the picker then returns all 9
                    // together.
                    PictureSelector.create(this@PublishPostActivity)
                        .openGallery(PictureMimeType.ofImage())
                        .theme(this@PublishPostActivity.themeStyle)
                        .imageEngine(GlideImageEngine.getInstance())
                        .isOriginalImageControl(true).isAndroidQTransform(false)
                        .maxSelectNum(9).minSelectNum(1).imageSpanCount(4)
                        .querySpecifiedFormatSuffix(PictureMimeType.ofGIF())
                        .querySpecifiedFormatSuffix(PictureMimeType.ofPNG())
                        .querySpecifiedFormatSuffix(PictureMimeType.ofJPEG())
                        .selectionMode(PictureConfig.MULTIPLE).isReturnEmpty(false)
                        .isNotPreviewDownload(false).isPreviewImage(true).isCamera(true)
                        .isEnableCrop(false).isAutomaticTitleRecyclerTop(true).isGif(false)
                        .selectionData(this@PublishPostActivity.selectedMedia)
                        .isPreviewEggs(true).isCompress(true)
                        .minimumCompressSize(300).forResult(PictureConfig.CHOOSE_REQUEST)
                } else if (PictureMimeType.getMimeType(this@PublishPostActivity.selectedMedia[0].mimeType) == PictureConfig.TYPE_VIDEO) {
                    // A selected video can only be removed by cancelling the trim; adding more
                    // media is refused here.
                    this@PublishPostActivity.hideKeyboard()
                    Toast.makeText(
                        this@PublishPostActivity, "一次只能选择一个视频", Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

    /**
     * The presenter's way of attaching itself to this view; it is the only assignment of
     * presenter.
     */
    override fun setPresenter(presenter: PublishPresenter) {
        this.presenter = presenter
    }

    /**
     * The failure callback: it closes the loading dialog opened by setLoading(true) and shows the
     * exception message as a toast.
     */
    override fun showOptions(exception: ApiException) {
        LoadingDialog.dismiss()
        hideKeyboard()
        Toast.makeText(this@PublishPostActivity, exception.message, Toast.LENGTH_SHORT).show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun addLink(event: AddLinkEvent) {
        // Each event appends to links and redraws the single link row from this link: the icon
        // comes from iconUrl, and the title falls back to the URL when the title is empty.
        val link: Link = event.link
        this@PublishPostActivity.links.add(link)
        Logger.d(link)
        findViewById<LinearLayout>(R.id.link_layout).visibility = View.VISIBLE
        Picasso.get().load(link.iconUrl)
            .into(findViewById<ImageView>(R.id.media_type_image))
        if (TextUtils.isEmpty(link.title)) {
            findViewById<TextView>(R.id.title_text).text = link.url
        } else {
            findViewById<TextView>(R.id.title_text).text = link.title
        }

        // The remove listener is set again on every add. It clears the whole list and re-enables
        // the add button, undoing the disabled state set below.
        findViewById<ImageView>(R.id.remove_image).setOnClickListener {
            this@PublishPostActivity.links.clear()
            findViewById<LinearLayout>(R.id.link_layout).visibility = View.GONE
            findViewById<Button>(R.id.add_link_btn).isEnabled = true
            findViewById<Button>(R.id.add_link_btn).isClickable = true
            findViewById<Button>(R.id.add_link_btn).alpha = 1F
        }
        // The add button is turned off and dimmed to 0.6 alpha, so only one link can be added
        // until the current one is removed.
        findViewById<Button>(R.id.add_link_btn).isEnabled = false
        findViewById<Button>(R.id.add_link_btn).isClickable = false
        findViewById<Button>(R.id.add_link_btn).alpha = 0.6F
    }

    /**
     * Handles a selection from ZenvanexFragment: it stores the chosen id, which the next publish
     * sends, and loads that entry's image from the unpacked cache folder into the preview.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun addZenvanexEvent(event: ZenvanexSelectEvent) {
        // This needs zenvanex already parsed by a zenvanex click handler, since zenvanex!! throws
        // otherwise. It also needs the selected id to be a key in mapping.
        this@PublishPostActivity.selectedZenvanexId = event.zenvanex
        this@PublishPostActivity.hideKeyboard()
        // The image path is built from three parts: the zenvanex cache directory, the path of the
        // first theme, and the mapping entry for the selected id.
        val relativePath: String? = FileUtils2.getCacheDirectory(
            this@PublishPostActivity,
            "zenvanex"
        )
        // There is no separator between the theme path and the mapping path. For example, cache
        // dir "/c/zenvanex", theme path "t1/" and mapping path "a.png" give "/c/zenvanex/t1/a.png", so
        // one of the two parts must carry the slash.
        val imagePath = relativePath + "/" + this@PublishPostActivity.zenvanex!!.themes!![0].path + this@PublishPostActivity.zenvanex!!.mapping!![this@PublishPostActivity.selectedZenvanexId!!]!!.path

        Logger.d(imagePath)
        Picasso.get().load("file://$imagePath")
            .into(findViewById<ImageView>(R.id.zenvanex_image))
        findViewById<TextView>(R.id.zenvanex_hint_text).visibility = View.GONE
    }

    /**
     * Forwards upload progress to LoadingDialog, which was opened by setLoading(true) during
     * publishing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateUploadProgress(event: MediaUploadProgressEvent) {
        LoadingDialog.setProgress(event.progress)
    }

    /**
     * Undoes addZenvanexEvent: setImageResource(0) clears the preview and the hint text comes
     * back.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun removeZenvanexEvent(event: ZenvanexRemoveEvent?) {
        // A null id means the next publish is sent without a zenvanex.
        this@PublishPostActivity.selectedZenvanexId = null
        findViewById<ImageView>(R.id.zenvanex_image).setImageResource(0)
        findViewById<TextView>(R.id.zenvanex_hint_text).visibility = View.VISIBLE
    }

    /**
     * Called through BaseActivity, which needs the returned view models. This is also where
     * activityViewModel is first assigned, so onCreate's loadActivityDetailSimple call depends on
     * BaseActivity calling this earlier.
     */
    override fun getViewModelList(): List<EventViewModel>? {
        val listArray = mutableListOf<EventViewModel>()
        this@PublishPostActivity.activityViewModel =
            this@PublishPostActivity.obtainViewModel(ActivityViewModel::class.java)
        listArray.add(this@PublishPostActivity.activityViewModel)
        // A loaded activity fills the same card as the selector result in onActivityResult: the
        // name, the time range and a cover of 45 by 60 dp. The activity's begin and end times and
        // cover URL are asserted non-null.
        this@PublishPostActivity.activityViewModel.activityDetail.observe(this@PublishPostActivity,
            object : Observer<ActivityDetail> {
                override fun onChanged(activityDetail: ActivityDetail) {
                    this@PublishPostActivity.activityDetail = activityDetail
                    findViewById<CardView>(R.id.activity_layout).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.activity_name_text).text =
                        activityDetail.activity?.name
                    findViewById<TextView>(R.id.activity_time_text).text = DateUtils.formatDateRange(
                        activityDetail.activity?.beginTime!!,
                        activityDetail.activity?.endTime!!, true
                    )
                    // The size string is width x height in pixels; if DimenUtils.dp(45) returned
                    // 90 and dp(60) returned 120, the string would be "90x120".
                    val coverSizeString = "${DimenUtils.dp(45)}x${DimenUtils.dp(60)}"
                    Picasso.get()
                        .load(
                            buildThumbnailUrl(
                                activityDetail.activity?.coverUrl!!,
                                coverSizeString, coverSizeString, null
                            )
                        )
                        .into(
                            findViewById<ImageView>(R.id.activity_cover_image)
                        )

                    // The background uses the full screen size as its thumbnail size, plus a
                    // "20x10" extra argument, and is drawn behind the form.
                    val bgString = "${DimenUtils.screenWidth()}x${DimenUtils.screenHeight()}"
                    Picasso.get()
                        .load(
                            buildThumbnailUrl(
                                activityDetail.activity?.coverUrl!!,
                                bgString, bgString, "20x10"
                            )
                        ).into(
                            findViewById<ImageView>(R.id.bg_image)
                        )
                }
            })

        // A load error from the view model becomes a toast through the shared
        // ErrorMessageObserver.
        activityViewModel.error.observe(this@PublishPostActivity, ErrorMessageObserver)
        return listArray
    }

    /**
     * Every way out of the screen, including publishing through showMoment, passes through here,
     * so cleanup lives here rather than in onDestroy.
     */
    override fun finish() {
        super.finish()
        // Empties the shared selection list that the adapter and pickers use.
        this@PublishPostActivity.selectedMedia.clear()
        // Removes the trimmed-video cache folder, so trim output does not build up between posts;
        // it is skipped when no folder path comes back.
        val trimmedVideoDirectory: String? =
            FileUtils.getCacheSubDir(this@PublishPostActivity, "small_video/trimmedVideo")
        if (!TextUtils.isEmpty(trimmedVideoDirectory)) {
            FileUtils.deleteRecursive(File(trimmedVideoDirectory))
        }
        this@PublishPostActivity.overridePendingTransition(
            2130771999,
            2130771997
        )
    }

    /**
     * Routes each result by request code. 0x100 is the activity selector, CHOOSE_REQUEST is the
     * media picker, 257 is the video trimmer, and 0x102 and 0x103 are the two topic routes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result other than RESULT_OK from the video trim clears the media selection and
        // refreshes the adapter; other cancelled pickers keep the selection.
        if (resultCode == RESULT_OK) {
            // The selected ActivityDetail replaces any earlier one, and the card is filled the
            // same way as in the view model observer, with the same non-null assertions.
            if (requestCode == 0x100) {
                if (data != null) {
                    this@PublishPostActivity.findViewById<CardView>(R.id.activity_layout).visibility =
                        View.VISIBLE
                    this@PublishPostActivity.activityDetail =
                        data.getParcelableExtra("activity_detail")
                    this@PublishPostActivity.findViewById<TextView>(R.id.activity_name_text).text =
                        this@PublishPostActivity.activityDetail?.activity?.name
                    this@PublishPostActivity.findViewById<TextView>(R.id.activity_time_text).text =
                        DateUtils.formatDateRange(
                            this@PublishPostActivity.activityDetail?.activity?.beginTime!!,
                            this@PublishPostActivity.activityDetail?.activity?.endTime!!, true
                        )
                    // This cover request passes three arguments, while the observer passes four
                    // with a trailing null.
                    val coverSizeString = "${DimenUtils.dp(45)}x${DimenUtils.dp(60)}"
                    Picasso.get()
                        .load(
                            buildThumbnailUrl(
                                this@PublishPostActivity.activityDetail?.activity?.coverUrl!!,
                                coverSizeString, coverSizeString
                            )
                        )
                        .into(
                            this@PublishPostActivity.findViewById<ImageView>(R.id.activity_cover_image)
                        )

                    val bgString = "${DimenUtils.screenWidth()}x${DimenUtils.screenHeight()}"
                    Picasso.get()
                        .load(
                            buildThumbnailUrl(
                                this@PublishPostActivity.activityDetail?.activity?.coverUrl!!,
                                bgString, bgString, "20x10"
                            )
                        ).into(
                            this@PublishPostActivity.findViewById<ImageView>(R.id.bg_image)
                        )
                }
            } else if (requestCode == PictureConfig.CHOOSE_REQUEST) {
                if (data != null) {
                    // The picker returns the full new selection, and it replaces selectedMedia
                    // outright; the adapter is then pointed at the new list.
                    selectedMedia = PictureSelector.obtainMultipleResult(data)
                    if (selectedMedia.isNotEmpty()) {
                        mediaAdapter.setData(selectedMedia)
                        // Element 0 decides the kind of media, because the pickers never mix
                        // images and video.
                        val mediaType = selectedMedia[0].mimeType
                        // Any non-empty media result enables publishing, whatever the text length.
                        findViewById<Button>(R.id.publish).isEnabled = true
                        findViewById<Button>(R.id.publish).setBackgroundResource(R.drawable.btn_red)
                        if (PictureMimeType.getMimeType(mediaType) == PictureConfig.TYPE_VIDEO) {
                            // A video is always sent on to the trimmer. The first non-empty path
                            // is used, in the order androidQToPath, realPath, compressPath, then
                            // path. Its duration times 1000 is passed as "videoMaxSecond", and the
                            // result comes back under request 257.
                            if (!TextUtils.isEmpty(selectedMedia[0].androidQToPath)) {
                                this@PublishPostActivity.hideKeyboard()
                                startActivityForResult(
                                    Intent(
                                        this@PublishPostActivity,
                                        TrimVideoActivity::class.java
                                    )
                                        .putExtra(
                                            "videoMaxSecond",
                                            selectedMedia[0].duration * 1000L
                                        ).putExtra(
                                            "videoPath",
                                            selectedMedia[0].androidQToPath
                                        ),
                                    257
                                )
                            } else if (!TextUtils.isEmpty(selectedMedia[0].realPath)) {
                                this@PublishPostActivity.hideKeyboard()
                                startActivityForResult(
                                    Intent(
                                        this@PublishPostActivity,
                                        TrimVideoActivity::class.java
                                    )
                                        .putExtra(
                                            "videoMaxSecond",
                                            selectedMedia[0].duration * 1000L
                                        ).putExtra(
                                            "videoPath",
                                            selectedMedia[0].realPath
                                        ),
                                    257
                                )
                            } else if (!TextUtils.isEmpty(selectedMedia[0].compressPath)) {
                                this@PublishPostActivity.hideKeyboard()
                                startActivityForResult(
                                    Intent(
                                        this@PublishPostActivity,
                                        TrimVideoActivity::class.java
                                    )
                                        .putExtra(
                                            "videoMaxSecond",
                                            selectedMedia[0].duration * 1000L
                                        ).putExtra(
                                            "videoPath",
                                            selectedMedia[0].compressPath
                                        ),
                                    257
                                )
                            } else {
                                this@PublishPostActivity.hideKeyboard()
                                startActivityForResult(
                                    Intent(
                                        this@PublishPostActivity,
                                        TrimVideoActivity::class.java
                                    )
                                        .putExtra(
                                            "videoMaxSecond",
                                            selectedMedia[0].duration * 1000L
                                        ).putExtra(
                                            "videoPath",
                                            selectedMedia[0].path
                                        ),
                                    257
                                )
                            }
                        }
                    }
                } else {
                    // When the media picker returns no data, publishing is turned off and a toast
                    // is shown, even if the text alone would be enough.
                    findViewById<Button>(R.id.publish).isEnabled = false
                    findViewById<Button>(R.id.publish).setBackgroundResource(R.drawable.btn_red_choose)
                    this@PublishPostActivity.hideKeyboard()
                    Toast.makeText(
                        this@PublishPostActivity, "选择回来没有图片地址", Toast.LENGTH_SHORT
                    ).show()
                }
            } else if (requestCode == 257) {
                // On success, the trimmer's "compressed_video" path replaces path, compressPath
                // and cutPath of the single video. The upload and the preview then use the trimmed
                // file.
                if (data != null) {
                    val outputPath =
                        data.getStringExtra("compressed_video")
                    Logger.d(outputPath)
                    // An empty output path leaves the selected video and the button as they were
                    // and only shows a toast.
                    if (TextUtils.isEmpty(outputPath)) {
                        this@PublishPostActivity.hideKeyboard()
                        Toast.makeText(
                            this@PublishPostActivity,
                            "没有获取到媒体文件地址",
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    } else {
                        selectedMedia[0].path = outputPath
                        selectedMedia[0].compressPath = outputPath
                        selectedMedia[0].cutPath = outputPath
                        mediaAdapter.setData(selectedMedia)
                        findViewById<Button>(R.id.publish).isEnabled = true
                        findViewById<Button>(R.id.publish).setBackgroundResource(R.drawable.btn_red)
                    }
                } else {
                    // If the trimmer returns OK with no data, publishing is turned off while the
                    // untrimmed video stays selected.
                    findViewById<Button>(R.id.publish).isEnabled = false
                    findViewById<Button>(R.id.publish).setBackgroundResource(R.drawable.btn_red_choose)
                    this@PublishPostActivity.hideKeyboard()
                    Toast.makeText(
                        this@PublishPostActivity, "选择回来没有视频地址", Toast.LENGTH_SHORT
                    ).show()
                }
            } else if (requestCode == 0x102) {
                // A topic chosen from the button is inserted with resolveTopicResult; a missing
                // "topic" extra passes null to the editor.
                if (data != null) {
                    val topic: TopicModel? =
                        data.getSerializableExtra("topic") as TopicModel?
                    findViewById<RichEditText>(R.id.moment).resolveTopicResult(topic)
                }
            } else if (requestCode == 0x103) {
                // The in-editor route uses resolveTopicResultByEnter, so the editor can handle a
                // topic started by typing, unlike the button route.
                if (data != null) {
                    val topic = data.getSerializableExtra(
                        "topic"
                    ) as TopicModel?
                    findViewById<RichEditText>(R.id.moment).resolveTopicResultByEnter(topic)
                }
            }
        } else {
            // Only a cancelled trim drops the selection; the topic, activity and media pickers
            // leave it as it was.
            if (requestCode == 257) {
                this@PublishPostActivity.selectedMedia.clear()
                this@PublishPostActivity.mediaAdapter.setData(selectedMedia)
            }
        }
    }

    /**
     * The order of steps matters. The layout is set before any findViewById. EventBus is
     * registered before any dialog can post an event. The view model load uses activityViewModel,
     * which getViewModelList sets. The tag topic is inserted only after initViews has built the
     * editor's topic helper.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this@PublishPostActivity.setContentView(R.layout.activity_publish_post)
        // Registers the four @Subscribe methods; onDestroy unregisters them to match.
        EventBus.getDefault().register(this@PublishPostActivity)
        this@PublishPostActivity.activityId = this@PublishPostActivity.intent.getStringExtra("activity_id")
        tag = intent.getParcelableExtra<Tag>("tag")
        // Only a non-empty activity_id starts a load; the result arrives later through the
        // activityDetail observer.
        if (!TextUtils.isEmpty(activityId)) {
            activityViewModel.loadActivityDetailSimple(activityId!!)
        }
        // The instance is not kept here; presenter stays null until setPresenter is called with
        // it.
        PublishPresenterImpl(this)
        initViews()

        // A tag passed in becomes a highlighted topic, built from its name and id, before the user
        // types anything.
        if (tag != null) {
            val topic = TopicModel(tag!!.name, tag!!.id)
            findViewById<RichEditText>(R.id.moment).resolveTopicResult(topic)
        }
    }

    /**
     * The presenter's onDestroy runs only if setPresenter was ever called.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        if (this@PublishPostActivity.presenter != null) {
            this@PublishPostActivity.presenter!!.onDestroy()
        }
    }

    /**
     * The dialog cannot be cancelled by the user, so it stays until setLoading(false) or
     * showOptions dismisses it.
     */
    override fun setLoading(show: Boolean) {
        if (show) {
            LoadingDialog.show(this@PublishPostActivity, "正在发布...", false)
        } else {
            LoadingDialog.dismiss()
        }
    }

    override fun showConfig(param: PublishConfigParam) {

    }

    /**
     * The success callback: it marks the returned moment as "POST", copies createTime from its
     * nested post, passes it to MainActivity as the "moment" extra and then finishes this screen,
     * which triggers finish's cleanup.
     */
    override fun showMoment(moment: Moment) {
        val intent = Intent(this@PublishPostActivity, MainActivity::class.java)
        moment.type = "POST"
        moment.createTime = moment.post?.post?.createTime
        intent.putExtra("moment", moment)
        this@PublishPostActivity.startActivity(intent)
        this@PublishPostActivity.finish()
    }

    /**
     * Mirrors the publish rules in the button state. A count of 10 or more shows "count/1000" and
     * enables the button. A lower count shows the bare count and enables the button only if media
     * is selected. For example, 4 characters with no media show "4" and a disabled button.
     */
    private val textWatcher: OnEditTextAfterTextChangedListener = object : OnEditTextAfterTextChangedListener {
        override fun afterTextChanged(editable: Editable?) {
            // Clearing the text only resets the counter to "0" and leaves the button as it was;
            // the publish handler still refuses empty text when no media is selected.
            if (!TextUtils.isEmpty(editable)) {
                val count = TextCounter.count(editable!!)
                if (count >= 10) {
                    this@PublishPostActivity.findViewById<TextView>(R.id.textNumberTipsText)
                        .text = count.toString() + "/1000"
                    this@PublishPostActivity.findViewById<Button>(R.id.publish).isEnabled = true
                    this@PublishPostActivity.findViewById<Button>(R.id.publish).setBackgroundResource(
                        R.drawable.btn_red
                    )
                } else {
                    this@PublishPostActivity.findViewById<TextView>(R.id.textNumberTipsText).text =
                        "" + count.toString()
                    // Media alone is enough to publish, so short text keeps the button on while
                    // something is selected.
                    if (this@PublishPostActivity.selectedMedia.isEmpty()) {
                        this@PublishPostActivity.findViewById<Button>(R.id.publish).isEnabled = false
                        this@PublishPostActivity.findViewById<Button>(R.id.publish).setBackgroundResource(
                            R.drawable.btn_red_choose
                        )
                    } else {
                        this@PublishPostActivity.findViewById<Button>(R.id.publish).isEnabled = true
                        this@PublishPostActivity.findViewById<Button>(R.id.publish).setBackgroundResource(
                            R.drawable.btn_red
                        )
                    }
                }
            } else {
                this@PublishPostActivity.findViewById<TextView>(R.id.textNumberTipsText).text = "0"
            }
        }
    }

    /**
     * Shared by every error LiveData this screen observes; a null message shows as the text
     * "null", because a Kotlin template prints a null value that way.
     */
    object ErrorMessageObserver : Observer<ApiException> {
        override fun onChanged(error: ApiException) {
            ToastUtils.showToast("${error.message}")
        }
    }

    /**
     * Used as the editor's click listener so that taps on the editor run no extra code.
     */
    object EmptyClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
        }
    }

}
