/*
 * Runs a dialog that publishes a task and then lists guarantors for it. For a task that is not yet
 * public, the user picks a start and end reminder time of day (default 9:00 and 20:00). saveTask
 * creates the task on the server first if it is new, and publishTask then sends those times with a
 * reminder limit. On success the dialog either closes or swaps its form for a paged guarantor list
 * that the user can filter by name, nick and online state. One pendingCall field tracks the
 * request in flight, and onDismiss cancels it and reports the resulting publicTask to the
 * listener.
 */
package com.solderex.ui.tasks.publish;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.solderex.R;
import com.solderex.base.BaseFragment;
import com.solderex.adapters.BaseEntityAdapter;
import com.solderex.callbacks.OnIndexSelectedListener;
import com.solderex.filters.DateRangeInputFilter;
import com.solderex.entities.Guarantor;
import com.solderex.entities.PublicTask;
import com.solderex.entities.Task;
import com.solderex.entities.helpers.UserFilter;
import com.solderex.rest.APIHelper;
import com.solderex.rest.tasks.ParamSetTaskPublic;
import com.solderex.rest.tasks.ResponseTaskId;
import com.solderex.rest.utils.ApiError;
import com.solderex.rest.utils.ListResponse;
import com.solderex.rest.utils.SuccessfulCallback;
import com.solderex.ui.market.PremiumFeaturesFragment;
import com.solderex.ui.views.PortionRecyclerView;
import com.solderex.util.DateHelper;
import com.solderex.util.StringUtils;
import com.solderex.util.ViewUtils;

import com.google.gson.Gson;
import retrofit2.Call;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * The fragment is handed to the guarantor list as its loader in setupGuarantorList, and
 * onIndexSelected fetches list pages.
 */
public class PublicTaskDialog extends BaseFragment implements OnIndexSelectedListener {
    private PortionRecyclerView guarantorList;

    private View contentView;
    private View progressBar;
    private TextView startTimeView;
    private TextView endTimeView;
    private View clearFilterView;
    /**
     * Holds the latest request started here. Each new request overwrites it without cancelling the
     * previous one, and onDismiss cancels whatever is still stored.
     */
    private Call pendingCall;
    /**
     * Stays null until a publish succeeds, so the listener receives null if the dialog closes
     * before that.
     */
    private PublicTask publicTask;

    /**
     * Only the hour and minute of these calendars are changed and sent. The date part stays at
     * whenever the fragment was constructed.
     */
    private Calendar beginCalendar;
    private Calendar endCalendar;

    /**
     * Filter criteria shared by the filter form and every page request. A null field means that
     * criterion is unused.
     */
    private UserFilter filter = new UserFilter();

    /**
     * Both calendars start at the current time, each passed through DateHelper.clearSeconds before
     * any hour or minute is set.
     */
    public PublicTaskDialog() {
        beginCalendar = Calendar.getInstance();
        DateHelper.clearSeconds(beginCalendar);
        endCalendar = Calendar.getInstance();
        DateHelper.clearSeconds(endCalendar);

        new DateRangeInputFilter(beginCalendar, endCalendar);
    }

    /**
     * Replaces whatever is in the root view's container with the guarantor list row and loads its
     * first page. This needs task to be saved already, because the adapter receives it.
     */
    private void setupGuarantorList(View view, Task task) {
        LinearLayout container = view.findViewById(R.id.container);
        // Clearing first means that, in the publish flow, the time-picking form disappears and
        // only the list row remains as child 0, which removeRow relies on.
        container.removeAllViews();

        final View row = LayoutInflater.from(getContext())
                .inflate(R.layout.task_publish_data, container, false);
        container.addView(row);

        guarantorList = row.findViewById(R.id.guarantorList);
        guarantorList.setLoader(this);
        guarantorList.setAdapter(new GuarantorAdapter(view, getActivity(), task, this));

        // Rebinds contentView and progressBar to the views inside the new row, so later setLoading
        // calls act on the list row, not the removed form.
        contentView = row.findViewById(R.id.contentView);
        progressBar = row.findViewById(R.id.progressBar);

        View filterButton = row.findViewById(R.id.buttonFilter);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                row.setVisibility(View.GONE);
                showFilterForm(view);
            }
        });

        // Looked up through the container rather than the row, which finds it as long as the row
        // has just been added to that container.
        clearFilterView = container.findViewById(R.id.buttonClearFilter);
        clearFilterView.setVisibility(View.GONE);
        clearFilterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearFilterView.setVisibility(View.GONE);
                // Resetting both the filter and the list paging before requesting index 1 makes
                // onIndexSelected clear the adapter and fetch unfiltered data from the start.
                filter.reset();
                guarantorList.reset();
                onIndexSelected(1);
            }
        });

        // Requests whatever page the list reports as current, so a freshly reset list starts its
        // own first load.
        onIndexSelected(guarantorList.getPage());
    }

    /**
     * Removes the filter form and shows the list row again. This assumes the list row is child 0
     * of the container, which holds because setupGuarantorList empties the container and
     * showFilterForm appends after it.
     */
    private void removeRow(LinearLayout container, View row) {
        container.removeView(row);
        container.getChildAt(0).setVisibility(View.VISIBLE);
    }

    private void showTime(TextView view, Calendar calendar) {
        view.setText(DateHelper.formatTime(getContext(), calendar.getTime()));
    }

    /**
     * Sends the reminder window for an existing task id. On success it builds the local publicTask
     * that onDismiss will report, then either shows the guarantor list or closes the dialog,
     * depending on showGuarantorsView.
     */
    private void publishTask(final Task task, final boolean showGuarantorsView, final View rootView) {
        final ParamSetTaskPublic param = new ParamSetTaskPublic();
        param.remindLimit = getRemindLimit();
        param.remindTimeBegin = DateHelper.formatTimeOfDay(beginCalendar.getTime());
        param.remindTimeEnd = DateHelper.formatTimeOfDay(endCalendar.getTime());

        pendingCall = APIHelper.create(getContext()).taskSetPublic(task.id, param);
        pendingCall.enqueue(new SuccessfulCallback<Void>(progressBar) {
            @Override
            protected void onSuccess(Void response) {
                publicTask = new PublicTask();
                publicTask.id = task.id;
                publicTask.remindLimit = param.remindLimit;
                // The local copy gets ":00" appended to each sent time string, while the request
                // itself carries the strings without that suffix.
                publicTask.remindTimeBegin = param.remindTimeBegin + ":00";
                publicTask.remindTimeEnd = param.remindTimeEnd + ":00";

                setLoading(false);
                pendingCall = null;

                if (showGuarantorsView) {
                    setupGuarantorList(rootView, task);
                } else {
                    // Closing here fires onDismiss, which hands the just-built publicTask to the
                    // listener.
                    PublicTaskDialog.this.dismissAllowingStateLoss();
                }
            }

            @Override
            protected void onConnectionFailed() {
                setLoading(false);
                pendingCall = null;
            }

            @Override
            protected void onFailed(int errorCode, String error) {
                setLoading(false);
                pendingCall = null;

                // A premium-limit error closes this dialog and stacks the premium-features screen
                // in its place, with its message. The transaction is added to the back stack, so
                // back returns from it. Any other error only shows a snackbar and leaves the form
                // open.
                if (ApiError.PREMIUM_LIMIT_PUBLIC_TASKS.is(error)) {
                    PublicTaskDialog.this.dismissAllowingStateLoss();

                    String message = getString(R.string.upgrade_max_public_tasks_msg);
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.add(R.id.dialogContainer,
                            PremiumFeaturesFragment.newInstance(message),
                            PremiumFeaturesFragment.class.getName());
                    ft.addToBackStack(null);
                    ft.commitAllowingStateLoss();
                } else {
                    Snackbar.make(rootView, ApiError.getErrorMessage(error), Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Adds the filter form below the list row, which the filter button has already hidden. The
     * form's fields are pre-filled from the current filter, so reopening it shows the last applied
     * criteria.
     */
    private void showFilterForm(final View rootView) {
        final LinearLayout container = rootView.findViewById(R.id.container);

        final View filterRow = LayoutInflater.from(getContext())
                .inflate(R.layout.guarantor_filter, container, false);
        container.addView(filterRow);

        final EditText nameField = filterRow.findViewById(R.id.editName);
        final EditText nickField = filterRow.findViewById(R.id.editNick);
        final Switch onlineSwitch = filterRow.findViewById(R.id.switchOnline);

        ViewUtils.setTextKeepHint(nameField, filter.name);
        ViewUtils.setTextKeepHint(nickField, filter.nick);

        // Only an explicit true checks the switch. Both null and false leave it unchecked.
        if (Boolean.TRUE.equals(filter.online)) {
            onlineSwitch.setChecked(true);
        }

        // The order and hide buttons both just close the form without changing the filter or
        // reloading.
        View orderButton = container.findViewById(R.id.buttonOrder);
        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeRow(container, filterRow);
            }
        });

        View hideView = container.findViewById(R.id.buttonHide);
        hideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeRow(container, filterRow);
            }
        });

        View applyView = container.findViewById(R.id.buttonApply);
        applyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameField.getText().toString().trim();
                // Blank input becomes null rather than an empty string, so that criterion drops
                // out of the filter and isActive can treat it as unset.
                filter.name = StringUtils.isBlank(name) ? null : name;

                String nick = nickField.getText().toString().trim();
                filter.nick = StringUtils.isBlank(nick) ? null : nick;

                // An unchecked switch stores null rather than false. Gson omits null fields by
                // default, so the request then carries no online criterion at all.
                filter.online = onlineSwitch.isChecked() ? true : null;

                removeRow(container, filterRow);
                // The clear button is shown only while some criterion is set, for example after
                // entering a nick "bob" with the switch off.
                clearFilterView.setVisibility(filter.isActive() ? View.VISIBLE : View.GONE);

                guarantorList.reset();
                onIndexSelected(1);
            }
        });
    }

    /**
     * Chains creation and publishing. A new task is created first and publishTask runs only after
     * its server id is assigned. An existing task goes straight to publishTask.
     */
    private void saveTask(final Task task, final boolean showGuarantorsView, final View rootView) {
        setLoading(true);

        if (task.isNew()) {
            pendingCall = APIHelper.create(getContext()).taskCreate(task);
            pendingCall.enqueue(new SuccessfulCallback<ResponseTaskId>(progressBar) {
                @Override
                protected void onSuccess(ResponseTaskId response) {
                    // The server-assigned id is written into the shared Task object, so the
                    // publish call and the guarantor adapter both use it.
                    task.id = response.taskId;

                    publishTask(task, showGuarantorsView, rootView);
                }

                @Override
                protected void onConnectionFailed() {
                    setLoading(false);
                    pendingCall = null;
                }

                @Override
                protected void onFailed(int errorCode, String error) {
                    setLoading(false);
                    pendingCall = null;

                    Snackbar.make(rootView, ApiError.getErrorMessage(error), Snackbar.LENGTH_LONG).show();
                }
            });
        } else {
            publishTask(task, showGuarantorsView, rootView);
        }
    }

    /**
     * Switches contentView and progressBar together. Callers pass true when a request starts and
     * false when it ends or fails.
     */
    private void setLoading(boolean isLoading) {
        contentView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * A fixed limit of 1 is sent with every publish request.
     */
    private int getRemindLimit() {
        return 1;
    }

    @Override
    public void onIndexSelected(int index) {
        final BaseEntityAdapter<Guarantor, ?> adapter =
                (BaseEntityAdapter<Guarantor, ?>) guarantorList.getAdapter();

        if (index == 1) {
            adapter.clear();
            setLoading(true);
        }

        String filterJson = new Gson().toJson(filter);

        // The page number sent comes from the list's own state, not from index. Callers therefore
        // reset or advance the list before calling this.
        pendingCall = APIHelper.create(getContext()).guarantorsGet(guarantorList.getPage(), 20, filterJson);
        pendingCall.enqueue(new SuccessfulCallback<ListResponse<Guarantor>>(progressBar) {
            @Override
            protected void onSuccess(ListResponse<Guarantor> response) {
                setLoading(false);

                // Pagination figures come from the response, so the list learns the total count
                // and page size the server actually used.
                guarantorList.setPagination(
                        response.total,
                        response.page,
                        response.pageSize);

                // The response array is copied into a new mutable list before being appended to
                // the adapter.
                adapter.addItems(new ArrayList<>(Arrays.asList(response.data)));
            }

            @Override
            protected void onConnectionFailed() {
                setLoading(false);
            }

            @Override
            protected void onFailed(int errorCode, String error) {
                setLoading(false);

                // Errors here show a short snackbar anchored to the list, and items already loaded
                // stay in place.
                Snackbar.make(guarantorList, ApiError.getErrorMessage(error), Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Optional. When set, it is told the final publicTask every time the dialog is dismissed.
     */
    private PublicTaskListener listener;
    public void setPublicTaskListener(PublicTaskListener listener) {
        this.listener = listener;
    }

    public interface PublicTaskListener {
        void onChanged(PublicTask publicTask);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cancelling stops an in-flight request from running its callbacks against this dismissed
        // dialog's views.
        if (pendingCall != null) {
            pendingCall.cancel();
            pendingCall = null;
        }

        if (listener != null) {
            // Called on every dismissal, including cancel and failure paths, so the listener must
            // accept a null publicTask.
            listener.onChanged(publicTask);
        }
        super.onDismiss(dialog);
    }

    @Override
    protected View createContentView() {

        // Requires the arguments bundle to carry a serializable Task under "param_entity". Missing
        // arguments cause a NullPointerException here.
        Bundle args = getArguments();
        final Task task = (Task) args.getSerializable("param_entity");

        final View rootView = LayoutInflater.from(getContext()).inflate(R.layout.task_publish, null);

        // An already public task skips the form and opens straight into the guarantor list.
        if (task.isPublic) {
            setupGuarantorList(rootView, task);
        } else {
            // Binds the form's own loading views, so setLoading works for the save and publish
            // requests before any list row exists.
            progressBar = rootView.findViewById(R.id.progressBar);
            contentView = rootView.findViewById(R.id.contentView);

            startTimeView = rootView.findViewById(R.id.editStartTime);
            startTimeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker opens at the calendar's current hour and minute and follows the
                    // device's 12- or 24-hour setting.
                    TimePickerDialog timeDialog = new TimePickerDialog(
                            PublicTaskDialog.this.getContext(),
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker view, int hour, int minute) {
                                    // Only hour and minute change, and the label is refreshed
                                    // right away, so the shown and sent times stay in step.
                                    beginCalendar.set(Calendar.HOUR_OF_DAY, hour);
                                    beginCalendar.set(Calendar.MINUTE, minute);
                                    showTime(startTimeView, beginCalendar);
                                }
                            }, beginCalendar.get(Calendar.HOUR_OF_DAY), beginCalendar.get(Calendar.MINUTE),
                            DateHelper.is24HourFormat(getContext()));
                    timeDialog.show();
                }
            });
            endTimeView = rootView.findViewById(R.id.editEndTime);
            endTimeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TimePickerDialog timeDialog = new TimePickerDialog(
                            PublicTaskDialog.this.getContext(),
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker view, int hour, int minute) {
                                    endCalendar.set(Calendar.HOUR_OF_DAY, hour);
                                    endCalendar.set(Calendar.MINUTE, minute);
                                    showTime(endTimeView, endCalendar);
                                }
                            }, endCalendar.get(Calendar.HOUR_OF_DAY), endCalendar.get(Calendar.MINUTE),
                            DateHelper.is24HourFormat(getContext()));
                    timeDialog.show();
                }
            });
            // Defaults to a 9:00 to 20:00 window and shows it before the user picks anything.
            beginCalendar.set(Calendar.HOUR_OF_DAY, 9);
            beginCalendar.set(Calendar.MINUTE, 0);
            showTime(startTimeView, beginCalendar);
            endCalendar.set(Calendar.HOUR_OF_DAY, 20);
            endCalendar.set(Calendar.MINUTE, 0);
            showTime(endTimeView, endCalendar);

            rootView.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            // This button saves and publishes the task with showGuarantorsView false, so a
            // successful publish closes the dialog instead of opening the list.
            rootView.findViewById(R.id.buttonDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveTask(task, false, rootView);
                }
            });

            // This button saves and publishes the task, then replaces the form with the guarantor
            // list on success.
            rootView.findViewById(R.id.buttonPublish).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveTask(task, true, rootView);
                }
            });

            if (task.isPublic) {
                setLoading(true);

                pendingCall = APIHelper.create(getContext()).guarantorGetPublicTask(task.id);
                pendingCall.enqueue(new SuccessfulCallback<PublicTask>(progressBar) {
                    @Override
                    protected void onSuccess(PublicTask response) {
                        publicTask = response;
                        pendingCall = null;

                        setLoading(false);

                        beginCalendar.setTime(DateHelper.parseTime(response.remindTimeBegin));
                        showTime(startTimeView, beginCalendar);

                        endCalendar.setTime(DateHelper.parseTime(response.remindTimeEnd));
                        showTime(endTimeView, endCalendar);
                    }

                    @Override
                    protected void onConnectionFailed() {
                        pendingCall = null;

                        PublicTaskDialog.this.dismiss();
                    }

                    @Override
                    protected void onFailed(int errorCode, String error) {
                        pendingCall = null;

                        PublicTaskDialog.this.dismiss();
                        Snackbar.make(rootView, ApiError.getErrorMessage(error), Snackbar.LENGTH_LONG).show();
                    }
                });
            }
        }

        return rootView;
    }
}
