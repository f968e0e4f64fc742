package app.util

/** See DateUtils.formatDate. */
fun formatDate(timestamp: Long, pattern: String): String = DateUtils.formatDate(timestamp, pattern)

/** See DateUtils.formatDate. */
@JvmName("formatDateOf")
fun Long.formatDate(pattern: String): String = DateUtils.formatDate(this, pattern)

/** See DateUtils.formatDateRange. */
fun formatDateRange(sTime: Long, eTime: Long, isGmt8: Boolean): String =
    DateUtils.formatDateRange(sTime, eTime, isGmt8)
