/*
 * Gives the video library's PrepareView the two-argument constructor that XML inflation calls.
 */
package com.fenlatro.simul.widget

import android.content.Context
import android.util.AttributeSet
import com.dueeeke.videocontroller.component.PrepareView

class CustomPrepareView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    PrepareView(context, attrs) {
}
