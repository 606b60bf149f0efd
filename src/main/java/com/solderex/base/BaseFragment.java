package com.solderex.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

/**
 * Dialog whose content view is built by the subclass.
 */
public abstract class BaseFragment extends DialogFragment {

    /**
     * Builds the dialog's content; called from onCreateView, so arguments and context are there.
     */
    protected abstract View createContentView();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater and container go unused. The subclass's view is returned as the whole
        // content.
        return createContentView();
    }
}
