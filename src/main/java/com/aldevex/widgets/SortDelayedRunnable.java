/*
 * Posts a SortUtil.SortFieldEvent with the clicked option's field and label through
 * EventBusHelper, after SortOptionClickListener's delay.
 */
package com.aldevex.widgets;

import com.aldevex.events.EventBusHelper;
import com.aldevex.util.SortUtil;

class SortDelayedRunnable implements Runnable {
    final SortOptionClickListener clickListener;

    SortDelayedRunnable(final SortOptionClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void run() {
        EventBusHelper.postEvent(new SortUtil.SortFieldEvent(clickListener.field, clickListener.label));
    }
}
