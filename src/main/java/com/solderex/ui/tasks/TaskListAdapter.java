/*
 * Binds Task entities into RecyclerView rows showing title, start time, reminder, guarantor state,
 * project label, a completion checkbox and an expandable editor panel. Tapping a row opens its
 * TaskEditorPanel and collapses the previously tracked one. At most one open container is
 * remembered, in expandedLayout, tagged with its task id. Ticking the checkbox flips completion
 * locally, reschedules reminders and redraws the row. It then sends the matching complete or
 * reopen request and restores the old flag if that request fails. Guarantor state comes from the
 * local database, a user photo request and the request count reloaded after the requests dialog
 * closes.
 */
package com.solderex.ui.tasks;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.solderex.R;
import com.solderex.adapters.BaseEntityAdapter;
import com.solderex.database.DatabaseManager;
import com.solderex.entities.Task;
import com.solderex.entities.helpers.GuarantorshipUser;
import com.solderex.logic.reminder.ReminderScheduler;
import com.solderex.rest.APIHelper;
import com.solderex.rest.guarantor.PublicTaskMyResponse;
import com.solderex.rest.tasks.ResponseTaskComplete;
import com.solderex.rest.utils.ApiError;
import com.solderex.rest.utils.BitmapCallback;
import com.solderex.rest.utils.SuccessfulCallback;
import com.solderex.rest.utils.UnsuccessfulCallback;
import com.solderex.ui.profile.ProfileFragment;
import com.solderex.util.BundleHelper;
import com.solderex.util.DateHelper;
import com.solderex.util.Logger;
import com.solderex.util.StringUtils;

import java.util.Date;
import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

public class TaskListAdapter extends BaseEntityAdapter<Task, TaskListAdapter.TaskViewHolder> {
    private Context context;
    /**
     * Launches the edit screen from the panel header; when null, a header tap only closes the
     * panel.
     */
    private ResultStarter host;
    /**
     * The one editor container currently open, or null; its tag holds the id of the task it
     * belongs to.
     */
    private ExpandableLayout expandedLayout = null;
    private FragmentManager fragmentManager;

    /**
     * host may be null; fragmentManager is handed to every TaskEditorPanel built in
     * onBindViewHolder.
     */
    public TaskListAdapter(Context context, ResultStarter host, FragmentManager fragmentManager) {
        this.context = context;
        this.host = host;
        this.fragmentManager = fragmentManager;
    }

    /**
     * Holds the row's views for reuse; expander is not looked up here but is replaced by
     * onBindViewHolder on every bind.
     */
    public static class TaskViewHolder extends RecyclerView.ViewHolder {
        public CheckBox doneCheckBox;
        private TextView titleView;
        private TextView dateView;
        private TextView projectView;
        private ImageView reminderIcon;
        /**
         * Null until the holder is first bound, then a new panel per bind.
         */
        private TaskEditorPanel expander;
        private ImageView guarantorIcon;
        private TextView requestsBadge;

        public TaskViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.Title);
            dateView = itemView.findViewById(R.id.Date);
            projectView = itemView.findViewById(R.id.Project);
            reminderIcon = itemView.findViewById(R.id.idReminderIcon);
            doneCheckBox = itemView.findViewById(R.id.idTaskDone);
            guarantorIcon = itemView.findViewById(R.id.idGuarantorIcon);
            requestsBadge = itemView.findViewById(R.id.idRequestsBadge);
        }

        /**
         * Casts the row's context to MainActivity, so inflating rows with any other context makes
         * dialogs from this row throw ClassCastException.
         */
        final FragmentManager getFragmentManager() {
            return ((MainActivity)(itemView.getContext())).getSupportFragmentManager();
        }

        /**
         * Asks the server for the task's public guarantor data. A count of zero hides the badge
         * and restores the group icon; any other count is written to the badge and the icon
         * drawable is cleared.
         */
        void loadRequestCount(Task task) {
            APIHelper.create(itemView.getContext())
                    .guarantorGetPublicTask(task.id)
                    .enqueue(new SuccessfulCallback<PublicTaskMyResponse>(titleView) {
                                @Override
                                protected void onSuccess(PublicTaskMyResponse response) {
                                    if (response.requestsCount == 0) {
                                        requestsBadge.setVisibility(View.GONE);
                                        guarantorIcon.setImageResource(R.drawable.ic_group);
                                    } else {
                                        requestsBadge.setText(String.valueOf(response.requestsCount));
                                        guarantorIcon.setImageDrawable(null);
                                    }
                                }
                            });
        }

        /**
         * Sets the row's views from the task alone, so a recycled holder keeps nothing shown for
         * its previous task; displayProjectLabel false hides the project chip.
         */
        public void bind(Task task, boolean displayProjectLabel) {
            titleView.setText(task.name);
            // Archived tasks are grey and struck through; the strike flag is OR'd in or masked out
            // so the other paint flags keep their values.
            titleView.setTextColor(ContextCompat.getColor(itemView.getContext(), task.isArchived()? R.color.grey:R.color.colorTextPrimary));
            titleView.setPaintFlags(task.isArchived()?
                    titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG:
                    titleView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

            Date time;
            // The assignment inside the condition parses only a non-blank timeBegin; a blank or
            // unparsable time hides the date view.
            if (StringUtils.isNotBlank(task.timeBegin) &&
                (time = DateHelper.parseTime(task.timeBegin)) != null) {
                dateView.setVisibility(View.VISIBLE);
                dateView.setText(DateHelper.formatTime(itemView.getContext(), time));
            } else {
                dateView.setVisibility(View.GONE);
            }

            reminderIcon.setVisibility(StringUtils.isBlank(task.notificationTime) ? View.GONE : View.VISIBLE);
            // The guarantor icon appears only for public tasks that are not archived.
            final boolean hasGuarantors = task.isPublic && !task.isArchived();
            guarantorIcon.setVisibility(hasGuarantors ? View.VISIBLE : View.GONE);
            // Cleared first so a recycled row loses any profile listener from an earlier task; it
            // is set again below only when a guarantor is assigned.
            guarantorIcon.setOnClickListener(null);
            // Hidden by default and shown again only in the pending-requests branch below.
            requestsBadge.setVisibility(View.GONE);

            // Set on every bind, but the badge is visible, and so tappable, only when pending
            // requests were found.
            requestsBadge.setOnClickListener(new TaskClickListener(this, task));

            if (hasGuarantors) {
                // Read from the local database; null means no guarantorship record for this task,
                // which falls back to the plain group icon.
                final GuarantorshipUser guarantorship = DatabaseManager.getHelper().getGuarantorshipUser(task.id);

                if (guarantorship != null) {
                    // A guarantorId of -1 is treated as no assigned guarantor, which leads to the
                    // request-count branches.
                    if (guarantorship.guarantorId != -1) {
                        // Loads the guarantor's photo into the icon, and tapping the icon opens
                        // that user's profile by id.
                        APIHelper.create(itemView.getContext())
                            .userPhoto(guarantorship.guarantorId)
                            .enqueue(new BitmapCallback(guarantorship.guarantorId, guarantorIcon));
                        guarantorIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ProfileFragment fragment = new ProfileFragment();
                                fragment.setArguments(BundleHelper.bundleOf("param_profile_id", guarantorship.guarantorId));
                                fragment.show(getFragmentManager(), ProfileFragment.class.getName());
                            }
                        });
                    } else if (guarantorship.requestsCount != 0) {
                        guarantorIcon.setImageDrawable(null);
                        requestsBadge.setVisibility(View.VISIBLE);
                        // The shown count is capped at 99, so 150 requests display as 99. The icon
                        // drawable is cleared so only the badge shows.
                        requestsBadge.setText(String.valueOf(Math.min(guarantorship.requestsCount, 99)));
                    } else {
                        // No guarantor and no request: the default group icon, as the refresh shows.
                        guarantorIcon.setImageResource(R.drawable.ic_group);
                    }
                } else {
                    guarantorIcon.setImageResource(R.drawable.ic_group);
                }
            }

            // The chip shows only when the task belongs to a project and the caller asked for
            // labels.
            if (task.projectId == null || !displayProjectLabel) {
                projectView.setVisibility(View.GONE);
            } else {
                projectView.setVisibility(View.VISIBLE);
                projectView.setText(task.projectName);
                // Tints the chip's own background drawable with the project colour; SRC_ATOP keeps
                // the drawable's shape and alpha.
                projectView.getBackground().setColorFilter(task.getPojectColor(), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    @Override
    public void addItems(List<Task> data) {
        // A new data set drops the tracked open panel, since its row may no longer exist.
        expandedLayout = null;
        super.addItems(data);
    }

    /**
     * Reminders are rescheduled after any completion change, then the task's row is redrawn at the
     * index that indexOf finds through Task.equals.
     */
    private void onTaskChanged(Task task) {
        new ReminderScheduler().scheduleReminder(context);
        notifyItemChanged(items.indexOf(task));
    }

    /**
     * Runs after the flag has already been flipped, so the current state picks the request: a
     * completed task sends taskComplete, an open one sends taskReopen. Each callback handles only
     * failure. A lost connection or an error response restores the previous flag and redraws the
     * row, and an error response also shows the server's message.
     */
    private void toggleCompletion(final Task task, final View view) {
        retrofit2.Call action;

        if (task.isCompleted()) {
            action = APIHelper.create(context).taskComplete(task.id);
            action.enqueue(new UnsuccessfulCallback<ResponseTaskComplete>(view) {
                         @Override
                         protected void onConnectionFailed() {
                             task.setCompleted(false);
                             onTaskChanged(task);
                         }

                         @Override
                         protected void onFailed(int code, String response) {
                             task.setCompleted(false);
                             onTaskChanged(task);

                             // Building the message or the Snackbar can throw, for instance when
                             // the view no longer has a suitable parent; the exception is logged,
                             // and the restored flag stays.
                             try {
                                 Snackbar.make(view, ApiError.getErrorMessage(response), Snackbar.LENGTH_SHORT).show();
                             } catch (Exception e) {
                                 Logger.logException(e);
                             }
                         }
                     });
        } else {
            action = APIHelper.create(context).taskReopen(task.id);
            action.enqueue(new UnsuccessfulCallback<ResponseTaskComplete>(view) {
                         @Override
                         protected void onConnectionFailed() {
                             task.setCompleted(true);
                             onTaskChanged(task);
                         }

                         @Override
                         protected void onFailed(int code, String response) {
                             task.setCompleted(true);
                             onTaskChanged(task);

                             try {
                                 Snackbar.make(view, ApiError.getErrorMessage(response), Snackbar.LENGTH_SHORT).show();
                             } catch (Exception e) {
                                 Logger.logException(e);
                             }
                         }
                     });
        }
    }

    @Override
    public TaskViewHolder onCreateItemViewHolder(ViewGroup parent) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.task_list_item, parent, false);
        return new TaskViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final TaskViewHolder holder, final Task task) {
        // Binding any row collapses the tracked open panel without animation and forgets it.
        if (expandedLayout != null) {
            expandedLayout.collapse(false);
            expandedLayout = null;
        }

        holder.bind(task, true);

        // Collapses the tracked panel first, animating only when its tag matches this task. It
        // then toggles this row's panel, recording it as tracked and tagging it with the task id
        // when opening, or clearing the record when closing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (expandedLayout != null) {
                    expandedLayout.collapse(expandedLayout.getTag() == task.id);
                    expandedLayout = null;
                }

                if (!holder.expander.isVisible()) {
                    holder.expander.setVisible(true);
                    expandedLayout = holder.expander.container;
                    expandedLayout.setTag(task.id);
                } else {
                    holder.expander.setVisible(false);
                    expandedLayout = null;
                }
            }
        });

        // A new panel is built on every bind around the row's Expander layout; its runnable
        // reschedules reminders and redraws the row.
        holder.expander = new TaskEditorPanel(
                (ExpandableLayout)holder.itemView.findViewById(R.id.Expander),
                fragmentManager,
                new Runnable() {
                    @Override
                    public void run() {
                        new ReminderScheduler().scheduleReminder(context);
                        // The position is read when the runnable runs, not at bind time, so it
                        // follows the row if items have moved since.
                        notifyItemChanged(holder.getAdapterPosition());
                    }
                });
        holder.expander.setVisibleAnimated(expandedLayout != null && expandedLayout.getTag() == task.id, false);
        holder.expander.setTask(task);
        // Any change reported by the panel simply closes it.
        holder.expander.setChangeListener(new Runnable() {
            @Override
            public void run() {
                holder.expander.setVisible(false);
            }
        });
        // A header tap closes the panel and, when a host exists, opens EditTaskActivity with the
        // task under "param_entity" and request code 124. The host handles that result.
        holder.expander.headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.expander.setVisible(false);

                if (host != null) {
                    Intent intent = new Intent(context, EditTaskActivity.class);
                    intent.putExtra("param_entity", task);
                    host.startActivityForResult(intent, 124);
                }
            }
        });

        // The checkbox mirrors the archived state, which is also what greys and strikes the title
        // in bind.
        holder.doneCheckBox.setChecked(task.isArchived());
        holder.doneCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Completing a public task needs BundleHelper.isAllowed. When it returns false the
                // tick is undone, a warning is shown and the task stays as it was. Reopening a
                // task, or completing a private one, skips this check.
                if (task.isPublic && !task.isCompleted() && !BundleHelper.isAllowed(context)) {
                    holder.doneCheckBox.setChecked(false);

                    Snackbar.make(holder.doneCheckBox, R.string.public_task_warning, Snackbar.LENGTH_LONG).show();

                    return;
                }

                // The flag flips and the row redraws before the server answers; toggleCompletion
                // then sends the request and undoes the flip on failure.
                task.setCompleted(!task.isCompleted());
                onTaskChanged(task);
                toggleCompletion(task, holder.itemView);
            }
        });
    }

    public void setShowProjectLabel(boolean show) {
        // Intentionally left empty.
    }

    @Override
    public void clear() {
        expandedLayout = null;
        super.clear();
    }

    /**
     * Lets the adapter start the editor through any object that can start an activity for a
     * result; the result is delivered there, not to the adapter.
     */
    public interface ResultStarter {
        void startActivityForResult(Intent intent, int requestCode);
    }
}
