/*
 * Extends a RecyclerView so it asks for further pages of data as the user scrolls near the end.
 * The owner records totals with setPagination and supplies a loader callback. When a
 * BaseEntityAdapter is set, a scroll listener compares the last visible position with the item
 * count and the pagination numbers. It then posts a page-number increment and passes the new page
 * to the loader. reset restores the initial "unknown total" state.
 */
package com.solderex.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solderex.adapters.BaseEntityAdapter;
import com.solderex.callbacks.OnIndexSelectedListener;
import com.solderex.entities.IdEntity;

public class PortionRecyclerView<T extends IdEntity> extends RecyclerView {

    private BaseEntityAdapter<T, ?> adapter;
    /**
     * Total is -1 until setPagination supplies it. Because -1 never exceeds currentPage *
     * pageSize, no load is requested while the total is unknown.
     */
    private int totalItems = -1;
    private int currentPage = 1;
    private int pageSize = 0;
    private OnIndexSelectedListener loader;

    public PortionRecyclerView(Context context) {
        super(context);
        init(context);
    }

    public PortionRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PortionRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {

    }

    public void setPagination(int totalItems, int page, int pageSize) {
        this.totalItems = totalItems;
        this.currentPage = page;
        this.pageSize = pageSize;
    }

    public int getPage() {
        return currentPage;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The scroll listener is attached only for a BaseEntityAdapter, because onScrolled calls
        // adapter.isFooterVisible.
        if (adapter instanceof BaseEntityAdapter) {
            this.adapter = (BaseEntityAdapter<T, ?>) adapter;
            addOnScrollListener(scrollListener);
        } else {
            removeOnScrollListener(scrollListener);
        }

        super.setAdapter(adapter);
    }

    public void setLoader(OnIndexSelectedListener loader) {
        this.loader = loader;
    }

    private RecyclerView.OnScrollListener scrollListener = new OnScrollListener() {

        int itemCount, lastVisibleItem;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Requires a LinearLayoutManager; any other layout manager makes this cast throw.
            LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();

            itemCount = layoutManager.getItemCount();
            lastVisibleItem = layoutManager.findLastVisibleItemPosition();

            // Request the next page once more items are available than already loaded
            if (!adapter.isFooterVisible() && itemCount <= lastVisibleItem + 2 && totalItems > currentPage * pageSize) {
                // The increment and the loader call are posted, so they run after the scroll
                // callback returns. Example: with 45 total items, page 2 and page size 20, 45 > 40
                // holds, so the page becomes 3 and loader receives 3.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        currentPage++;
                        if (loader != null) {
                            loader.onIndexSelected(currentPage);
                        }
                    }
                });
            }
        }
    };

    public void reset() {
        setPagination(-1, 1, 0);
    }
}
