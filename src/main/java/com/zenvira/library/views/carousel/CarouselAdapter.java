/*
 * Lets a RecyclerView carousel either show its items once or loop through them endlessly, by
 * reporting a huge count that item code maps back with position % getSourceItemCount().
 */
package com.zenvira.library.views.carousel;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A carousel's adapter. A looping carousel reports a very large item count and position % the
 * source item count is the item shown; otherwise the two counts are equal.
 */
public abstract class CarouselAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    /**
     * For example, with 5 real items, position 12 shows item 12 % 5 = 2.
     */
    private static final int LOOPING_ITEM_COUNT = Integer.MAX_VALUE / 2;

    private final boolean mLooping;

    protected CarouselAdapter(boolean looping) {
        mLooping = looping;
    }

    /** The number of real items. */
    public abstract int getSourceItemCount();

    public boolean isLooping() {
        return mLooping;
    }

    @Override
    public int getItemCount() {
        int count = getSourceItemCount();
        // An empty source reports 0 even when looping, so the modulo mapping is never reached with
        // a zero divisor.
        return mLooping && count > 0 ? LOOPING_ITEM_COUNT : count;
    }
}
