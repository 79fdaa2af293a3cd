/*
 * Shrinks the text one pixel at a time after each layout until the wrapped text fits the view's
 * inner height or reaches the minimum size. The size given to setTextSize is kept as the ceiling.
 * Each text change restores that ceiling, so new text is measured again from the largest size on
 * the next layout pass. setMinTextSize takes sp, stores pixels and asks for a new layout so the
 * new floor takes effect.
 */
package com.zenvira.library.views;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text to fit its height, down to a minimum size (in sp). The size set
 * with setTextSize is the largest it uses; resetTextSize goes back to it.
 */
public class AutoResizeTextView extends TextView {
    /**
     * Pixels, as getTextSize returns them. Every shrink starts from this value.
     */
    private float mMaxTextSize;
    /**
     * Pixels. It stays 0 until setMinTextSize is called, so by default the loop may shrink the
     * text all the way down to 0.
     */
    private float mMinTextSize;

    public AutoResizeTextView(Context context) {
        super(context);
        mMaxTextSize = getTextSize();
    }

    public void setMinTextSize(float minSize) {
        mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, minSize, getResources().getDisplayMetrics());
        requestLayout();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        mMaxTextSize = getTextSize();
    }

    public void resetTextSize() {
        // Skips the reset while the ceiling is still 0.
        if (mMaxTextSize > 0) {
            // Goes through super so the ceiling is not overwritten, since this class's setTextSize
            // override would record the size passed in as the new maximum.
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, mMaxTextSize);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        resetTextSize();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The space left for text after padding and compound drawables on each side.
        int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
        // With nothing to measure, or no room at all, the current size is left unchanged.
        if (width <= 0 || height <= 0 || getText().length() == 0) {
            return;
        }
        // A copy, so trying sizes does not change the paint the view draws with.
        TextPaint paint = new TextPaint(getPaint());
        float size = mMaxTextSize;
        // For example, with a ceiling of 40 px and a floor of 24 px, where the text first fits at
        // 36 px, the loop tries 40, 39, 38 and 37 and stops at 36. If the text never fits, size
        // ends at 24 and the loop ends on its own condition.
        while (size > mMinTextSize) {
            paint.setTextSize(size);
            StaticLayout layout = new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL,
                    getLineSpacingMultiplier(), getLineSpacingExtra(), true);
            if (layout.getHeight() <= height) {
                break;
            }
            // Clamped so the last step lands exactly on the floor rather than below it.
            size = Math.max(mMinTextSize, size - 1);
        }
        if (size != getTextSize()) {
            // Set through super for the same reason as in resetTextSize: the ceiling must survive
            // the shrink.
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
