package com.solderex.base;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solderex.R;
import com.solderex.adapters.BaseEntityAdapter;
import com.solderex.callbacks.OnIndexSelectedListener;
import com.solderex.database.DatabaseHelper;
import com.solderex.database.DatabaseManager;
import com.solderex.entities.Entity;
import com.solderex.rest.utils.ListResponse;
import com.solderex.rest.utils.SuccessfulCallback;
import com.solderex.ui.views.PortionRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;

/**
 * Paged list. It first shows the items kept locally (loadCachedItems, for a list that has a local
 * copy), then the pages of createRequest from the server; the list view asks for the next page when
 * its end comes into view. A list with a local copy stores the pages it gets in the database, and
 * shows page 1 from there, so changes not yet sent stay visible.
 * <p>
 * A list that is a page of a ViewPager (isPaged) loads only when asked (loader.reload()), usually
 * from onPageSelected; any other list loads as soon as its view is created.
 */
public abstract class BaseListFragment<T extends Entity> extends BackHandlingFragment {

    /**
     * The list view; it also keeps the page being loaded, which createRequest reads with getPage().
     */
    protected PortionRecyclerView pagination;
    protected BaseEntityAdapter<T, ?> adapter;
    /**
     * Shows the empty state, or the error of a failed load while the list is empty.
     */
    protected TextView emptyText;
    /**
     * Final and made with the fragment, so the list view and callers share one loader.
     */
    protected final Loader loader = new Loader();

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The add controls shown with the empty state; a subclass without them disables this view.
     */
    private View addView;
    private View loadMoreButton;
    private Call<ListResponse<T>> call;
    /**
     * Set when loadCachedItems gave a list: the server's pages are then stored locally as well.
     */
    private boolean cached;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pagination = (PortionRecyclerView) view.findViewById(R.id.recycler_view);
        pagination.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = createAdapter();
        pagination.setAdapter(adapter);
        // The list view calls the loader's onIndexSelected with the next page number.
        pagination.setLoader(loader);
        emptyText = (TextView) view.findViewById(R.id.empty_text);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        // A layout from an overriding getLayoutResId may lack this view. Every use checks for
        // null.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A pull asks only for page 1 from the server, without showing loadCachedItems
                    // first as reload does. cached keeps its last value.
                    refresh(1);
                }
            });
        }

        // A subclass turns the load-more control off by disabling it; the list then asks for no
        // page after the first.
        loadMoreButton = view.findViewById(R.id.load_more_button);
        if (loadMoreButton != null) {
            loadMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks for the page after the one pagination holds. After a failed page that
                    // is the failed page again.
                    loader.onIndexSelected(pagination.getPage() + 1);
                }
            });
        }

        View.OnClickListener addListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreateForm();
            }
        };
        addView = view.findViewById(R.id.layout_add_entity);
        if (addView != null) {
            addView.setOnClickListener(addListener);
        }
        View emptyAddButton = view.findViewById(R.id.empty_add_button);
        if (emptyAddButton != null) {
            emptyAddButton.setOnClickListener(addListener);
        }

        initViews(view);
        // A ViewPager page waits for loader.reload(), so pages not on screen do not load.
        if (!isPaged()) {
            loader.reload();
        }
    }

    @Override
    public void onDestroyView() {
        if (call != null) {
            // Cancelled so no answer fills views that are gone. The callbacks drop it too, because
            // call no longer matches.
            call.cancel();
            call = null;
        }
        super.onDestroyView();
    }

    /**
     * Loads one page from the server: page 1 replaces the list, a later page is added at its end.
     */
    public void refresh(final int page) {
        // Before onViewCreated or after onDestroyView there are no views to fill.
        if (getView() == null) {
            return;
        }
        // Only one request runs at a time. The earlier one is cancelled and its late answer is
        // dropped below.
        if (call != null) {
            call.cancel();
        }
        // The total is unknown until the page arrives, so no further page is asked for meanwhile.
        pagination.setPagination(-1, page, 0);
        setLoadMoreVisible(false);
        // Page 1 shows the pull spinner. A later page shows the adapter's footer.
        if (page == 1) {
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(true);
            }
        } else {
            adapter.setFooterVisible(true);
        }

        // createRequest reads the page just set on pagination.
        final Call<ListResponse<T>> request = createRequest();
        // Stored before enqueue so each callback can tell whether it still belongs to the current
        // request.
        call = request;
        request.enqueue(new SuccessfulCallback<ListResponse<T>>(pagination) {
            @Override
            protected void onSuccess(ListResponse<T> data) {
                // Answers to a cancelled or replaced request are dropped.
                if (call != request) return;
                call = null;
                onPageLoaded(page, data);
            }

            @Override
            protected void onConnectionFailed() {
                if (call != request) return;
                call = null;
                onPageFailed(page, R.string.error_no_network);
            }

            @Override
            protected void onFailed(int statusCode, String error) {
                if (call != request) return;
                call = null;
                // Every status the server answers with shows getErrorTextResId. The error text
                // from the server is not shown.
                onPageFailed(page, getErrorTextResId());
            }
        });
    }

    /**
     * Called by the host when a page of its ViewPager is selected; shows this list's title in the
     * activity.
     */
    public void onPageSelected(int position) {
        // getActivity() is null while the fragment is not added.
        if (isAdded() && getTitleResId() != 0) {
            getActivity().setTitle(getTitleResId());
        }
    }

    /**
     * Sets up the subclass's own views; called from onViewCreated before the first load.
     */
    protected void initViews(View view) {

    }

    protected abstract BaseEntityAdapter<T, ?> createAdapter();

    /**
     * The request for the page pagination.getPage().
     */
    protected abstract Call<ListResponse<T>> createRequest();

    /**
     * The items' class, under which a list with a local copy stores them.
     */
    protected abstract Class<T> getItemClass();

    /**
     * Whether the list is a page of a ViewPager and loads only when asked.
     */
    protected boolean isPaged() {
        return false;
    }

    /**
     * The title shown when the list's page is selected; 0 for none.
     */
    protected int getTitleResId() {
        return 0;
    }

    /**
     * The items kept locally, or null when the list has no local copy.
     */
    protected List<T> loadCachedItems() {
        return null;
    }

    /**
     * Opens the form for a new item; called by the add controls.
     */
    protected void showCreateForm() {

    }

    /**
     * Adds loaded items (from the local copy or the server) to the list and shows the empty state
     * when it has none.
     */
    protected void onDataLoaded(List<T> items) {
        // Items are appended. For page 1 the caller clears the adapter first.
        adapter.addItems(items);
        if (adapter.getItemCount() == 0) {
            showEmptyState();
        } else {
            emptyText.setVisibility(View.GONE);
            setAddVisible(false);
        }
    }

    /**
     * Called with each page from the server before its items are shown.
     */
    protected void onResponse(ListResponse<T> response) {

    }

    /**
     * Called when a page load has finished, whether it succeeded or not.
     */
    protected void onLoadComplete() {

    }

    protected void showEmptyState() {
        emptyText.setText(R.string.lbl_empty_list);
        emptyText.setVisibility(View.VISIBLE);
        setAddVisible(true);
    }

    /**
     * The text shown when a load fails with the server reached.
     */
    protected int getErrorTextResId() {
        return R.string.error_connection_failed;
    }

    private void onPageLoaded(int page, ListResponse<T> data) {
        stopLoading();
        List<T> items = new ArrayList<>();
        boolean morePages = false;
        if (data != null) {
            // Paging data is used only when all three values are present and the load-more control
            // is on. Otherwise pagination keeps the unknown total set in refresh, and morePages
            // stays false.
            if (data.total != null && data.page != null && data.pageSize != null && isPagingEnabled()) {
                pagination.setPagination(data.total, data.page, data.pageSize);
                // For example, with total 45, page 2 and pageSize 20, 45 > 40, so a page 3 exists.
                // With total 40 there is none.
                morePages = data.total > data.page * data.pageSize;
            }
            // onResponse sees the page even when it has no items.
            onResponse(data);
            if (data.data != null) {
                items.addAll(Arrays.asList(data.data));
            }
        }
        if (cached) {
            // Stored before it is shown, so page 1 can be read back from the database along with
            // rows changed locally.
            saveItems(page, items);
            if (page == 1) {
                // Page 1 shows the whole local copy, including rows with changes not yet sent, in
                // place of the server's page.
                items = loadCachedItems();
            }
        }
        if (page == 1) {
            // Cleared only here, so a failed page-1 load keeps what was already shown.
            adapter.clear();
        }
        onDataLoaded(items);
        setLoadMoreVisible(morePages);
        onLoadComplete();
    }

    private void onPageFailed(int page, int messageId) {
        stopLoading();
        // Page 1 has nothing to step back to. A pull or reload asks for it again.
        if (page > 1) {
            // Back to the last loaded page, so the load-more control asks for this page again.
            pagination.setPagination(-1, page - 1, 0);
            setLoadMoreVisible(true);
        }
        // The error text appears only when the list is empty. Items already shown stay in place.
        if (adapter.getItemCount() == 0) {
            emptyText.setText(messageId);
            emptyText.setVisibility(View.VISIBLE);
        }
        onLoadComplete();
    }

    /**
     * Page 1 replaces the stored rows that have no local change; rows with a change not yet sent
     * keep their local state.
     */
    private void saveItems(int page, List<T> items) {
        DatabaseHelper helper = DatabaseManager.getHelper();
        Class<T> itemClass = getItemClass();
        if (page == 1) {
            // Only for page 1, so later pages add to what page 1 stored instead of deleting it.
            helper.deleteUnchanged(itemClass);
        }
        // Read once per page. A server item with the id of a locally changed row is not saved over
        // that row.
        List<T> changed = helper.getChanged(itemClass);
        for (T item : items) {
            if (!containsId(changed, item.getId())) {
                helper.save(item, itemClass);
            }
        }
    }

    private static boolean containsId(List<? extends Entity> entities, Long id) {
        for (Entity entity : entities) {
            // A changed row without an id matches no server item.
            if (entity.getId() != null && entity.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    private void stopLoading() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        if (adapter.isFooterVisible()) {
            adapter.setFooterVisible(false);
        }
    }

    private boolean isPagingEnabled() {
        // A layout with no load-more control counts as paging on. A disabled control turns paging
        // off.
        return loadMoreButton == null || loadMoreButton.isEnabled();
    }

    private void setAddVisible(boolean visible) {
        // A disabled view is never shown or hidden here, so the subclass keeps control of it.
        if (addView != null && addView.isEnabled()) {
            addView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void setLoadMoreVisible(boolean visible) {
        if (loadMoreButton != null && loadMoreButton.isEnabled()) {
            loadMoreButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Loads pages for the list view, which asks for the next page near the list's end.
     */
    protected class Loader implements OnIndexSelectedListener {

        @Override
        public void onIndexSelected(int index) {
            // The list view's index is the page number to load.
            refresh(index);
        }

        /**
         * Shows the local copy, when the list has one, then loads page 1 from the server.
         */
        public void reload() {
            if (getView() == null) {
                return;
            }
            List<T> cachedItems = loadCachedItems();
            // Recomputed on every reload, so whether pages are stored follows the latest
            // loadCachedItems.
            cached = cachedItems != null;
            if (cached) {
                // The local copy appears at once, before the server answers.
                adapter.clear();
                onDataLoaded(cachedItems);
            }
            refresh(1);
        }
    }
}
