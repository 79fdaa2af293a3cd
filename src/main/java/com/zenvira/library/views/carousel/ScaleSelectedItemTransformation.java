/*
 * Gives the selected child one value for alpha and both scales and resets every other child to 1,
 * so the previous selection returns to normal on the next pass.
 */
package com.zenvira.library.views.carousel;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.ViewCompat;

public class ScaleSelectedItemTransformation extends CarouselItemTransformation {
    public static final String TAG = "ScaleSelectedItemTransformation";

    private float mSelectedScale = 1.0f;

    public ScaleSelectedItemTransformation(float selectedScale) {
        mSelectedScale = selectedScale;
    }

    public void onTransform(RecyclerView parent, View child, int selectedPosition) {
        // selectedPosition is already in this child's loop, so each copy of the selected item
        // matches.
        int childPosition = parent.getChildAdapterPosition(child);

        float scale = 1.0f;
        if (selectedPosition == childPosition) {
            scale = mSelectedScale;
        }

        ViewCompat.setAlpha(child, scale);
        ViewCompat.setScaleX(child, scale);
        ViewCompat.setScaleY(child, scale);
    }
}
