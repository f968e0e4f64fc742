/*
 * Counts characters in the range U+4E00 to U+9FA5 and adds that count to the string length, so
 * each such character weighs two.
 */
package app.util

import java.util.regex.Pattern

object ChineseCharCounter {

    private var chineseRegex = "[\\u4e00-\\u9fa5]"

    fun countChinese(s: String): Int {
        var count = 0
        val pattern = Pattern.compile(chineseRegex)
        val matcher = pattern.matcher(s)
        while (matcher.find()) {
            // The pattern has no groups, so this loop adds exactly one per match.
            for (i in 0..matcher.groupCount()) {
                count++
            }
        }
        return count
    }

    fun weightedLength(str: String): Int {
        val freeWords = countChinese(str)
        return str.length + freeWords
    }

}
