/*
 * Turns millisecond timestamps into display strings (day ranges, single dates, Chinese weekday
 * names and zodiac names) and parses yyyy-MM-dd text back to milliseconds. Each call builds its
 * own SimpleDateFormat or Calendar, so results follow the device's default time zone and, apart
 * from parseDate, its default locale. The range methods treat two timestamps as one day when their
 * yyyy.MM.dd strings match, and they take the weekday from getWeekday on the start time.
 */
package app.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateUtils {

    /**
     * On one day the result is date, weekday and start time; across days it is the start and end
     * dates joined by " - ". isGmt8 only decides whether the year appears (yyyy.MM.dd versus
     * MM.dd); it does not change the time zone.
     */
    @JvmStatic
    fun formatDateRange(sTime: Long, eTime: Long, isGmt8: Boolean): String {
        val mYearStartTime = formatDate(sTime, "yyyy.MM.dd")
        val mYearEndTime = formatDate(eTime, "yyyy.MM.dd")
        val mStartTime = formatDate(sTime, "MM.dd") // 10.01
        val mEndTime = formatDate(eTime, "MM.dd") // 10.02
        val mWeek = getWeekday(sTime)
        val startTimeN = formatDate(sTime, "HH:mm")
        val endTimeN = formatDate(eTime, "HH:mm")

        return if (mYearStartTime == mYearEndTime) {
            // 同一天
            if (isGmt8) {
                "$mYearStartTime $mWeek $startTimeN"
            } else {
                "$mStartTime $mWeek $startTimeN"
            }
        } else {
            // 不同日期
            if (isGmt8) {
                "$mYearStartTime - $mYearEndTime"
            } else {
                "$mStartTime - $mEndTime"
            }
        }
    }

    /**
     * Same as formatDateRange, except that the multi-day form has no spaces around the hyphen,
     * giving MM.dd-MM.dd.
     */
    @JvmStatic
    fun formatDateRangeCompact(sTime: Long, eTime: Long, isGmt8: Boolean): String {
        val mYearStartTime = formatDate(sTime, "yyyy.MM.dd")
        val mYearEndTime = formatDate(eTime, "yyyy.MM.dd")
        val mStartTime = formatDate(sTime, "MM.dd") // 10.01
        val mEndTime = formatDate(eTime, "MM.dd") // 10.02
        val mWeek = getWeekday(sTime)
        val startTimeN = formatDate(sTime, "HH:mm")
        val endTimeN = formatDate(eTime, "HH:mm")

        return if (mYearStartTime == mYearEndTime) {
            // 同一天
            if (isGmt8) {
                "$mYearStartTime $mWeek $startTimeN"
            } else {
                "$mStartTime $mWeek $startTimeN"
            }
        } else {
            // 不同日期
            if (isGmt8) {
                "$mYearStartTime-$mYearEndTime"
            } else {
                "$mStartTime-$mEndTime"
            }
        }
    }

    @JvmStatic
    fun formatDate(timestamp: Long, pattern: String? = "yyyy.MM.dd HH:mm:ss"): String {
        val sdf = SimpleDateFormat(pattern, Locale.getDefault())
        val date = Date(timestamp)
        return sdf.format(date)
    }

    fun getZodiac(timestamp: Long): String {
        var zodiacSign = ""
        // Mdd writes the month unpadded and the day with two digits, so month 3 day 5 becomes 305
        // and lands in 220..320; values from 1222 up and below 121 match no range and take the
        // else branch.
        val sdf = SimpleDateFormat("Mdd")
        val md = sdf.format(Date(timestamp)).toInt()
        when (md){
            in 121..219 -> zodiacSign = "水瓶座"
            in 220..320 -> zodiacSign = "双鱼座"
            in 321..420 -> zodiacSign = "白羊座"
            in 421..521 -> zodiacSign = "金牛座"
            in 522..621 -> zodiacSign = "双子座"
            in 622..722 -> zodiacSign = "巨蟹座"
            in 723..823 -> zodiacSign = "狮子座"
            in 824..923 -> zodiacSign = "处女座"
            in 924..1023 -> zodiacSign = "天秤座"
            in 1024..1122 -> zodiacSign = "天蝎座"
            in 1123..1221 -> zodiacSign = "射手座"
            else -> zodiacSign = "摩羯座"
        }
        return zodiacSign
    }

    /**
     * Compares calendar days in the default time zone, so two instants a minute apart across
     * midnight give false.
     */
    fun isSameDay(startTime:Long, endTime:Long): Boolean {
        val mStartTime = formatDate(startTime, "yyyy.MM.dd")
        val mEndTime = formatDate(endTime, "yyyy.MM.dd")
        return mStartTime == mEndTime
    }
    
    /**
     * Returns only the start MM.dd for a single day and otherwise MM.dd - MM.dd, with no year,
     * weekday or time.
     */
    fun formatShortRange(sTime: Long, eTime: Long): String {
        var formatCustom = ""
        val mYearStartTime = formatDate(sTime, "yyyy.MM.dd")
        val mYearEndTime = formatDate(eTime, "yyyy.MM.dd")
        val mStartTime = formatDate(sTime, "MM.dd") // 10.01
        val mEndTime = formatDate(eTime, "MM.dd") // 10.02
        val mWeek = getWeekday(sTime)
        val startTimeN = formatDate(sTime, "HH:mm")
        val endTimeN = formatDate(eTime, "HH:mm")

        if (mYearStartTime == mYearEndTime) {
            // 同一天
            formatCustom = "$mStartTime"
        } else {
            // 不同日期
            formatCustom = "$mStartTime - $mEndTime"
        }
        return formatCustom
    }

    // 获取日期星期
    fun getWeekday(timestamp: Long): String {
        var weekDay = ""
        val calendar = Calendar.getInstance()
        val date = Date(timestamp)
        calendar.time = date
        val day = calendar[Calendar.DAY_OF_WEEK]
        when (day) {
            Calendar.SUNDAY -> weekDay = "周日"
            Calendar.MONDAY -> weekDay = "周一"
            Calendar.TUESDAY -> weekDay = "周二"
            Calendar.WEDNESDAY -> weekDay = "周三"
            Calendar.THURSDAY -> weekDay = "周四"
            Calendar.FRIDAY -> weekDay = "周五"
            Calendar.SATURDAY -> weekDay = "周六"
        }
        return weekDay
    }


    @JvmStatic
    fun format(timestamp: Long, pattern: String): String = formatDate(timestamp, pattern)

    @JvmStatic
    fun constellation(timestamp: Long): String = getZodiac(timestamp)

    /**
     * Reads a "yyyy-MM-dd" date as milliseconds at the start of that day.
     */
    @JvmStatic
    fun parseDate(date: String): Long = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(date)!!.time
}
