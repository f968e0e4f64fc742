package app.util

/*
 * The names the chat cards call ImageUrlUtils' thumbnail url by: each is buildThumbnailUrl
 * (sizes as "WxH" strings, thumbnail then crop; blur as "RxS").
 */

fun ImageUrlUtils.buildUrl(url: String, thumbnail: String? = null, crop: String? = null, blur: String? = null): String =
    buildThumbnailUrl(url, thumbnail, crop, blur)

fun ImageUrlUtils.resize(url: String, thumbnail: String? = null, crop: String? = null): String =
    buildThumbnailUrl(url, thumbnail, crop)

fun ImageUrlUtils.resizeUrl(url: String, thumbnail: String? = null, crop: String? = null): String =
    buildThumbnailUrl(url, thumbnail, crop)

/** The profile card's name for a blurred thumbnail ("RxS" blur). */
fun ImageUrlUtils.resizeUrlWithOption(url: String, thumbnail: String? = null, crop: String? = null, blur: String? = null): String =
    buildThumbnailUrl(url, thumbnail, crop, blur)

fun ImageUrlUtils.resizeImageUrl(url: String, thumbnail: String? = null, crop: String? = null): String =
    buildThumbnailUrl(url, thumbnail, crop)

/** The chat cards' name for DateUtils.formatDateRange. */
fun DateUtils.formatTimeRange(sTime: Long, eTime: Long, isGmt8: Boolean): String =
    formatDateRange(sTime, eTime, isGmt8)
