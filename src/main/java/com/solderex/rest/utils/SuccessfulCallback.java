/*
 * Base Retrofit callback that splits results three ways. A successful HTTP response goes to
 * onSuccess. An HTTP error goes to onFailed with the status and error body. A transport failure
 * goes to onConnectionFailed only when a view is given and the device is offline, and to onFailed
 * with -1 otherwise. The failure hooks do nothing by default, so subclasses override only what
 * they need.
 */
package com.solderex.rest.utils;

import android.view.View;

import com.solderex.util.BundleHelper;
import com.solderex.util.Logger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.IOException;

public abstract class SuccessfulCallback<T> implements Callback<T> {
    private View view;

    public SuccessfulCallback() {

    }

    public SuccessfulCallback(View view) {
        this.view = view;
    }

    protected abstract void onSuccess(T data);

    /**
     * Drops the body and forwards the status, so subclasses that need only the code can override
     * onFailed(int).
     */
    protected void onFailed(int statusCode, String errorBody) {
        onFailed(statusCode);
    }

    protected void onFailed(int statusCode) {

    }

    protected void onConnectionFailed() {

    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        // Without a view there is no Context for the connectivity check, so every transport
        // failure becomes onFailed(-1, null).
        if (view != null && !BundleHelper.isOnline(view.getContext())) {
            onConnectionFailed();
        } else {
            onFailed(-1, null);
        }
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            // The body can be null, for example on a 204 response or a Void call, and onSuccess
            // must cope with that.
            onSuccess(response.body());
        } else {
            try {
                String errorBody = response.errorBody().string();
                onFailed(response.code(), errorBody);
            } catch (IOException e) {
                Logger.logException(e);
                // Body that could not be read still reports the status, with a null error body.
                onFailed(response.code(), null);
            }
        }
    }

}
