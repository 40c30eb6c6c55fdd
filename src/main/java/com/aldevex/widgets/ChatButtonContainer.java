/*
 * Lays out a list of ChatButton views, either stacked at full width (buttonType 1) or centered in
 * horizontal rows (buttonType 0), and wires each button's click to a ButtonClickListener.
 * setButtons always clears the previous children first. Row layout measures each button together
 * with its neighbours to decide where a row breaks. Because each ChatButton caches its Button,
 * views are detached from old parents before reuse. showButtons and hideButtons toggle only the
 * leaf views.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.ViewCompat;

import com.aldevex.DimenRes;

import java.util.List;

/**
 * A {@link LinearLayout} that manages view containing 1 or more {@link ChatButton} instances. This
 * class handles laying out the buttons individually as well as attaching user interaction
 * listeners to each of the buttons.
 */
public class ChatButtonContainer extends LinearLayout {
    /**
     * 1 selects stacked full-width buttons and 0 selects rows; with any other value setButtons
     * only clears the container. init sets it to 0.
     */
    private int buttonType;
    private LayoutInflater inflater;

    public ChatButtonContainer(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public void clearButtons() {
        clearChildren();
    }

    public void hideButtons() {
        setChildrenVisible(this, false);
    }

    public void showButtons() {
        setChildrenVisible(this, true);
    }

    public void setButtons(List<ChatButton> buttons, ButtonClickListener listener) {
        // remove previous buttons
        clearChildren();

        if (buttonType == 1) {
            int buttonMargin = (int) getResources().getDimension(DimenRes.chatButtonStackedMargin);

            for (int x = 0; x < buttons.size(); x++) {
                addView(createButtonView(buttons.get(x), buttonMargin, listener));
            }
        } else if (buttonType == 0) {
            addButtonRows(buttons, listener);
        }
    }

    public void setButtonType(int buttonType) {
        this.buttonType = buttonType;
    }

    private void init(Context context) {
        inflater = LayoutInflater.from(context);
        buttonType = 0;
    }

    private void addButtonRows(List<ChatButton> buttons, ButtonClickListener listener) {
        LinearLayout row = createRow();
        // Before the container is laid out, getWidth() is 0, so availableWidth is not positive and
        // every row holds one button.
        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float horizontalMargin = getResources().getDimension(DimenRes.chatButtonMargin);
        float horizontalPadding;

        if (buttons.size() > 0) {
            horizontalPadding = getResources().getDimension(DimenRes.chatButtonPadding);
        } else {
            horizontalPadding = getResources().getDimension(DimenRes.chatButtonPaddingFallback);
        }

        int rowWidth = 0;

        for (int index = 0; index < buttons.size(); index++) {
            final ChatButton chatButton = buttons.get(index);
            Button button = chatButton.createView(inflater);

            Button prev = null;
            Button next = null;

            // Neighbours are fetched through createView, which returns their cached Buttons.
            // Measuring them also sets their layout params and padding ahead of their own turn.
            if (index > 0) {
                prev = buttons.get(index - 1).createView(inflater);
            }

            if (index + 1 < buttons.size()) {
                next = buttons.get(index + 1).createView(inflater);
            }

            int buttonWidth = measureButton(button, horizontalMargin, horizontalPadding);
            int prevWidth = measureButton(prev, horizontalMargin, horizontalPadding);
            int nextWidth = measureButton(next, horizontalMargin, horizontalPadding);

            // A row is closed when the button would overflow a non-empty row, when the row already
            // holds two buttons, or when the next button is narrower than the previous one.
            // Example with availableWidth 600 and three buttons 250 wide: the first two give
            // rowWidth 500, and the third closes the row because 750 exceeds 600 and the row
            // already holds two.
            if ((rowWidth + buttonWidth > availableWidth && row.getChildCount() > 0) ||
                    row.getChildCount() == 2 ||
                    (next != null && prev != null && nextWidth < prevWidth)) {
                LayoutParams params = (LayoutParams) row.getLayoutParams();
                // The closing row gets a bottom margin of twice the horizontal margin before it is
                // attached; the last row, added after the loop, keeps none.
                params.bottomMargin = (int) horizontalMargin * 2;

                addView(row);

                row = createRow();
                rowWidth = 0;
            }

            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onButtonClick(chatButton);
                    }
                }
            });

            // A cached Button may still sit in a row from an earlier layout, and addView throws
            // IllegalStateException for a view that already has a parent.
            if (button.getParent() instanceof ViewGroup) {
                ((ViewGroup) button.getParent()).removeView(button);
            }

            row.addView(button);
            rowWidth += buttonWidth;
        }

        if (row.getChildCount() > 0) {
            addView(row);
        }
    }

    private View createButtonView(final ChatButton chatButton, int horizontalMargin,
                                  final ButtonClickListener listener) {
        AppCompatButton view = (AppCompatButton) chatButton.createView(inflater);

        int color = chatButton.getHighlightColor();

        // A state list with one empty state set matches every state, so the highlight color tints
        // the button in all states. Buttons without a highlight get a tint of 0.
        ViewCompat.setBackgroundTintList(view, new ColorStateList(new int[][]{new int[0]}, new int[]{color}));

        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onButtonClick(chatButton);
                }
            }
        });

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        // Stacked buttons use one pixel value for the left, right and bottom margins.
        layoutParams.leftMargin = layoutParams.rightMargin = layoutParams.bottomMargin =
                horizontalMargin;

        view.setLayoutParams(layoutParams);

        return view;
    }

    /**
     * Creates a centered row that holds the buttons.
     */
    private LinearLayout createRow() {
        LinearLayout row = new LinearLayout(getContext());
        int orientation = buttonType == 1 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL;

        row.setOrientation(orientation);
        row.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));

        row.setClipChildren(false);
        row.setClipToPadding(false);

        row.setGravity(Gravity.CENTER_HORIZONTAL);

        return row;
    }

    private void clearChildren() {
        // Each row is emptied first, so the cached Buttons lose their parent and can be added
        // again by a later setButtons.
        for (int z = 0; z < getChildCount(); z++) {
            View child = getChildAt(z);

            if (child instanceof ViewGroup) {
                ((ViewGroup) child).removeAllViews();
            }
        }

        removeAllViews();
    }

    /**
     * Measure the desired button size to see if we need to start a new row.
     */
    private int measureButton(Button button, float horizontalMargin, float horizontalPadding) {
        // A missing neighbour measures 0. The returned width includes both side margins: a
        // measured width of 180 with a margin of 8 gives 196.
        if (button == null) {
            return 0;
        }

        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        layoutParams.leftMargin = layoutParams.rightMargin = (int) horizontalMargin;
        button.setLayoutParams(layoutParams);
        button.setPadding((int) horizontalPadding, button.getPaddingTop(),
                (int) horizontalPadding, button.getPaddingBottom());
        // UNSPECIFIED specs let the button report its natural width regardless of the container's
        // size.
        button.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

        return button.getMeasuredWidth() + 2 * (int) horizontalMargin;
    }

    /**
     * Recurses into rows and changes only leaf views, so the rows themselves stay visible. Hidden
     * buttons use GONE and take no space.
     */
    private void setChildrenVisible(ViewGroup parent, boolean visible) {
        for (int x = 0; x < parent.getChildCount(); x++) {
            View child = parent.getChildAt(x);

            if (child instanceof ViewGroup) {
                setChildrenVisible((ViewGroup) child, visible);
            } else {
                child.setVisibility(visible ? VISIBLE : GONE);
            }
        }
    }

    public interface ButtonClickListener {
        void onButtonClick(ChatButton chatButton);
    }
}
