/*
 * Base class for per-child visual effects in a carousel. A subclass receives the RecyclerView, the
 * child view and the selected adapter position.
 */
package com.zenvira.library.views.carousel;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Changes how a carousel child looks as it moves or as the selection changes.
 */
public abstract class CarouselItemTransformation {
    public abstract void onTransform(RecyclerView parent, View child, int selectedPosition);
}
