package com.aldevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.google.android.material.textfield.TextInputEditText;

/**
 * TextInputActionEditText removes the IME_FLAG_NO_ENTER_ACTION flag
 * from the soft input editor options.
 * @see com.google.android.material.textfield.TextInputEditText
 */
public class TextInputActionEditText extends TextInputEditText {
    public TextInputActionEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public InputConnection onCreateInputConnection(final EditorInfo editorInfo) {
        // Clearing must come after the super call, which fills editorInfo and can set this flag,
        // for example for multi-line input. The keyboard then shows the configured action.
        InputConnection inputConnection = super.onCreateInputConnection(editorInfo);
        // Unset the flag that hides our EditorInfo actions.
        editorInfo.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        return inputConnection;
    }
}
