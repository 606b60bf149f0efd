package com.solderex.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.solderex.util.BundleHelper;

/**
 * Base of the app's activities. While the activity is started it watches the network and tells
 * subclasses through onConnected and onNoConnection: once on every start, then on each change. The
 * action bar's up button goes back.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * The state last reported to the hooks; null until the first report after onStart.
     */
    private Boolean connected;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onReady();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cleared so the first report after each start reaches a hook, even when the state matches
        // the one reported before the stop.
        connected = null;
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                postConnectionState(this, true);
            }

            @Override
            public void onLost(Network network) {
                postConnectionState(this, false);
            }
        };
        getConnectivityManager().registerDefaultNetworkCallback(networkCallback);
        // Reported at once, without waiting for the callback. When the callback then posts the
        // same state, setConnectionState drops it.
        setConnectionState(BundleHelper.isOnline(this));
    }

    @Override
    protected void onStop() {
        if (networkCallback != null) {
            getConnectivityManager().unregisterNetworkCallback(networkCallback);
            // Cleared so a report still queued by postConnectionState for this callback finds it
            // gone and is dropped.
            networkCallback = null;
        }
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up acts like the back key, so it goes through any back handling the activity has.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The support action bar, or null for a theme without one.
     */
    public ActionBar getAppBar() {
        return getSupportActionBar();
    }

    /**
     * Called once the activity's views are set up, right after onCreate.
     */
    protected void onReady() {

    }

    /**
     * Called when the network is there: at every start and whenever it comes back. Loads the
     * screen's data.
     */
    protected void onConnected() {
        // A subclass that overrides onConnected calls super to keep this load.
        loadData();
    }

    /**
     * Called when there is no network: at a start without one and whenever it goes away.
     */
    protected void onNoConnection() {

    }

    /**
     * Loads what the screen shows from the server; called from onConnected.
     */
    protected void loadData() {

    }

    private ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Network callbacks come on another thread; the state is reported on the main thread, and only
     * while the callback that saw it is still registered.
     */
    private void postConnectionState(final ConnectivityManager.NetworkCallback callback, final boolean available) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (networkCallback == callback) {
                    setConnectionState(available);
                }
            }
        });
    }

    private void setConnectionState(boolean available) {
        // If the state is the same as last reported, the hooks are not called again, so a repeated
        // onAvailable does not load twice.
        if (connected != null && connected == available) {
            return;
        }
        connected = available;
        if (available) {
            onConnected();
        } else {
            onNoConnection();
        }
    }
}
