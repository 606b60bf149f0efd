/*
 * Provides the shared dialog shell for the market screens. onCreateDialog inflates the subclass
 * layout from getLayoutResId and wires the cancel and OK buttons. It then calls initViews so the
 * subclass can find its views and override those bindings, and returns the dialog as a full-screen
 * window without a title. Dismissal passes through onDismiss to an optional dismissListener.
 */
package com.solderex.ui.market;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.DialogFragment;

import com.solderex.R;

public abstract class BaseMarketDialogFragment extends DialogFragment {

    /**
     * Optional callback told of each dismissal; while null, nobody is told.
     */
    protected DialogInterface.OnDismissListener dismissListener;

    protected abstract void initViews(View rootView);

    protected abstract int getLayoutResId();

    /**
     * Cancels the notification whose id came in the arguments under "param_notification_id"; -1,
     * also the default when the key is absent, means there is nothing to cancel.
     */
    protected void clearNotification() {
        if (getArguments() != null) {
            int notificationId = getArguments().getInt("param_notification_id", -1);
            if (notificationId != -1) {
                NotificationManagerCompat.from(getContext()).cancel(notificationId);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(getLayoutResId(), null);
        // The layout must contain button_cancel, because the listener is set without a null check;
        // cancel closes the dialog and leaves the notification alone.
        view.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseMarketDialogFragment.this.dismissAllowingStateLoss();
            }
        });

        // OK is optional; when present it clears the notification before closing. A subclass that
        // sets its own listener on button_ok in initViews replaces this one, because initViews
        // runs afterwards.
        View okButton = view.findViewById(R.id.button_ok);
        if (okButton != null) {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearNotification();
                    BaseMarketDialogFragment.this.dismissAllowingStateLoss();
                }
            });
        }

        initViews(view);

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature has to be requested before setContentView, or the platform throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(androidx.core.content.ContextCompat.getColor(getContext(), R.color.dialog_alpha_background)));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    /**
     * Forwards dismissal to dismissListener read at dismiss time, so it can be assigned after the
     * dialog is created. DialogFragment sets itself as the dialog's dismiss listener, so this is
     * where dismissal arrives.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialogInterface);
        }
    }
}
