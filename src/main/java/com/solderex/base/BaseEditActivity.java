package com.solderex.base;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.solderex.R;

/**
 * Base of the entity editing screens: a title from getTitleResId, a save action in the options
 * menu, and hooks for when the network comes and goes.
 */
public abstract class BaseEditActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getTitleResId());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // R.id.action_save is the id that onOptionsItemSelected matches below.
        menu.add(Menu.NONE, R.id.action_save, Menu.NONE, R.string.lbl_save)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            saveTask();
            return true;
        }
        // Other items, such as the up button, go to BaseActivity.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onConnected() {
        // super comes first, so loadData from BaseActivity runs before onReload.
        super.onConnected();
        onReload();
    }

    @Override
    protected void onNoConnection() {
        super.onNoConnection();
        onRefresh();
    }

    protected abstract int getTitleResId();

    /**
     * Called when the network goes away (or is missing at start): refresh the views for offline.
     */
    protected abstract void onRefresh();

    /**
     * Called when the network is there (at start or again): load the server's data again.
     */
    protected abstract void onReload();

    /**
     * Whether the edited entity may be deleted, i.e. it exists already.
     */
    protected abstract boolean hasDeleteOption();

    /**
     * Deletes the edited entity; called once the user confirmed (BundleHelper.showDeleteDialog).
     */
    public abstract void deleteTask();

    /**
     * Called by the menu's save action.
     */
    protected abstract void saveTask();
}
