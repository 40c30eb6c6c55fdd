package com.aldevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

/**
 * A custom {@code EditText} implementation that forwards the user pressing the BACK key to a
 * listener attached to the view.
 */
public class BackKeyEditText extends ActionEditText {
    private BackKeyListener backKeyListener;

    public BackKeyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Only the release notifies, so one BACK press calls onBackKey once.
            if (backKeyListener != null && event.getAction() == KeyEvent.ACTION_UP) {
                backKeyListener.onBackKey();
            }

            // Consuming BACK here keeps it from the IME and from ActionEditText, so the keyboard
            // is not closed and ImeBackListener never fires.
            return true;
        }

        return super.onKeyPreIme(keyCode, event);
    }

    public interface BackKeyListener {
        void onBackKey();
    }

    public void setListener(BackKeyListener backKeyListener) {
        this.backKeyListener = backKeyListener;
    }
}
