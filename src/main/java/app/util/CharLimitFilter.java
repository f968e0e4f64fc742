/*
 * Caps a text field at maxLength characters. filter works out how much room is left once the
 * replaced range is removed, then accepts, trims or rejects the incoming text, and shows a single
 * centred toast, built lazily and reused, whenever input is cut.
 */
package app.util;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.widget.Toast;

public class CharLimitFilter implements InputFilter {
    public int maxLength;
    public Toast toast;
    public Context context;

    public CharLimitFilter(Context context,int max) {
        maxLength = max;
        this.context = context;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        /**
         * dend - dstart : 要替换的字符个数
         * end - start : 要输入的字符个数
         */

        /**
         * 当前输入框允许输入的剩余字符个数
         */
        int keep = maxLength - (dest.length() - (dend - dstart));
        // keep is the room left. For example, maxLength 10 with 8 characters already in the field
        // and none selected gives keep 2. At 0 or below nothing fits, so "" drops the whole input.
        if (keep <= 0) {
            if (toast==null){
                toast = Toast.makeText(context,"最多只能输入"+maxLength+"个字",Toast.LENGTH_SHORT);
                // 设置toast显示的位置，在屏幕中间
                toast.setGravity(Gravity.CENTER, 0, 0);
            }
            toast.show();
            return "";
        } else if (keep >= end - start) {
            // 如果剩余的字符个数大于新输入字符个数或者等于新输入个数，返回null，将输入的新字符，全部显示在输入框中
            return null;
        } else {
            if (toast==null){
                toast = Toast.makeText(context,"最多只能输入"+maxLength+"个字",Toast.LENGTH_SHORT);
                // 设置toast显示的位置，在屏幕中间
                toast.setGravity(Gravity.CENTER, 0, 0);
            }
            toast.show();
            /**
             * keep小于新输入字符个数，截取新字符前一部分显示到输入框中
             */
            keep += start;
            // keep is now an end index, so inserting 5 characters from start 0 with keep 2 returns
            // subSequence(0, 2). A trailing high surrogate is dropped so a surrogate pair is never
            // split.
            if (Character.isHighSurrogate(source.charAt(keep - 1))) {
                if (--keep == start) {
                    return "";
                }
            }

            return source.subSequence(start, keep);
        }
    }
}
