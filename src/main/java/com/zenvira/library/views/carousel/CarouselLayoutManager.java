/*
 * Extends LinearLayoutManager into a carousel that keeps one selected item, stored as a source
 * index: raw adapter positions are folded onto it with modulo, so all copies in a looping
 * CarouselAdapter map to the same selection. The selection moves on a single tap, which the
 * GestureDetector catches in onInterceptTouchEvent. It also moves when scrolling goes idle with
 * scroll selection on, where the snap helper's centered view wins, and on calls to
 * setSelectedPosition. These paths meet in updateSelectedAndNotifyIfNeeded, and a jump whose
 * target is not yet laid out is finished by onScrolled. Every layout pass and scroll step reruns
 * the registered CarouselItemTransformations on the visible children.
 */
package com.zenvira.library.views.carousel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.SnapHelper;

import com.zenvira.library.Log;

import java.util.ArrayList;

public class CarouselLayoutManager extends LinearLayoutManager implements RecyclerView.OnItemTouchListener {
    public static final String TAG = "CarouselLayoutManager";
    private CarouselAdapter mAdapter;
    private RecyclerView mAttachedView;
    private OnCarouselItemClickedListener mCarouselClickedListener;
    private OnCarouselLoadedListener mCarouselLoadedListener;
    private OnCarouselScrollListener mCarouselScrollListener;
    private OnCarouselItemSelectionChangedListener mCarouselSelectionListener;
    private GestureDetector mGestureDetector;
    private ArrayList<CarouselItemTransformation> mItemTransformations;
    private RecyclerView.OnScrollListener mScrollListener;
    private SnapHelper mSnapHelper;
    /**
     * Flips once a layout finds a child at the center; until then onLayoutChildren keeps
     * re-centering, and the loaded listener fires only at the flip.
     */
    private boolean mInitialLoadComplete = false;
    private boolean mTapSelectionEnabled = true;
    /**
     * Read when the RecyclerView attaches, to decide whether the snap helper is attached, and on
     * each selection, to choose pixel-distance scrolling over position scrolling.
     */
    private boolean mScrollSelectionEnabled = false;
    /**
     * Source index from 0 to the adapter's source item count minus one; -1 means nothing has been
     * selected.
     */
    private int mSelectedPosition = -1;
    /**
     * Raw adapter position a scroll-selection jump is heading for, or -1; onScrolled completes the
     * selection once this position has a view.
     */
    private int mTargetPosition = -1;
    private boolean mTargetAnimated = false;
    private boolean mEnabled = true;
    /**
     * Last state reported to the scroll listener; taps are ignored unless it is idle.
     */
    private int mScrollState = RecyclerView.SCROLL_STATE_IDLE;

    public CarouselLayoutManager(Context context) {
        super(context);
        initCommon(context);
    }

    public CarouselLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        initCommon(context);
    }

    public CarouselLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initCommon(context);
    }

    private void applyTransformations(View child) {
        if (mAttachedView == null) {
            return;
        }
        // Transformations run in the order they were added, so a later one can override what an
        // earlier one set on the same child. They compare adapter positions, so a looping
        // carousel's selection is given in the child's own loop.
        int position = mAttachedView.getChildAdapterPosition(child);
        // Example with 10 source items: a child at adapter position 57 with selection 3 gives 57 -
        // 7 + 3 = 53. With zero source items the fold returns the position unchanged, so selected
        // is just mSelectedPosition.
        int selected = position - getAdjustedAdapterPosition(position) + mSelectedPosition;
        for (int i=0;i< mItemTransformations.size();i++) {
            mItemTransformations.get(i).onTransform(mAttachedView, child, selected);
        }
    }

    private RecyclerView.OnScrollListener createScrollListener() {
        return new RecyclerView.OnScrollListener() {
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                mScrollState = newState;

                if (mScrollState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (isScrollSelectionEnabled()) {
                        int rawPosition = getRawCenterPosition();
                        // A center position that could not be found stays negative; mapping it
                        // with % could give 0, which would select the first item.
                        int position = rawPosition < 0 ? rawPosition : getAdjustedAdapterPosition(rawPosition);
                        if (position <= -1) {
                            Log.e(TAG, "Scroll handler failed to locate the correct adapter position: " + position);
                            return;
                        }

                        updateSelectedAndNotifyIfNeeded(position, true);
                    }
                    // Reapplies transformations at the resting positions, whether or not scroll
                    // selection is on.
                    updateViews();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (mCarouselScrollListener != null) {
                    mCarouselScrollListener.onCarouselScrolled(CarouselLayoutManager.this, dx, dy);
                }

                // A pending jump from setSelectedPosition: once the target has a view, the target
                // is cleared before selecting so later scroll callbacks don't select it again.
                if (mTargetPosition != -1) {
                    View view = findViewByPosition(mTargetPosition);
                    if (view != null) {
                        mTargetPosition = -1;
                        setSelectedChildView(view, mTargetAnimated, true);
                        mTargetAnimated = false;
                    }
                }
            }
        };
    }

    /**
     * Folds a raw adapter position onto a source index, e.g. 57 becomes 7 with 10 source items.
     * Needs mAdapter to be set.
     */
    private int getAdjustedAdapterPosition(int adapterPosition) {
        if (mAdapter.getSourceItemCount() == 0) {
            return adapterPosition;
        }

        return adapterPosition % mAdapter.getSourceItemCount();
    }

    private View getCenterChildView() {
        // The snap helper's view is used only with scroll selection on, the same condition under
        // which onAttachedToWindow attached it.
        if (mSnapHelper != null && isScrollSelectionEnabled()) {
            View match = mSnapHelper.findSnapView(this);
            if (match != null) {
                return match;
            }
        }

        // Falls back to the child under the midpoint of the attached view when there is no snap
        // match or scroll selection is off. findChildViewUnder takes the view's own coordinates.
        if (mAttachedView != null) {
            float width = mAttachedView.getMeasuredWidth();
            float height = mAttachedView.getMeasuredHeight();

            return mAttachedView.findChildViewUnder(width / 2.0f, height / 2.0f);
        }

        return null;
    }

    /**
     * Pixel distance along x from the child to its snap point, from the first element of the snap
     * helper's result; Integer.MIN_VALUE when there is no child or no result.
     */
    private int getChildDistanceFromCenter(View child) {
        if (child != null) {
            int[] output = mSnapHelper.calculateDistanceToFinalSnap(this, child);
            if (output != null && output.length > 0) {
                return output[0];
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Raw adapter position of the centered child, or Integer.MIN_VALUE when none is found or
     * nothing is attached; callers test for it before folding.
     */
    private int getRawCenterPosition() {
        View view = getCenterChildView();
        if (view != null && mAttachedView != null) {
            return mAttachedView.getChildAdapterPosition(view);
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Chooses between the direct offset and the offset one source length around the other way; a
     * tie picks the second. With 10 source items, start 2 and target 8, the options are 6 and -4,
     * so it returns -4; from 8 to 2 the options are -6 and 4, so it returns 4.
     */
    private int getShortestOffset(int start, int target) {
        int option1 = (target - start);
        int option2 = option1 > 0 ? option1 - mAdapter.getSourceItemCount() : option1 + mAdapter.getSourceItemCount();

        if (Math.abs(option1) >= Math.abs(option2)) {
            return option2;
        }

        return option1;
    }

    /**
     * Ignored while detached, disabled or scrolling. The click listener gets the source index and
     * can return true to keep the selection where it is; otherwise the tapped view is scrolled to
     * with animation and listeners are notified.
     */
    private void handleClickedItem(MotionEvent args) {
        if (mAttachedView == null) {
            return;
        }

        if (!isEnabled()) {
            return;
        }

        if (mScrollState != RecyclerView.SCROLL_STATE_IDLE) {
            return;
        }

        float x = args.getX();
        float y = args.getY();
        View view = mAttachedView.findChildViewUnder(x, y);
        if (view != null) {
            boolean handled = false;
            if (mCarouselClickedListener != null) {
                int position = getAdjustedAdapterPosition(mAttachedView.getChildAdapterPosition(view));
                handled = mCarouselClickedListener.onCarouselItemClicked(this, position);
            }
            if (!handled) {
                setSelectedChildView(view, true, true);
            }
        }
    }

    private void initCommon(Context context) {
        mInitialLoadComplete = false;
        mSnapHelper = new LinearSnapHelper();
        mScrollListener = createScrollListener();
        mItemTransformations = new ArrayList<>();
        // Single taps are consumed only when tap selection is on; flings return false so the
        // RecyclerView keeps handling them.
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (isTapSelectionEnabled()) {
                    handleClickedItem(e);
                    return true;
                }

                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });
    }

    /**
     * True when children exist yet none lies at the center (the snap view, or the child under the
     * midpoint).
     */
    private boolean needsInitialCentering() {
        if (getCenterChildView() == null) {
            if (mAttachedView != null && mAttachedView.getChildCount() > 0) {
                return true;
            }
        }
        return false;
    }

    private void notifySelectionChanged() {
        if (mCarouselSelectionListener != null) {
            mCarouselSelectionListener.onCarouselItemSelectionChanged(this, mSelectedPosition);
        }
    }

    public boolean isScrolling() {
        return mScrollState != RecyclerView.SCROLL_STATE_IDLE;
    }

    /**
     * The work is posted to run after the current layout or touch pass; mAttachedView is read
     * again inside because the view may detach before the runnable runs.
     */
    private void setSelectedChildView(View child, boolean scroll, boolean notify) {
        if (mAttachedView == null || child == null) {
            return;
        }

        mAttachedView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    RecyclerView recyclerView = mAttachedView;
                    if (recyclerView == null) {
                        return;
                    }

                    int adapterPosition = recyclerView.getChildAdapterPosition(child);
                    int distance = getChildDistanceFromCenter(child);

                    // With scroll selection on, the snap helper's pixel distance moves the child
                    // onto the snap point; otherwise the layout manager scrolls by adapter
                    // position.
                    if (scroll) {
                        if (isScrollSelectionEnabled()) {
                            recyclerView.smoothScrollBy(distance, 0);
                        } else {
                            RecyclerView.State snapper = new RecyclerView.State();
                            smoothScrollToPosition(recyclerView, snapper, adapterPosition);
                        }
                    } else if (isScrollSelectionEnabled()) {
                        recyclerView.scrollBy(distance, 0);
                    } else {
                        scrollToPosition(adapterPosition);
                    }

                    // The raw position is folded before storing, so a looping carousel reports a
                    // source index.
                    int actualPosition = getAdjustedAdapterPosition(adapterPosition);
                    updateSelectedAndNotifyIfNeeded(actualPosition, notify);

                    // The layout request leads to onLayoutChildren, which reapplies the
                    // transformations for the new selection.
                    requestLayout();
                } catch (Exception e) {
                    Log.e(TAG, "Failed to set selected child view: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Ignores positions outside 0 to source count minus one, and unchanged ones, so listeners hear
     * only real changes; notify false updates silently.
     */
    private void updateSelectedAndNotifyIfNeeded(int position, boolean notify) {
        if (position >= 0 && position < mAdapter.getSourceItemCount()) {
            if (position != getSelectedPosition()) {
                mSelectedPosition = position;
                if (notify) {
                    notifySelectionChanged();
                }
            }
        }
    }

    private void updateViews() {
        if (mAttachedView == null) {
            return;
        }
        // getChildCount is the layout manager's count of attached children, so only laid-out views
        // are transformed.
        for (int i=0;i< getChildCount();i++) {
            View child = getChildAt(i);
            applyTransformations(child);
        }
    }

    /**
     * Each change to the transformation list requests a layout so onLayoutChildren reapplies the
     * list to the visible children.
     */
    public void addCarouselItemTransformation(CarouselItemTransformation transformation) {
        mItemTransformations.add(transformation);
        requestLayout();
    }

    @Override
    public boolean canScrollHorizontally() {
        // While disabled, neither direction reports as scrollable, so the RecyclerView won't
        // scroll on touch.
        if (!isEnabled()) {
            return false;
        }
        return super.canScrollHorizontally();
    }

    @Override
    public boolean canScrollVertically() {
        if (!isEnabled()) {
            return false;
        }
        return super.canScrollVertically();
    }

    public void clearCarouselItemTransformations() {
        mItemTransformations.clear();
        requestLayout();
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public boolean isScrollSelectionEnabled() {
        return mScrollSelectionEnabled;
    }

    public boolean isTapSelectionEnabled() {
        return mTapSelectionEnabled;
    }

    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        mAttachedView = view;
        if (mAttachedView != null) {
            // The adapter is handed over here and isLooping is read from it, so setCarouselAdapter
            // must run before the RecyclerView attaches.
            view.setAdapter(mAdapter);

            if (mAdapter.isLooping()) {
                // A looping adapter starts at the middle of its item count, leaving about half the
                // items on each side; 1000 items start at 500.
                mAttachedView.scrollToPosition(mAdapter.getItemCount() / 2);
            }

            if (isScrollSelectionEnabled()) {
                // The snap helper is attached only if scroll selection is on at this moment;
                // turning it on later does not attach it.
                mSnapHelper.attachToRecyclerView(mAttachedView);
            }

            mAttachedView.addOnScrollListener(mScrollListener);
            mAttachedView.addOnItemTouchListener(this);
        }
    }

    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Undoes what onAttachedToWindow registered and drops the adapter; posted selection
        // runnables then find mAttachedView null and stop.
        if (mAttachedView != null) {
            mAttachedView.removeOnScrollListener(mScrollListener);
            mAttachedView.removeOnItemTouchListener(this);
            mAttachedView.setAdapter(null);
            mAttachedView = null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (mGestureDetector != null) {
            // Returning true on a tap claims the gesture for this listener, whose onTouchEvent is
            // empty, so the RecyclerView does not also handle it.
            return mGestureDetector.onTouchEvent(e);
        }
        return false;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);

        if (mAttachedView == null) {
            return;
        }

        // Transformations run after every layout pass, before initial centering is checked.
        updateViews();

        // Each layout before a child is centered selects the middle child (index 2 of 5) without
        // animation or notification. That posts a layout request, so the loop repeats until a
        // centered child is found. With no children the load counts as complete at once.
        if (!mInitialLoadComplete) {
            if (needsInitialCentering()) {
                // Select the middle child until a child sits at the center.
                int count = mAttachedView.getChildCount();
                int centerIndex = count / 2;
                setSelectedChildView(mAttachedView.getChildAt(centerIndex), false, false);
            } else {
                mInitialLoadComplete = true;
                if (mCarouselLoadedListener != null) {
                    mCarouselLoadedListener.onCarouselLoaded(this);
                }
            }
        }
    }

    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    public void removeCarouselItemTransformation(CarouselItemTransformation transformation) {
        mItemTransformations.remove(transformation);
        requestLayout();
    }

    /**
     * Transformations are applied before the scroll offset is added; the idle-state handler
     * reapplies them once scrolling stops.
     */
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        updateViews();
        return super.scrollHorizontallyBy(dx, recycler, state);
    }

    /**
     * Scrolls by the first fully visible item's center minus the RecyclerView's own x in its
     * parent: a child at x 40 and 100 wide, with the RecyclerView at x 0, scrolls 90 pixels. Does
     * nothing when no item is fully visible.
     */
    public void scrollToStartingOffset() {
        if (mAttachedView == null) {
            return;
        }

        int position = findFirstCompletelyVisibleItemPosition();
        if (position == -1) {
            return;
        }

        View visibleChild = findViewByPosition(position);
        if (visibleChild != null) {
            float childCenterOffset = visibleChild.getX() + visibleChild.getWidth() / 2.0f;
            float scrollOffset = mAttachedView.getX();
            int difference = Math.round(childCenterOffset - scrollOffset);
            mAttachedView.smoothScrollBy(difference, 0);
        }
    }

    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        updateViews();
        return super.scrollVerticallyBy(dy, recycler, state);
    }

    /**
     * Must be set before attaching and before any selection, as onAttachedToWindow and the
     * position folding read it.
     */
    public void setCarouselAdapter(CarouselAdapter adapter) {
        mAdapter = adapter;
        if (mAttachedView != null) {
            mAttachedView.setAdapter(adapter);
        }

    }

    public void setEnabled(boolean enable) {
        mEnabled = enable;
    }

    public void setOnCarouselItemClickedListener(OnCarouselItemClickedListener listener) {
        mCarouselClickedListener = listener;
    }

    public void setOnCarouselItemSelectionChangedListener(OnCarouselItemSelectionChangedListener listener) {
        mCarouselSelectionListener = listener;
    }

    public void setOnCarouselLoadedListener(OnCarouselLoadedListener listener) {
        mCarouselLoadedListener = listener;
    }

    public void setOnCarouselScrollListener(OnCarouselScrollListener listener) {
        mCarouselScrollListener = listener;
    }

    /**
     * Affects selection at once, but the snap helper is attached only in onAttachedToWindow.
     */
    public void setScrollSelectionEnabled(boolean scrollSelectionEnabled) {
        mScrollSelectionEnabled = scrollSelectionEnabled;
    }

    public void setSelectedPosition(int position, boolean animate) {
        setSelectedPosition(position, animate, true);
    }

    public void setTapSelectionEnabled(boolean tapSelectionEnabled) {
        mTapSelectionEnabled = tapSelectionEnabled;
    }

    /**
     * With scroll selection on, position is a source index moved to the loop nearest the current
     * center: with 10 source items, a center at raw 503 (source 3) and target 8 give offsets 5 and
     * -5; the tie picks -5, so the target is raw 498. Without scroll selection, position is used
     * as a raw adapter position.
     */
    public void setSelectedPosition(int position, boolean animate, boolean notify) {
        if (mAttachedView == null) {
            return;
        }

        if (!isEnabled()) {
            return;
        }

        if (isScrollSelectionEnabled()) {
            int current = getRawCenterPosition();
            if (current == Integer.MIN_VALUE) {
                return;
            }

            int adjusted = getAdjustedAdapterPosition(current);
            int offset = getShortestOffset(adjusted, position);

            position = current + offset;
            // Remembered so onScrolled can select the target once its view appears during the
            // scroll.
            mTargetPosition = position;
            mTargetAnimated = animate;
        }

        View view = findViewByPosition(position);
        if (view != null) {
            setSelectedChildView(view, animate, notify);
        } else {
            // No view yet: scroll toward the position and record the selection right away by its
            // folded index.
            if (animate) {
                RecyclerView.State snapper = new RecyclerView.State();
                smoothScrollToPosition(mAttachedView, snapper, position);
            } else {
                scrollToPosition(position);
            }

            updateSelectedAndNotifyIfNeeded(getAdjustedAdapterPosition(position), true);
        }
    }

    public interface OnCarouselLoadedListener {
        void onCarouselLoaded(CarouselLayoutManager manager);
    }

    public interface OnCarouselScrollListener {
        void onCarouselScrolled(CarouselLayoutManager manager, int dx, int dy);
    }

    /**
     * Returning true marks the tap as handled and leaves the selection where it is.
     */
    public interface OnCarouselItemClickedListener {
        boolean onCarouselItemClicked(CarouselLayoutManager manager, int position);
    }

    public interface OnCarouselItemSelectionChangedListener {
        void onCarouselItemSelectionChanged(CarouselLayoutManager manager, int position);
    }
}
