/*
 * Wraps DefaultItemAnimator with a switch. While animations are disabled, each add, remove, move
 * and change is reported finished at once, so RecyclerView shows the final layout without waiting.
 * While they are enabled, the default animations run.
 */
package com.aldevex.adapters.animators;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The default item animations, which can be switched off (while the column count changes).
 */
public class ToggleItemAnimator extends DefaultItemAnimator {
    private boolean animationsEnabled = true;

    public void setAnimationsEnabled(boolean enabled) {
        this.animationsEnabled = enabled;
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        if (!animationsEnabled) {
            dispatchAddFinished(holder);
            // Returning false tells RecyclerView that no animation is pending, so
            // runPendingAnimations has nothing to run for this holder.
            return false;
        }
        return super.animateAdd(holder);
    }

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        if (!animationsEnabled) {
            dispatchRemoveFinished(holder);
            return false;
        }
        return super.animateRemove(holder);
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        if (!animationsEnabled) {
            dispatchMoveFinished(holder);
            return false;
        }
        return super.animateMove(holder, fromX, fromY, toX, toY);
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder,
                                 int fromX, int fromY, int toX, int toY) {
        if (!animationsEnabled) {
            // Both holders of a change must be reported finished. The new one is reported only
            // when it is a different holder, so a change that reuses one holder is not reported
            // twice.
            dispatchChangeFinished(oldHolder, true);
            if (newHolder != null && newHolder != oldHolder) {
                dispatchChangeFinished(newHolder, false);
            }
            return false;
        }
        return super.animateChange(oldHolder, newHolder, fromX, fromY, toX, toY);
    }
}
