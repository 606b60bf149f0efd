/*
 * Creates or edits one task. It takes a Task, or a Project for a new task, from the launching
 * intent, fills the form, and lets the user pick a project, a begin date-time, a notification
 * date-time, and whether the task is completed or public. saveTask copies the form back into
 * currentTask and sends a create or edit call. The task is then written to the local database
 * whether the call succeeds or fails, with syncChanges recording what is still unsent. Completing,
 * reopening, making private and deleting go straight to the server through pendingCall, which
 * onDestroy cancels. For public tasks, loadGuarantor fetches the guarantor section, and it is
 * fetched again after the publish or request dialogs report a change.
 */
package com.solderex.ui.tasks;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.solderex.R;
import com.solderex.base.BaseEditActivity;
import com.solderex.database.DatabaseManager;
import com.solderex.entities.Guarantor;
import com.solderex.entities.Project;
import com.solderex.entities.PublicTask;
import com.solderex.entities.Task;
import com.solderex.entities.enums.SyncChanges;
import com.solderex.rest.APIHelper;
import com.solderex.rest.guarantor.PublicTaskMyResponse;
import com.solderex.rest.tasks.ParamSetTaskPublic;
import com.solderex.rest.tasks.ResponseTaskComplete;
import com.solderex.rest.utils.ApiError;
import com.solderex.rest.utils.BitmapCallback;
import com.solderex.rest.utils.SuccessfulCallback;
import com.solderex.ui.profile.ProfileFragment;
import com.solderex.ui.projects.ProjectPickerDialog;
import com.solderex.ui.tasks.publish.PublicTaskDialog;
import com.solderex.util.BundleHelper;
import com.solderex.util.DateHelper;
import com.solderex.util.StringUtils;
import com.solderex.util.ViewUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import retrofit2.Call;

import java.util.Calendar;
import java.util.Date;

import net.cachapa.expandablelayout.ExpandableLayout;

public class EditTaskActivity extends BaseEditActivity
{
    private EditText nameEdit, descriptionEdit;
    private TextView whipsInfoText, projectText, requestsCountText, noGuarantorText,
        notificationDateText, notificationTimeText, beginDateText, beginTimeText;
    private Switch beginSwitch, notificationSwitch, completedSwitch, publicSwitch;
    private ExpandableLayout beginExpand, notificationExpand, publicExpand;
    /**
     * One picker instance is reused for every project click; its select listener is set again
     * before each show.
     */
    private ProjectPickerDialog projectPicker = new ProjectPickerDialog();
    private ImageView projectIcon;
    private View loadingView, guarantorLayout;

    /**
     * The task being edited. It comes from the intent or is a fresh Task, and it is mutated in
     * place by the form, by saveTask and by the complete, reopen, publish and delete callbacks.
     */
    private Task currentTask;
    /**
     * The chosen project, set only through projectListener. When it is null, saveTask writes null
     * projectId, projectName and projectIcon.
     */
    private Project project;
    /**
     * Only the most recent network call is kept here, because each new call overwrites the field,
     * so onDestroy cancels just that one. Some callbacks reset it to null when they finish, while
     * the reopen and complete callbacks leave it set.
     */
    private Call pendingCall;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_task_edit);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The same "param_entity" extra may hold a Task, meaning edit, or a Project, meaning a new
        // task in that project, which is handled further down. Only a Task instance is taken here;
        // anything else yields an empty Task.
        if (getIntent().hasExtra("param_entity") && getIntent().getSerializableExtra("param_entity") instanceof Task)
        {
            currentTask = (Task) getIntent().getSerializableExtra("param_entity");
        } else
        {
            currentTask = new Task();
        }

        // isNewUnsynced needs both isNew() and syncChanges NONE. A task stored locally with a
        // pending CREATE therefore gets the edit title.
        setTitle(isNewUnsynced() ? R.string.title_task_add : R.string.title_task_edit);

        nameEdit = (EditText) findViewById(R.id.edit_title);
        beginExpand = (ExpandableLayout) findViewById(R.id.expand_time);
        notificationExpand = (ExpandableLayout) findViewById(R.id.expand_notifications);
        beginDateText = (TextView) findViewById(R.id.text_begin_date);
        beginTimeText = (TextView) findViewById(R.id.text_begin_time);
        notificationDateText = (TextView) findViewById(R.id.text_notify_date);
        notificationTimeText = (TextView) findViewById(R.id.text_notify_time);

        completedSwitch = (Switch) findViewById(R.id.switch_completed);
        beginSwitch = (Switch) findViewById(R.id.switch_begin);
        notificationSwitch = (Switch) findViewById(R.id.switch_notify);
        publicSwitch = (Switch) findViewById(R.id.switch_public);

        // The guarantor widgets are looked up inside publicExpand, so they sit in the collapsible
        // public section.
        publicExpand = (ExpandableLayout) findViewById(R.id.expand_public);
        whipsInfoText = (TextView) publicExpand.findViewById(R.id.text_whips_info);
        noGuarantorText = (TextView) publicExpand.findViewById(R.id.text_no_guarantor);
        requestsCountText = (TextView) publicExpand.findViewById(R.id.text_requests_count);
        guarantorLayout = publicExpand.findViewById(R.id.guarantor_card);
        loadingView = publicExpand.findViewById(R.id.progress_bar);

        descriptionEdit = (EditText) findViewById(R.id.edit_description);
        projectIcon = (ImageView) findViewById(R.id.image_icon);
        projectText = (TextView) findViewById(R.id.text_project);

        beginDateText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only year, month and day are written, so the hour and minute already chosen
                // survive a date change.
                final DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                    {
                        // DatePicker months and Calendar.MONTH are both zero-based, so monthOfYear
                        // is stored unchanged (January is 0).
                        beginCalendar.set(Calendar.YEAR, year);
                        beginCalendar.set(Calendar.MONTH, monthOfYear);
                        beginCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        updateBeginDisplay();
                    }
                };

                new DatePickerDialog(EditTaskActivity.this, listener, beginCalendar.get(Calendar.YEAR), beginCalendar.get(Calendar.MONTH),
                    beginCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        beginTimeText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                TimePickerDialog timePicker = new TimePickerDialog(EditTaskActivity.this, new TimePickerDialog.OnTimeSetListener()
                {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute)
                    {
                        beginCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        beginCalendar.set(Calendar.MINUTE, minute);

                        // While notifications are off, the notification calendar follows the begin
                        // time. For example, setting begin to 14:30 copies the full begin
                        // date-time, so switching notifications on later starts from 14:30 on the
                        // begin day. The begin date picker does not do this copy.
                        if (!notificationSwitch.isChecked())
                        {
                            notificationCalendar.setTime(beginCalendar.getTime());
                            updateNotificationDisplay();
                        }

                        updateBeginDisplay();
                    }
                }, beginCalendar.get(Calendar.HOUR_OF_DAY), beginCalendar.get(Calendar.MINUTE), true);
                timePicker.show();
            }
        });

        notificationDateText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                    {
                        notificationCalendar.set(Calendar.YEAR, year);
                        notificationCalendar.set(Calendar.MONTH, monthOfYear);
                        notificationCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        updateNotificationDisplay();
                    }
                };

                new DatePickerDialog(EditTaskActivity.this, listener, notificationCalendar.get(Calendar.YEAR), notificationCalendar.get(Calendar.MONTH),
                    notificationCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        notificationTimeText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                TimePickerDialog timePicker = new TimePickerDialog(EditTaskActivity.this, new TimePickerDialog.OnTimeSetListener()
                {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute)
                    {
                        notificationCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        notificationCalendar.set(Calendar.MINUTE, minute);
                        updateNotificationDisplay();
                    }
                }, notificationCalendar.get(Calendar.HOUR_OF_DAY), notificationCalendar.get(Calendar.MINUTE), true);
                timePicker.show();
            }
        });

        View.OnClickListener projectClick = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The listener is attached on each click, just before the dialog is shown.
                projectPicker.setSelectListener(projectListener);
                projectPicker.show(getSupportFragmentManager(), ProjectPickerDialog.class.getName());
            }
        };

        projectText.setOnClickListener(projectClick);
        projectIcon.setOnClickListener(projectClick);

        completedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // The task's stored flag is read instead of the switch, because the switch already
                // shows the new state by the time this runs.
                final boolean wasCompleted = currentTask.isCompleted();
                if (isChecked)
                {
                    // This branch runs when onCreate checks the switch for a stored task whose
                    // isCompleted() is already true. No server call is made; only the public
                    // toggle is disabled.
                    if (wasCompleted)
                    {
                        publicSwitch.setEnabled(false);
                    } else
                    {
                        // Completing a public task first asks for confirmation. Completing a
                        // private task calls the server at once.
                        if (currentTask.isPublic)
                        {
                            // This listener is kept so it can be reattached after the silent
                            // uncheck below.
                            final CompoundButton.OnCheckedChangeListener checkedListener = this;
                            new AlertDialog.Builder(EditTaskActivity.this)
                                .setTitle(R.string.title_task_close_warning)
                                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Uncheck without triggering this listener again
                                        completedSwitch.setOnCheckedChangeListener(null);
                                        completedSwitch.setChecked(false);
                                        completedSwitch.setOnCheckedChangeListener(checkedListener);
                                    }
                                })
                                .setPositiveButton(R.string.action_complete, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        completeTask();
                                    }
                                })
                                .show();
                        } else
                        {
                            completeTask();
                        }
                    }
                } else
                {
                    // Unchecking a completed task reopens it on the server. The local flag and the
                    // colours change only in the success callback.
                    if (wasCompleted)
                    {
                        pendingCall = APIHelper.create(EditTaskActivity.this).taskReopen(currentTask.id);
                        pendingCall.enqueue(new SuccessfulCallback()
                        {
                            @Override
                            protected void onSuccess(Object response)
                            {
                                currentTask.setCompleted(false);
                                publicSwitch.setEnabled(true);
                                // Passing the project through projectListener again restores its
                                // colour, because the task is no longer completed. Without a
                                // project, the primary colour is applied instead.
                                if (project != null)
                                {
                                    projectListener.onProjectSelected(project);
                                } else
                                {
                                    ViewUtils.applyColor(EditTaskActivity.this, ContextCompat.getColor(EditTaskActivity.this, R.color.primary));
                                }
                            }
                        });
                    } else
                    {
                        // This also runs when completeTask fails: its failure callback clears the
                        // flag and then unchecks the switch, which lands here and re-enables the
                        // public toggle.
                        publicSwitch.setEnabled(true);
                    }
                }
            }
        });

        noGuarantorText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openPublishDialog();
            }
        });

        requestsCountText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dialog receives the current task. The dismiss listener is set after show(),
                // and a successful finish reloads the guarantor section.
                GuarantorRequestsDialog dialog = new GuarantorRequestsDialog();
                dialog.setArguments(BundleHelper.bundleOf("param_entity", currentTask));
                dialog.show(getSupportFragmentManager(), GuarantorRequestsDialog.class.getName());
                dialog.setDismissListener(new GuarantorRequestsDialog.DismissListener()
                {
                    @Override
                    public void onFinished(boolean success)
                    {
                        if (success)
                        {
                            loadGuarantor();
                        }
                    }
                });
            }
        });

        publicSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Each branch returns early when the switch already matches currentTask.isPublic.
                // This makes programmatic setChecked calls that follow a state change into no-ops,
                // such as the ones in onCreate, completeTask, the private-success callback and
                // openPublishDialog.
                if (isChecked)
                {
                    if (currentTask.isPublic)
                    {
                        return;
                    }
                    // Publishing needs a connection; when offline the switch is turned back off
                    // (isPublic is still false, so that call returns early) and a snackbar
                    // explains why.
                    if (!BundleHelper.isOnline(EditTaskActivity.this))
                    {
                        publicSwitch.setChecked(false);
                        Snackbar.make(buttonView, R.string.snack_required_connection, Snackbar.LENGTH_LONG).show();
                        return;
                    }

                    openPublishDialog();
                    // The result is set as soon as the dialog opens, so the caller refreshes even
                    // if the user then backs out.
                    setResult(RESULT_OK);
                } else
                {
                    if (!currentTask.isPublic)
                    {
                        return;
                    }
                    // The switch is put back on at once. It goes off only after the server accepts
                    // the change to private, in the success callback below.
                    publicSwitch.setChecked(true);
                    new AlertDialog.Builder(EditTaskActivity.this)
                        .setTitle(R.string.title_task_private_warning)
                        .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                completedSwitch.setChecked(false);
                            }
                        })
                        .setPositiveButton(R.string.action_complete, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The request body only sets isPublic to false for this task id.
                                ParamSetTaskPublic param = new ParamSetTaskPublic();
                                param.isPublic = false;

                                pendingCall = APIHelper.create(EditTaskActivity.this).taskSetPublic(currentTask.id, param);
                                pendingCall.enqueue(new SuccessfulCallback()
                                {
                                    @Override
                                    protected void onFailed(int code, String errorMsg)
                                    {
                                        // Each outcome clears pendingCall. Only a server error
                                        // shows a message, taken from ApiError.
                                        pendingCall = null;
                                        Snackbar.make(publicSwitch, ApiError.getErrorMessage(errorMsg), Snackbar.LENGTH_LONG).show();
                                    }

                                    @Override
                                    protected void onConnectionFailed()
                                    {
                                        pendingCall = null;
                                    }

                                    @Override
                                    protected void onSuccess(Object response)
                                    {
                                        pendingCall = null;
                                        // isPublic is cleared before setChecked(false), so the
                                        // listener sees matching state and returns without
                                        // reopening the dialog.
                                        currentTask.isPublic = false;
                                        publicSwitch.setChecked(false);
                                        publicExpand.collapse();
                                        setResult(RESULT_OK);
                                    }
                                });
                            }
                        })
                        .show();
                }
            }
        });

        beginSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // These switches only show or hide the pickers. saveTask reads the switch state to
                // decide whether the dates are stored.
                ExpandableLayout layout = beginExpand;
                if (isChecked)
                {
                    layout.expand();
                } else
                {
                    layout.collapse();
                }
            }
        });

        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                ExpandableLayout layout = notificationExpand;
                if (isChecked)
                {
                    layout.expand();
                } else
                {
                    layout.collapse();
                }
            }
        });

        // The name is filled in only when it is non-blank, and the keyboard is hidden for a
        // prefilled form.
        if (StringUtils.isNotBlank(currentTask.name))
        {
            ViewUtils.setTextKeepHint(nameEdit, currentTask.name);
            ViewUtils.hideKeyboard(nameEdit);
        }

        // Notifications count as set only when both the date and time strings are non-blank, the
        // same pair that saveTask writes or nulls together. If either string fails to parse, the
        // switch stays checked but the calendar keeps the current time.
        if (StringUtils.isNotBlank(currentTask.notificationDate) && StringUtils.isNotBlank(currentTask.notificationTime))
        {
            notificationSwitch.setChecked(true);

            Date date = DateHelper.parseDate(currentTask.notificationDate);
            Date time = DateHelper.parseTime(currentTask.notificationTime);
            if (date != null && time != null)
            {
                notificationCalendar.setTime(date);
                // The deprecated Date getters read the parsed time's hour and minute in the
                // default time zone. A time of 09:15 moves the calendar to 09:15 on the parsed
                // date.
                notificationCalendar.set(Calendar.HOUR_OF_DAY, time.getHours());
                notificationCalendar.set(Calendar.MINUTE, time.getMinutes());
            }
        }

        // The begin date-time is restored by the same rule as the notification above.
        if (StringUtils.isNotBlank(currentTask.dateBegin) && StringUtils.isNotBlank(currentTask.timeBegin))
        {
            beginSwitch.setChecked(true);

            Date date = DateHelper.parseDate(currentTask.dateBegin);
            Date time = DateHelper.parseTime(currentTask.timeBegin);
            if (date != null && time != null)
            {
                beginCalendar.setTime(date);
                beginCalendar.set(Calendar.HOUR_OF_DAY, time.getHours());
                beginCalendar.set(Calendar.MINUTE, time.getMinutes());
            }
        }

        // The project is rebuilt from the fields stored on the task, without a database lookup,
        // and passed through projectListener so the text and colours update.
        if (currentTask.projectId != null)
        {
            Project project = new Project();
            project.id = currentTask.projectId;
            project.icon = currentTask.projectIcon;
            project.name = currentTask.projectName;
            projectListener.onProjectSelected(project);
        }

        // Only stored tasks show a description and the completed toggle. Setting both switches
        // here fires their listeners, which leave the server alone as long as the switch matches
        // the task's flags.
        if (!isNewUnsynced())
        {
            ViewUtils.setTextKeepHint(descriptionEdit, currentTask.description);

            completedSwitch.setChecked(currentTask.isArchived());
            publicSwitch.setChecked(currentTask.isPublic && !currentTask.isArchived());

            // A private task hides the whole public section.
            if (!currentTask.isPublic)
            {
                publicExpand.setVisibility(View.GONE);
            }
        } else
        {
            // A new task cannot be completed yet. Its project comes from a Project extra, or else
            // from the database's default project, but only when no project id is already set.
            completedSwitch.setVisibility(View.GONE);

            if (getIntent().hasExtra("param_entity") && getIntent().getSerializableExtra("param_entity") instanceof Project)
            {
                project = (Project) getIntent().getSerializableExtra("param_entity");
                projectListener.onProjectSelected(project);
            } else if (currentTask.projectId == null)
            {
                project = DatabaseManager.getHelper().getDefaultProject();
                if (project != null)
                {
                    projectListener.onProjectSelected(project);
                }
            }
        }

        // Both displays are filled even while their switches are off, so the pickers open on
        // sensible values.
        updateBeginDisplay();
        updateNotificationDisplay();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The delete menu is inflated only for tasks that are not new and unsynced.
        // openPublishDialog calls invalidateOptionsMenu so this is evaluated again.
        if (hasDeleteOption())
        {
            getMenuInflater().inflate(R.menu.menu_entity_edit_delete, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling stops the latest request from running its callback after the activity is
        // destroyed.
        if (pendingCall != null)
        {
            pendingCall.cancel();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.menu_delete)
        {
            // The confirmation text includes the name as it currently stands in the edit field,
            // not the stored name.
            BundleHelper.showDeleteDialog(this,
                getString(R.string.help_task_delete, nameEdit.getText().toString()), "task");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getTitleResId()
    {
        return R.string.title_fragment_task;
    }

    @Override
    protected void onRefresh()
    {
        // onRefresh and onReload both only re-evaluate the public section.
        refreshPublicVisibility();
    }

    @Override
    protected void onReload()
    {
        refreshPublicVisibility();
    }

    @Override
    protected boolean hasDeleteOption()
    {
        return !isNewUnsynced();
    }

    @Override
    public void deleteTask()
    {
        // Deleting a public, unfinished task is refused while offline, with a warning.
        if (currentTask.isPublic && !currentTask.isCompleted() && !BundleHelper.isOnline(this))
        {
            Snackbar.make(nameEdit, R.string.warning_task_delete, Snackbar.LENGTH_LONG).show();
            return;
        }

        // A task still pending CREATE was never accepted by the server, so removing it locally is
        // enough.
        if (currentTask.syncChanges == SyncChanges.CREATE)
        {
            DatabaseManager.getHelper().delete(currentTask, Task.class);
            setResult(RESULT_OK);
            finish();
            return;
        }

        pendingCall = APIHelper.create(this).taskDelete(currentTask.id);
        pendingCall.enqueue(new SuccessfulCallback()
        {
            @Override
            protected void onSuccess(Object response)
            {
                // On success, syncChanges is reset before the row is deleted. On failure, the row
                // is kept and marked DELETE instead. Both paths report RESULT_OK and close the
                // screen.
                currentTask.syncChanges = SyncChanges.NONE;
                DatabaseManager.getHelper().delete(currentTask, Task.class);
                pendingCall = null;
                setResult(RESULT_OK);
                finish();
            }

            @Override
            protected void onFailed(int code)
            {
                currentTask.syncChanges = SyncChanges.DELETE;
                DatabaseManager.getHelper().update(currentTask, Task.class);
                pendingCall = null;
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    protected void saveTask()
    {
        nameEdit.setError(null);
        ViewUtils.hideKeyboard(nameEdit);

        // The name is trimmed and must not be blank; otherwise an error is shown on the field and
        // nothing is saved. The description is stored untrimmed.
        String name = nameEdit.getText().toString().trim();
        if (StringUtils.isBlank(name))
        {
            nameEdit.setError(getString(R.string.warning_required));
            return;
        }

        currentTask.name = name;
        currentTask.description = descriptionEdit.getText().toString();

        currentTask.projectId = project == null ? null : project.id;
        currentTask.projectName = project == null ? null : project.name;
        currentTask.projectIcon = project == null ? null : project.icon;

        // isPublic is taken from the switch, which only stays on once publishing or the
        // private-change call has settled.
        currentTask.isPublic = publicSwitch.isChecked();
        // Each date and time pair is written only while its switch is on, and is set to null
        // otherwise. This keeps the pair consistent with the both-non-blank check used when
        // restoring in onCreate.
        currentTask.timeBegin = beginSwitch.isChecked() ? DateHelper.formatTimeOfDay(beginCalendar.getTime()) : null;
        currentTask.dateBegin = beginSwitch.isChecked() ? DateHelper.formatDate(beginCalendar.getTime()) : null;
        currentTask.notificationTime = notificationSwitch.isChecked() ? DateHelper.formatTimeOfDay(notificationCalendar.getTime()) : null;
        currentTask.notificationDate = notificationSwitch.isChecked() ? DateHelper.formatDate(notificationCalendar.getTime()) : null;

        // A new task, or one whose CREATE never reached the server, is sent as a create with
        // dateCreated set to the current time in ISO form. Any other task is sent as an edit with
        // UPDATE.
        if (currentTask.isNew() || currentTask.syncChanges == SyncChanges.CREATE)
        {
            currentTask.syncChanges = SyncChanges.CREATE;
            currentTask.dateCreated = DateHelper.formatDateTimeIso(Calendar.getInstance().getTime());

            pendingCall = APIHelper.create(this).taskCreate(currentTask);
        } else
        {
            currentTask.syncChanges = SyncChanges.UPDATE;

            pendingCall = APIHelper.create(this).taskEdit(currentTask.id, currentTask);
        }

        pendingCall.enqueue(new SuccessfulCallback<Object>()
        {
            @Override
            protected void onSuccess(Object response)
            {
                // After the server accepts, nothing is pending, so NONE is stored.
                currentTask.syncChanges = SyncChanges.NONE;
                DatabaseManager.getHelper().save(currentTask, Task.class);

                pendingCall = null;
                setResult(RESULT_OK);
                finish();
            }

            @Override
            protected void onFailed(int code)
            {
                // On failure the row is still saved, with CREATE or UPDATE kept, so the local copy
                // holds the unsent change. The screen closes either way.
                DatabaseManager.getHelper().save(currentTask, Task.class);
                pendingCall = null;
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    private void updateBeginDisplay()
    {
        // The date label shows both date and time, while the time label shows only the time.
        beginDateText.setText(DateHelper.formatDateAndTime(this, beginCalendar.getTime()));
        beginTimeText.setText(DateHelper.formatTime(this, beginCalendar.getTime()));
    }

    private void updateNotificationDisplay()
    {
        notificationDateText.setText(DateHelper.formatDateAndTime(this, notificationCalendar.getTime()));
        notificationTimeText.setText(DateHelper.formatTime(this, notificationCalendar.getTime()));
    }

    private void showGuarantor(final PublicTask task, final Guarantor guarantor, int requestsCount)
    {
        // The whips info is always filled from the returned public task, whatever the guarantor
        // state.
        whipsInfoText.setText(task.getWhipsInfo(this));

        // Without a guarantor, the card is hidden and the no-guarantor link is shown. A non-zero
        // request count is shown and the method returns before the hide at the end. For example,
        // requestsCount 3 shows "3", while 0 falls through and hides the count.
        if (guarantor == null)
        {
            guarantorLayout.setVisibility(View.GONE);
            noGuarantorText.setVisibility(View.VISIBLE);

            if (requestsCount != 0)
            {
                requestsCountText.setVisibility(View.VISIBLE);
                requestsCountText.setText(getString(R.string.help_task_requests, requestsCount));
                return;
            }
        } else
        {
            guarantorLayout.setVisibility(View.VISIBLE);
            TextView nameText = (TextView) guarantorLayout.findViewById(R.id.text_name);
            nameText.setText(guarantor.name);

            final long guarantorId = guarantor.id;
            CircleImageView guarantorImage = (CircleImageView) guarantorLayout.findViewById(R.id.image_profile);

            // Premium guarantors get the accent border and others the primary one.
            guarantorImage.setBorderColor(ContextCompat.getColor(this,
                guarantor.isPremium() ? R.color.accent_dark : R.color.primary_dark));

            // The photo request is not stored in pendingCall, so onDestroy does not cancel it.
            APIHelper.create(this).userPhoto(guarantorId).enqueue(new BitmapCallback(guarantorId, guarantorImage));

            // Tapping the photo opens the guarantor's profile by id.
            guarantorImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ProfileFragment fragment = new ProfileFragment();
                    fragment.setArguments(BundleHelper.bundleOf("param_profile_id", guarantorId));
                    fragment.show(getSupportFragmentManager(), ProfileFragment.class.getName());
                }
            });
            noGuarantorText.setVisibility(View.GONE);
        }
        // This hides the request count whenever a guarantor exists, or when there is none and the
        // count is zero.
        requestsCountText.setVisibility(View.GONE);
    }

    private void completeTask()
    {
        // On success the task becomes completed and private: the public section is hidden and
        // locked, and the completed accent colour is applied. On failure the flag is cleared and
        // the switch unchecked, which runs the switch listener's not-completed branch.
        pendingCall = APIHelper.create(EditTaskActivity.this).taskComplete(currentTask.id);
        pendingCall.enqueue(new SuccessfulCallback<ResponseTaskComplete>()
        {
            @Override
            protected void onSuccess(ResponseTaskComplete response)
            {
                currentTask.setCompleted(true);
                currentTask.isPublic = false;
                publicExpand.setVisibility(View.GONE);
                publicSwitch.setChecked(false);
                publicSwitch.setEnabled(false);
                ViewUtils.applyColor(EditTaskActivity.this, ContextCompat.getColor(EditTaskActivity.this, R.color.accent_lighter));
            }

            @Override
            protected void onFailed(int code)
            {
                currentTask.setCompleted(false);
                completedSwitch.setChecked(false);
            }
        });
    }

    private void refreshPublicVisibility()
    {
        // The section is shown only for public, unarchived tasks. Every child view is hidden first
        // and expanded without animation, so nothing stale shows while loading.
        if (currentTask.isPublic && !currentTask.isArchived())
        {
            noGuarantorText.setVisibility(View.GONE);
            requestsCountText.setVisibility(View.GONE);
            guarantorLayout.setVisibility(View.GONE);
            whipsInfoText.setVisibility(View.GONE);
            publicExpand.setVisibility(View.VISIBLE);
            publicExpand.setExpanded(true, false);

            // Offline, both toggles are disabled, because changing completion or visibility of a
            // public task needs the server, and a no-connection note replaces the whips info.
            if (BundleHelper.isOnline(this))
            {
                loadingView.setVisibility(View.VISIBLE);
                loadGuarantor();
            } else
            {
                completedSwitch.setEnabled(false);
                publicSwitch.setEnabled(false);
                whipsInfoText.setVisibility(View.VISIBLE);
                whipsInfoText.setText(R.string.guarantor_no_connection);
            }
        } else
        {
            publicExpand.setVisibility(View.GONE);
        }
    }

    private boolean isNewUnsynced()
    {
        // Both conditions must hold: isNew() and nothing pending. A new task awaiting CREATE does
        // not count.
        return currentTask.isNew() && currentTask.syncChanges == SyncChanges.NONE;
    }

    private void loadGuarantor()
    {
        // On success all guarantor views are made visible, then showGuarantor hides the ones that
        // do not apply. Failure only hides the spinner; a server error also shows a snackbar.
        loadingView.setVisibility(View.VISIBLE);
        pendingCall = APIHelper.create(this).guarantorGetPublicTask(currentTask.id);
        pendingCall.enqueue(new SuccessfulCallback<PublicTaskMyResponse>(nameEdit)
        {
            @Override
            protected void onSuccess(PublicTaskMyResponse data)
            {
                pendingCall = null;
                loadingView.setVisibility(View.GONE);
                noGuarantorText.setVisibility(View.VISIBLE);

                requestsCountText.setVisibility(View.VISIBLE);
                guarantorLayout.setVisibility(View.VISIBLE);
                whipsInfoText.setVisibility(View.VISIBLE);

                showGuarantor(data.task, data.guarantor, data.requestsCount);
            }

            @Override
            protected void onFailed(int code)
            {
                pendingCall = null;
                loadingView.setVisibility(View.GONE);
                Snackbar.make(publicSwitch, R.string.snack_loading_failed, Snackbar.LENGTH_LONG).show();
            }

            @Override
            protected void onConnectionFailed()
            {
                pendingCall = null;
                loadingView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Opens the publish dialog. A non-null result means the task now exists on the server as
     * public. A null result means publishing was abandoned, or for a task already public that
     * its guarantor list closed.
     */
    private void openPublishDialog()
    {
        PublicTaskDialog dialog = new PublicTaskDialog();
        dialog.setArguments(BundleHelper.bundleOf("param_entity", currentTask));
        dialog.setPublicTaskListener(new PublicTaskDialog.PublicTaskListener()
        {
            @Override
            public void onChanged(PublicTask task)
            {
                if (task != null)
                {
                    // Publishing a new task creates it on the server, so it takes the returned id.
                    if (currentTask.isNew())
                    {
                        currentTask.id = task.id;
                    }

                    // The task now exists remotely, so the screen switches to edit mode: edit
                    // title, menu rebuilt so delete can appear, and the completed toggle shown.
                    setTitle(R.string.title_task_edit);
                    invalidateOptionsMenu();
                    completedSwitch.setVisibility(View.VISIBLE);
                }

                // A private task with a null result reverts to private and stops here. A private
                // task with a result becomes public and falls through to load the guarantor.
                if (!currentTask.isPublic)
                {
                    if (task == null)
                    {
                        currentTask.isPublic = false;
                        publicExpand.collapse();
                        publicSwitch.setChecked(false);
                        return;
                    } else
                    {
                        currentTask.isPublic = true;
                        publicExpand.expand();
                    }
                } else if (!currentTask.isPublic || task != null)
                {
                    // A task that was already public and gets a non-null result needs no reload.
                    return;
                }

                // Reached when a private task has just become public, or when the guarantor list
                // of a task that was already public closes (it returns null), so the guarantor and
                // request count are loaded again.
                loadGuarantor();
            }
        });
        dialog.show(getSupportFragmentManager(), PublicTaskDialog.class.getName());
    }

    /**
     * The calendars and the project listener are set in the instance initializer below, which runs
     * during construction, so they already exist when onCreate wires the pickers and restores
     * saved values.
     */
    private Calendar beginCalendar, notificationCalendar;
    private ProjectPickerDialog.ProjectSelectListener projectListener;

    {
        // Both calendars start at the current time, each passed through DateHelper.clearSeconds.
        beginCalendar = Calendar.getInstance();
        DateHelper.clearSeconds(beginCalendar);

        notificationCalendar = Calendar.getInstance();
        DateHelper.clearSeconds(notificationCalendar);

        // Shared by the project picker, the restore in onCreate and the reopen callback. The
        // project's colour is used only while the task is not completed.
        projectListener = new ProjectPickerDialog.ProjectSelectListener()
        {
            @Override
            public void onProjectSelected(Project project)
            {
                EditTaskActivity.this.project = project;
                projectText.setText(project.name);

                if (!currentTask.isCompleted())
                {
                    // A non-blank icon string drives both the screen colour and the icon tint.
                    // Otherwise the primary colour is used and the icon is made INVISIBLE, so it
                    // keeps its layout space.
                    if (StringUtils.isNotBlank(project.icon))
                    {
                        ViewUtils.applyColorString(EditTaskActivity.this, project.icon);
                        projectIcon.setVisibility(View.VISIBLE);
                        projectIcon.setColorFilter(project.getIntColor());
                    } else
                    {
                        ViewUtils.applyColor(EditTaskActivity.this, ContextCompat.getColor(EditTaskActivity.this, R.color.primary));
                        projectIcon.setVisibility(View.INVISIBLE);
                    }
                } else
                {
                    // A completed task keeps the completed accent colour whichever project is
                    // chosen, and the icon is left as it is.
                    ViewUtils.applyColor(EditTaskActivity.this, ContextCompat.getColor(EditTaskActivity.this, R.color.accent_lighter));
                }
            }
        };
    }
}
