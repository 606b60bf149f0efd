/*
 * Runs a collapsible panel of quick edits for one task: begin date and time, notification date and
 * time, project, sharing, publishing, and a header that opens the full editor. Each edit changes
 * the Task in memory and then calls syncTask, which sends it to the API, stores the resulting sync
 * state in the local database and runs updateListener. setTask must be called before any click is
 * handled, because every handler reads the task field. The publish entry opens either the
 * guarantor request list or the publish dialog, depending on the task's state.
 */
package com.solderex.ui.tasks;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.solderex.R;
import com.solderex.entities.Project;
import com.solderex.entities.PublicTask;
import com.solderex.entities.Task;
import com.solderex.entities.enums.SyncChanges;
import com.solderex.entities.helpers.GuarantorshipUser;
import com.solderex.rest.APIHelper;
import com.solderex.rest.tasks.ResponseUpdated;
import com.solderex.rest.utils.SuccessfulCallback;
import com.solderex.database.DatabaseManager;
import com.solderex.ui.projects.ProjectPickerDialog;
import com.solderex.ui.tasks.publish.PublicTaskDialog;
import com.solderex.util.BundleHelper;
import com.solderex.util.DateHelper;

import java.util.Calendar;
import java.util.Date;

import net.cachapa.expandablelayout.ExpandableLayout;

public class TaskEditorPanel {

    public ExpandableLayout container;
    private FragmentManager fragmentManager;
    public View headerView;
    public View projectView;
    public View notificationView;
    public View beginDateView;
    public View publicView;
    private Task task;
    /**
     * Run after the header has started the full editor.
     */
    private Runnable changeListener;
    /**
     * Run after each sync attempt, after publishing and after guarantor requests change, so the
     * owner can refresh what it shows.
     */
    private Runnable updateListener;

    /**
     * Looks up the child views inside the container and wires their click handlers. The task
     * itself arrives later through setTask.
     */
    TaskEditorPanel(final ExpandableLayout container, final FragmentManager fragmentManager, Runnable updateListener) {
        this.container = container;
        headerView = container.findViewById(R.id.task_editor_panel_header_view);
        beginDateView = container.findViewById(R.id.begin_date_view);
        this.fragmentManager = fragmentManager;
        this.updateListener = updateListener;

        beginDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens at the stored begin date and time, and any missing part falls
                // back to the current moment.
                Date date = combineDateTime(task.dateBegin, task.timeBegin);

                showDateTimePicker(date, new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {
                    @Override
                    public void onNegativeButtonClick(Date date) {
                    }

                    @Override
                    public void onPositiveButtonClick(Date date) {
                        // The chosen moment is stored as two strings, one for the date and one for
                        // the time of day.
                        task.dateBegin = DateHelper.formatDate(date);
                        task.timeBegin = DateHelper.formatTimeOfDay(date);
                        syncTask();
                    }

                    @Override
                    public void onNeutralButtonClick(Date date) {
                        // The neutral button, labelled as clear in showDateTimePicker, removes
                        // both parts so the task has no begin date.
                        task.dateBegin = null;
                        task.timeBegin = null;
                        syncTask();
                    }
                });
            }
        });

        notificationView = container.findViewById(R.id.notification_date_view);
        notificationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Works like the begin date picker but reads and writes the notification fields.
                Date date = combineDateTime(task.notificationDate, task.notificationTime);

                showDateTimePicker(date, new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {
                    @Override
                    public void onNegativeButtonClick(Date date) {
                    }

                    @Override
                    public void onPositiveButtonClick(Date date) {
                        task.notificationDate = DateHelper.formatDate(date);
                        task.notificationTime = DateHelper.formatTimeOfDay(date);
                        syncTask();
                    }

                    @Override
                    public void onNeutralButtonClick(Date date) {
                        // Clearing removes both notification parts before the sync.
                        task.notificationDate = null;
                        task.notificationTime = null;
                        syncTask();
                    }
                });
            }
        });

        projectView = container.findViewById(R.id.project_view);
        projectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProjectPickerDialog picker = new ProjectPickerDialog();
                picker.setSelectListener(new ProjectPickerDialog.ProjectSelectListener() {
                    @Override
                    public void onProjectSelected(Project project) {
                        // Id, name and icon are all copied from the chosen project before the
                        // sync.
                        task.projectId = project.id;
                        task.projectName = project.name;
                        task.projectIcon = project.icon;

                        syncTask();
                    }
                });

                picker.show(fragmentManager, ProjectPickerDialog.class.getName());
            }
        });

        View shareView = container.findViewById(R.id.share_view);
        shareView.setOnClickListener(view -> {
            BundleHelper.shareEntity(container.getContext(),
                    container.getContext().getString(R.string.task_share_message, task.name),
                    "task");
        });

        publicView = container.findViewById(R.id.make_public_view);
        publicView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Publishing and guarantor requests both need the server, so when offline only a
                // snackbar is shown.
                if (!BundleHelper.isOnline(container.getContext())) {
                    Snackbar.make(container,
                            R.string.warning_message_no_internet,
                            Snackbar.LENGTH_LONG)
                            .show();
                    return;
                }

                // A public task with pending guarantor requests shows those requests first
                if (task.isPublic) {
                    // Request counts are read from the local database by task id. A missing record
                    // or a zero count falls through to the publish dialog.
                    GuarantorshipUser user = DatabaseManager.getHelper().getGuarantorshipUser(task.id);
                    if (user != null && user.requestsCount > 0) {
                        GuarantorRequestsDialog dialog = new GuarantorRequestsDialog();
                        dialog.setArguments(BundleHelper.bundleOf("param_entity", task));
                        dialog.show(fragmentManager, GuarantorRequestsDialog.class.getName());
                        dialog.setDismissListener(new GuarantorRequestsDialog.DismissListener() {
                            @Override
                            public void onFinished(boolean dataChanged) {
                                // The owner is refreshed only when the request dialog reports that
                                // something was acted on.
                                if (dataChanged && updateListener != null) {
                                    updateListener.run();
                                }
                            }
                        });
                        return;
                    }
                }

                PublicTaskDialog publicTaskDialog = new PublicTaskDialog();
                publicTaskDialog.setArguments(BundleHelper.bundleOf("param_entity", task));
                publicTaskDialog.setPublicTaskListener(new PublicTaskDialog.PublicTaskListener() {
                    @Override
                    public void onChanged(PublicTask publicTask) {
                        // A null result means nothing was published, so the public flag and the
                        // owner are left unchanged.
                        if (publicTask != null) {
                            task.isPublic = true;
                            if (updateListener != null)
                                updateListener.run();
                        }
                    }
                });
                publicTaskDialog.show(fragmentManager, PublicTaskDialog.class.getName());
            }
        });

        setupHeader();
    }

    /**
     * Builds the picker's starting moment from the stored strings, each of which may be absent.
     * With a date but no time, the result is that day at the current hour and minute. With
     * neither, it is the current moment with its seconds cleared.
     */
    private Date combineDateTime(String date, String time) {
        Calendar defaultCal = Calendar.getInstance();
        DateHelper.clearSeconds(defaultCal);

        Date d = DateHelper.parseDate(date);
        Date t = DateHelper.parseTime(time);

        // Only the day is taken from the date, so the current hour and minute stay until the time
        // step below overwrites them when a time exists.
        if (d != null) {
            // Date.getYear counts from 1900, while getMonth is zero-based like Calendar, so only
            // the year needs the offset.
            defaultCal.set(d.getYear() + 1900, d.getMonth(), d.getDate());
        }

        if (t != null) {
            defaultCal.set(Calendar.HOUR_OF_DAY, t.getHours());
            defaultCal.set(Calendar.MINUTE, t.getMinutes());
        }

        return defaultCal.getTime();
    }

    /**
     * Callers pass the neutral-button variant of the listener, so the fourth label, clear, is the
     * button that removes a value.
     */
    private void showDateTimePicker(Date date, SwitchDateTimeDialogFragment.OnButtonClickListener listener) {
        SwitchDateTimeDialogFragment dateTimePicker = SwitchDateTimeDialogFragment.newInstance(container.getContext().getString(R.string.dialog_date_time_label),
                container.getContext().getString(R.string.dialog_date_button_label),
                container.getContext().getString(R.string.general_dialog_ok),
                container.getContext().getString(R.string.general_dialog_clear));

        // The picker opens on the calendar page, and its 24-hour mode follows the device setting.
        dateTimePicker.startAtCalendarView();
        dateTimePicker.set24HoursMode(DateHelper.is24HourFormat(container.getContext()));
        dateTimePicker.setDefaultDateTime(date);
        dateTimePicker.setOnButtonClickListener(listener);
        dateTimePicker.show(fragmentManager, SwitchDateTimeDialogFragment.class.getName());
    }

    private void setupHeader() {
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the full editor with this task. Request code 124 identifies the result in
                // the host activity, and the cast requires the header's context to be an Activity.
                Intent intent = new Intent(view.getContext(), EditTaskActivity.class);
                intent.putExtra("param_entity", task);
                ((Activity) view.getContext()).startActivityForResult(intent, 124);

                if (changeListener != null) {
                    changeListener.run();
                }
            }
        });
    }

    /**
     * Pushes the current task to the server and records the outcome. A new task not queued for
     * creation returns early, with nothing saved and no listener run.
     */
    private void syncTask() {
        // New tasks are only sent when they are queued for creation
        if (task.isNew()
                && task.syncChanges != SyncChanges.CREATE)
            return;

        APIHelper.create(container.getContext())
                .taskEdit(task.id, task)
                .enqueue(new SuccessfulCallback<ResponseUpdated>() {
                    @Override
                    protected void onSuccess(ResponseUpdated data) {
                        // On success the task is marked as fully synced and saved locally.
                        task.syncChanges = SyncChanges.NONE;
                        DatabaseManager.getHelper().save(task, Task.class);
                        if (updateListener != null) {
                            updateListener.run();
                        }
                    }

                    @Override
                    protected void onFailed(int returnCode) {
                        // On failure the pending change is recorded: CREATE while the task is
                        // still new, UPDATE otherwise. The task is saved locally and the owner is
                        // still notified.
                        task.syncChanges = task.isNew() ? SyncChanges.CREATE : SyncChanges.UPDATE;
                        DatabaseManager.getHelper().save(task, Task.class);
                        if (updateListener != null) {
                            updateListener.run();
                        }
                    }
                });
    }

    /**
     * Must be called before the user can touch the panel, since every click handler reads this
     * field.
     */
    public void setTask(Task task) {
        this.task = task;
    }

    public void setChangeListener(Runnable changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * Always takes the animated path.
     */
    public void setVisible(boolean visible) {
        setVisibleAnimated(visible, true);
    }

    /**
     * The animated path expands or collapses the layout. The other path switches the view's
     * visibility directly.
     */
    public void setVisibleAnimated(boolean visible, boolean animated) {
        if (animated) {
            if (visible) {
                container.expand();
            } else {
                container.collapse();
            }
        } else {
            container.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isVisible() {
        // Reads only the container's view visibility, which setVisibleAnimated sets directly only
        // on the non-animated path.
        return container.getVisibility() == View.VISIBLE;
    }

}
