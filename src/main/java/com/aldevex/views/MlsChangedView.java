/*
 * Shows a short-lived banner whose text is a resource message formatted with an MLS name, and
 * fades it in when it appears. All show calls share one hide runnable on the view's handler. Each
 * call cancels the pending hide and schedules a new one, so the banner stays up until three
 * seconds after the latest call. The dismiss button does not hide the banner itself; it posts a
 * ToggleEvent(true) on the event bus.
 */
package com.aldevex.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldevex.AttrDefaults;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.events.EventBusHelper;
import com.aldevex.events.ToggleEvent;

public class MlsChangedView extends RelativeLayout {
    /**
     * Tracks whether the banner is shown, so show and hide only change visibility and animate on a
     * real transition. A repeated show only updates the text and restarts the timer, and a
     * repeated hide does nothing.
     */
    private boolean visible;
    private TextView messageView;
    /**
     * A Handler made with no Looper argument binds to the looper of the thread that creates the
     * view, so hideRunnable runs on that thread.
     */
    private Handler handler = new Handler();
    private Runnable hideRunnable;

    public MlsChangedView(Context context, AttributeSet attrs) {
        this(context, attrs, AttrDefaults.mlsChangedViewStyle);
    }

    public MlsChangedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    private void init(Context context) {
        inflate(context, LayoutIds2.mlsChangedView, this);
        messageView = (TextView)findViewById(ViewIds.mlsChangedMessage); 
        
        View dismissButton = findViewById(ViewIds.mlsChangedDismiss);
        if(dismissButton != null) {
            dismissButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBusHelper.postEvent(new ToggleEvent(true));
                }
            });
        }
        
        createHideRunnable();
    }
    
    /**
     * A single runnable instance is kept so that removeCallbacks in show cancels exactly the hide
     * posted by the previous show call.
     */
    private void createHideRunnable() {
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                hide();
            }
        };
    }
    
    public void hide() {
        if(visible) {
            visible = false;
            setVisibility(View.GONE);
            clearAnimation();
            
            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            alphaAnimation.setDuration(300);
            startAnimation(alphaAnimation);
        }
    }
    
    public void show(String mlsName) {
        String msg = getResources().getString(StringIds.mlsChanged);
        // The resource string is used as a format pattern with the MLS name as its only argument.
        msg = String.format(msg, mlsName);
        messageView.setText(msg);
        // The text is updated even when the banner is already visible, so a second show with a new
        // name replaces the message without another fade-in.
        if(!visible) {
            visible = true;
            setVisibility(View.VISIBLE);
            clearAnimation();
            
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            alphaAnimation.setDuration(300);
            startAnimation(alphaAnimation);
        }
        
        //stop old timer
        handler.removeCallbacks(hideRunnable);
        
        //start new timer
        handler.postDelayed(hideRunnable, 3000);
    }
}
