/*
 * Callback that receives the integer index of a selection made elsewhere.
 */
package com.solderex.callbacks;

public interface OnIndexSelectedListener {
    void onIndexSelected(int index);
}
