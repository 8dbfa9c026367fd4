/*
 * Lets categories be reordered by long-press dragging rows up or down; the swipe directions are 0,
 * so swiping never fires.
 */
package com.sollenex.streamplayer

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

internal class CategoryOrderTouchCallback(
    private val orderAdapter: StreamListActivity.CategoryOrderAdapter,
) : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
    override fun isLongPressDragEnabled() = true
    /**
     * Passes both adapter positions to move and returns true, so ItemTouchHelper treats the drop
     * as done.
     */
    override fun onMove(
        r: RecyclerView,
        vh: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder,
    ): Boolean { orderAdapter.move(vh.bindingAdapterPosition, target.bindingAdapterPosition); return true }
    override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) = Unit
}
