/*
 * Plugs into ItemTouchHelper. getMovementFlags and onMove both ask the adapter's isMedia, so only
 * media rows move and only onto media rows. The adapter carries out each step of the move, and
 * clearView posts the order event once the gesture is over.
 */
package com.fenlatro.simul.view.main.profile

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.event.OrderUpdateEvent
import org.greenrobot.eventbus.EventBus

/**
 * Drag to reorder the cover album's media (the add tile stays last); when a drag ends the new
 * order is announced with OrderUpdateEvent.
 */
class MediaTouchCallback(private val adapter: MediaAdapter) : ItemTouchHelper.Callback() {

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // Zero flags make the row undraggable, which keeps non-media tiles where they are.
        if (!adapter.isMedia(viewHolder.adapterPosition)) return 0
        val drag = ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        // No swipe directions are given, so rows cannot be swiped away.
        return makeMovementFlags(drag, 0)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        val from = viewHolder.adapterPosition
        val to = target.adapterPosition
        // Refusing a non-media target stops a media row from passing a non-media tile.
        if (!adapter.isMedia(from) || !adapter.isMedia(to)) return false
        adapter.move(from, to)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        // Runs at the end of every drag, even one that changed nothing, so listeners may get an
        // event for an unchanged order.
        EventBus.getDefault().post(OrderUpdateEvent())
    }
}
