/*
 * Tints the selected ImageView with a SRC_ATOP filter of one color and gives every other ImageView
 * back the filter it had before. Those earlier filters are remembered per view in a map. Views
 * that are not ImageViews are left alone.
 */
package com.zenvira.library.views.carousel;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

public class ColorSelectedItemTransformation extends CarouselItemTransformation {

    private int mTintColor = 0;
    private ColorFilter mTintFilter;
    /**
     * Last non-tint filter seen on each view; a view that never had one maps to nothing, so
     * unselecting it clears its filter.
     */
    private Map<View, ColorFilter> mColorCache;

    public ColorSelectedItemTransformation(int tintColor) {
        mTintColor = tintColor;
        mTintFilter = new PorterDuffColorFilter(mTintColor, PorterDuff.Mode.SRC_ATOP);
        mColorCache = new HashMap<>();
    }

    public void onTransform(RecyclerView parent, View child, int selectedPosition) {
        if (child instanceof ImageView) {
            ImageView imageView = (ImageView)child;
            ColorFilter currentColorFilter = null;
            // ImageView.getColorFilter exists from Jelly Bean on; older versions read a filter
            // stored in the view tag instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                currentColorFilter = imageView.getColorFilter();
            } else {
                Object tag = imageView.getTag();
                if (tag != null && tag instanceof ColorFilter) {
                    currentColorFilter = (ColorFilter)tag;
                }
            }

            if (currentColorFilter != null && currentColorFilter != mTintFilter) {
                mColorCache.put(child, currentColorFilter);
            }

            // selectedPosition arrives already moved into this child's loop, so every copy of the
            // selected item matches.
            if (parent.getChildAdapterPosition(child) == selectedPosition) {
                imageView.setColorFilter(mTintFilter);
            } else {
                imageView.setColorFilter(mColorCache.get(child));
            }
        }
    }
}
