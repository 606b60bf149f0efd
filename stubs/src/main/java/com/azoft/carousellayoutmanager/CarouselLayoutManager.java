/*
 * Stand-in for com.azoft.carousellayoutmanager.CarouselLayoutManager (CarouselLayoutManager
 * 1.2.x), which the build cannot fetch. A small carousel: items stand in one row,
 * one item width apart, the current item centred and maxVisibleItems items shown on each side.
 * It scrolls by hand, by scrollToPosition and by smoothScrollToPosition, and tells listeners
 * whenever another item comes to the centre.
 */
package com.azoft.carousellayoutmanager;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class CarouselLayoutManager extends RecyclerView.LayoutManager {
    /**
     * Only HORIZONTAL exists and the constructor ignores its argument; the library also lays items
     * out vertically for VERTICAL.
     */
    public static final int HORIZONTAL = 0;

    /**
     * Receives the item that is now in the centre.
     */
    public interface OnCenterItemSelectionListener {
        void onCenterItemChanged(int adapterPosition);
    }

    /**
     * Transforms each child after layout, by its distance from the centre.
     */
    public interface PostLayoutListener {
        /**
         * @param itemPositionToCenterDiff distance from the centre in items; negative before it
         */
        void transformChild(View child, float itemPositionToCenterDiff);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnCenterItemSelectionListener> selectionListeners = new ArrayList<>();
    private PostLayoutListener postLayoutListener;
    private int maxVisibleItems = 2;

    /** Scroll position in items: the adapter position at the centre, with fractions between. */
    private float scrollPosition;
    /** Width of one item, from the last layout. */
    private int itemSize;
    private int centerItemPosition = RecyclerView.NO_POSITION;

    /**
     * Only HORIZONTAL, the one orientation the app asks for, is laid out.
     */
    public CarouselLayoutManager(int orientation) {
    }

    public void setPostLayoutListener(PostLayoutListener postLayoutListener) {
        this.postLayoutListener = postLayoutListener;
        requestLayout();
    }

    /**
     * How many items are laid out on each side of the centre one.
     */
    public void setMaxVisibleItems(int maxVisibleItems) {
        this.maxVisibleItems = maxVisibleItems;
        requestLayout();
    }

    public void addOnItemSelectionListener(OnCenterItemSelectionListener listener) {
        selectionListeners.add(listener);
    }

    /**
     * Pixels to scroll so that the nearest item stands exactly in the centre.
     */
    public int getOffsetCenterView() {
        return Math.round((Math.round(scrollPosition) - scrollPosition) * itemSize);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        fill(recycler, state);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dx, recycler, state);
    }

    @Override
    public void scrollToPosition(int position) {
        scrollPosition = position;
        requestLayout();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        recyclerView.smoothScrollBy(Math.round((position - scrollPosition) * itemSize), 0);
    }

    private int scrollBy(int delta, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0 || itemSize == 0 || delta == 0)
            return 0;

        float wanted = scrollPosition + (float) delta / itemSize;
        float target = Math.max(0, Math.min(state.getItemCount() - 1, wanted));
        // Only a scroll that hits either end is cut short.
        int consumed = target == wanted ? delta : Math.round((target - scrollPosition) * itemSize);
        scrollPosition = target;
        fill(recycler, state);
        return consumed;
    }

    /**
     * Lays out the centre item and its neighbours for the current scroll position.
     */
    private void fill(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);

        int count = state.getItemCount();
        if (count == 0) {
            recycleScrap(recycler);
            centerItemPosition = RecyclerView.NO_POSITION;
            return;
        }

        scrollPosition = Math.max(0, Math.min(count - 1, scrollPosition));
        int center = Math.round(scrollPosition);
        int first = Math.max(0, center - maxVisibleItems);
        int last = Math.min(count - 1, center + maxVisibleItems);

        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

        for (int position = first; position <= last; position++) {
            View child = recycler.getViewForPosition(position);
            addView(child);
            measureChildWithMargins(child, 0, 0);

            int width = getDecoratedMeasuredWidth(child);
            int height = getDecoratedMeasuredHeight(child);
            itemSize = width;

            float diff = position - scrollPosition;
            int left = Math.round(centerX - width / 2f + diff * width);
            int top = Math.round(centerY - height / 2f);
            layoutDecoratedWithMargins(child, left, top, left + width, top + height);

            if (postLayoutListener != null)
                postLayoutListener.transformChild(child, diff);
        }

        recycleScrap(recycler);
        selectCenterItem(center);
    }

    private void recycleScrap(RecyclerView.Recycler recycler) {
        List<RecyclerView.ViewHolder> scrap = new ArrayList<>(recycler.getScrapList());
        for (RecyclerView.ViewHolder holder : scrap)
            recycler.recycleView(holder.itemView);
    }

    /**
     * Listeners hear of the change after the layout pass, on the main looper.
     */
    private void selectCenterItem(final int position) {
        if (position == centerItemPosition)
            return;

        centerItemPosition = position;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OnCenterItemSelectionListener listener : new ArrayList<>(selectionListeners))
                    listener.onCenterItemChanged(position);
            }
        });
    }
}
