/*
 * Auto-complete text field that filters as soon as it gains focus, even with no text typed. It
 * places the start and end drawables from its XML attributes on the correct sides for the layout
 * direction. The constructor loads the drawables, and enoughToFilter and onFocusChanged together
 * make filtering of empty text run on focus.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.view.ViewCompat;

import com.aldevex.StyleableAttrs;

public class InstantAutoCompleteView extends AppCompatAutoCompleteTextView {
  public InstantAutoCompleteView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initDrawables(context, attrs);
  }

  private void initDrawables(Context context, AttributeSet attrs) {
    if (attrs != null) {
      TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableAttrs.InstantAutoCompleteView);
      Drawable left = null, right = null;

      // On API 21 and up the drawable is read straight from the attributes; older versions resolve
      // the resource id through AppCompatResources and load only ids above 1, so the -1 default
      // leaves that side empty.
      if (Build.VERSION.SDK_INT >= 21) {
        left = a.getDrawable(StyleableAttrs.InstantAutoCompleteView_drawableStart);
        right = a.getDrawable(StyleableAttrs.InstantAutoCompleteView_drawableEnd);
      } else {
        int leftId = a.getResourceId(StyleableAttrs.InstantAutoCompleteView_drawableStart, -1);
        if (leftId > 1) {
          left = AppCompatResources.getDrawable(context, leftId);
        }
        int rightId = a.getResourceId(StyleableAttrs.InstantAutoCompleteView_drawableEnd, -1);
        if (rightId > 1) {
          right = AppCompatResources.getDrawable(context, rightId);
        }
      }

      // In right-to-left layouts the start drawable goes on the right and the end drawable on the
      // left.
      boolean isLayoutRtl = ViewCompat.getLayoutDirection(this) == View.LAYOUT_DIRECTION_RTL;
      if (isLayoutRtl) {
        setCompoundDrawablesWithIntrinsicBounds(right, null, left, null);
      } else {
        setCompoundDrawablesWithIntrinsicBounds(left, null, right, null);
      }
      a.recycle();
    }
  }

  @Override public boolean enoughToFilter() {
    // Empty text counts as enough, so an empty field can still be filtered; non-empty text falls
    // back to the normal threshold check.
    return TextUtils.isEmpty(getText()) || super.enoughToFilter();
  }

  @Override public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
    InputConnection ic = super.onCreateInputConnection(outAttrs);
    // Clear the no-enter-action flag so the keyboard shows its action key.
    outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
    return ic;
  }

  /**
   * Automatically shows the dropdown when the view is focused.
   */
  @Override protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    super.onFocusChanged(focused, direction, previouslyFocusedRect);

    // Filtering needs an adapter; when the text is empty, this call depends on enoughToFilter
    // returning true.
    if (focused && getAdapter() != null) {
      performFiltering(getText(), 0);
    }
  }
}
