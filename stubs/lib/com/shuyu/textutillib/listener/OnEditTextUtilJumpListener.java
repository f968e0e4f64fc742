/*
 * Stand-in for TextUtilLib's OnEditTextUtilJumpListener (com.shuyu.textutillib), which no registry
 * here serves: RichEditText calls it when the user types '@' or '#', so the screen can open a
 * picker.
 */
package com.shuyu.textutillib.listener;

public interface OnEditTextUtilJumpListener {
    void notifyAt();

    void notifyTopic();
}
