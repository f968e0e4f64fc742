package app.widget

import android.view.View
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Snaps a horizontal list one card at a time and remembers the position of the card snapped into
 * view (0 until the list is moved).
 */
class ActivitySnapHelper : PagerSnapHelper() {

    var currentPosition = 0
        private set

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? =
        super.findSnapView(layoutManager)?.also { currentPosition = layoutManager.getPosition(it) }

    override fun findTargetSnapPosition(layoutManager: RecyclerView.LayoutManager, velocityX: Int, velocityY: Int): Int =
        super.findTargetSnapPosition(layoutManager, velocityX, velocityY).also {
            if (it != RecyclerView.NO_POSITION) currentPosition = it
        }
}
