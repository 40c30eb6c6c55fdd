/*
 * Lets a RecyclerView row be swiped away but never reordered, and passes each completed swipe to a
 * SwipeActionListener. During a swipe, onChildDraw paints a colored strip and an icon into the gap
 * the row leaves, before the default drawing moves the row itself.
 */
package com.aldevex.adapters.swipe;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Swipe a list item to act on it (delete ...): the row's background shows a color and an icon
 * while it is swiped.
 */
public class SwipeActionCallback extends ItemTouchHelper.SimpleCallback {

    public interface SwipeActionListener {
        void onSwiped(RecyclerView.ViewHolder holder, int direction);
    }

    private final int backgroundColorRes;
    private final int iconRes;
    private final SwipeActionListener listener;
    private final Paint paint = new Paint();

    /**
     * @param dragDirs drag directions (0 = none)
     * @param swipeDirs swipe directions (ItemTouchHelper.LEFT ...)
     * @param backgroundColorRes color resource shown behind the swiped row
     * @param iconRes drawable resource shown on it
     */
    public SwipeActionCallback(int dragDirs, int swipeDirs, int backgroundColorRes, int iconRes, SwipeActionListener listener) {
        super(dragDirs, swipeDirs);
        this.backgroundColorRes = backgroundColorRes;
        this.iconRes = iconRes;
        this.listener = listener;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning false refuses every move, so rows are not reordered even when drag directions
        // are set.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        if (listener != null) {
            listener.onSwiped(viewHolder, direction);
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Draws only during a swipe with some offset, so idle rows and drags get no background.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX != 0) {
            View item = viewHolder.itemView;
            paint.setColor(ContextCompat.getColor(recyclerView.getContext(), backgroundColorRes));
            // The strip covers only the revealed gap. With left 0, right 1080 and dX -200 it spans
            // 880 to 1080; a rightward swipe grows the strip from the left edge instead.
            float left = dX > 0 ? item.getLeft() : item.getRight() + dX;
            float right = dX > 0 ? item.getLeft() + dX : item.getRight();
            c.drawRect(left, item.getTop(), right, item.getBottom(), paint);
            Drawable icon = ContextCompat.getDrawable(recyclerView.getContext(), iconRes);
            if (icon != null) {
                // Centers the icon vertically and uses the same gap as its inset from the revealed
                // edge. For example, a 160-pixel row and a 48-pixel icon give 56.
                int margin = (item.getHeight() - icon.getIntrinsicHeight()) / 2;
                int top = item.getTop() + margin;
                int iconLeft = dX > 0 ? item.getLeft() + margin : item.getRight() - margin - icon.getIntrinsicWidth();
                icon.setBounds(iconLeft, top, iconLeft + icon.getIntrinsicWidth(), top + icon.getIntrinsicHeight());
                c.save();
                // Clipping to the strip shows only the uncovered part of the icon early in a
                // swipe. Save and restore undo the clip before the row is drawn.
                c.clipRect(left, item.getTop(), right, item.getBottom());
                icon.draw(c);
                c.restore();
            }
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
