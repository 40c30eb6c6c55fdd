package com.aldevex.adapters.touch.helper;

/**
 * An adapter whose items can be dragged to another position or swiped away.
 */
public interface ItemTouchAdapter {
    /**
     * Both are adapter positions at the time of the move.
     */
    void onItemMoved(int fromPosition, int toPosition);

    /**
     * The item at position was swiped away.
     */
    void onItemDismissed(int position);
}
