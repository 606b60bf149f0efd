package com.solderex.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.solderex.callbacks.Titled;

/**
 * Screen fragment with its layout from getLayoutResId and a title for its host. A subclass that
 * wants to handle back itself implements Checkable; the host asks it before going back.
 */
public abstract class BackHandlingFragment extends Fragment implements Titled {

    protected abstract int getLayoutResId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to container itself.
        // Inflating into it here would add it twice.
        return inflater.inflate(getLayoutResId(), container, false);
    }
}
