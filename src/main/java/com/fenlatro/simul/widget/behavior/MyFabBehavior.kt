/*
 * Slides its child view down out of sight when the user scrolls downwards and back to its resting
 * place when they scroll upwards. onStartNestedScroll measures how far the view must travel and
 * accepts only vertical scrolls. onNestedPreScroll then chooses hide, show or cancel from the
 * scroll direction and the flags isShowing, isHiding and isVisible, which the animator listeners
 * in hide and show keep up to date. Only one animation is tracked at a time, in currentAnimator.
 */
package com.fenlatro.simul.widget.behavior

import android.animation.Animator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewPropertyAnimator
import android.view.animation.Interpolator
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import kotlin.math.abs

class MyFabBehavior(context: Context, attrs: AttributeSet) : CoordinatorLayout.Behavior<View>() {

    private val interpolator: Interpolator = FastOutSlowInInterpolator()
    private var isShowing = false
    private var isHiding = false
    private var isVisible = true
    private var currentAnimator: ViewPropertyAnimator? = null
    // Distance that moves the child below the bottom edge of the layout
    private var translationOffset = 0f

    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: View,
        directTargetChild: View,
        target: View,
        nestedScrollAxes: Int
    ): Boolean {
        // Measured once, the first time a scroll starts while the child is visible. For example, a
        // layout height of 1920 with the child at y 1700 gives 220. A value of 0 means it has not
        // been measured yet.
        if (child.visibility == View.VISIBLE && translationOffset == 0f) {
            translationOffset = coordinatorLayout.height - child.y
        }
        // Returning false for scrolls with no vertical component means this behavior gets no
        // further callbacks for them.
        return (nestedScrollAxes and ViewCompat.SCROLL_AXIS_VERTICAL) != 0
    }

    // Hides the child on scrolling down and shows it on scrolling up
    override fun onNestedPreScroll(
        coordinatorLayout: CoordinatorLayout, child: View, target: View, dx: Int, dy: Int,
        consumed: IntArray
    ) {
        // Moves of 40 pixels or less are ignored, so small jitters don't toggle the view; dy > 0
        // means scrolling down. A reversal while an animation runs cancels it, which leaves the
        // view where it stopped.
        if (abs(dy) > 40) {
            if (dy >= 0 && !isHiding && child.visibility == View.VISIBLE) {
                hide(child)
            } else if (dy < 0 && !isShowing && !isVisible) {
                show(child)
            } else if (dy >= 0 && isShowing) {
                currentAnimator!!.cancel()
            } else if (dy < 0 && isHiding) {
                currentAnimator!!.cancel()
            }
        }
    }


    private fun hide(view: View) {
        // The view is only translated, not made invisible, so it keeps VISIBLE and stays in the
        // layout.
        currentAnimator = view.animate().translationY(translationOffset)
            .setInterpolator(interpolator)
            .setDuration(300)
        currentAnimator?.setListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                isHiding = true
            }

            override fun onAnimationEnd(animation: Animator) {
                if (isHiding) {
                    isHiding = false
                }
                isVisible = false
            }

            override fun onAnimationCancel(animation: Animator) {
                isHiding = false
            }

            override fun onAnimationRepeat(animation: Animator) {}
        })
        currentAnimator?.start()
    }

    private fun show(view: View) {
        currentAnimator = view.animate()
            .translationY(0f)
            .setInterpolator(interpolator)
            .setDuration(300)
        currentAnimator?.setListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator?) {
                // Set at the start so a child that is not VISIBLE is shown as it slides back in.
                view.visibility = View.VISIBLE
                isShowing = true
            }

            override fun onAnimationEnd(animation: Animator?) {
                if (isShowing) {
                    isShowing = false
                    isVisible = true
                }
            }

            override fun onAnimationCancel(animation: Animator?) {
                isShowing = false
            }

            override fun onAnimationRepeat(animation: Animator?) {
                TODO("Not yet implemented")
            }

        })
        currentAnimator?.start()
    }

}
