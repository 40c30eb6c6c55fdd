/*
 * An EditText that keeps the IME's enter action visible by clearing the no-enter-action flag. It
 * also reports BACK presses to an optional ImeBackListener before the IME handles them.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.AppCompatEditText;

public class ActionEditText extends AppCompatEditText {
    private ImeBackListener imeListener;

    public ActionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Super fills outAttrs first, so clearing the flag afterwards means nothing in super can
        // set it back.
        final InputConnection ic = super.onCreateInputConnection(outAttrs);

        // Clear the no-enter-action flag so the IME shows the editor action.
        outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;

        return ic;
    }

    /**
     * Notifies the listener when the user presses BACK before the IME handles it.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The key action is not checked, so the listener fires for both the down and the up event
        // of one BACK press. The event still goes on to super and is not consumed here.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (imeListener != null) {
                imeListener.onPreImeBack(this);
            }
        }

        return super.onKeyPreIme(keyCode, event);
    }

    public interface ImeBackListener {
        void onPreImeBack(View view);
    }

    public void setImeListener(ImeBackListener listener) {
        imeListener = listener;
    }
}
