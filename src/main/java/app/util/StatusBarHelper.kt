/*
 * Reads the status-bar height and sets the icon tone of a window's status bar. setLightStatusBar
 * tries three steps in order: a vendor extra flag reached by reflection on a window-manager class,
 * a vendor flags field on the window attributes, and, on API 23 and later, the standard system UI
 * visibility flags. Each reflective step catches its own exception, so a missing class or field
 * only skips that step. A true isLight turns on dark icons in every step.
 */
package app.util

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager
import kotlin.math.ceil

object StatusBarHelper {

    fun getStatusBarHeight(activity: Activity): Int {
        var result = 0
        var resourceId = 0
        // Uses the framework dimen "status_bar_height" when it exists. Otherwise it falls back to
        // 24dp on M and later or 25dp before, rounded up; at density 2.75 that gives 66 px or
        // ceil(68.75) = 69 px.
        resourceId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = activity.resources.getDimensionPixelSize(resourceId)
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                result = ceil(24 * activity.resources.displayMetrics.density).toInt()
            } else {
                result = ceil(25 * activity.resources.displayMetrics.density).toInt()
            }
        }
        result.toString()
        return result
    }


    fun setLightStatusBar(isLight: Boolean, window:Window): Unit {
        try {
            val iptypes = arrayOf(Int::class.javaPrimitiveType!!, Int::class.javaPrimitiveType!!)
            val class_MiuiWindowManager_LayoutParams = Class.forName("android.view.MiuiWindowManager\$LayoutParams")
            val field_EXTRA_FLAG_STATUS_BAR_DARK_MODE = class_MiuiWindowManager_LayoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE")
            // The flag is read from a static field and passed to setExtraFlags as (value, mask).
            // Light sets the flag as both value and mask, and dark passes 0 under the same mask to
            // clear it.
            val EXTRA_FLAG_STATUS_BAR_DARK_MODE: Int = field_EXTRA_FLAG_STATUS_BAR_DARK_MODE.getInt(class_MiuiWindowManager_LayoutParams)


            val setExtraFlags = window.javaClass.getMethod("setExtraFlags", *iptypes)
            if (isLight) {
                setExtraFlags.invoke(window, EXTRA_FLAG_STATUS_BAR_DARK_MODE, EXTRA_FLAG_STATUS_BAR_DARK_MODE)
            } else {
                setExtraFlags.invoke(window, 0,
                        EXTRA_FLAG_STATUS_BAR_DARK_MODE)
            }
        } catch (e: Exception) {
            e.localizedMessage
        }

        try {
            val lp = window.attributes
            val darkFlag = WindowManager.LayoutParams::class.java.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON")
            val meizuFlags = WindowManager.LayoutParams::class.java.getDeclaredField("meizuFlags")
            darkFlag.isAccessible = true
            meizuFlags.isAccessible = true
            // The dark-icon bit comes from a static field, read with a null receiver. It is OR-ed
            // in for light and masked out otherwise, and the attributes are then reassigned so the
            // window applies the change.
            val bit = darkFlag.getInt(null)
            var value = meizuFlags.getInt(lp)
            if (isLight) {
                value = value or bit
            } else {
                value = value and bit.inv()
            }
            meizuFlags.setInt(lp, value)
            window.attributes = lp
        } catch (e: Exception) {
            e.localizedMessage
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (isLight) {
                // Light replaces the visibility flags with layout-fullscreen plus
                // light-status-bar. Dark drops the light flag, clears the translucent status flag
                // and has the window draw a transparent bar background so content shows behind it.
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                window.decorView.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = Color.TRANSPARENT
            }
        }
    }
}
