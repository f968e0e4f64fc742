package app.util

/*
 * Image url helpers as top-level functions (Java facade: app.util.ImageUrlKt). Each builds a Qiniu
 * thumbnail url through ImageUrlUtils: the sizes are "WxH" strings (thumbnail, then crop), and blur
 * is a "RxS" string.
 */

fun buildThumbnailUrl(url: String, thumbnail: String? = null, crop: String? = null, blur: String? = null): String =
    ImageUrlUtils.buildThumbnailUrl(url, thumbnail, crop, blur)

@JvmName("buildThumbnailUrlOf")
fun String.buildThumbnailUrl(thumbnail: String? = null, crop: String? = null, blur: String? = null): String =
    ImageUrlUtils.buildThumbnailUrl(this, thumbnail, crop, blur)

fun buildImageUrl(url: String, thumbnail: String? = null, crop: String? = null, blur: String? = null): String =
    ImageUrlUtils.buildThumbnailUrl(url, thumbnail, crop, blur)

/** Sizes in px: both become "WxH". */
fun buildImageUrl(url: String, width: Int, height: Int, blur: String? = null): String =
    ImageUrlUtils.buildThumbnailUrl(url, "${width}x${height}", "${width}x${height}", blur)

@JvmName("buildImageUrlOf")
fun String.buildImageUrl(thumbnail: String? = null, crop: String? = null, blur: String? = null): String =
    ImageUrlUtils.buildThumbnailUrl(this, thumbnail, crop, blur)

fun buildCropUrl(url: String, thumbnail: String? = null, crop: String? = null, blur: String? = null): String =
    ImageUrlUtils.buildThumbnailUrl(url, thumbnail, crop, blur)

fun buildCoverUrl(url: String, thumbnail: String? = null, crop: String? = null, blur: String? = null): String =
    ImageUrlUtils.buildThumbnailUrl(url, thumbnail, crop, blur)

fun buildUrl(url: String, thumbnail: String? = null, crop: String? = null, blur: String? = null): String =
    ImageUrlUtils.buildThumbnailUrl(url, thumbnail, crop, blur)

fun buildSlimUrl(url: String, hasOtherParam: Boolean = true): String =
    ImageUrlUtils.buildSlimUrl(url, hasOtherParam)

/** A null url stays null. */
fun String?.buildResizedUrl(thumbnail: String? = null, crop: String? = null): String? =
    this?.let { ImageUrlUtils.buildThumbnailUrl(it, thumbnail, crop) }

fun String.buildSizedUrl(thumbnail: String? = null, crop: String? = null): String =
    ImageUrlUtils.buildThumbnailUrl(this, thumbnail, crop)
