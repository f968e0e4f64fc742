/*
 * An open StandardVideoController that adds nothing, so it can be extended.
 */
package com.fenlatro.simul.widget

import android.content.Context
import com.dueeeke.videocontroller.StandardVideoController

open class CustomVideoController(context: Context) : StandardVideoController(context)
