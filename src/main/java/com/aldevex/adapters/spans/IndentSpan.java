package com.aldevex.adapters.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

/**
 * Indents the first lines of a paragraph (to leave room for an icon beside them).
 */
public class IndentSpan implements LeadingMarginSpan.LeadingMarginSpan2 {
    private final int indentWidth;
    private final int lineCount;

    /**
     * @param indentWidth the indent in pixels
     * @param lineCount how many first lines are indented
     */
    public IndentSpan(int indentWidth, int lineCount) {
        this.indentWidth = indentWidth;
        this.lineCount = lineCount;
    }

    @Override
    public int getLeadingMarginLineCount() {
        // The number of lines, from the paragraph start, that take the first-line margin.
        return lineCount;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        // first is true for those counted lines; every later line gets no margin.
        return first ? indentWidth : 0;
    }

    /**
     * Draws nothing; the span only reserves the space.
     */
    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
                                  CharSequence text, int start, int end, boolean first, Layout layout) {
    }
}
