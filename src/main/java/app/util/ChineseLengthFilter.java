/*
 * Limits input by weighted length: each character in the CJK range counts as two and every other
 * character as one. An edit that would push the total past maxLength is rejected whole with a
 * toast, not trimmed.
 */
package app.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChineseLengthFilter implements InputFilter {
    public int maxLength;
    public String pattern="[\\u4e00-\\u9fa5]";

    public ChineseLengthFilter(int max) {
        maxLength = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        // 中文字符按两个字符计算
        int destCount = dest.length()-(dend-dstart)+countChinese(dest.toString())-countChinese(dest.subSequence(dstart, dend).toString());
        int sourceCount = source.toString().length()+countChinese(source.toString());

        // For example, with maxLength 10, a field holding "ab中" weighs 4 and inserting "你好" weighs
        // 4, so the total of 8 is accepted.
        if (destCount+sourceCount > maxLength) {
            ToastUtils.showToast("最多只能输入" + maxLength + "个字符");
            return "";
        }


        return source;
    }

    public final int countChinese(String s) {
        Pattern pt = Pattern.compile(pattern);
        Matcher mc = pt.matcher(s);
        int count = 0;
        while (mc.find()) {
            // The pattern has no groups, so groupCount() is 0 and each match adds exactly one.
            for (int i = 0; i <= mc.groupCount(); i++) {
                count++;
            }
        }
        return count;
    }
}
