/*
 * Callback base for callers that act only on failures; successful results are ignored.
 */
package com.solderex.rest.utils;

import android.view.View;

public abstract class UnsuccessfulCallback<T> extends SuccessfulCallback<T> {
    public UnsuccessfulCallback() {
    }

    public UnsuccessfulCallback(View view) {
        super(view);
    }

    @Override
    protected void onSuccess(T data) {

    }
}
