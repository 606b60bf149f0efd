/*
 * Binds person events into a RecyclerView list and sends a tap on an event to the screen or
 * notification for its type. Binding takes the title from BaseNotification.from, or an empty title
 * when that returns null, and shows the date, the message and an unread marker. A tap on an event
 * that has a type hides the marker and marks an unread event read, both on the server and in
 * memory. It then maps the type string to a transition code, which opens one of three targets: a
 * SuretyFragment inside the hosting PersonEventsActivity, a fetched task in EditTaskActivity, or a
 * NotificationDispatcher.
 */
package com.solderex.ui.profile;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.solderex.R;
import com.solderex.base.BaseActivity;
import com.solderex.guarantor.NotificationDispatcher;
import com.solderex.adapters.BaseEntityAdapter;
import com.solderex.entities.PersonEvent;
import com.solderex.entities.Task;
import com.solderex.rest.APIHelper;
import com.solderex.rest.firebase.notification.BaseNotification;
import com.solderex.rest.utils.ApiError;
import com.solderex.rest.utils.NoCallback;
import com.solderex.rest.utils.SuccessfulCallback;
import com.solderex.ui.market.MarketLockedDialogFragment;
import com.solderex.ui.surety.SuretyFragment;
import com.solderex.ui.tasks.EditTaskActivity;
import com.solderex.util.BundleHelper;
import com.solderex.util.DateHelper;

import java.net.HttpURLConnection;
import java.util.Date;

public class PersonEventAdapter extends BaseEntityAdapter<PersonEvent, PersonEventAdapter.PersonEventViewHolder> {
	/**
	 * Serves as the context for notifications, API calls, date formatting and fragment
	 * transactions. For transition codes 0 and 1 it is cast to PersonEventsActivity, so it must be
	 * one there.
	 */
	private BaseActivity activity;


	PersonEventAdapter(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public PersonEventViewHolder onCreateItemViewHolder(ViewGroup parent) {
		// The row is inflated with attachToRoot set to false because the RecyclerView attaches it
		// itself.
		return new PersonEventViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_person_event, parent, false));
	}

	@Override
	public void onBindViewHolder(final PersonEventViewHolder holder, final PersonEvent event) {
		// A null notification falls back to an empty title, so a recycled holder never keeps the
		// previous row's title.
		BaseNotification notification = BaseNotification.from(activity, event);
		if (notification != null) {
			holder.title.setText(notification.title);
		} else {
			holder.title.setText("");
		}
		Date dateCreated = DateHelper.parseDateTime(event.dateCreate);
		holder.dateText.setText(String.format("%s | %s", DateHelper.formatDateAndTime(activity, dateCreated), DateHelper.formatTime(activity, dateCreated)));
		holder.message.setText(event.message);
		// The visibility is set in both cases because holders are reused across events.
		holder.unreadIcon.setVisibility(event.isRead ? View.GONE : View.VISIBLE);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Switching on a null string throws a NullPointerException, so an event without a
				// type is ignored and keeps its unread marker.
				if (event.eventType != null) {
					holder.unreadIcon.setVisibility(View.GONE);
					onEventClicked(event, holder.itemView);
				}

			}
		});
	}

	private void onEventClicked(PersonEvent event, View anchor) {
		// markRead ignores the result, so a failed request leaves the event unread on the server
		// while the marker stays hidden.
		if (!event.isRead) {
			markRead(event);
			event.isRead = true;
		}
		// -1 stands for an unmapped type. Both -1 and the mapped codes 2 and 5 have no case of
		// their own and reach the default branch.
		int transition = -1;
		switch (event.eventType) {
			case "WhipNotification":
				transition = 2;
				break;
			case "WhipRemindNotification":
				transition = 1;
				break;
			case "NewGuarantorNotification":
				transition = 3;
				break;
			case "NewExecutorNotification":
				transition = 0;
				break;
			case "ThanksForWhipNotification":
				transition = 4;
				break;
			case "GuarantorRequestCreateNotification":
				transition = 5;
				break;
		}
		switch (transition) {
			// Codes 0 and 1 share one path that opens a SuretyFragment for the taskId parameter.
			case 0:
			case 1:
				Fragment surety = new SuretyFragment();
				surety.setArguments(BundleHelper.bundleOf("param_task_id", BundleHelper.asLong(event.parameters.get("taskId"))));
				((PersonEventsActivity) activity).showFragment(surety);
				break;
			case 4:
				// Code 4 writes executorId and taskName into the event's parameters before
				// BaseNotification.from reads them. For example, an eventPersonId of 42 is stored
				// as "42".
				event.parameters.put("executorId", String.valueOf(event.eventPersonId));
				event.parameters.put("taskName", String.valueOf(event.message));
				new NotificationDispatcher(BaseNotification.from(activity, event), activity).show(-1);
				break;
			default:
				// every other event type, known or not, is shown as its notification
				new NotificationDispatcher(BaseNotification.from(activity, event), activity).show(-1);
				break;
			case 3:
				// A taskId of -1 skips the whole branch, so no dialog, request or message appears.
				long taskId = BundleHelper.asLong(event.parameters.get("taskId"));
				if (taskId != -1) {
					// A dialog is shown during the task request and dismissed in every callback.
					final MarketLockedDialogFragment progressDialog = new MarketLockedDialogFragment();
					progressDialog.show(activity.getSupportFragmentManager(), null);
					APIHelper.create(activity).taskGet(taskId).enqueue(new SuccessfulCallback<Task>(anchor) {
						@Override
						protected void onSuccess(Task task) {
							progressDialog.dismissAllowingStateLoss();
							Intent intent = new Intent(activity, EditTaskActivity.class);
							// The fetched task is handed to EditTaskActivity under the extra
							// "param_entity".
							intent.putExtra("param_entity", task);
							activity.startActivity(intent);
						}

						@Override
						protected void onConnectionFailed() {
							progressDialog.dismissAllowingStateLoss();
							Snackbar.make(anchor, R.string.error_no_connection, Snackbar.LENGTH_SHORT).show();
						}

						@Override
						protected void onFailed(int statusCode, String error) {
							progressDialog.dismissAllowingStateLoss();
							// A 404 shows the task-not-found text, and any other status shows the
							// server's error message.
							if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
								Snackbar.make(anchor, R.string.error_task_not_found, Snackbar.LENGTH_LONG).show();
							} else {
								Snackbar.make(anchor, ApiError.getErrorMessage(error), Snackbar.LENGTH_LONG).show();
							}
						}
					});

				}

				break;
		}

	}

	private void markRead(PersonEvent event) {
		// NoCallback discards the response, so the request is fire-and-forget.
		APIHelper.create(activity).readEvent(event.id).enqueue(new NoCallback<>());
	}


	/**
	 * Looks up the four row views once per holder so binding does not repeat findViewById.
	 */
	public static class PersonEventViewHolder extends RecyclerView.ViewHolder {

		public TextView title;
		public TextView message;
		public TextView dateText;
		public ImageView unreadIcon;


		public PersonEventViewHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.person_event_title);
			message = (TextView) itemView.findViewById(R.id.person_event_message);

			dateText = (TextView) itemView.findViewById(R.id.person_event_date_text);

			unreadIcon = (ImageView) itemView.findViewById(R.id.person_event_unread_img);
		}
	}
}
