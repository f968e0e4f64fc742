/*
 * Implements a Picasso Target whose two outcomes, header image loaded or failed, both fill the
 * share card from the activity's profile and then start a second load for the cover behind it. The
 * activity's profiles are checked in a fixed order: artistProfile, then venueProfile only if that
 * is null, then brandProfile only if both are null. If all three are null, only the layout's
 * visibility (and, on success, the header bitmap) changes. The two outcomes differ in the layout's
 * visibility, in whether the header bitmap is set, and in which helper Target receives the cover.
 * Each cover path also depends on whether activity.randomBg is set and whether the profile's logo
 * is blank.
 */
package com.fenlatro.simul.view.activity.recent

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.makeramen.roundedimageview.RoundedImageView
import com.fenlatro.simul.R

import com.orhanobut.logger.Logger
import com.squareup.picasso.Target
import com.squareup.picasso.Picasso
import ext.core.base.display.ScreenAdapter
import ext.core.base.image.transform.CoverTransformation
import ext.core.base.util.ImageUrlUtils
import ext.core.base.util.ScreenUtils

/**
 * Fills the share card with the profile's name, VIP badge, address and logos,
 * then loads the cover behind it, whether the header image loaded or failed.
 */
class ImageLoadCallback(
    private val layout: LinearLayout,
    private val imageView: ImageView,
    private val activity: ShareCustomSchemeActivity,
    private val nameView: TextView,
    private val vipIconView: ImageView,
    private val vipTitleView: TextView,
    private val addressView: TextView,
    private val logoView: RoundedImageView,
    private val logoView2: RoundedImageView,
    private val coverView: ImageView,
    private val scrollView: ScrollView
) : Target {
    /**
     * Success path: shows the layout and the downloaded header, then runs the per-profile fill;
     * bitmap is nullable in the signature and is passed straight to the view.
     */
    override fun onBitmapLoaded(bitmap: Bitmap?, loadError: Picasso.LoadedFrom?) {
        layout.visibility = View.VISIBLE
        imageView.setImageBitmap(bitmap)
        // Artist wins even when venue or brand profiles are also set, because the later checks sit
        // only in this branch's else.
        if (activity.artistProfile != null) {
            // Calling toString on a nullable chain means a missing artist or name puts the literal
            // text null into the view rather than leaving it empty.
            nameView.text = activity.artistProfile?.artist?.name.toString()
            // Only a vipLevel of exactly 1 shows the badge; any other value, including null, hides
            // it, and in that case the title view's visibility is left as it was before.
            if (activity.artistProfile?.artist?.vipLevel == 1) {
                vipIconView.visibility = View.VISIBLE
                vipIconView.setImageResource(R.drawable.ic_vip_badge)
                // isNullOrBlank treats a whitespace-only title like a missing one, so the title
                // view is hidden for it.
                if (!activity.artistProfile?.artist?.vipTitle.isNullOrBlank()) {
                    vipTitleView.visibility = View.VISIBLE
                    vipTitleView.text = activity.artistProfile?.artist?.vipTitle
                } else {
                    vipTitleView.visibility = View.GONE
                }
            } else {
                vipIconView.visibility = View.GONE
            }
            // Artists never show an address, so a previously shown address is cleared from view
            // here.
            addressView.visibility = View.GONE
            // Artist logos are drawn as circles; venue and brand branches set oval to false for
            // square logos.
            logoView.setOval(true)
            logoView2.setOval(true)
            // A null or blank logo puts the bundled default avatar into both logo views and starts
            // no network load for them.
            if (activity.artistProfile?.artist?.logo.isNullOrBlank()) {
                logoView.setImageResource(R.drawable.default_avatar)
                logoView2.setImageResource(R.drawable.default_avatar)
            } else {
                // Requested size is the pixel value of 60dp on both sides; on a device where
                // dpToPx(60) gives 180, the string is 180x180.
                val logoW = ScreenAdapter.dpToPx(60).toString() + "x" + ScreenAdapter.dpToPx(60)
                // The non-null assertion relies on the isNullOrBlank check just above having found
                // a non-blank logo on the same property chain.
                Picasso.get().load(
                    ImageUrlUtils.buildImageUrl(
                        activity.artistProfile?.artist?.logo!!, logoW, logoW
                    )
                ).into(logoView)
                // The same URL is requested a second time for the second logo view so both show
                // the same picture.
                Picasso.get().load(
                    ImageUrlUtils.buildImageUrl(
                        activity.artistProfile?.artist?.logo!!, logoW, logoW
                    )
                ).into(logoView2)
            }
            // A set randomBg takes priority over the logo for the cover, whatever the logo state.
            if (activity.randomBg != null) {
                Logger.d(activity.randomBg)
                Picasso.get().load("file://" + activity.randomBg)
                    .transform(CoverTransformation(activity.getContext())).into(BlurredScrollSnapshotTarget(activity, coverView, scrollView))
            } else {
                // Without randomBg, a missing logo falls back to the bundled blur_bg2 drawable,
                // transformed and set straight on coverView with no helper target, so scrollView
                // is not involved.
                if (activity.artistProfile?.artist?.logo.isNullOrBlank()) {
                    Picasso.get().load(R.drawable.blur_bg2)
                        .transform(CoverTransformation(activity.getContext())).into(coverView)
                } else {
                    // Cover request is square at the screen width; with a 1080 pixel wide screen
                    // this is 1080x1080, and the extra 25x30 argument is passed through to
                    // buildImageUrl as is.
                    val flagW = ScreenUtils.getScreenWidth().toString() + "x" + ScreenUtils.getScreenWidth()
                    // Unlike the randomBg and fallback paths, this load applies no
                    // CoverTransformation on the client.
                    Picasso.get()
                        .load(ImageUrlUtils.buildImageUrl(activity.artistProfile?.artist?.logo!!, flagW, flagW, "25x30"))
                        .into(BitmapImageTarget(coverView, scrollView, activity))
                }
            }
        } else {
            // Reached only when artistProfile is null.
            if (activity.venueProfile != null) {
                nameView.text = activity.venueProfile?.venue?.name.toString()
                if (activity.venueProfile?.venue?.vipLevel == 1) {
                    vipIconView.visibility = View.VISIBLE
                    // Venues use their own badge drawable, distinct from the artist and brand
                    // badges.
                    vipIconView.setImageResource(R.drawable.ic_promoter_vip_badge)
                    if (!activity.venueProfile?.venue?.vipTitle.isNullOrBlank()) {
                        vipTitleView.visibility = View.VISIBLE
                        vipTitleView.text = activity.venueProfile?.venue?.vipTitle
                    } else {
                        vipTitleView.visibility = View.GONE
                    }
                } else {
                    vipIconView.visibility = View.GONE
                }
                // Venues are the only profile type that shows the address; a null address leaves
                // the view visible with no text.
                addressView.visibility = View.VISIBLE
                addressView.text = activity.venueProfile?.venue?.address
                logoView.setOval(false)
                logoView2.setOval(false)
                // For venues the randomBg choice is made separately inside each logo case, so
                // randomBg is used even when a logo exists.
                if (activity.venueProfile?.venue?.logo.isNullOrBlank()) {
                    logoView.setImageResource(R.drawable.default_avatar)
                    logoView2.setImageResource(R.drawable.default_avatar)
                    // Venue covers from randomBg are loaded without CoverTransformation, unlike
                    // the artist and brand randomBg loads.
                    if (activity.randomBg != null) {
                        Logger.d(activity.randomBg)
                        Picasso.get()
                            .load("file://" + activity.randomBg)
                            .into(ScreenshotSaveTarget(coverView, scrollView, activity))
                    } else {
                        // Same bundled fallback as the artist branch when there is neither
                        // randomBg nor logo.
                        Picasso.get().load(R.drawable.blur_bg2)
                            .transform(CoverTransformation(activity.getContext())).into(coverView)
                    }
                } else {
                    // Same 60dp square logo size rule as for artists.
                    val venueW = ScreenAdapter.dpToPx(60).toString() + "x" + ScreenAdapter.dpToPx(60)
                    Picasso.get().load(
                        ImageUrlUtils.buildImageUrl(
                            activity.venueProfile?.venue?.logo!!, venueW, venueW
                        )
                    ).into(logoView)
                    Picasso.get().load(
                        ImageUrlUtils.buildImageUrl(
                            activity.venueProfile?.venue?.logo!!, venueW, venueW
                        )
                    ).into(logoView2)
                    // With a logo, randomBg still takes precedence over the logo for the cover.
                    if (activity.randomBg != null) {
                        Logger.d(activity.randomBg)
                        Picasso.get()
                            .load("file://" + activity.randomBg)
                            .into(ScreenshotSaveTarget(activity, coverView, scrollView))
                    } else {
                        // Screen-width square request for the venue logo as cover, with the same
                        // pass-through 25x30 argument.
                        val flagW = ScreenUtils.getScreenWidth().toString() + "x" + ScreenUtils.getScreenWidth()
                        Picasso.get().load(
                            ImageUrlUtils.buildImageUrl(
                                activity.venueProfile?.venue?.logo!!,
                                flagW,
                                flagW,
                                "25x30"
                            )
                        ).into(BlurredPreviewTarget(activity, coverView, scrollView))
                    }
                }
            } else {
                // Reached only when both artist and venue profiles are null; with no brand either,
                // no profile fields are touched.
                if (activity.brandProfile != null) {
                    nameView.text = activity.brandProfile?.brand?.name.toString()
                    if (activity.brandProfile?.brand?.vipLevel == 1) {
                        vipIconView.visibility = View.VISIBLE
                        // Brands use their own badge drawable.
                        vipIconView.setImageResource(R.drawable.ic_brand_vip_badge)
                        if (!activity.brandProfile?.brand?.vipTitle.isNullOrBlank()) {
                            vipTitleView.visibility = View.VISIBLE
                            vipTitleView.text = activity.brandProfile?.brand?.vipTitle
                        } else {
                            vipTitleView.visibility = View.GONE
                        }
                    } else {
                        vipIconView.visibility = View.GONE
                    }
                    // Re-evaluates the title on the same vipLevel; its else branch hides the title
                    // for non-VIP brands, which the first block does not do.
                    if (activity.brandProfile?.brand?.vipLevel == 1) {
                        if (!activity.brandProfile?.brand?.vipTitle.isNullOrBlank()) {
                            vipTitleView.visibility = View.VISIBLE
                            vipTitleView.text = activity.brandProfile?.brand?.vipTitle
                        } else {
                            vipTitleView.visibility = View.GONE
                        }
                    } else {
                        vipTitleView.visibility = View.GONE
                    }
                    // Brands, like artists, never show an address.
                    addressView.visibility = View.GONE
                    logoView.setOval(false)
                    logoView2.setOval(false)
                    if (activity.brandProfile?.brand?.logo.isNullOrBlank()) {
                        logoView.setImageResource(R.drawable.default_avatar)
                        logoView2.setImageResource(R.drawable.default_avatar)
                        // For brands, randomBg is transformed and sent to BrandSnapshotTarget
                        // whether or not a logo exists.
                        if (activity.randomBg != null) {
                            Logger.d(activity.randomBg)
                            Picasso.get()
                                .load("file://" + activity.randomBg)
                                .transform(CoverTransformation(activity.getContext()))
                                .into(BrandSnapshotTarget(activity, coverView, scrollView))
                        } else {
                            // Bundled blur fallback when the brand has neither randomBg nor logo.
                            Picasso.get().load(R.drawable.blur_bg2)
                                .transform(CoverTransformation(activity.getContext())).into(coverView)
                        }
                    } else {
                        // Same 60dp square size string as the other profile types.
                        val brandW = ScreenAdapter.dpToPx(60).toString() + "x" + ScreenAdapter.dpToPx(60)
                        Picasso.get().load(
                            ImageUrlUtils.buildImageUrl(
                                activity.brandProfile?.brand?.logo!!, brandW, brandW
                            )
                        ).into(logoView)
                        Picasso.get().load(
                            ImageUrlUtils.buildImageUrl(
                                activity.brandProfile?.brand?.logo!!, brandW, brandW
                            )
                        ).into(logoView2)
                        // Same randomBg handling as the blank-logo brand case above.
                        if (activity.randomBg != null) {
                            Logger.d(activity.randomBg)
                            Picasso.get()
                                .load("file://" + activity.randomBg)
                                .transform(CoverTransformation(activity.getContext()))
                                .into(
                                    BrandSnapshotTarget(
                                        activity,
                                        coverView,
                                        scrollView
                                    )
                                )
                        } else {
                            // Without randomBg the brand logo is requested screen-width square and
                            // handed to GravityTiledTarget untransformed.
                            val flagW = ScreenUtils.getScreenWidth().toString() + "x" + ScreenUtils.getScreenWidth()
                            Picasso.get().load(
                                ImageUrlUtils.buildImageUrl(
                                    activity.brandProfile?.brand?.logo!!,
                                    flagW,
                                    flagW,
                                    "25x30"
                                )
                            ).into(GravityTiledTarget(coverView, scrollView, activity))
                        }
                    }
                }
            }
        }
    }

    /**
     * Failure path: the profile fill mirrors the success path, but the header image view is not
     * updated and the error drawable is not used.
     */
    override fun onBitmapFailed(exception: Exception?, drawable: Drawable?) {
        // INVISIBLE hides the layout but keeps its space in the card, unlike GONE.
        layout.visibility = View.INVISIBLE
        // Same artist, venue, brand priority order as on success.
        if (activity.artistProfile != null) {
            // A missing artist or name again yields the literal text null.
            nameView.text = activity.artistProfile?.artist?.name.toString()
            // Non-VIP artists hide only the badge; the title view keeps its earlier visibility.
            if (activity.artistProfile?.artist?.vipLevel == 1) {
                vipIconView.visibility = View.VISIBLE
                vipIconView.setImageResource(R.drawable.ic_vip_badge)
                if (!activity.artistProfile?.artist?.vipTitle.isNullOrBlank()) {
                    vipTitleView.visibility = View.VISIBLE
                    vipTitleView.text = activity.artistProfile?.artist?.vipTitle
                } else {
                    vipTitleView.visibility = View.GONE
                }
            } else {
                vipIconView.visibility = View.GONE
            }
            // Address stays hidden for artists on this path too.
            addressView.visibility = View.GONE
            // Artist logos are round here as on success.
            logoView.setOval(true)
            logoView2.setOval(true)
            // Blank logo falls back to the default avatar in both views.
            if (activity.artistProfile?.artist?.logo.isNullOrBlank()) {
                logoView.setImageResource(R.drawable.default_avatar)
                logoView2.setImageResource(R.drawable.default_avatar)
            } else {
                // Same 60dp square logo size, for example 180x180 where 60dp is 180 pixels.
                val logoW = ScreenAdapter.dpToPx(60).toString() + "x" + ScreenAdapter.dpToPx(60)
                Picasso.get().load(
                    ImageUrlUtils.buildImageUrl(
                        activity.artistProfile?.artist?.logo!!, logoW, logoW
                    )
                ).into(logoView)
                Picasso.get().load(
                    ImageUrlUtils.buildImageUrl(
                        activity.artistProfile?.artist?.logo!!, logoW, logoW
                    )
                ).into(logoView2)
            }
            // On failure, the transformed randomBg goes to ScrollSnapshotTarget rather than the
            // success path's target.
            if (activity.randomBg != null) {
                Logger.d(activity.randomBg)
                Picasso.get().load("file://" + activity.randomBg)
                    .transform(CoverTransformation(activity.getContext())).into(ScrollSnapshotTarget(activity, coverView, scrollView))
            } else {
                // Blank logo with no randomBg uses the bundled transformed blur drawable directly
                // on coverView.
                if (activity.artistProfile?.artist?.logo.isNullOrBlank()) {
                    Picasso.get().load(R.drawable.blur_bg2)
                        .transform(CoverTransformation(activity.getContext())).into(coverView)
                } else {
                    // Screen-width square logo request, handed to ImageViewSnapshotTarget on this
                    // path.
                    val flagW = ScreenUtils.getScreenWidth().toString() + "x" + ScreenUtils.getScreenWidth()
                    Picasso.get()
                        .load(ImageUrlUtils.buildImageUrl(activity.artistProfile?.artist?.logo!!, flagW, flagW, "25x30"))
                        .into(ImageViewSnapshotTarget(coverView, scrollView, activity))
                }
            }
        } else {
            // Venue fill identical to the success path's venue branch.
            if (activity.venueProfile != null) {
                nameView.text = activity.venueProfile?.venue?.name.toString()
                if (activity.venueProfile?.venue?.vipLevel == 1) {
                    vipIconView.visibility = View.VISIBLE
                    vipIconView.setImageResource(R.drawable.ic_promoter_vip_badge)
                    if (!activity.venueProfile?.venue?.vipTitle.isNullOrBlank()) {
                        vipTitleView.visibility = View.VISIBLE
                        vipTitleView.text = activity.venueProfile?.venue?.vipTitle
                    } else {
                        vipTitleView.visibility = View.GONE
                    }
                } else {
                    vipIconView.visibility = View.GONE
                }
                // Address is shown only for venues; a null address leaves the view empty.
                addressView.visibility = View.VISIBLE
                addressView.text = activity.venueProfile?.venue?.address
                // Venue logos are square.
                logoView.setOval(false)
                logoView2.setOval(false)
                // Blank venue logo shows the default avatar; the cover still depends on randomBg.
                if (activity.venueProfile?.venue?.logo.isNullOrBlank()) {
                    logoView.setImageResource(R.drawable.default_avatar)
                    logoView2.setImageResource(R.drawable.default_avatar)
                    // On failure, venue randomBg loads go untransformed to BlurredSnapshotTarget
                    // in both logo cases.
                    if (activity.randomBg != null) {
                        Logger.d(activity.randomBg)
                        Picasso.get().load("file://" + activity.randomBg)
                            .into(BlurredSnapshotTarget(activity, coverView, scrollView))
                    } else {
                        // Bundled blur fallback when neither randomBg nor logo is available.
                        Picasso.get().load(R.drawable.blur_bg2)
                            .transform(CoverTransformation(activity.getContext())).into(coverView)
                    }
                } else {
                    // Same 60dp square size for venue logos.
                    val venueW = ScreenAdapter.dpToPx(60).toString() + "x" + ScreenAdapter.dpToPx(60)
                    Picasso.get().load(
                        ImageUrlUtils.buildImageUrl(
                            activity.venueProfile?.venue?.logo!!, venueW, venueW
                        )
                    ).into(logoView)
                    Picasso.get().load(
                        ImageUrlUtils.buildImageUrl(
                            activity.venueProfile?.venue?.logo!!, venueW, venueW
                        )
                    ).into(logoView2)
                    // randomBg takes precedence over the logo for the cover here as well.
                    if (activity.randomBg != null) {
                        Logger.d(activity.randomBg)
                        Picasso.get().load("file://" + activity.randomBg)
                            .into(BlurredSnapshotTarget(activity, coverView, scrollView))
                    } else {
                        // Screen-width square venue logo request, routed to TiledSnapshotTarget on
                        // this path.
                        val flagW = ScreenUtils.getScreenWidth().toString() + "x" + ScreenUtils.getScreenWidth()
                        Picasso.get().load(
                            ImageUrlUtils.buildImageUrl(
                                activity.venueProfile?.venue?.logo!!,
                                flagW,
                                flagW,
                                "25x30"
                            )
                        )
                            .into(TiledSnapshotTarget(activity, coverView, scrollView))
                    }
                }
            } else {
                // Brand fill; reached only when artist and venue profiles are both null.
                if (activity.brandProfile != null) {
                    nameView.text = activity.brandProfile?.brand?.name.toString()
                    if (activity.brandProfile?.brand?.vipLevel == 1) {
                        vipIconView.visibility = View.VISIBLE
                        vipIconView.setImageResource(R.drawable.ic_brand_vip_badge)
                        if (!activity.brandProfile?.brand?.vipTitle.isNullOrBlank()) {
                            vipTitleView.visibility = View.VISIBLE
                            vipTitleView.text = activity.brandProfile?.brand?.vipTitle
                        } else {
                            vipTitleView.visibility = View.GONE
                        }
                    } else {
                        vipIconView.visibility = View.GONE
                    }
                    // Second title pass hides the title for non-VIP brands, matching the success
                    // path.
                    if (activity.brandProfile?.brand?.vipLevel == 1) {
                        if (!activity.brandProfile?.brand?.vipTitle.isNullOrBlank()) {
                            vipTitleView.visibility = View.VISIBLE
                            vipTitleView.text = activity.brandProfile?.brand?.vipTitle
                        } else {
                            vipTitleView.visibility = View.GONE
                        }
                    } else {
                        vipTitleView.visibility = View.GONE
                    }
                    // Brands show no address.
                    addressView.visibility = View.GONE
                    logoView.setOval(false)
                    logoView2.setOval(false)
                    // Blank brand logo shows the default avatar in both views.
                    if (activity.brandProfile?.brand?.logo.isNullOrBlank()) {
                        logoView.setImageResource(R.drawable.default_avatar)
                        logoView2.setImageResource(R.drawable.default_avatar)
                        // On failure, transformed brand randomBg loads go to
                        // BlurredScreenshotTarget in both logo cases.
                        if (activity.randomBg != null) {
                            Logger.d(activity.randomBg)
                            Picasso.get()
                                .load("file://" + activity.randomBg)
                                .transform(CoverTransformation(activity.getContext()))
                                .into(BlurredScreenshotTarget(activity, coverView, scrollView))
                        } else {
                            // Bundled blur fallback when there is neither randomBg nor logo.
                            Picasso.get().load(R.drawable.blur_bg2)
                                .transform(CoverTransformation(activity.getContext())).into(coverView)
                        }
                    } else {
                        // Same 60dp square size string for brand logos.
                        val brandW = ScreenAdapter.dpToPx(60).toString() + "x" + ScreenAdapter.dpToPx(60)
                        Picasso.get().load(
                            ImageUrlUtils.buildImageUrl(
                                activity.brandProfile?.brand?.logo!!, brandW, brandW
                            )
                        ).into(logoView)
                        Picasso.get().load(
                            ImageUrlUtils.buildImageUrl(
                                activity.brandProfile?.brand?.logo!!, brandW, brandW
                            )
                        ).into(logoView2)
                        // randomBg still takes precedence over the brand logo for the cover.
                        if (activity.randomBg != null) {
                            Logger.d(activity.randomBg)
                            Picasso.get()
                                .load("file://" + activity.randomBg)
                                .transform(CoverTransformation(activity.getContext()))
                                .into(
                                    BlurredScreenshotTarget(
                                        activity,
                                        coverView,
                                        scrollView
                                    )
                                )
                        } else {
                            // Screen-width square brand logo request, passed untransformed to
                            // ImageSaveCallback on this path.
                            val flagW = ScreenUtils.getScreenWidth().toString() + "x" + ScreenUtils.getScreenWidth()
                            Picasso.get().load(
                                ImageUrlUtils.buildImageUrl(
                                    activity.brandProfile?.brand?.logo!!,
                                    flagW,
                                    flagW,
                                    "25x30"
                                )
                            )
                                .into(
                                    ImageSaveCallback(
                                        coverView,
                                        scrollView,
                                        activity
                                    )
                                )
                        }
                    }
                }
            }
        }
    }

    /**
     * No placeholder is applied while the header loads, so the views keep whatever they showed
     * before.
     */
    override fun onPrepareLoad(drawable: Drawable?) {

    }

}
