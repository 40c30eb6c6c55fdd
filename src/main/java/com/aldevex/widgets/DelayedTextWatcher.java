/*
 * Debounces typing in a ProgressEditText. Text of three or more characters replaces any pending
 * query with a PendingQueryRunnable posted 200 ms later on the widget's shared handler. Shorter
 * text cancels the pending query and reports onQueryCleared, but only when a search was active.
 */
package com.aldevex.widgets;

import android.text.Editable;
import android.text.TextWatcher;

class DelayedTextWatcher implements TextWatcher {

    final ProgressEditText progressEditText;
    final ProgressEditText.QueryListener listener;
    boolean pending;

    DelayedTextWatcher(ProgressEditText progressEditText, ProgressEditText.QueryListener listener) {
        this.progressEditText = progressEditText;
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // not implemented
    }

    @Override
    public void onTextChanged(final CharSequence s, int start, int before, int count) {
        if (pending) {
            // Clears every callback on the shared handler, so typing "abcd" within 200 ms of "abc"
            // drops the "abc" query.
            progressEditText.handler.removeCallbacksAndMessages(null);
        }
        if (s.length() >= 3) {
            progressEditText.handler.postDelayed(new PendingQueryRunnable(this, s), 200);
            pending = true;
            progressEditText.searchActive = true;
        } else {
            if (progressEditText.searchActive) {
                listener.onQueryCleared();
            }
            pending = false;
            progressEditText.searchActive = false;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // not implemented
    }
}
