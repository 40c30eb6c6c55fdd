package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevex.AttrDefaults;
import com.aldevex.DimenRes;
import com.aldevex.DrawableIds2;
import com.aldevex.LayoutIds2;
import com.aldevex.StyleableAttrs;

/**
 * A horizontal chip showing a text and an optional close button. Clicking the close button only
 * reports the chip to the listener; removing it from its parent is up to the listener.
 */
public class ContactChip extends LinearLayout {

    /**
     * Interface for objects interested in listening to events
     * of a chip.
     */
    public interface ChipListener {

        /**
         * Indicates when a chip is deleted.
         *
         * @param chip The {@link ContactChip} being deleted.
         */
        void onChipRemoved(final ContactChip chip);
    }

    ChipListener listener;
    CharSequence text;
    View closeButton;
    TextView textView;

    public ContactChip(final Context context) {
        this(context, null);
    }

    public ContactChip(final Context context, final AttributeSet attrs) {
        this(context, attrs, AttrDefaults.contactChipStyle);
    }

    private void initView(final Context context) {
        inflate(context, LayoutIds2.chipLayout, this);

        setBackgroundResource(DrawableIds2.chipBackground);
        // 32 dp converted to pixels, e.g. 64 px at density 2.0.
        setMinimumHeight((int) (32 * context.getResources().getDisplayMetrics().density));
        setOrientation(HORIZONTAL);

        final int padding = getResources().getDimensionPixelSize(DimenRes.chipPadding);
        setPadding(padding, 0, padding, 0);

        // initialize the remove button
        closeButton = findViewById(android.R.id.closeButton);
        // The close button and text view are looked up by the framework ids closeButton and text1.
        // If the inflated layout lacks either id, that feature quietly does nothing.
        if (closeButton != null) {
            closeButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Clicks before a listener is set are ignored.
                    if (listener != null) {
                        listener.onChipRemoved(ContactChip.this);
                    }
                }
            });
        }

        // initialize the text element
        textView = (TextView) findViewById(android.R.id.text1);
        if (textView != null) {
            // This shows the text read from attributes, so the constructor must read text before
            // calling initView.
            textView.setText(text);
        }
    }

    public ContactChip(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.chipAttributes, defStyleAttr, 0);

        text = a.getText(StyleableAttrs.chipText);

        a.recycle();

        // Must run after text is read from the attributes, because initView pushes that text into
        // the TextView.
        initView(context);
    }

    /**
     * Sets the listener
     *
     * @param listener The listener interested in onChipRemoved events.
     */
    public void setChipListener(final ChipListener listener) {
        this.listener = listener;
    }

    /**
     * Allows showing or hiding the delete button.
     *
     * @param isReadOnly {@code true} to hide the delete button; {@code false} to show.
     */
    public void setIsReadOnly(boolean isReadOnly) {
        if (closeButton != null) {
            // indicate the chip display mode
            closeButton.setVisibility(isReadOnly ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Sets the text to be displayed.
     *
     * @param text The text to be displayed.
     */
    public void setText(CharSequence text) {
        this.text = text;

        // A null text is stored but leaves the displayed text unchanged.
        if (textView != null && text != null) {
            textView.setText(text);
        }
    }
}
