/*
 * Stand-in for com.azoft.carousellayoutmanager.CenterScrollListener (CarouselLayoutManager
 * 1.2.x): when scrolling stops, the nearest item is scrolled into the centre.
 */
package com.azoft.carousellayoutmanager;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Once scrolling goes idle, smooth-scrolls a carousel list by the offset that centres its nearest
 * item.
 */
public class CenterScrollListener extends RecyclerView.OnScrollListener {

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);

        if (newState != RecyclerView.SCROLL_STATE_IDLE || !(recyclerView.getLayoutManager() instanceof CarouselLayoutManager))
            return;

        CarouselLayoutManager layoutManager = (CarouselLayoutManager) recyclerView.getLayoutManager();
        int offset = layoutManager.getOffsetCenterView();
        if (offset != 0)
            recyclerView.smoothScrollBy(offset, 0);
    }
}
