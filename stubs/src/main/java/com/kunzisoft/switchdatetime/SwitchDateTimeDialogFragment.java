/*
 * Stand-in for com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment (SwitchDateTimePicker
 * 2.0, AndroidX), which the build cannot fetch. A dialog with a DatePicker and a TimePicker built
 * in code; each of its buttons reports the chosen date and time to the listener.
 */
package com.kunzisoft.switchdatetime;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

/**
 * Builds the dialog in onCreateDialog from the bundle's texts and from fields set beforehand, so
 * the setters only take effect when called before the dialog is created. Each button reads the
 * pickers through getSelectedDate, which drops seconds.
 */
public class SwitchDateTimeDialogFragment extends DialogFragment {
    private static final String ARG_LABEL = "label";
    private static final String ARG_POSITIVE = "positive_button";
    private static final String ARG_NEGATIVE = "negative_button";
    private static final String ARG_NEUTRAL = "neutral_button";

    /**
     * Buttons of the dialog; each gets the date and time on the pickers.
     */
    public interface OnButtonClickListener {
        void onPositiveButtonClick(Date date);

        void onNegativeButtonClick(Date date);
    }

    /**
     * A listener of this kind also hears the neutral button.
     */
    public interface OnButtonWithNeutralClickListener extends OnButtonClickListener {
        void onNeutralButtonClick(Date date);
    }

    private OnButtonClickListener listener;
    private Date defaultDateTime = new Date();
    private boolean is24HoursMode;
    private boolean startAtCalendarView;

    private DatePicker datePicker;
    private TimePicker timePicker;

    /**
     * @param label          dialog title
     * @param positiveButton positive button text
     * @param negativeButton negative button text
     * @param neutralButton  neutral button text; without it there is no neutral button
     */
    public static SwitchDateTimeDialogFragment newInstance(String label, String positiveButton, String negativeButton, String neutralButton) {
        SwitchDateTimeDialogFragment fragment = new SwitchDateTimeDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LABEL, label);
        args.putString(ARG_POSITIVE, positiveButton);
        args.putString(ARG_NEGATIVE, negativeButton);
        args.putString(ARG_NEUTRAL, neutralButton);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The date picker is shown first, above the time picker.
     */
    public void startAtCalendarView() {
        startAtCalendarView = true;
    }

    public void set24HoursMode(boolean is24HoursMode) {
        this.is24HoursMode = is24HoursMode;
    }

    public void setDefaultDateTime(Date date) {
        defaultDateTime = date;
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(defaultDateTime);

        datePicker = new DatePicker(getActivity());
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        timePicker = new TimePicker(getActivity());
        timePicker.setIs24HourView(is24HoursMode);
        timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(calendar.get(Calendar.MINUTE));

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Both pickers stay on screen together, stacked in a scroll view, whereas the library's
        // dialog shows one view at a time and switches between the date and the time.
        if (startAtCalendarView) {
            layout.addView(datePicker);
            layout.addView(timePicker);
        } else {
            layout.addView(timePicker);
            layout.addView(datePicker);
        }

        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.addView(layout);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(ARG_LABEL))
                .setView(scrollView)
                .setPositiveButton(args.getString(ARG_POSITIVE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null)
                            listener.onPositiveButtonClick(getSelectedDate());
                    }
                })
                .setNegativeButton(args.getString(ARG_NEGATIVE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null)
                            listener.onNegativeButtonClick(getSelectedDate());
                    }
                });

        if (args.getString(ARG_NEUTRAL) != null) {
            builder.setNeutralButton(args.getString(ARG_NEUTRAL), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener instanceof OnButtonWithNeutralClickListener)
                        ((OnButtonWithNeutralClickListener) listener).onNeutralButtonClick(getSelectedDate());
                }
            });
        }

        return builder.create();
    }

    private Date getSelectedDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getHour(), timePicker.getMinute(), 0);
        return calendar.getTime();
    }
}
