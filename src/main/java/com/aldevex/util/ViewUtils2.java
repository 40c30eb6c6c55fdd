package com.aldevex.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Soft keyboard helpers, and (as an instance) keeps a content view above the soft keyboard while started.
 */
public class ViewUtils2 {

    private final View rootView;
    private final View contentView;
    /**
     * Held in a field so stop() removes the same listener that start() added.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            fitAboveKeyboard();
        }
    };
    /**
     * Starts at -1 until the first fit, so the first positive height is always applied.
     */
    private int usableHeight = -1;

    /**
     * @param activity the activity whose window hosts the content view
     * @param contentView the view kept sized to the window area the soft keyboard leaves visible
     */
    public ViewUtils2(Activity activity, View contentView) {
        // The decor view spans the whole window, so its tree observer hears every layout there,
        // keyboard changes included.
        this.rootView = activity.getWindow().getDecorView();
        this.contentView = contentView;
    }

    public void start() {
        if (contentView != null) {
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    public void stop() {
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    private void fitAboveKeyboard() {
        Rect visible = new Rect();
        rootView.getWindowVisibleDisplayFrame(visible);
        int[] location = new int[2];
        contentView.getLocationInWindow(location);
        // e.g. a visible frame bottom of 1100 with the keyboard up and a content top of 200 give
        // 900.
        int height = visible.bottom - location[1];
        // requestLayout sets off another global layout, so resizing only when the height changes
        // ends that loop. A height of zero or less, with the content below the visible frame, is
        // ignored.
        if (height > 0 && height != usableHeight) {
            usableHeight = height;
            ViewGroup.LayoutParams params = contentView.getLayoutParams();
            params.height = height;
            contentView.requestLayout();
        }
    }

    public static void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // The window token lets any view of the window hide its keyboard.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    public static void showKeyboard(View view) {
        if (view != null) {
            // Focus comes first because the input method serves the focused view.
            view.requestFocus();
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /**
     * Gives the view the focus, with the cursor at the end of its text when it is an EditText.
     */
    public static void requestFocus(View view) {
        if (view != null) {
            view.requestFocus();
            if (view instanceof EditText) {
                EditText editText = (EditText) view;
                // e.g. text "Oslo" puts the cursor at 4.
                editText.setSelection(editText.getText().length());
            }
        }
    }

    /**
     * Makes a touch anywhere in the form outside its text fields hide the soft keyboard.
     */
    public static void setUp(View view) {
        if (view == null) {
            return;
        }
        // Text fields get no listener, so touching one keeps the keyboard up.
        if (!(view instanceof EditText)) {
            // This replaces any touch listener the view already had.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        hideKeyboard(v);
                    }
                    // Returning false lets the touch reach the view's own handling, clicks and
                    // scrolling included.
                    return false;
                }
            });
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Recursing reaches every descendant, not just direct children.
                setUp(group.getChildAt(i));
            }
        }
    }

    /**
     * Redraws the view and lays it out again.
     */
    public static void refresh(View view) {
        if (view != null) {
            view.invalidate();
            view.requestLayout();
        }
    }
}
