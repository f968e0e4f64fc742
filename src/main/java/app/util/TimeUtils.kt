/*
 * Formats millisecond timestamps for display: dates by pattern, relative "ago" text, countdowns
 * and durations. The countdown text joins getDurationValue and getDurationUnit, which pick the
 * same unit from the same thresholds. getProgressStatus uses that countdown before an event
 * begins. The relative and status methods read the clock themselves.
 */
package app.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 时间格式化：日期、星期、倒计时、多久以前。
 */
object TimeUtils {

    /**
     * These are millisecond constants; DAY is 86,400,000.
     */
    private const val MINUTE = 60 * 1000L
    private const val HOUR = 60 * MINUTE
    private const val DAY = 24 * HOUR

    /**
     * A new SimpleDateFormat in the default locale is made on each call, so no formatter is
     * shared.
     */
    @JvmStatic
    fun formatDate(time: Long, pattern: String): String =
        SimpleDateFormat(pattern, Locale.getDefault()).format(Date(time))

    @JvmStatic
    fun formatDate(date: Date, pattern: String): String =
        SimpleDateFormat(pattern, Locale.getDefault()).format(date)

    /** 中文日期，例如 "MM月 / yyyy" -> "03月 / 2021" */
    @JvmStatic
    fun formatChineseDate(time: Long, pattern: String): String =
        SimpleDateFormat(pattern, Locale.CHINA).format(Date(time))

    /** 周一 … 周日 */
    @JvmStatic
    fun getChineseWeekday(time: Long): String = DateUtils.getWeekday(time)

    /** 刚刚 / N分钟前 / N小时前 / N天前，超过30天显示日期 */
    @JvmStatic
    fun formatTimeAgo(time: Long): String {
        // A time 90 minutes ago gives a diff of 5,400,000, which is under DAY, so 5,400,000 / HOUR
        // yields "1小时前". A future time gives a negative diff and "刚刚".
        val diff = System.currentTimeMillis() - time
        return when {
            diff < MINUTE -> "刚刚"
            diff < HOUR -> "${diff / MINUTE}分钟前"
            diff < DAY -> "${diff / HOUR}小时前"
            diff < 30 * DAY -> "${diff / DAY}天前"
            else -> formatDate(time, "yyyy.MM.dd")
        }
    }

    /** 聊天消息时间：今天 HH:mm，今年 MM.dd HH:mm，更早 yyyy.MM.dd HH:mm */
    @JvmStatic
    fun formatPostTime(time: Long): String {
        val now = System.currentTimeMillis()
        return when {
            // Days and years are compared as formatted text in the default time zone, so any two
            // times on the same calendar day match.
            formatDate(now, "yyyy.MM.dd") == formatDate(time, "yyyy.MM.dd") -> formatDate(time, "HH:mm")
            formatDate(now, "yyyy") == formatDate(time, "yyyy") -> formatDate(time, "MM.dd HH:mm")
            else -> formatDate(time, "yyyy.MM.dd HH:mm")
        }
    }

    /** 从 now 到 target 的剩余时间数值：满一天按天，满一小时按小时，否则按分钟 */
    @JvmStatic
    fun getDurationValue(now: Long, target: Long): Int {
        // Negative gaps clamp to 0, and units truncate. For example, 25 hours (90,000,000 ms)
        // gives 1, counted in days.
        val diff = Math.max(target - now, 0L)
        return when {
            diff >= DAY -> (diff / DAY).toInt()
            diff >= HOUR -> (diff / HOUR).toInt()
            else -> (diff / MINUTE).toInt()
        }
    }

    /** getDurationValue 的单位：天 / 小时 / 分钟 */
    @JvmStatic
    fun getDurationUnit(now: Long, target: Long): String {
        val diff = Math.max(target - now, 0L)
        return when {
            diff >= DAY -> "天"
            diff >= HOUR -> "小时"
            else -> "分钟"
        }
    }

    /** 剩余时间，例如 "3天"、"5小时"、"20分钟" */
    @JvmStatic
    fun formatRemaining(now: Long, target: Long): String =
        getDurationValue(now, target).toString() + getDurationUnit(now, target)

    /** 未开始时返回剩余时间（见 formatRemaining），进行中 "进行中"，结束后 "已结束" */
    @JvmStatic
    fun getProgressStatus(beginTime: Long, endTime: Long): String {
        val now = System.currentTimeMillis()
        return when {
            now < beginTime -> formatRemaining(now, beginTime)
            // A now equal to endTime still counts as in progress.
            now <= endTime -> "进行中"
            else -> "已结束"
        }
    }

    /** 时长格式化：pattern 中 dd/HH/mm/ss 替换为天、时、分、秒（两位），例如 "HH 小时 mm 分钟" */
    @JvmStatic
    fun formatDuration(duration: Long, pattern: String): String {
        // 3,723,000 ms with "HH:mm:ss" gives "01:02:03". Without "dd", the hours are not wrapped,
        // so 25 hours prints "25".
        var rest = Math.max(duration, 0L)
        var result = pattern
        if (result.contains("dd")) {
            result = result.replace("dd", String.format("%02d", rest / DAY))
            rest %= DAY
        }
        result = result.replace("HH", String.format("%02d", rest / HOUR))
        rest %= HOUR
        result = result.replace("mm", String.format("%02d", rest / MINUTE))
        rest %= MINUTE
        result = result.replace("ss", String.format("%02d", rest / 1000))
        return result
    }
}
