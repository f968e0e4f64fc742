package com.fenlatro.simul.widget

import android.content.Context
import com.dueeeke.videocontroller.StandardVideoController

// LOCAL PLACEHOLDER (h6, uncommitted)
open class CustomVideoController(context: Context) : StandardVideoController(context)
