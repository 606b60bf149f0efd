/*
 * Shows a task notification with a project badge tinted in the project's color, the task name, and
 * a date/time line built from two optional strings. Each part is added only when it is non-blank
 * and parses, so the line can be empty, hold one part, or hold both.
 */
package com.solderex.guarantor;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.TextView;

import com.solderex.R;
import com.solderex.rest.firebase.notification.TaskNotification;
import com.solderex.ui.market.BaseMarketDialogFragment;
import com.solderex.util.DateHelper;
import com.solderex.util.StringUtils;

import java.util.Date;

public class TaskNotificationFragment extends BaseMarketDialogFragment {


    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_task_notification;
    }

    @Override
    protected void initViews(View view) {
        final TaskNotification notification =(TaskNotification) getArguments()
                .getSerializable("param_entity");

        TextView projectNameView = (TextView) view.findViewById(R.id.project_name);
        projectNameView.setText(notification.projectName);
        // If parseColor throws for a malformed value such as "#12", the catch below tints the
        // badge instead. SRC_ATOP tints only where the background already draws, so its shape is
        // kept.
        try {
            projectNameView
                    .getBackground()
                    .setColorFilter(
                            Color.parseColor(notification.projectColor),
                            PorterDuff.Mode.SRC_ATOP);
        } catch (Exception e) {
            // Fall back to a white badge with black text when the color can't be parsed
            projectNameView
                    .getBackground()
                    .setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            projectNameView.setTextColor(Color.BLACK);
        }

        TextView taskNameView = (TextView) view.findViewById(R.id.task_name);
        taskNameView.setText(notification.taskName);

        // Collects the optional parts; with both present the text is the formatted date and time,
        // a newline, then the formatted time.
        final StringBuilder builder = new StringBuilder();
        if (StringUtils.isNotBlank(notification.taskDate)) {
            Date taskDate = DateHelper.parseDate(notification.taskDate);
            if (taskDate != null) {
                // The newline is appended even when no time follows, so a date-only line ends with
                // a line break.
                builder.append(DateHelper.formatDateAndTime(getContext(), taskDate)).append("\n");
            }
        }

        if (StringUtils.isNotBlank(notification.taskTime)) {
            // The time string is parsed separately, so a missing or unparseable date does not stop
            // it from showing.
            Date taskTime = DateHelper.parseTime(notification.taskTime);
            if (taskTime != null) {
                builder.append(DateHelper.formatTime(getContext(), taskTime));
            }
        }

        TextView taskDateTimeView = (TextView) view.findViewById(R.id.task_date_time);
        // Empty when both parts are missing or unparseable.
        taskDateTimeView.setText(builder.toString());
    }
}
