/*
 * Runs the debounced query: it passes the captured text to the watcher's listener, then marks the
 * watcher as having nothing pending.
 */
package com.aldevex.widgets;

class PendingQueryRunnable implements Runnable {
    final DelayedTextWatcher watcher;
    final CharSequence query;

    PendingQueryRunnable(final DelayedTextWatcher watcher, final CharSequence query) {
        this.watcher = watcher;
        this.query = query;
    }

    @Override
    public void run() {
        watcher.listener.onQuery(query.toString());
        watcher.pending = false;
    }
}
