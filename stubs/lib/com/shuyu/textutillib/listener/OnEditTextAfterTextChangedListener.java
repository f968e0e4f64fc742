/*
 * Stand-in for TextUtilLib's after-text-changed listener (com.shuyu.textutillib), which no registry
 * here serves: RichEditText passes on each afterTextChanged of its text.
 */
package com.shuyu.textutillib.listener;

import android.text.Editable;

public interface OnEditTextAfterTextChangedListener {
    void afterTextChanged(Editable editable);
}
