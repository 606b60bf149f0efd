/*
 * Shows a yes/no dialog. The yes button closes the dialog and then calls the listener given to
 * setConfirmListener, if one was set, while the no button only closes it.
 */
package com.solderex.guarantor;

import android.view.View;

import com.solderex.R;
import com.solderex.ui.market.BaseMarketDialogFragment;

public class DialogNotificationFragment extends BaseMarketDialogFragment {

    /**
     * Stays null unless setConfirmListener is called, and in that case yes only closes the dialog.
     */
    private View.OnClickListener confirmListener;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_dialog_notification;
    }

    @Override
    protected void initViews(View view) {
        view.findViewById(R.id.action_button_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismissAllowingStateLoss does not throw when the activity state has already been
                // saved. The dialog is dismissed before the listener runs.
                dismissAllowingStateLoss();
                if (confirmListener != null) {
                    confirmListener.onClick(v);
                }
            }
        });

        view.findViewById(R.id.action_button_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
    }

    public void setConfirmListener(View.OnClickListener confirmListener) {
        this.confirmListener = confirmListener;
    }
}
