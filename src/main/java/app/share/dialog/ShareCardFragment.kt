/*
 * Builds share material for an artist, venue or brand taken from the fragment's arguments, either
 * as a WeChat mini-program message or as a saved card image. The friend entry sets sceneSession,
 * inflates a small cover layout in bindShareInfo and asks the matching view model for activities;
 * that view model's observer loads cover and logo with Picasso, then draws the view into the
 * message thumbnail and sends it. The create-image entry clears sceneSession and requests a QR
 * code; the QR observer inflates a full card layout and requests activities, and the same activity
 * observer then fills the list and chains cover, logo and QR image loads before showCardFor
 * captures the card and opens ShareCardDialog. The view fields are lateinit and are reassigned by
 * whichever path ran last, so each observer branch relies on the path that set sceneSession having
 * inflated its views first.
 */
package app.share.dialog

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.activity.list.ActivityCardAdapter
import app.base.BaseViewFragment
import app.viewmodel.ArtistViewModel
import app.viewmodel.BrandViewModel
import app.viewmodel.QrCodeViewModel
import app.viewmodel.ShareViewModel
import app.viewmodel.VenueViewModel
import com.fenlatro.simul.model.Artist
import com.fenlatro.simul.model.Brand
import com.fenlatro.simul.model.QrCode
import com.fenlatro.simul.model.Venue
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.openapi.IWXAPI
import android.text.TextUtils
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import app.core.viewmodel.EventViewModel
import app.util.BitmapCompressor
import app.util.DensityUtils
import app.util.DimenUtils
import app.util.ImageUrlBuilder
import app.util.SimpleUtils
import app.util.ToastUtils
import app.util.buildThumbnailUrl
import app.widget.LoadingDialog
import app.widget.transform.CircleTransform
import app.widget.transform.RoundedCornersTransform
import com.fenlatro.simul.R
import com.orhanobut.logger.Logger
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import android.os.Environment
import android.view.ViewGroup
import android.widget.ScrollView
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.File
import java.util.HashMap

/**
 * Fragment holding the entity being shared, the view models that feed it, and off-screen views
 * that are drawn into images rather than shown in this fragment's own layout.
 */
class ShareCardFragment : BaseViewFragment() {
    /**
     * QR image of the full card layout; bound by the QR observer and read by the card-mode load
     * chains and by the margin change for empty activity lists.
     */
    private lateinit var qrCodeImage: ImageView
    /**
     * Adapter for the horizontal activity row; a new one replaces it on each card-mode emission
     * with a non-empty list.
     */
    private var adapter: ActivityCardAdapter? = null
    /**
     * One listener instance handed to every ActivityCardAdapter created in this class.
     */
    private val eventListener = FollowedActivityListener()

    /**
     * Filled in onCreate from the arguments; the click handlers and onResume test artist, then
     * venue, then brand, and act on the first non-null one.
     */
    private var artist: Artist? = null
    private var venue: Venue? = null
    private var brand: Brand? = null
    /**
     * Result of the last QR request; set by the QR observer before any card view is touched, and
     * read by every QR image load in the card chains.
     */
    private var qrCode: QrCode? = null

    /**
     * Created in onCreate; sendToWeChat calls sendReq on it, so it must exist before any send.
     */
    lateinit var api: IWXAPI
    private lateinit var shareViewModel: ShareViewModel
    private lateinit var qrCodeViewModel: QrCodeViewModel
    private lateinit var artistViewModel: ArtistViewModel
    private lateinit var venueViewModel: VenueViewModel
    private lateinit var brandViewModel: BrandViewModel
    /**
     * Created by bindShareInfo; reload() and the venue direct sends write thumbData into it, so a
     * session send before a friend-share click would throw UninitializedPropertyAccessException.
     */
    private lateinit var wxMediaMessage: WXMediaMessage
    /**
     * true for the friend share, false for the card image; the activity observers branch on the
     * value it holds when the data is delivered, not when the request was made.
     */
    private var sceneSession = false

    /**
     * Root of whichever layout was inflated last, either a small cover layout or a full card;
     * reload(), the venue direct sends and showCardFor all draw this view.
     */
    private lateinit var cardView: View
    private lateinit var summaryText: TextView
    /**
     * Nullable, unlike the other card views, so the error observers' safe calls do nothing when no
     * full card has been inflated yet.
     */
    private var titleText: TextView? = null
    private var contentContainer: FrameLayout? = null
    /**
     * Bound only in bindShareInfo, so only the session branches of the observers read it.
     */
    private lateinit var activityCountText: TextView
    /**
     * Activity row of the full card; each QR result inflates a new one, so layout manager,
     * decoration and adapter are set on a fresh view.
     */
    private lateinit var recyclerView: RecyclerView

    /**
     * Bound both by bindShareInfo and by the QR observer, from the layout inflated most recently.
     */
    private lateinit var coverImage: ImageView
    private lateinit var logoImage: ImageView

    // Registers the view models; once the QR code arrives the matching card is inflated,
    // then its activities, cover, logo and QR image are loaded one after another.
    override fun getViewModelList(): List<EventViewModel> {
        // Each view model field is assigned here, and the observers and click handlers read these
        // fields, so this method has to have run before any of them is used.
        return ArrayList<EventViewModel>().apply {
            artistViewModel = getViewModel(ArtistViewModel::class.java)
            add(artistViewModel)
            // Handles every artist activity list, whichever path requested it; the branch taken
            // depends only on sceneSession at delivery time.
            artistViewModel.activityListData.observe(this@ShareCardFragment, Observer {
                // Session branch: the views come from the cover layout inflated by bindShareInfo,
                // and every path below ends by sending the message through reload().
                if (sceneSession) {
                    // A null or empty list hides the count line; a list of 3 items makes the count
                    // text show 3 inside its fixed template.
                    if (it.isNullOrEmpty()) {
                        activityCountText.visibility = View.GONE
                    } else {
                        activityCountText.visibility = View.VISIBLE
                        activityCountText.text = "近期 ${it.size}场活动"
                    }
                    // With no cover URL both images come from drawables when the logo URL is also
                    // empty; with a logo URL only the logo is fetched before reload().
                    if (artist?.cover?.thumbnailUrl.isNullOrEmpty()) {
                        coverImage.setImageResource(R.drawable.profile_bg_session)
                        Logger.d("默认艺术家封面图加载成功")
                        if (artist?.logo.isNullOrEmpty()) {
                            logoImage.setImageResource(R.drawable.personal_default_avatar)
                            Logger.d( "默认艺术家头像加载成功")
                            // Pauses the calling thread for 200 ms before the view is laid out and
                            // drawn in reload().
                            Thread.sleep(200L)
                            // Both images here are bundled drawables, so reload() runs at once
                            // instead of waiting on any Callback override.
                            reload()
                        } else {
                            // Width and height are both DimenUtils.getSize(50) joined by x; if
                            // that returned 150 the string would be 150x150, passed as both size
                            // arguments of buildThumbnailUrl.
                            val logoSize = "${DimenUtils.getSize(50)}x${DimenUtils.getSize(50)}"
                            // The isNullOrEmpty check above has already excluded a null logo in
                            // this branch, so logo!! does not throw here.
                            Picasso.get().load(buildThumbnailUrl(artist?.logo!!, logoSize, logoSize))
                                .placeholder(R.drawable.personal_default_avatar)
                                .error(R.drawable.personal_default_avatar)
                                .into(logoImage,object: Callback{
                                    // By the time onError runs Picasso has set the error drawable;
                                    // the default avatar is set again and the message is still
                                    // sent, so a failed logo does not stop the share.
                                    override fun onError(e: Exception) {
                                        Logger.d("艺术家头像${artist?.logo}加载失败，请重试 ${e.message}")
                                        logoImage.setImageResource(R.drawable.personal_default_avatar)
                                        Logger.d( "默认艺术家头像加载成功")
                                        reload()
                                    }

                                    // Logo loaded: after the 200 ms pause the card with the
                                    // fetched logo is drawn and sent.
                                    override fun onSuccess() {
                                        Logger.d( "艺术家头像加载成功")
                                        Thread.sleep(200L)
                                        reload()
                                    }

                                })
                        }
                    } else {
                        // Remote cover in session mode. The logo request sits inside both
                        // overrides of the cover's Callback object, so it starts only after one of them
                        // has run. Every branch below ends in reload(), whichever overrides ran.
                        Picasso.get().load(buildThumbnailUrl(artist?.cover?.thumbnailUrl!!))
                            .placeholder(R.drawable.profile_bg_session)
                            .error(R.drawable.profile_bg_session)
                            .into(coverImage,object: Callback{
                                // A failed cover falls back to the session background and then
                                // runs the same logo choice as the success override, so the
                                // message is still sent.
                                override fun onError(e: Exception) {
                                    Logger.d("艺术家封面图${artist?.cover?.thumbnailUrl}加载失败，请重试 ${e.message}")
                                    coverImage.setImageResource(R.drawable.profile_bg_session)
                                    Logger.d("默认艺术家封面图加载成功")
                                    if (artist?.logo.isNullOrEmpty()) {
                                        logoImage.setImageResource(R.drawable.personal_default_avatar)
                                        Logger.d( "默认艺术家头像加载成功")
                                        reload()
                                    } else {
                                        // Same getSize(50) square as the other session logo
                                        // requests.
                                        val logoSize = "${DimenUtils.getSize(50)}x${DimenUtils.getSize(50)}"
                                        // CircleTransform is passed on this logo request, which
                                        // runs after the cover branch's onError. The logo request in
                                        // the cover's onSuccess branch below does not pass it.
                                        Picasso.get().load(buildThumbnailUrl(artist?.logo!!, logoSize, logoSize))
                                            .placeholder(R.drawable.personal_default_avatar)
                                            .error(R.drawable.personal_default_avatar)
                                            .transform(CircleTransform())
                                            .into(logoImage,object: Callback{
                                                // Logo failure after a failed cover: the default
                                                // avatar replaces the error drawable and reload()
                                                // sends the card.
                                                override fun onError(e: Exception?) {
                                                    Logger.d("艺术家头像${artist?.logo}加载失败，请重试 ${e?.message}")
                                                    logoImage.setImageResource(R.drawable.personal_default_avatar)
                                                    Logger.d( "默认艺术家头像加载成功")
                                                    reload()
                                                }

                                                // Logo success after a failed cover: the usual 200
                                                // ms pause, then reload().
                                                override fun onSuccess() {
                                                    Thread.sleep(200L)
                                                    Logger.d( "艺术家头像加载成功")
                                                    reload()
                                                }

                                            })
                                    }
                                }

                                // Cover loaded: the logo is chosen exactly as after a failed
                                // cover, and reload() waits until that logo step has finished.
                                override fun onSuccess() {
                                    Logger.d("艺术家封面图加载成功")
                                    // No logo URL: the default avatar is set and the card is sent
                                    // at once, without a pause.
                                    if (artist?.logo.isNullOrEmpty()) {
                                        logoImage.setImageResource(R.drawable.personal_default_avatar)
                                        Logger.d( "默认艺术家头像加载成功")
                                        reload()
                                    } else {
                                        val logoSize = "${DimenUtils.getSize(50)}x${DimenUtils.getSize(50)}"
                                        // Unlike the request after a failed cover, this one adds
                                        // no CircleTransform.
                                        Picasso.get().load(buildThumbnailUrl(artist?.logo!!, logoSize, logoSize))
                                            .placeholder(R.drawable.personal_default_avatar)
                                            .error(R.drawable.profile_bg_session)
                                            .into(logoImage,object: Callback{
                                                // Whatever error drawable Picasso set is replaced
                                                // here by the default avatar, so the avatar is what
                                                // the sent card shows after a failed logo.
                                                override fun onError(e: Exception?) {
                                                    Logger.d("艺术家头像${artist?.logo}加载失败，请重试 ${e?.message}")
                                                    logoImage.setImageResource(R.drawable.personal_default_avatar)
                                                    Logger.d( "默认艺术家头像加载成功")
                                                    reload()
                                                }

                                                // Pause, then draw and send the card with the
                                                // fetched logo.
                                                override fun onSuccess() {
                                                    Thread.sleep(200L)
                                                    Logger.d( "艺术家头像加载成功")
                                                    reload()
                                                }

                                            })
                                    }
                                }

                            })
                    }
                } else {
                    // Card branch: the views come from the full card layout inflated by the QR
                    // observer, which must have run before this data arrives or the lateinit
                    // summaryText and qrCodeImage are unset.
                    if (it.isNullOrEmpty()) {
                        // With no activities the title and the activity area are hidden, and the
                        // summary and QR image take their space.
                        titleText?.visibility = View.GONE
                        contentContainer?.visibility = View.GONE
                        // Up to 6 summary lines; the summary is pushed down by a 60 dp top margin
                        // and the QR image by 124 dp, converted to pixels with cardContext.
                        summaryText.maxLines = 6
                        // The cast requires summary_text in the artist card layout to have a
                        // LinearLayout parent; setMargins only sets the top margin, and assigning
                        // layoutParams back makes the view request a new layout.
                        var layoutParams = summaryText.layoutParams as LinearLayout.LayoutParams
                        layoutParams.setMargins(0, DensityUtils.dpToPx(cardContext,60f) ,0,0)
                        summaryText.layoutParams = layoutParams
                        // The same variable is reused for the QR image, whose parent must also be
                        // a LinearLayout.
                        layoutParams = qrCodeImage.layoutParams as LinearLayout.LayoutParams
                        layoutParams.setMargins(0, DensityUtils.dpToPx(cardContext,124f) ,0,0)
                        qrCodeImage.layoutParams = layoutParams
                    } else {
                        // With activities the title and the activity area are shown, and the
                        // summary is cut to 2 lines to leave room for the row.
                        titleText?.visibility = View.VISIBLE
                        contentContainer?.visibility = View.VISIBLE
                        summaryText.maxLines = 2
                        // Each activity with a cover URL gets a fetch(), which loads into
                        // Picasso's cache with no target view; nothing below waits for these
                        // before the cover chain starts.
                        it.forEach { activityDetail ->
                            if (!activityDetail.activity?.coverUrl.isNullOrEmpty()) {
                                // Width 90 dp and height 120 dp in pixels joined by x; if dpToPx
                                // gave 270 and 360 the string would be 270x360, passed for both
                                // size parameters.
                                val size = "${DensityUtils.dpToPx(context,90f)}x" + "${DensityUtils.dpToPx(context,120f)}"
                                Picasso.get().load(buildThumbnailUrl(activityDetail.activity?.coverUrl!!, size, size))
                                    .transform(RoundedCornersTransform(DensityUtils.dpToPx(context,8f)))
                                    .placeholder(R.drawable.artist_default_bg)
                                    .error(R.drawable.artist_default_bg)
                                    .fetch()
                            }
                        }
                        // Horizontal, not reversed, so the activity cards form one left-to-right
                        // row.
                        val layoutManager = LinearLayoutManager(cardContext, LinearLayoutManager.HORIZONTAL, false)
                        recyclerView.layoutManager = layoutManager
                        // Divider between items along the horizontal axis, matching the layout
                        // manager's orientation.
                        val divider = DividerItemDecoration(cardContext, LinearLayoutManager.HORIZONTAL)
                        // ContextCompat.getDrawable returns a nullable Drawable. The !! requires
                        // R.drawable.divider_margin to resolve in cardContext.
                        divider.setDrawable(ContextCompat.getDrawable(cardContext, R.drawable.divider_margin)!!)
                        recyclerView.addItemDecoration(divider)
                        // A new adapter is built on each such emission with the shared
                        // eventListener; storing it in the field keeps it after the lambda
                        // returns.
                        adapter = ActivityCardAdapter(cardContext, eventListener)
                        recyclerView.adapter = adapter
                        // adapter!! reads the field assigned just above on the same thread, so it
                        // is not null here.
                        adapter!!.setData(it)
                    }
                    // Share card chain: cover, then logo, then QR image, then LoadingDialog.hide()
                    // and showCardFor(id). Each step is started from inside the previous step's
                    // Callback object, so they never overlap. If the cover or logo step falls into onError,
                    // a bundled drawable is set and the chain goes on. Only the QR step can end it
                    // early, with a toast and no showCardFor.
                    if (artist?.cover?.thumbnailUrl.isNullOrEmpty()) {
                        // No cover URL: the session background drawable stands in, and the chain
                        // goes straight to the logo step.
                        coverImage.setImageResource(R.drawable.profile_bg_session)
                        Logger.d("默认艺术家封面图加载成功")
                        // No logo URL either: the default avatar is set and the QR image is the
                        // only network load left.
                        if (artist?.logo.isNullOrEmpty()) {
                            logoImage.setImageResource(R.drawable.personal_default_avatar)
                            Logger.d( "默认艺术家头像加载成功")
                            // qrCode!! relies on the QR observer having stored it, since that
                            // observer is what requested the activities on this path; the QR load
                            // has no placeholder or error drawable.
                            Picasso.get().load(qrCode!!.url).into(qrCodeImage,object: Callback{
                                override fun onError(e: Exception?) {
                                    Logger.d("二维码图片${qrCode?.url}加载失败，请重试 ${e?.message}")
                                    ToastUtils.showToast("二维码图片加载失败，请重试")
                                    // A QR failure ends the chain: the loading dialog is closed
                                    // after the toast, and no card is saved or shown.
                                    LoadingDialog.hide()
                                }

                                override fun onSuccess() {
                                    Logger.d("二维码图片加载成功")
                                    // On success: a 200 ms pause, the loading dialog closes, and
                                    // the artist id goes to showCardFor; artist!!.id!! expects the
                                    // artist to be the entity being shared.
                                    Thread.sleep(200L)
                                    LoadingDialog.hide()
                                    showCardFor(artist!!.id!!)
                                }

                            })
                        } else {
                            // On this no-cover path the logo URL comes from
                            // ImageUrlBuilder.buildImageUrl with true and zeros and has no
                            // transform, unlike the cover-present paths below that use
                            // buildThumbnailUrl with a 120 dp square.
                            Picasso.get().load(ImageUrlBuilder.buildImageUrl(
                                artist?.logo, 0, 0, true, 0, 0, 0
                            )).placeholder(R.drawable.personal_default_avatar)
                                .error(R.drawable.personal_default_avatar)
                                .into(logoImage,object: Callback{
                                    // Logo failure still proceeds to the QR step once the default
                                    // avatar is set.
                                    override fun onError(e: Exception?) {
                                        Logger.d("艺术家头像${artist?.logo}加载失败，请重试 ${e?.message}")
                                        logoImage.setImageResource(R.drawable.personal_default_avatar)
                                        Logger.d( "默认艺术家头像加载成功")
                                        // Same QR handling as in every other branch of this chain:
                                        // failure toasts and closes the dialog, success pauses,
                                        // closes it and calls showCardFor.
                                        Picasso.get().load(qrCode!!.url).into(qrCodeImage,object: Callback{
                                            override fun onError(e: Exception?) {
                                                Logger.d("二维码图片${qrCode?.url}加载失败，请重试 ${e?.message}")
                                                ToastUtils.showToast("二维码图片加载失败，请重试")
                                                LoadingDialog.hide()
                                            }

                                            override fun onSuccess() {
                                                Logger.d("二维码图片加载成功")
                                                Thread.sleep(200L)
                                                LoadingDialog.hide()
                                                showCardFor(artist!!.id!!)
                                            }

                                        })
                                    }

                                    // Logo success proceeds to the identical QR step, so both logo
                                    // outcomes lead to the same card.
                                    override fun onSuccess() {
                                        Logger.d( "艺术家头像加载成功")
                                        Picasso.get().load(qrCode!!.url).into(qrCodeImage,object: Callback{
                                            override fun onError(e: Exception?) {
                                                Logger.d("二维码图片${qrCode?.url}加载失败，请重试 ${e?.message}")
                                                ToastUtils.showToast("二维码图片加载失败，请重试")
                                                LoadingDialog.hide()
                                            }

                                            override fun onSuccess() {
                                                Logger.d("二维码图片加载成功")
                                                Thread.sleep(200L)
                                                LoadingDialog.hide()
                                                showCardFor(artist!!.id!!)
                                            }

                                        })
                                    }

                                })
                        }
                    } else {
                        // Cover present: its URL is built by ImageUrlBuilder.buildImageUrl with
                        // false as the fourth argument, where the no-cover logo request above
                        // passed true.
                        Picasso.get().load(ImageUrlBuilder.buildImageUrl(
                            artist?.cover?.thumbnailUrl, 0, 0, false, 0, 0, 0
                        )).placeholder(R.drawable.profile_bg_session)
                            .error(R.drawable.profile_bg_session)
                            .into(coverImage,object: Callback{
                                // Cover failure keeps the chain going with the session background
                                // in place.
                                override fun onError(e: Exception?) {
                                    Logger.d("艺术家封面图${artist?.cover?.thumbnailUrl}加载失败，请重试 ${e?.message}")
                                    coverImage.setImageResource(R.drawable.profile_bg_session)
                                    Logger.d("默认艺术家封面图加载成功")
                                    if (artist?.logo.isNullOrEmpty()) {
                                        logoImage.setImageResource(R.drawable.personal_default_avatar)
                                        Logger.d( "默认艺术家头像加载成功")
                                        // No logo URL after a failed cover: default avatar, then
                                        // the QR step.
                                        Picasso.get().load(qrCode!!.url).into(qrCodeImage,object: Callback{
                                            override fun onError(e: Exception?) {
                                                Logger.d("二维码图片${qrCode?.url}加载失败，请重试 ${e?.message}")
                                                ToastUtils.showToast("二维码图片加载失败，请重试")
                                                LoadingDialog.hide()
                                            }

                                            override fun onSuccess() {
                                                Logger.d("二维码图片加载成功")
                                                Thread.sleep(200L)
                                                LoadingDialog.hide()
                                                showCardFor(artist!!.id!!)
                                            }

                                        })
                                    } else {
                                        // Card logos are 120 dp square in pixels, larger than the
                                        // getSize(50) session logo; a dpToPx result of 360 would
                                        // give 360x360.
                                        val logoSize = "${DensityUtils.dpToPx(cardContext,120f)}x" + "${DensityUtils.dpToPx(cardContext,120f)}"
                                        // This logo request, made after a failed cover, crops with
                                        // CircleTransform; the one made after a loaded cover does
                                        // not.
                                        Picasso.get().load(buildThumbnailUrl(artist?.logo!!, logoSize, logoSize))
                                            .placeholder(R.drawable.personal_default_avatar)
                                            .error(R.drawable.personal_default_avatar)
                                            .transform(CircleTransform())
                                            .into(logoImage,object: Callback{
                                                // Logo failure: default avatar over the error
                                                // drawable, then the QR step.
                                                override fun onError(e: Exception?) {
                                                    Logger.d("艺术家头像${artist?.logo}加载失败，请重试 ${e?.message}")
                                                    logoImage.setImageResource(R.drawable.personal_default_avatar)
                                                    Logger.d( "默认艺术家头像加载成功")
                                                    Picasso.get().load(qrCode!!.url).into(qrCodeImage,object: Callback{
                                                        override fun onError(e: Exception?) {
                                                            Logger.d("二维码图片${qrCode?.url}加载失败，请重试 ${e?.message}")
                                                            ToastUtils.showToast("二维码图片加载失败，请重试")
                                                            LoadingDialog.hide()
                                                        }

                                                        override fun onSuccess() {
                                                            Logger.d("二维码图片加载成功")
                                                            Thread.sleep(200L)
                                                            LoadingDialog.hide()
                                                            showCardFor(artist!!.id!!)
                                                        }

                                                    })
                                                }

                                                // Logo success: straight on to the QR step with the
                                                // fetched, circular logo.
                                                override fun onSuccess() {
                                                    Logger.d( "艺术家头像加载成功")
                                                    Picasso.get().load(qrCode!!.url).into(qrCodeImage,object: Callback{
                                                        override fun onError(e: Exception?) {
                                                            Logger.d("二维码图片${qrCode?.url}加载失败，请重试 ${e?.message}")
                                                            ToastUtils.showToast("二维码图片加载失败，请重试")
                                                            LoadingDialog.hide()
                                                        }

                                                        override fun onSuccess() {
                                                            Logger.d("二维码图片加载成功")
                                                            Thread.sleep(200L)
                                                            LoadingDialog.hide()
                                                            showCardFor(artist!!.id!!)
                                                        }

                                                    })
                                                }

                                            })
                                    }
                                }

                                // Cover loaded: the same logo choice as after a failed cover,
                                // apart from the transform and error drawable.
                                override fun onSuccess() {
                                    Logger.d("艺术家封面图加载成功")
                                    if (artist?.logo.isNullOrEmpty()) {
                                        logoImage.setImageResource(R.drawable.personal_default_avatar)
                                        Logger.d( "默认艺术家头像加载成功")
                                        // No logo URL: the default avatar, then the QR image.
                                        Picasso.get().load(qrCode!!.url).into(qrCodeImage,object: Callback{
                                            override fun onError(e: Exception?) {
                                                Logger.d("二维码图片${qrCode?.url}加载失败，请重试 ${e?.message}")
                                                ToastUtils.showToast("二维码图片加载失败，请重试")
                                                LoadingDialog.hide()
                                            }

                                            override fun onSuccess() {
                                                Logger.d("二维码图片加载成功")
                                                Thread.sleep(200L)
                                                LoadingDialog.hide()
                                                showCardFor(artist!!.id!!)
                                            }

                                        })
                                    } else {
                                        val logoSize = "${DensityUtils.dpToPx(cardContext,120f)}x" + "${DensityUtils.dpToPx(cardContext,120f)}"
                                        // The error drawable here is the session background, but
                                        // onError below replaces it with the default avatar before
                                        // the QR step begins.
                                        Picasso.get().load(buildThumbnailUrl(artist?.logo!!, logoSize, logoSize))
                                            .placeholder(R.drawable.personal_default_avatar)
                                            .error(R.drawable.profile_bg_session)
                                            .into(logoImage,object: Callback{
                                                override fun onError(e: Exception?) {
                                                    Logger.d("艺术家头像${artist?.logo}加载失败，请重试 ${e?.message}")
                                                    logoImage.setImageResource(R.drawable.personal_default_avatar)
                                                    Logger.d( "默认艺术家头像加载成功")
                                                    // Chain continues to the QR image after the avatar
                                                    // fallback.
                                                    Picasso.get().load(qrCode!!.url).into(qrCodeImage,object: Callback{
                                                        override fun onError(e: Exception?) {
                                                            Logger.d("二维码图片${qrCode?.url}加载失败，请重试 ${e?.message}")
                                                            ToastUtils.showToast("二维码图片加载失败，请重试")
                                                            LoadingDialog.hide()
                                                        }

                                                        override fun onSuccess() {
                                                            Logger.d("二维码图片加载成功")
                                                            Thread.sleep(200L)
                                                            LoadingDialog.hide()
                                                            showCardFor(artist!!.id!!)
                                                        }

                                                    })
                                                }

                                                override fun onSuccess() {
                                                    Logger.d( "艺术家头像加载成功")
                                                    // Logo loaded: the QR image is the last step before
                                                    // showCardFor.
                                                    Picasso.get().load(qrCode!!.url).into(qrCodeImage,object: Callback{
                                                        override fun onError(e: Exception?) {
                                                            Logger.d("二维码图片${qrCode?.url}加载失败，请重试 ${e?.message}")
                                                            ToastUtils.showToast("二维码图片加载失败，请重试")
                                                            LoadingDialog.hide()
                                                        }

                                                        override fun onSuccess() {
                                                            Logger.d("二维码图片加载成功")
                                                            Thread.sleep(200L)
                                                            LoadingDialog.hide()
                                                            showCardFor(artist!!.id!!)
                                                        }

                                                    })
                                                }

                                            })
                                    }
                                }

                            })
                    }
                }
            })
            // Artist load failures on either path show the message as a toast (a null message
            // shows the text null) and close the loading dialog; the safe calls do nothing before
            // a full card exists.
            artistViewModel.errorData.observe(this@ShareCardFragment, Observer {
                ToastUtils.showToast(it.message.toString())
                titleText?.visibility = View.GONE
                contentContainer?.visibility = View.GONE
                LoadingDialog.hide()
            })
            // venueViewModel is assigned here and nowhere else; the click handlers and
            // bindShareInfo use this instance.
            venueViewModel = getViewModel(VenueViewModel::class.java)
            add(venueViewModel)
            // Venue counterpart of the artist observer: the same split on sceneSession, with the
            // room drawables in place of the session ones.
            venueViewModel.activities.observe(this@ShareCardFragment, Observer {
                if (sceneSession) {
                    // Same count-line rule as the artist session branch: hidden for a null or
                    // empty list, otherwise showing the size.
                    if (it.isNullOrEmpty()) {
                        activityCountText.visibility = View.GONE
                    } else {
                        activityCountText.visibility = View.VISIBLE
                        activityCountText.text = "近期 ${it.size}场活动"
                    }
                    if (venue?.cover?.thumbnailUrl.isNullOrEmpty()) {
                        // No cover URL: the room background drawable stands in for the cover.
                        coverImage.setImageResource(R.drawable.profile_bg_room)
                        Logger.d("默认艺术家封面图加载成功")
                        if (venue?.logo.isNullOrEmpty()) {
                            logoImage.setImageResource(R.drawable.room_default_avatar)
                            Logger.d( "默认艺术家头像加载成功")
                            // Unlike reload(), this branch draws and sends the card itself:
                            // layoutView with DimenUtils.getSize(213) by getSize(170), where
                            // reload() uses setViewSize with DimenUtils.toPx.
                            SimpleUtils.layoutView(cardView, DimenUtils.getSize(213), DimenUtils.getSize(170))
                            // The laid-out cover view is drawn into a bitmap, which is then
                            // compressed with needRecycle false.
                            val resultBitmap = SimpleUtils.getCacheBitmapFromView(cardView)
                            val result = BitmapCompressor.compressBelow128k(resultBitmap, needRecycle = false)
                            // Integer division logs whole kilobytes; a 100000-byte result prints
                            // as 97.
                            Logger.d( "压缩后图片的大小" + result.size / 1024 + "KB ")
                            // The compressed bytes become the mini-program message thumbnail;
                            // wxMediaMessage must already have been built by bindShareInfo.
                            wxMediaMessage.thumbData = result
                            // The loading dialog opened by bindShareInfo is closed before the
                            // send.
                            LoadingDialog.hide()
                            // Passes true rather than sceneSession; on this branch sceneSession is
                            // already true, so the scene matches what reload() would choose.
                            sendToWeChat(wxMediaMessage, true)
                        } else {
                            val logoSize = "${DimenUtils.getSize(50)}x${DimenUtils.getSize(50)}"
                            Picasso.get().load(buildThumbnailUrl(venue?.logo!!, logoSize, logoSize))
                                .placeholder(R.drawable.room_default_avatar)
                                .error(R.drawable.room_default_avatar)
                                .into(logoImage,object: Callback{
                                    // Venue logo failure: default avatar, then reload(), as in the
                                    // artist branch.
                                    override fun onError(e: Exception) {
                                        Logger.d("艺术家头像${venue?.logo}加载失败，请重试 ${e.message}")
                                        logoImage.setImageResource(R.drawable.room_default_avatar)
                                        Logger.d( "默认艺术家头像加载成功")
                                        reload()
                                    }

                                    // Logo success after the pause goes through reload(), not the
                                    // direct send used when there is no logo URL.
                                    override fun onSuccess() {
                                        Thread.sleep(200L)
                                        Logger.d( "艺术家头像加载成功")
                                        reload()
                                    }

                                })
                        }
                    } else {
                        // The logo request is nested inside both overrides of the cover's Callback
                        // object, so it starts only after one of them runs.
                        Picasso.get().load(buildThumbnailUrl(venue?.cover?.thumbnailUrl!!))
                            .placeholder(R.drawable.profile_bg_room)
                            .error(R.drawable.profile_bg_room)
                            .into(coverImage,object: Callback{
                                // Failed venue cover: room background, then the same logo choice
                                // as the success override.
                                override fun onError(e: Exception) {
                                    Logger.d("艺术家封面图${venue?.cover?.thumbnailUrl}加载失败，请重试 ${e.message}")
                                    coverImage.setImageResource(R.drawable.profile_bg_room)
                                    Logger.d("默认艺术家封面图加载成功")
                                    // No logo URL after a failed cover: avatar, then reload().
                                    if (venue?.logo.isNullOrEmpty()) {
                                        logoImage.setImageResource(R.drawable.room_default_avatar)
                                        Logger.d( "默认艺术家头像加载成功")
                                        reload()
                                    } else {
                                        val logoSize = "${DimenUtils.getSize(50)}x${DimenUtils.getSize(50)}"
                                        Picasso.get().load(buildThumbnailUrl(venue?.logo!!, logoSize, logoSize))
                                            .placeholder(R.drawable.room_default_avatar)
                                            .error(R.drawable.room_default_avatar)
                                            .transform(CircleTransform())
                                            .into(logoImage,object: Callback{
                                                override fun onError(e: Exception?) {
                                                    Logger.d("艺术家头像${venue?.logo}加载失败，请重试 ${e?.message}")
                                                    logoImage.setImageResource(R.drawable.room_default_avatar)
                                                    Logger.d( "默认艺术家头像加载成功")
                                                    reload()
                                                }

                                                override fun onSuccess() {
                                                    Thread.sleep(200L)
                                                    Logger.d( "艺术家头像加载成功")
                                                    reload()
                                                }

                                            })
                                    }
                                }

                                // Loaded venue cover: with no logo URL the card is drawn and sent
                                // directly below; with one, the logo is fetched first.
                                override fun onSuccess() {
                                    Logger.d("艺术家封面图加载成功")
                                    if (venue?.logo.isNullOrEmpty()) {
                                        logoImage.setImageResource(R.drawable.room_default_avatar)
                                        Logger.d( "默认艺术家头像加载成功")
                                        // Same direct draw-and-send as the no-cover branch above,
                                        // here after a loaded cover and no logo URL.
                                        SimpleUtils.layoutView(cardView, DimenUtils.getSize(213), DimenUtils.getSize(170))
                                        val resultBitmap = SimpleUtils.getCacheBitmapFromView(cardView)
                                        val result = BitmapCompressor.compressBelow128k(resultBitmap, needRecycle = false)
                                        Logger.d( "压缩后图片的大小" + result.size / 1024 + "KB ")
                                        wxMediaMessage.thumbData = result
                                        LoadingDialog.hide()
                                        sendToWeChat(wxMediaMessage, true)
                                    } else {
                                        val logoSize = "${DimenUtils.getSize(50)}x${DimenUtils.getSize(50)}"
                                        // The error drawable is the room background, but onError
                                        // replaces it with the room avatar before reload().
                                        Picasso.get().load(buildThumbnailUrl(venue?.logo!!, logoSize, logoSize))
                                            .placeholder(R.drawable.room_default_avatar)
                                            .error(R.drawable.profile_bg_room)
                                            .into(logoImage,object: Callback{
                                                override fun onError(e: Exception?) {
                                                    Logger.d("艺术家头像${venue?.logo}加载失败，请重试 ${e?.message}")
                                                    logoImage.setImageResource(R.drawable.room_default_avatar)
                                                    Logger.d( "默认艺术家头像加载成功")
                                                    reload()
                                                }

                                                override fun onSuccess() {
                                                    Thread.sleep(200L)
                                                    Logger.d( "艺术家头像加载成功")
                                                    reload()
                                                }

                                            })
                                    }
                                }

                            })
                    }
                } else {
                    // Card branch for venues; the views come from the venue card inflated by the
                    // QR observer.
                    if (it.isNullOrEmpty()) {
                        titleText?.visibility = View.GONE
                        contentContainer?.visibility = View.GONE
                        // Venue cards allow 3 summary lines with no activities and 1 with
                        // activities, fewer than the 6 and 2 used by the artist and brand cards.
                        summaryText.maxLines = 3
                        var layoutParams = summaryText.layoutParams as LinearLayout.LayoutParams
                        layoutParams.setMargins(0, DensityUtils.dpToPx(cardContext,60f) ,0,0)
                        summaryText.layoutParams = layoutParams
                        layoutParams = qrCodeImage.layoutParams as LinearLayout.LayoutParams
                        layoutParams.setMargins(0, DensityUtils.dpToPx(cardContext,124f) ,0,0)
                        // The QR image gets the same 124 dp top margin as the other card types.
                        qrCodeImage.layoutParams = layoutParams
                    } else {
                        titleText?.visibility = View.VISIBLE
                        contentContainer?.visibility = View.VISIBLE
                        // One summary line when the activity row is shown.
                        summaryText.maxLines = 1
                        it.forEach { activityDetail ->
                            if (!activityDetail.activity?.coverUrl.isNullOrEmpty()) {
                                // Same 90 by 120 dp size string and cache-only fetch() as for
                                // artist activities.
                                val size = "${DensityUtils.dpToPx(context,90f)}x" + "${DensityUtils.dpToPx(context,120f)}"
                                Picasso.get().load(buildThumbnailUrl(activityDetail.activity?.coverUrl!!, size, size))
                                    .transform(RoundedCornersTransform(DensityUtils.dpToPx(context,8f)))
                                    .placeholder(R.drawable.artist_default_bg)
                                    .error(R.drawable.artist_default_bg)
                                    .fetch()
                            }
                        }
                        val layoutManager = LinearLayoutManager(cardContext, LinearLayoutManager.HORIZONTAL, false)
                        recyclerView.layoutManager = layoutManager
                        val divider = DividerItemDecoration(cardContext, LinearLayoutManager.HORIZONTAL)
                        // ContextCompat.getDrawable may return null; the !! requires
                        // divider_margin to resolve in cardContext, as in the artist branch.
                        divider.setDrawable(ContextCompat.getDrawable(cardContext, R.drawable.divider_margin)!!)
                        recyclerView.addItemDecoration(divider)
                        adapter = ActivityCardAdapter(cardContext, eventListener)
                        recyclerView.adapter = adapter
                        // The adapter receives the whole list, including activities without a
                        // cover URL that were skipped by the prefetch loop.
                        adapter!!.setData(it)
                    }
                    // No cover URL: room background, then the logo step, then the QR image.
                    if (venue?.cover?.thumbnailUrl.isNullOrEmpty()) {
                        coverImage.setImageResource(R.drawable.profile_bg_room)
                        Logger.d("默认艺术家封面图加载成功")
                        if (venue?.logo.isNullOrEmpty()) {
                            logoImage.setImageResource(R.drawable.room_default_avatar)
                            Logger.d( "默认艺术家头像加载成功")
                            // QR load for the venue card; the same qrCode!! rule applies.
                            Picasso.get().load(qrCode!!.url).into(qrCodeImage,object: Callback{
                                override fun onError(e: Exception?) {
                                    Logger.d("二维码图片${qrCode?.url}加载失败，请重试 ${e?.message}")
                                    ToastUtils.showToast("二维码图片加载失败，请重试")
                                    LoadingDialog.hide()
                                }

                                override fun onSuccess() {
                                    Logger.d("二维码图片加载成功")
                                    Thread.sleep(200L)
                                    LoadingDialog.hide()
                                    // Success hands the venue id to showCardFor, which uses it to
                                    // name the saved image.
                                    showCardFor(venue!!.id!!)
                                }

                            })
                        } else {
                            // Every card-mode venue logo request uses RoundedCornersTransform with
                            // an 8 dp radius, unlike the artist card logos.
                            val logoSize = "${DensityUtils.dpToPx(cardContext,120f)}x" + "${DensityUtils.dpToPx(cardContext,120f)}"
                            Picasso.get().load(buildThumbnailUrl(venue?.logo!!, logoSize, logoSize))
                                .placeholder(R.drawable.room_default_avatar)
                                .error(R.drawable.room_default_avatar)
                                .transform(RoundedCornersTransform(DensityUtils.dpToPx(cardContext,8f)))
                                .into(logoImage,object: Callback{
                                    override fun onError(e: Exception?) {
                                        Logger.d("艺术家头像${venue?.logo}加载失败，请重试 ${e?.message}")
                                        logoImage.setImageResource(R.drawable.room_default_avatar)
                                        Logger.d( "默认艺术家头像加载成功")
                                        // The QR step follows the avatar fallback, so a broken
                                        // logo still yields a card.
                                        Picasso.get().load(qrCode!!.url).into(qrCodeImage,object: Callback{
                                            override fun onError(e: Exception?) {
                                                Logger.d("二维码图片${qrCode?.url}加载失败，请重试 ${e?.message}")
                                                ToastUtils.showToast("二维码图片加载失败，请重试")
                                                LoadingDialog.hide()
                                            }

                                            override fun onSuccess() {
                                                Logger.d("二维码图片加载成功")
                                                Thread.sleep(200L)
                                                LoadingDialog.hide()
                                                showCardFor(venue!!.id!!)
                                            }

                                        })
                                    }

                                    override fun onSuccess() {
                                        Logger.d( "艺术家头像加载成功")
                                        Picasso.get().load(qrCode!!.url).into(qrCodeImage,object: Callback{
                                            override fun onError(e: Exception?) {
                                                Logger.d("二维码图片${qrCode?.url}加载失败，请重试 ${e?.message}")
                                                ToastUtils.showToast("二维码图片加载失败，请重试")
                                                LoadingDialog.hide()
                                            }

                                            override fun onSuccess() {
                                                Logger.d("二维码图片加载成功")
                                                Thread.sleep(200L)
                                                LoadingDialog.hide()
                                                showCardFor(venue!!.id!!)
                                            }

                                        })
                                    }

                                })
                        }
                    } else {
                        // Venue card cover URL comes from ImageUrlBuilder.buildImageUrl with
                        // false, like the artist card cover.
                        Picasso.get().load(ImageUrlBuilder.buildImageUrl(
                            venue?.cover?.thumbnailUrl, 0, 0, false, 0, 0, 0
                        )).placeholder(R.drawable.profile_bg_room)
                            .error(R.drawable.profile_bg_room)
                            .into(coverImage,object: Callback{
                                // Failed venue cover: room background, then the logo step as
                                // usual.
                                override fun onError(e: Exception?) {
                                    Logger.d("艺术家封面图${venue?.cover?.thumbnailUrl}加载失败，请重试 ${e?.message}")
                                    coverImage.setImageResource(R.drawable.profile_bg_room)
                                    Logger.d("默认艺术家封面图加载成功")
                                    if (venue?.logo.isNullOrEmpty()) {
                                        logoImage.setImageResource(R.drawable.room_default_avatar)
                                        Logger.d( "默认艺术家头像加载成功")
                                        Picasso.get().load(qrCode!!.url).into(qrCodeImage,object: Callback{
                                            override fun onError(e: Exception?) {
                                                Logger.d("二维码图片${qrCode?.url}加载失败，请重试 ${e?.message}")
                                                ToastUtils.showToast("二维码图片加载失败，请重试")
                                                LoadingDialog.hide()
                                            }

                                            override fun onSuccess() {
                                                Logger.d("二维码图片加载成功")
                                                Thread.sleep(200L)
                                                LoadingDialog.hide()
                                                showCardFor(venue!!.id!!)
                                            }

                                        })
                                    } else {
                                        val logoSize = "${DensityUtils.dpToPx(cardContext,120f)}x" + "${DensityUtils.dpToPx(cardContext,120f)}"
                                        // After a failed cover the logo still gets the 8 dp
                                        // rounded corners.
                                        Picasso.get().load(buildThumbnailUrl(venue?.logo!!, logoSize, logoSize))
                                            .placeholder(R.drawable.room_default_avatar)
                                            .error(R.drawable.room_default_avatar)
                                            .transform(RoundedCornersTransform(DensityUtils.dpToPx(cardContext,8f)))
                                            .into(logoImage,object: Callback{
                                                override fun onError(e: Exception?) {
                                                    Logger.d("艺术家头像${venue?.logo}加载失败，请重试 ${e?.message}")
                                                    logoImage.setImageResource(R.drawable.room_default_avatar)
                                                    Logger.d( "默认艺术家头像加载成功")
                                                    Picasso.get().load(qrCode!!.url).into(qrCodeImage,object: Callback{
                                                        override fun onError(e: Exception?) {
                                                            Logger.d("二维码图片${qrCode?.url}加载失败，请重试 ${e?.message}")
                                                            ToastUtils.showToast("二维码图片加载失败，请重试")
                                                            LoadingDialog.hide()
                                                        }

                                                        override fun onSuccess() {
                                                            Logger.d("二维码图片加载成功")
                                                            Thread.sleep(200L)
                                                            LoadingDialog.hide()
                                                            showCardFor(venue!!.id!!)
                                                        }

                                                    })
                                                }

                                                override fun onSuccess() {
                                                    Logger.d( "艺术家头像加载成功")
                                                    Picasso.get().load(qrCode!!.url).into(qrCodeImage,object: Callback{
                                                        override fun onError(e: Exception?) {
                                                            Logger.d("二维码图片${qrCode?.url}加载失败，请重试 ${e?.message}")
                                                            ToastUtils.showToast("二维码图片加载失败，请重试")
                                                            LoadingDialog.hide()
                                                        }

                                                        override fun onSuccess() {
                                                            Logger.d("二维码图片加载成功")
                                                            Thread.sleep(200L)
                                                            LoadingDialog.hide()
                                                            showCardFor(venue!!.id!!)
                                                        }

                                                    })
                                                }

                                            })
                                    }
                                }

                                // Loaded venue cover: logo choice follows, then the QR image.
                                override fun onSuccess() {
                                    Logger.d("艺术家封面图加载成功")
                                    if (venue?.logo.isNullOrEmpty()) {
                                        logoImage.setImageResource(R.drawable.room_default_avatar)
                                        Logger.d( "默认艺术家头像加载成功")
                                        Picasso.get().load(qrCode!!.url).into(qrCodeImage,object: Callback{
                                            override fun onError(e: Exception?) {
                                                Logger.d("二维码图片${qrCode?.url}加载失败，请重试 ${e?.message}")
                                                ToastUtils.showToast("二维码图片加载失败，请重试")
                                                LoadingDialog.hide()
                                            }

                                            override fun onSuccess() {
                                                Logger.d("二维码图片加载成功")
                                                Thread.sleep(200L)
                                                LoadingDialog.hide()
                                                showCardFor(venue!!.id!!)
                                            }

                                        })
                                    } else {
                                        val logoSize = "${DensityUtils.dpToPx(cardContext,120f)}x" + "${DensityUtils.dpToPx(cardContext,120f)}"
                                        // Error drawable is the room background, replaced by the
                                        // room avatar in onError before the QR step.
                                        Picasso.get().load(buildThumbnailUrl(venue?.logo!!, logoSize, logoSize))
                                            .placeholder(R.drawable.room_default_avatar)
                                            .error(R.drawable.profile_bg_room)
                                            .transform(RoundedCornersTransform(DensityUtils.dpToPx(cardContext,8f)))
                                            .into(logoImage,object: Callback{
                                                override fun onError(e: Exception?) {
                                                    Logger.d("艺术家头像${venue?.logo}加载失败，请重试 ${e?.message}")
                                                    logoImage.setImageResource(R.drawable.room_default_avatar)
                                                    Logger.d( "默认艺术家头像加载成功")
                                                    Picasso.get().load(qrCode!!.url).into(qrCodeImage,object: Callback{
                                                        override fun onError(e: Exception?) {
                                                            Logger.d("二维码图片${qrCode?.url}加载失败，请重试 ${e?.message}")
                                                            ToastUtils.showToast("二维码图片加载失败，请重试")
                                                            LoadingDialog.hide()
                                                        }

                                                        override fun onSuccess() {
                                                            Logger.d("二维码图片加载成功")
                                                            Thread.sleep(200L)
                                                            LoadingDialog.hide()
                                                            showCardFor(venue!!.id!!)
                                                        }

                                                    })
                                                }

                                                override fun onSuccess() {
                                                    Logger.d( "艺术家头像加载成功")
                                                    Picasso.get().load(qrCode!!.url).into(qrCodeImage,object: Callback{
                                                        override fun onError(e: Exception?) {
                                                            Logger.d("二维码图片${qrCode?.url}加载失败，请重试 ${e?.message}")
                                                            ToastUtils.showToast("二维码图片加载失败，请重试")
                                                            LoadingDialog.hide()
                                                        }

                                                        override fun onSuccess() {
                                                            Logger.d("二维码图片加载成功")
                                                            Thread.sleep(200L)
                                                            LoadingDialog.hide()
                                                            showCardFor(venue!!.id!!)
                                                        }

                                                    })
                                                }

                                            })
                                    }
                                }

                            })
                    }
                }
            })
            // Venue failures arrive on error rather than errorData, and are handled the same way
            // as artist failures.
            venueViewModel.error.observe(this@ShareCardFragment, Observer {
                ToastUtils.showToast(it.message.toString())
                titleText?.visibility = View.GONE
                contentContainer?.visibility = View.GONE
                LoadingDialog.hide()
            })
            // brandViewModel is assigned here, right before its observers are registered.
            brandViewModel = getViewModel(BrandViewModel::class.java)
            add(brandViewModel)
            // Brand observer mirrors the venue one, room drawables included, but in session mode
            // every branch ends in reload() rather than a direct send.
            brandViewModel.activityListData.observe(this@ShareCardFragment, Observer {
                if (sceneSession) {
                    if (it.isNullOrEmpty()) {
                        activityCountText.visibility = View.GONE
                    } else {
                        activityCountText.visibility = View.VISIBLE
                        activityCountText.text = "近期 ${it.size}场活动"
                    }
                    // No brand cover URL: room background, then the logo choice.
                    if (brand?.cover?.thumbnailUrl.isNullOrEmpty()) {
                        coverImage.setImageResource(R.drawable.profile_bg_room)
                        Logger.d("默认艺术家封面图加载成功")
                        if (brand?.logo.isNullOrEmpty()) {
                            logoImage.setImageResource(R.drawable.room_default_avatar)
                            Logger.d( "默认艺术家头像加载成功")
                            // Both images are drawables here, so the card is sent with no pause.
                            reload()
                        } else {
                            val logoSize = "${DimenUtils.getSize(50)}x${DimenUtils.getSize(50)}"
                            Picasso.get().load(buildThumbnailUrl(brand?.logo!!, logoSize, logoSize))
                                .placeholder(R.drawable.room_default_avatar)
                                .error(R.drawable.room_default_avatar)
                                .into(logoImage,object: Callback{
                                    override fun onError(e: Exception) {
                                        Logger.d("艺术家头像${brand?.logo}加载失败，请重试 ${e.message}")
                                        logoImage.setImageResource(R.drawable.room_default_avatar)
                                        Logger.d( "默认艺术家头像加载成功")
                                        reload()
                                    }

                                    override fun onSuccess() {
                                        Thread.sleep(200L)
                                        Logger.d( "艺术家头像加载成功")
                                        reload()
                                    }

                                })
                        }
                    } else {
                        // The logo request is nested inside both overrides of the cover's Callback
                        // object, so it starts only after one of them runs.
                        Picasso.get().load(buildThumbnailUrl(brand?.cover?.thumbnailUrl!!))
                            .placeholder(R.drawable.profile_bg_room)
                            .error(R.drawable.profile_bg_room)
                            .into(coverImage,object: Callback{
                                // Failed brand cover: room background, then the same logo choice
                                // as the success override.
                                override fun onError(e: Exception) {
                                    Logger.d("艺术家封面图${brand?.cover?.thumbnailUrl}加载失败，请重试 ${e.message}")
                                    coverImage.setImageResource(R.drawable.profile_bg_room)
                                    Logger.d("默认艺术家封面图加载成功")
                                    if (brand?.logo.isNullOrEmpty()) {
                                        logoImage.setImageResource(R.drawable.room_default_avatar)
                                        Logger.d( "默认艺术家头像加载成功")
                                        reload()
                                    } else {
                                        val logoSize = "${DimenUtils.getSize(50)}x${DimenUtils.getSize(50)}"
                                        Picasso.get().load(buildThumbnailUrl(brand?.logo!!, logoSize, logoSize))
                                            .placeholder(R.drawable.room_default_avatar)
                                            .error(R.drawable.room_default_avatar)
                                            .transform(CircleTransform())
                                            .into(logoImage,object: Callback{
                                                override fun onError(e: Exception?) {
                                                    Logger.d("艺术家头像${brand?.logo}加载失败，请重试 ${e?.message}")
                                                    logoImage.setImageResource(R.drawable.room_default_avatar)
                                                    Logger.d( "默认艺术家头像加载成功")
                                                    reload()
                                                }

                                                override fun onSuccess() {
                                                    Thread.sleep(200L)
                                                    Logger.d( "艺术家头像加载成功")
                                                    reload()
                                                }

                                            })
                                    }
                                }

                                // Loaded brand cover: the logo step runs next and reload() waits
                                // for it.
                                override fun onSuccess() {
                                    Logger.d("艺术家封面图加载成功")
                                    if (brand?.logo.isNullOrEmpty()) {
                                        logoImage.setImageResource(R.drawable.room_default_avatar)
                                        Logger.d( "默认艺术家头像加载成功")
                                        reload()
                                    } else {
                                        val logoSize = "${DimenUtils.getSize(50)}x${DimenUtils.getSize(50)}"
                                        Picasso.get().load(buildThumbnailUrl(brand?.logo!!, logoSize, logoSize))
                                            .placeholder(R.drawable.room_default_avatar)
                                            .error(R.drawable.profile_bg_room)
                                            .into(logoImage,object: Callback{
                                                override fun onError(e: Exception?) {
                                                    Logger.d("艺术家头像${brand?.logo}加载失败，请重试 ${e?.message}")
                                                    logoImage.setImageResource(R.drawable.room_default_avatar)
                                                    Logger.d( "默认艺术家头像加载成功")
                                                    reload()
                                                }

                                                override fun onSuccess() {
                                                    Thread.sleep(200L)
                                                    Logger.d( "艺术家头像加载成功")
                                                    reload()
                                                }

                                            })
                                    }
                                }

                            })
                    }
                } else {
                    // Card branch for brands, with the same line counts as artist cards: 6 with no
                    // activities, 2 with activities.
                    if (it.isNullOrEmpty()) {
                        titleText?.visibility = View.GONE
                        contentContainer?.visibility = View.GONE
                        summaryText.maxLines = 6
                        var layoutParams = summaryText.layoutParams as LinearLayout.LayoutParams
                        layoutParams.setMargins(0, DensityUtils.dpToPx(cardContext,60f) ,0,0)
                        summaryText.layoutParams = layoutParams
                        layoutParams = qrCodeImage.layoutParams as LinearLayout.LayoutParams
                        layoutParams.setMargins(0, DensityUtils.dpToPx(cardContext,124f) ,0,0)
                        qrCodeImage.layoutParams = layoutParams
                    } else {
                        titleText?.visibility = View.VISIBLE
                        contentContainer?.visibility = View.VISIBLE
                        summaryText.maxLines = 2
                        it.forEach { activityDetail ->
                            if (!activityDetail.activity?.coverUrl.isNullOrEmpty()) {
                                // Same 90 by 120 dp prefetch size as the other two observers.
                                val size = "${DensityUtils.dpToPx(context,90f)}x" + "${DensityUtils.dpToPx(context,120f)}"
                                Picasso.get().load(buildThumbnailUrl(activityDetail.activity?.coverUrl!!, size, size))
                                    .transform(RoundedCornersTransform(DensityUtils.dpToPx(context,8f)))
                                    .placeholder(R.drawable.artist_default_bg)
                                    .error(R.drawable.artist_default_bg)
                                    .fetch()
                            }
                        }
                        val layoutManager = LinearLayoutManager(cardContext, LinearLayoutManager.HORIZONTAL, false)
                        recyclerView.layoutManager = layoutManager
                        val divider = DividerItemDecoration(cardContext,LinearLayoutManager.HORIZONTAL)
                        // Uses resources.getDrawable, which returns a non-null Drawable or throws
                        // if the resource is not found, where the other two observers use
                        // ContextCompat.getDrawable with !!.
                        divider.setDrawable(resources.getDrawable(R.drawable.divider_margin))
                        recyclerView.addItemDecoration(divider)
                        adapter = ActivityCardAdapter(cardContext, eventListener)
                        recyclerView.adapter = adapter
                        adapter!!.setData(it)
                    }
                    // No brand cover URL: room background, then logo, then QR image.
                    if (brand?.cover?.thumbnailUrl.isNullOrEmpty()) {
                        coverImage.setImageResource(R.drawable.profile_bg_room)
                        Logger.d("默认艺术家封面图加载成功")
                        if (brand?.logo.isNullOrEmpty()) {
                            logoImage.setImageResource(R.drawable.room_default_avatar)
                            Logger.d( "默认艺术家头像加载成功")
                            // Both images are drawables, so the QR image is the only remaining
                            // load.
                            Picasso.get().load(qrCode!!.url).into(qrCodeImage,object: Callback{
                                override fun onError(e: Exception?) {
                                    Logger.d("二维码图片${qrCode?.url}加载失败，请重试 ${e?.message}")
                                    ToastUtils.showToast("二维码图片加载失败，请重试")
                                    LoadingDialog.hide()
                                }

                                override fun onSuccess() {
                                    Logger.d("二维码图片加载成功")
                                    Thread.sleep(200L)
                                    LoadingDialog.hide()
                                    showCardFor(brand!!.id!!)
                                }

                            })
                        } else {
                            // Brand card logos use a 120 dp square and 8 dp rounded corners in
                            // every card-mode request.
                            val logoSize = "${DensityUtils.dpToPx(cardContext,120f)}x" + "${DensityUtils.dpToPx(cardContext,120f)}"
                            Picasso.get().load(buildThumbnailUrl(brand?.logo!!, logoSize, logoSize))
                                .placeholder(R.drawable.room_default_avatar)
                                .error(R.drawable.room_default_avatar)
                                .transform(RoundedCornersTransform(DensityUtils.dpToPx(cardContext,8f)))
                                .into(logoImage,object: Callback{
                                    override fun onError(e: Exception?) {
                                        Logger.d("艺术家头像${brand?.logo}加载失败，请重试 ${e?.message}")
                                        logoImage.setImageResource(R.drawable.room_default_avatar)
                                        Logger.d( "默认艺术家头像加载成功")
                                        // Avatar fallback, then the QR step.
                                        Picasso.get().load(qrCode!!.url).into(qrCodeImage,object: Callback{
                                            override fun onError(e: Exception?) {
                                                Logger.d("二维码图片${qrCode?.url}加载失败，请重试 ${e?.message}")
                                                ToastUtils.showToast("二维码图片加载失败，请重试")
                                                LoadingDialog.hide()
                                            }

                                            override fun onSuccess() {
                                                Logger.d("二维码图片加载成功")
                                                Thread.sleep(200L)
                                                LoadingDialog.hide()
                                                showCardFor(brand!!.id!!)
                                            }

                                        })
                                    }

                                    override fun onSuccess() {
                                        Logger.d( "艺术家头像加载成功")
                                        Picasso.get().load(qrCode!!.url).into(qrCodeImage,object: Callback{
                                            override fun onError(e: Exception?) {
                                                Logger.d("二维码图片${qrCode?.url}加载失败，请重试 ${e?.message}")
                                                ToastUtils.showToast("二维码图片加载失败，请重试")
                                                LoadingDialog.hide()
                                            }

                                            override fun onSuccess() {
                                                Logger.d("二维码图片加载成功")
                                                Thread.sleep(200L)
                                                LoadingDialog.hide()
                                                showCardFor(brand!!.id!!)
                                            }

                                        })
                                    }

                                })
                        }
                    } else {
                        // The brand card cover uses buildThumbnailUrl with only the URL, unlike
                        // the artist and venue card covers which use ImageUrlBuilder.
                        Picasso.get().load(buildThumbnailUrl(brand?.cover?.thumbnailUrl!!))
                            .placeholder(R.drawable.profile_bg_room)
                            .error(R.drawable.profile_bg_room)
                            .into(coverImage,object: Callback{
                                // Failed brand cover: room background, then the logo step.
                                override fun onError(e: Exception?) {
                                    Logger.d("艺术家封面图${brand?.cover?.thumbnailUrl}加载失败，请重试 ${e?.message}")
                                    coverImage.setImageResource(R.drawable.profile_bg_room)
                                    Logger.d("默认艺术家封面图加载成功")
                                    if (brand?.logo.isNullOrEmpty()) {
                                        logoImage.setImageResource(R.drawable.room_default_avatar)
                                        Logger.d( "默认艺术家头像加载成功")
                                        Picasso.get().load(qrCode!!.url).into(qrCodeImage,object: Callback{
                                            override fun onError(e: Exception?) {
                                                Logger.d("二维码图片${qrCode?.url}加载失败，请重试 ${e?.message}")
                                                ToastUtils.showToast("二维码图片加载失败，请重试")
                                                LoadingDialog.hide()
                                            }

                                            override fun onSuccess() {
                                                Logger.d("二维码图片加载成功")
                                                Thread.sleep(200L)
                                                LoadingDialog.hide()
                                                showCardFor(brand!!.id!!)
                                            }

                                        })
                                    } else {
                                        val logoSize = "${DensityUtils.dpToPx(cardContext,120f)}x" + "${DensityUtils.dpToPx(cardContext,120f)}"
                                        Picasso.get().load(buildThumbnailUrl(brand?.logo!!, logoSize, logoSize))
                                            .placeholder(R.drawable.room_default_avatar)
                                            .error(R.drawable.room_default_avatar)
                                            .transform(RoundedCornersTransform(DensityUtils.dpToPx(cardContext,8f)))
                                            .into(logoImage,object: Callback{
                                                override fun onError(e: Exception?) {
                                                    Logger.d("艺术家头像${brand?.logo}加载失败，请重试 ${e?.message}")
                                                    logoImage.setImageResource(R.drawable.room_default_avatar)
                                                    Logger.d( "默认艺术家头像加载成功")
                                                    Picasso.get().load(qrCode!!.url).into(qrCodeImage,object: Callback{
                                                        override fun onError(e: Exception?) {
                                                            Logger.d("二维码图片${qrCode?.url}加载失败，请重试 ${e?.message}")
                                                            ToastUtils.showToast("二维码图片加载失败，请重试")
                                                            LoadingDialog.hide()
                                                        }

                                                        override fun onSuccess() {
                                                            Logger.d("二维码图片加载成功")
                                                            Thread.sleep(200L)
                                                            LoadingDialog.hide()
                                                            showCardFor(brand!!.id!!)
                                                        }

                                                    })
                                                }

                                                override fun onSuccess() {
                                                    Logger.d( "艺术家头像加载成功")
                                                    Picasso.get().load(qrCode!!.url).into(qrCodeImage,object: Callback{
                                                        override fun onError(e: Exception?) {
                                                            Logger.d("二维码图片${qrCode?.url}加载失败，请重试 ${e?.message}")
                                                            ToastUtils.showToast("二维码图片加载失败，请重试")
                                                            LoadingDialog.hide()
                                                        }

                                                        override fun onSuccess() {
                                                            Logger.d("二维码图片加载成功")
                                                            Thread.sleep(200L)
                                                            LoadingDialog.hide()
                                                            showCardFor(brand!!.id!!)
                                                        }

                                                    })
                                                }

                                            })
                                    }
                                }

                                // Loaded brand cover: logo choice, then the QR image, then
                                // showCardFor with the brand id.
                                override fun onSuccess() {
                                    Logger.d("艺术家封面图加载成功")
                                    if (brand?.logo.isNullOrEmpty()) {
                                        logoImage.setImageResource(R.drawable.room_default_avatar)
                                        Logger.d( "默认艺术家头像加载成功")
                                        Picasso.get().load(qrCode!!.url).into(qrCodeImage,object: Callback{
                                            override fun onError(e: Exception?) {
                                                Logger.d("二维码图片${qrCode?.url}加载失败，请重试 ${e?.message}")
                                                ToastUtils.showToast("二维码图片加载失败，请重试")
                                                LoadingDialog.hide()
                                            }

                                            override fun onSuccess() {
                                                Logger.d("二维码图片加载成功")
                                                Thread.sleep(200L)
                                                LoadingDialog.hide()
                                                showCardFor(brand!!.id!!)
                                            }

                                        })
                                    } else {
                                        val logoSize = "${DensityUtils.dpToPx(cardContext,120f)}x" + "${DensityUtils.dpToPx(cardContext,120f)}"
                                        // Error drawable is the room background, replaced by the
                                        // room avatar in onError.
                                        Picasso.get().load(buildThumbnailUrl(brand?.logo!!, logoSize, logoSize))
                                            .placeholder(R.drawable.room_default_avatar)
                                            .error(R.drawable.profile_bg_room)
                                            .transform(RoundedCornersTransform(DensityUtils.dpToPx(cardContext,8f)))
                                            .into(logoImage,object: Callback{
                                                override fun onError(e: Exception?) {
                                                    Logger.d("艺术家头像${brand?.logo}加载失败，请重试 ${e?.message}")
                                                    logoImage.setImageResource(R.drawable.room_default_avatar)
                                                    Logger.d( "默认艺术家头像加载成功")
                                                    Picasso.get().load(qrCode!!.url).into(qrCodeImage,object: Callback{
                                                        override fun onError(e: Exception?) {
                                                            Logger.d("二维码图片${qrCode?.url}加载失败，请重试 ${e?.message}")
                                                            ToastUtils.showToast("二维码图片加载失败，请重试")
                                                            LoadingDialog.hide()
                                                        }

                                                        override fun onSuccess() {
                                                            Logger.d("二维码图片加载成功")
                                                            Thread.sleep(200L)
                                                            LoadingDialog.hide()
                                                            showCardFor(brand!!.id!!)
                                                        }

                                                    })
                                                }

                                                override fun onSuccess() {
                                                    Logger.d( "艺术家头像加载成功")
                                                    Picasso.get().load(qrCode!!.url).into(qrCodeImage,object: Callback{
                                                        override fun onError(e: Exception?) {
                                                            Logger.d("二维码图片${qrCode?.url}加载失败，请重试 ${e?.message}")
                                                            ToastUtils.showToast("二维码图片加载失败，请重试")
                                                            LoadingDialog.hide()
                                                        }

                                                        override fun onSuccess() {
                                                            Logger.d("二维码图片加载成功")
                                                            Thread.sleep(200L)
                                                            LoadingDialog.hide()
                                                            showCardFor(brand!!.id!!)
                                                        }

                                                    })
                                                }

                                            })
                                    }
                                }

                            })
                    }
                }
            })
            // Brand failures: same toast, hiding and dialog close as for artist and venue.
            brandViewModel.errorData.observe(this@ShareCardFragment, Observer {
                ToastUtils.showToast(it.message.toString())
                titleText?.visibility = View.GONE
                contentContainer?.visibility = View.GONE
                LoadingDialog.hide()
            })
            // qrCodeViewModel is the one the create-image handler calls generateQrCode on.
            qrCodeViewModel = getViewModel(QrCodeViewModel::class.java)
            add(qrCodeViewModel)
            // Entry of the card path: stores the QR result, inflates the card layout for its type,
            // fills the static fields and requests the activities whose observer completes the
            // card.
            qrCodeViewModel.qrCode.observe(this@ShareCardFragment, Observer {
                // Stored before any layout work so the QR image loads at the end of the activity
                // chains can read it.
                qrCode = it
                // Exact string match; the create-image handler requests ARTIST, VENUE or BRAND,
                // which are the three branches here.
                when (it.type) {
                    "ARTIST" -> {
                        // Inflated with no parent and attachToRoot false, so the card stays
                        // off-screen and is only measured and captured later in showCardFor; each
                        // QR result replaces cardView and every card view field.
                        cardView = LayoutInflater.from(cardContext).inflate(R.layout.view_share_artist_card, null,false)
                        coverImage = cardView.findViewById(R.id.cover_image)
                        logoImage = cardView.findViewById(R.id.logo_image)
                        val nameText = cardView.findViewById<TextView>(R.id.group_name)
                        val vipTitleText = cardView.findViewById<TextView>(R.id.text_type_name)
                        summaryText = cardView.findViewById(R.id.summary_text)
                        qrCodeImage = cardView.findViewById(R.id.qrcode_image)
                        titleText = cardView.findViewById(R.id.title_text)
                        contentContainer = cardView.findViewById(R.id.group_content)
                        recyclerView = cardView.findViewById(R.id.recycler_view)
                        // A null artist name leaves the TextView empty.
                        nameText.text = artist?.name
                        // Only vipLevel 1 adds the VIP icon at the end of the name; a VIP with an
                        // empty title still hides the title line.
                        if (artist?.vipLevel == 1) {
                            nameText.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.ic_vip_md, 0)
                            if (TextUtils.isEmpty(artist?.vipTitle)) {
                                vipTitleText.visibility = View.GONE
                            } else {
                                vipTitleText.visibility = View.VISIBLE
                                vipTitleText.text = artist?.vipTitle
                            }
                        } else {
                            vipTitleText.visibility = View.GONE
                        }
                        // An empty or null abstract hides the summary; the activity observer still
                        // sets its line count and margin afterwards.
                        if (TextUtils.isEmpty(artist?.abstractInfo)) {
                            summaryText.visibility = View.GONE
                        } else {
                            summaryText.visibility = View.VISIBLE
                            summaryText.text = artist?.abstractInfo
                        }
                        // artist?.id!! throws if the artist or its id is null; the false flag and
                        // the All filter match the request bindShareInfo makes.
                        artistViewModel.loadArtistActivities(false, artist?.id!!, "All")
                    }
                    "VENUE" -> {
                        // The venue card layout adds an address line and reads its type label from
                        // text_type instead of text_type_name.
                        cardView = LayoutInflater.from(cardContext).inflate(R.layout.view_share_venue_card, null, false)
                        coverImage = cardView.findViewById(R.id.cover_image)
                        logoImage = cardView.findViewById(R.id.logo_image)
                        val nameText = cardView.findViewById<TextView>(R.id.group_name)
                        val vipTitleText = cardView.findViewById<TextView>(R.id.text_type)
                        val addressText = cardView.findViewById<TextView>(R.id.addressText)
                        summaryText = cardView.findViewById(R.id.summary_text)
                        qrCodeImage = cardView.findViewById(R.id.qrcode_image)
                        titleText = cardView.findViewById(R.id.title_text)
                        contentContainer = cardView.findViewById(R.id.group_content)
                        recyclerView = cardView.findViewById(R.id.recycler_view)
                        nameText.text = venue?.name
                        if (venue?.vipLevel == 1) {
                            nameText.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.ic_vip_md, 0)
                            // isNullOrBlank also hides a title made only of spaces, which the
                            // artist and brand branches, using TextUtils.isEmpty, would show.
                            if (venue?.vipTitle.isNullOrBlank()) {
                                vipTitleText.visibility = View.GONE
                            } else {
                                vipTitleText.visibility = View.VISIBLE
                                vipTitleText.text = venue?.vipTitle
                            }
                        } else {
                            vipTitleText.visibility = View.GONE
                        }
                        // The address line shows only for a non-empty address.
                        if (TextUtils.isEmpty(venue?.address)) {
                            addressText.visibility = View.GONE
                        } else {
                            addressText.visibility = View.VISIBLE
                            addressText.text = venue?.address
                        }
                        if (TextUtils.isEmpty(venue?.abstractInfo)) {
                            summaryText.visibility = View.GONE
                        } else {
                            summaryText.visibility = View.VISIBLE
                            summaryText.text = venue?.abstractInfo
                        }
                        // Requests venue activities; the venue observer's card branch takes over
                        // from here.
                        venueViewModel.loadActivities(false, venue?.id!!, "All")
                    }
                    "BRAND" -> {
                        // Brand card uses the same view ids as the artist card.
                        cardView = LayoutInflater.from(cardContext).inflate(R.layout.view_share_brand_card, null, false)
                        coverImage = cardView.findViewById(R.id.cover_image)
                        logoImage = cardView.findViewById(R.id.logo_image)
                        val nameText = cardView.findViewById<TextView>(R.id.group_name)
                        val vipTitleText = cardView.findViewById<TextView>(R.id.text_type_name)
                        summaryText = cardView.findViewById(R.id.summary_text)
                        qrCodeImage = cardView.findViewById(R.id.qrcode_image)
                        titleText = cardView.findViewById(R.id.title_text)
                        contentContainer = cardView.findViewById(R.id.group_content)
                        recyclerView = cardView.findViewById(R.id.recycler_view)
                        nameText.text = brand?.name
                        if (brand?.vipLevel == 1) {
                            nameText.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.ic_vip_md, 0)
                            if (TextUtils.isEmpty(brand?.vipTitle)) {
                                vipTitleText.visibility = View.GONE
                            } else {
                                vipTitleText.visibility = View.VISIBLE
                                vipTitleText.text = brand?.vipTitle
                            }
                        } else {
                            vipTitleText.visibility = View.GONE
                        }
                        if (TextUtils.isEmpty(brand?.abstractInfo)) {
                            summaryText.visibility = View.GONE
                        } else {
                            summaryText.visibility = View.VISIBLE
                            summaryText.text = brand?.abstractInfo
                        }
                        // Requests brand activities; brand?.id!! throws if the brand or its id is
                        // null.
                        brandViewModel.loadBrandActivities(false, brand?.id!!, "All")
                    }
                    else -> {
                        // Any other type only shows a toast: no card is inflated and no activities
                        // are requested.
                        ToastUtils.showToast("未知类型")
                    }
                }
            })
            qrCodeViewModel.error.observe(this@ShareCardFragment, ToastErrorObserver)
            shareViewModel = getViewModel(ShareViewModel::class.java)
            add(shareViewModel)
            shareViewModel.shareMsg.observe(this@ShareCardFragment,MsgLogObserver)
            shareViewModel.error.observe(this@ShareCardFragment,ErrorLogObserver)
        }
    }

    /**
     * Lookup cache for getCachedView keyed by view id; created on first use and emptied in
     * onDestroyView so a new view hierarchy is searched afresh.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Last step of the card path: sizes cardView to the screen, captures it, and opens
     * ShareCardDialog when saving succeeds.
     */
    fun showCardFor(id: String) {
        // The card was never attached, so it is given the screen width and height before capture.
        SimpleUtils.setSize(cardView, DimenUtils.getScreenWidth(), DimenUtils.getScreenHeight())
        // The cast requires the root of each card layout to be a ScrollView, or it throws
        // ClassCastException.
        val bitmap = SimpleUtils.shotScrollView(cardView as ScrollView)
        // id is handed to saveBitmap together with the bitmap; if it returns false nothing is
        // shown, and the loading dialog has already been closed by the caller.
        if (SimpleUtils.saveBitmap(mContext, bitmap, id)) {
            // The dialog receives the same three entities and is added through
            // childFragmentManager under the tag share_card.
            ShareCardDialog.newInstance(artist, venue, brand).show(childFragmentManager, "share_card")
        }
    }

    /**
     * Builds one SendMessageToWX request, sends it through api, then closes this fragment.
     */
    fun sendToWeChat(wxMediaMessage: WXMediaMessage, isSceneSession: Boolean) {
        val req = SendMessageToWX.Req()
        // The transaction is the text miniProgram followed by the current time in milliseconds, so
        // two sends within the same millisecond get the same id.
        req.transaction = createUniqueId("miniProgram")
        req.message = wxMediaMessage
        // true selects the chat session scene, false the timeline scene.
        req.scene = if (isSceneSession) SendMessageToWX.Req.WXSceneSession else SendMessageToWX.Req.WXSceneTimeline
        api.sendReq(req)
        // Closes the fragment right after sendReq returns, without waiting for a reply from
        // WeChat.
        dismiss()
    }


    /**
     * Creates the WeChat API object and restores the three parcelables under the keys newInstance
     * wrote; any of them may come back null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The third argument of WXAPIFactory.createWXAPI is the signature check flag, passed as
        // false.
        api = WXAPIFactory.createWXAPI(mContext, "YOUR_WECHAT_APP_ID", false)
        // With no arguments bundle all three stay null, and the handlers then show the
        // missing-parameter toast.
        arguments?.let {
            artist = it.getParcelable("artist")
            venue = it.getParcelable("venue")
            brand = it.getParcelable("brand")
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflated without attaching; getCachedView later finds the buttons through getView().
        return inflater.inflate(R.layout.fragment_share_card, container, false)
    }

    /**
     * Runs on each resume and checks only the first non-null of artist, venue and brand.
     */
    override fun onResume() {
        super.onResume()
        // Remove a previously saved card image and close the dialog
        if (artist != null) {
            // The path is external storage, a fixed folder and the id with .jpg; id 42 gives
            // 42.jpg in that folder, and a null id gives null.jpg.
            var imgPath = Environment.getExternalStorageDirectory().toString() + "/simul/" + artist?.id + ".jpg"
            val file = File(imgPath)
            if (file.exists()) {
                file.delete()
                // dismiss() follows only a deletion, so a resume with no such file leaves the
                // fragment open.
                dismiss()
            }
        } else if (venue != null) {
            var imgPath = Environment.getExternalStorageDirectory().toString() + "/simul/" + venue?.id + ".jpg"
            val file = File(imgPath)
            if (file.exists()) {
                file.delete()
                dismiss()
            }
        } else if (brand != null) {
            var imgPath = Environment.getExternalStorageDirectory().toString() + "/simul/" + brand?.id + ".jpg"
            val file = File(imgPath)
            if (file.exists()) {
                file.delete()
                dismiss()
            }
        } else {
            // With none of the three set, this toast appears on each resume.
            ToastUtils.showToast("分享参数缺失")
        }
    }


    /**
     * Sets the title and share buttons: the chat and moment entries are hidden, the friend and
     * create-image entries are shown with handlers, and each cast throws if its id is absent or of
     * another view type.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (getCachedView(R.id.title) as TextView).text = "分享主页"
        (getCachedView(R.id.share_to_chat_layout) as LinearLayout).visibility = View.GONE
        (getCachedView(R.id.share_to_friend_layout) as LinearLayout).visibility = View.VISIBLE
        (getCachedView(R.id.share_to_friend_layout) as LinearLayout).setOnClickListener(
                object : View.OnClickListener {
                    // Friend share for the first non-null entity, in the order artist, venue,
                    // brand.
                    override fun onClick(view: View?) {
                        // Must be set before bindShareInfo starts the load, because the observers
                        // read sceneSession when the data arrives to choose the session branch.
                        sceneSession = true
                        if (artist != null) {
                            // id and name are forced with !!, so a null id or name throws here;
                            // the cover URL may be null.
                            bindShareInfo("artist", artist?.id!!, artist?.name!!, artist?.cover?.thumbnailUrl)
                        } else if (venue != null) {
                            bindShareInfo("venue", venue?.id!!, venue?.name!!, venue?.cover?.thumbnailUrl)
                        } else if (brand != null) {
                            bindShareInfo("brand", brand?.id!!, brand?.name!!, brand?.cover?.thumbnailUrl)
                        } else {
                            ToastUtils.showToast("分享参数缺失")
                        }
                    }
                }
        )
        (getCachedView(R.id.create_image_layout) as LinearLayout).visibility = View.VISIBLE
        (getCachedView(R.id.create_image_layout) as LinearLayout).setOnClickListener(
                object : View.OnClickListener {
                    // Card image for the first non-null entity, again in the order artist, venue,
                    // brand.
                    override fun onClick(view: View?) {
                        // false routes the later activity data into the card branch of the
                        // observers.
                        sceneSession = false
                        if (artist != null) {
                            // The loading dialog stays up until a QR callback in the activity
                            // chain or an error observer calls LoadingDialog.hide().
                            LoadingDialog.show(mContext, "正在生成艺术家名片...")
                            // The type string sent here is the value the QR observer switches on.
                            qrCodeViewModel.generateQrCode(artist!!.id!!, "ARTIST")
                        } else if (venue != null) {
                            LoadingDialog.show(mContext, "正在生成场地名片...")
                            qrCodeViewModel.generateQrCode(venue!!.id!!, "VENUE")
                        } else if (brand != null) {
                            LoadingDialog.show(mContext, "正在生成品牌名片...")
                            qrCodeViewModel.generateQrCode(brand!!.id!!, "BRAND")
                        } else {
                            ToastUtils.showToast("分享参数缺失")
                        }
                    }
                }
        )
        (getCachedView(R.id.share_to_moment_layout) as LinearLayout).visibility = View.GONE
        (getCachedView(R.id.share_to_moment_layout) as LinearLayout).setOnClickListener(
                object : View.OnClickListener {
                    // Handler on the hidden moment entry: it closes the fragment and shows a
                    // toast.
                    override fun onClick(view: View?) {
                        dismiss()
                        ToastUtils.showToast("下版本加")
                    }
                }
        )

        (getCachedView(R.id.cancel) as TextView).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // Closes the fragment without sending anything.
                        dismiss()
                    }
                }
        )
    }


    /**
     * Empties the cache once the view hierarchy is gone, so getCachedView does not return views
     * from the destroyed layout.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun clearViewCache() {
        // Empties the map but keeps it; if it was never created it stays null.
        viewCache?.clear()
    }

    /**
     * Returns the view for id from the cache, searching getView() on a miss; returns null when the
     * fragment has no view or the id is absent.
     */
    fun getCachedView(id: Int): View? {
        if (this.viewCache == null) {
            this.viewCache = HashMap()
        }
        // A stored null reads the same as a miss, so absent ids are searched again on each call.
        var view: View? = this.viewCache!![id]
        if (view == null) {
            var rootView = this.getView()
            // Before onCreateView or after the view is destroyed there is nothing to search, and
            // nothing is cached.
            if (rootView == null) {
                return null
            }
            view = rootView.findViewById(id)
            // The result, null included, is stored under the id.
            this.viewCache!![id] = view
        }
        return view
    }

    /**
     * Both properties call getContext2() on each access; mContext is used for the dialogs, the
     * WeChat API and saving, cardContext for inflating and sizing the cards.
     */
    private val mContext: android.content.Context get() = getContext2()
    private val cardContext: android.content.Context get() = getContext2()

    /**
     * Plain concatenation: type miniProgram and a millisecond count of 123456789 give
     * miniProgram123456789.
     */
    private fun createUniqueId(type: String) = type + System.currentTimeMillis()

    // 小程序卡片：封面卡片视图加载近期活动后（会话模式的观察者）由 reload() 渲染为缩略图发送
    private fun bindShareInfo(type: String, id: String, name: String, thumbnailUrl: String?) {
        // The mini-program object carries the page path of the shared entity; the cover layout
        // inflated below only supplies the thumbnail.
        val miniProgramObj = com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject()
        miniProgramObj.webpageUrl = "https://webpage.example"
        miniProgramObj.miniprogramType = 0
        miniProgramObj.userName = "YOUR_MINIPROGRAM_ORIGINAL_ID" // 小程序原始id
        miniProgramObj.withShareTicket = true
        // For type venue and id 42 the path is /pages/venue/venue?venueId=42&source=app.
        miniProgramObj.path = "/pages/$type/$type?${type}Id=$id&source=app" // 小程序页面路径
        // A new message on each call; reload() or the venue direct send fills in thumbData later.
        wxMediaMessage = WXMediaMessage(miniProgramObj)
        // The title prefix is looked up by type; the callers pass only artist, venue or brand, so
        // a prefix is found for each.
        wxMediaMessage.title = mapOf("artist" to "分享艺术家：", "venue" to "分享场地：", "brand" to "分享品牌：")[type] + name
        wxMediaMessage.description = ""
        // Any type other than artist or venue uses the brand cover layout, matching the brand
        // request below.
        val layout = when (type) { "artist" -> R.layout.share_artist_cover; "venue" -> R.layout.share_venue_cover; else -> R.layout.share_brand_cover }
        // Replaces cardView, coverImage and logoImage with this cover layout, so any card from an
        // earlier QR result is no longer used.
        cardView = LayoutInflater.from(cardContext).inflate(layout, null, false)
        coverImage = cardView.findViewById(R.id.cover_image)
        logoImage = cardView.findViewById(R.id.logo_image)
        val nameText = cardView.findViewById<TextView>(R.id.nameText)
        nameText.text = name
        // The only place activityCountText is bound, which is why only the session branches touch
        // it.
        activityCountText = cardView.findViewById(R.id.recent_activity_count_text)
        // Closed again by reload(), by the venue direct send, or by an error observer.
        LoadingDialog.show(cardContext, "数据加载中...")
        when (type) {
            "artist" -> artistViewModel.loadArtistActivities(false, id, "All")
            "venue" -> venueViewModel.loadActivities(false, id, "All")
            else -> brandViewModel.loadBrandActivities(false, id, "All")
        }
    }

    // 将卡片视图渲染为缩略图后分享到微信
    private fun reload() {
        // Lays the never-attached cover view out at DimenUtils.toPx(213) by toPx(170) so it has a
        // size to draw.
        SimpleUtils.setViewSize(cardView, DimenUtils.toPx(213), DimenUtils.toPx(170))
        // The view is drawn into a bitmap and compressed; false is passed positionally as the
        // needRecycle flag named at the venue call sites.
        val thumbData = BitmapCompressor.compressBelow128k(SimpleUtils.getCacheBitmapFromView(cardView), false)
        // The compressed bytes become the thumbnail of the message built in bindShareInfo.
        wxMediaMessage.thumbData = thumbData
        LoadingDialog.hide()
        // sceneSession is true on this path, so the message goes to the chat session scene, and
        // sendToWeChat then closes the fragment.
        sendToWeChat(wxMediaMessage, sceneSession)
    }

    /**
     * Factory for the fragment; onCreate reads the bundle it builds.
     */
    companion object {

        /**
         * Creates the share card for the given artist, venue or brand; the values are
         * passed to the fragment as its arguments.
         *
         * @return ShareCardFragment
         */
        @JvmStatic
        fun newInstance(artist: Artist? = null, venue: Venue? = null,
                        brand: Brand? = null): ShareCardFragment {
            // Plain construction; all data travels through the arguments bundle, not the
            // constructor.
            val fragment = ShareCardFragment()
            val bundle = Bundle()
            // Null values are stored as well; onCreate reads all three back under these keys, and
            // the handlers use the first non-null one.
            bundle.putParcelable("artist", artist)
            bundle.putParcelable("venue", venue)
            bundle.putParcelable("brand", brand)
            // Set before the fragment is added, so onCreate can read it.
            fragment.arguments = bundle

            return fragment
        }
    }
}
