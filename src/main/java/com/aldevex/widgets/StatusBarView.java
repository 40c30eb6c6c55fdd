/*
 * Drives a status bar built around a ViewSwitcher: showMessage moves to child 1 for a message, and
 * hideMessage returns to child 0. An auto-hide message schedules hideRunnable to switch back after
 * 2.5 s. setUpdating shows an updating message only when no other message is up. Clicks on the
 * reset text publish a ClearButtonEvent through EventBusHelper. Texts and flags survive recreation
 * in a Bundle that wraps the superclass state.
 */
package com.aldevex.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.aldevex.AttrDefaults;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.events.EventBusHelper;

public class StatusBarView extends LinearLayout {
    public class ClearButtonEvent {
        /**
         * Copied from clearMode at click time, so subscribers learn whether the button was in
         * clear or reset mode.
         */
        private boolean clearMode;

        ClearButtonEvent(boolean clearMode) {
            this.clearMode = clearMode;
        }

        public boolean isClear() {
            return clearMode;
        }
    }

    private ViewSwitcher switcher;
    private TextView propertyCountView;
    private TextView titleView;
    private TextView resetView;
    private TextView messageView;
    private Runnable hideRunnable;
    /**
     * True while the reset text shows a clear label, which happens when the title is non-empty.
     */
    private boolean clearMode;
    private boolean updating;
    /**
     * Set only by auto-hiding showMessage calls and by restored state, and cleared by hideMessage.
     */
    private boolean hasMessage;

    public StatusBarView(Context context, AttributeSet attrs) {
        this(context, attrs, AttrDefaults.statusBarStyle);
    }

    @TargetApi(11)
    public StatusBarView(Context context, AttributeSet attrs, int defAttr) {
        super(context, attrs, defAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, LayoutIds2.statusBarView, this);

        switcher = (ViewSwitcher)findViewById(ViewIds.statusSwitcher);
        switcher.setInAnimation(context, android.R.anim.fade_in);
        switcher.setOutAnimation(context, android.R.anim.fade_out);
        propertyCountView = (TextView)findViewById(ViewIds.propertyCount);
        titleView = (TextView)findViewById(ViewIds.titleText);
        resetView = (TextView)findViewById(ViewIds.resetText);
        messageView = (TextView)findViewById(ViewIds.messageText);

        hideRunnable = new Runnable() {
            @Override
            public void run() {
                hideMessage();
            }
        };

        resetView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBusHelper.postEvent(new ClearButtonEvent(clearMode));
            }
        });
    }

    private void updateResetText(boolean clear, boolean updating) {
        // For example, clear true with updating true shows the clearUpdatingLabel text, while
        // clear false shows resetLabel whatever updating is.
        int resID = updating ? StringIds.clearUpdatingLabel : StringIds.clearLabel;
        resetView.setText(clear ? getContext().getString(resID) : getContext().getString(StringIds.resetLabel));
        clearMode = clear;
    }

    public void setUpdating(boolean updating) {
        // Does nothing while a message is up and then leaves updating unchanged, so a later call
        // with the same value can still act.
        if (this.updating != updating && !hasMessage) {
            // don't replace other messages
            if (updating) {
                showMessage(getResources().getString(StringIds.updatingMessage), false, false);
            } else {
                hideMessage();
            }
            this.updating = updating;
        }
    }

    public void hideMessage() {
        // Cancels a pending auto-hide before returning to child 0.
        switcher.removeCallbacks(hideRunnable);
        switcher.setDisplayedChild(0);
        hasMessage = false;
    }

    public void setTitleText(CharSequence title, boolean clear) {
        // The clear argument is passed as updateResetText's updating flag; clear mode itself
        // follows whether the title is non-empty.
        updateResetText(!TextUtils.isEmpty(title), clear);
        titleView.setText(title);
    }

    public synchronized void showMessage(CharSequence message, boolean autoHide, boolean animate) {
        // An empty message keeps the previous text in the message view.
        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
        }
        // If a message is already showing, the switcher stays on it and its animation is cleared.
        // Otherwise it switches when animate is set or when the next view is child 1, meaning
        // child 0 is showing.
        if (hasMessage) {
            switcher.removeCallbacks(null);
            switcher.clearAnimation();
        } else if (animate || switcher.getNextView() == switcher.getChildAt(1)) {
            switcher.showNext();
        }
        if (autoHide) {
            // After 2500 ms, hideRunnable returns the switcher to child 0.
            switcher.postDelayed(hideRunnable, 2500);
            hasMessage = true;
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle)state;
            // The superclass state is unwrapped and passed on below; a non-Bundle state goes to
            // the superclass unchanged.
            Parcelable superState = bundle.getParcelable("instanceState");

            propertyCountView.setText(bundle.getString("propertyCount"));
            titleView.setText(bundle.getString("titleText"));
            resetView.setText(bundle.getString("resetText"));
            messageView.setText(bundle.getString("messageText"));
            clearMode = bundle.getBoolean("isClearButton");
            updating = bundle.getBoolean("isUpdating");
            hasMessage = bundle.getBoolean("hasMessage");

            state = superState;
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // Nests the superclass state under "instanceState" so onRestoreInstanceState can hand it
        // back.
        bundle.putParcelable("instanceState", super.onSaveInstanceState());

        bundle.putString("propertyCount", propertyCountView.getText().toString());
        bundle.putString("titleText", titleView.getText().toString());
        bundle.putString("resetText", resetView.getText().toString());
        bundle.putString("messageText", messageView.getText().toString());
        bundle.putBoolean("isClearButton", clearMode);
        bundle.putBoolean("isUpdating", updating);
        bundle.putBoolean("hasMessage", hasMessage);

        return bundle;
    }

    public void setPropertyCount(CharSequence propertyCount) {
        propertyCountView.setText(propertyCount);
    }
}
