/*
 * Scales and fades each child by how far its horizontal center is from the parent's center, from
 * maxScale at the center toward minScale at the edges. The selection is ignored.
 */
package com.zenvira.library.views.carousel;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.ViewCompat;

public class ScaleCenterItemTransformation extends CarouselItemTransformation {
    public static final String TAG = "ScaleCenterItemTransformation";

    private float mMinScale = 1.0f;
    private float mMaxScale = 1.0f;

    /**
     * Equal values are allowed and give a constant scale.
     */
    public ScaleCenterItemTransformation(float minScale, float maxScale) {
        if (minScale > maxScale) {
            throw new IllegalArgumentException("minScale is greater than maxScale.");
        }
        if (maxScale < minScale) {
            throw new IllegalArgumentException("maxScale is less than minScale.");
        }
        mMinScale = minScale;
        mMaxScale = maxScale;
    }

    /**
     * The gap between centers divided by half the parent's width plus the child's width. Example:
     * parent 1000 wide, child 200 wide at x 700: centers 500 and 800, gap 300, divisor 700, result
     * about 0.43.
     */
    private float getDistanceFromCenter(RecyclerView parent, View child) {
        float parentCenter = parent.getMeasuredWidth() / 2.0f;
        float childWidth = child.getMeasuredWidth();
        float childCenter = child.getX() + childWidth/2.0f;

        float difference = Math.max(parentCenter, childCenter) - Math.min(parentCenter, childCenter);
        float maxDifference = parentCenter + childWidth;

        return difference / maxDifference;
    }

    public void onTransform(RecyclerView parent, View child, int selectedPosition) {
        float distance = getDistanceFromCenter(parent, child);
        // Linear from maxScale at distance 0 toward minScale at 1; with 0.5 and 1.0 the example
        // above gives 1 - 0.43 × 0.5 ≈ 0.79. Clamping covers distances beyond 1.
        float calculated = mMaxScale - (distance * (mMaxScale - mMinScale));

        if (calculated > mMaxScale) {
            calculated = mMaxScale;
        } else if (calculated < mMinScale) {
            calculated = mMinScale;
        }

        // The same value sets alpha and both scales.
        ViewCompat.setAlpha(child, calculated);
        ViewCompat.setScaleX(child, calculated);
        ViewCompat.setScaleY(child, calculated);
    }
}
