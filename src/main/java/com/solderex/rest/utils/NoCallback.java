/*
 * Callback that ignores successful results; the inherited failure hooks do nothing too.
 */
package com.solderex.rest.utils;

public class NoCallback<T> extends SuccessfulCallback<T> {
    @Override
    protected void onSuccess(T data) {

    }
}
