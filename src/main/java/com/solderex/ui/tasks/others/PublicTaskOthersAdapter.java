/*
 * Lists public tasks that belong to others, one row per PublicTaskOthersResponse. The user can
 * offer to guarantee a task, or open the request already attached to it. A row with a request
 * shows its status and opens RequestTasksFragment when tapped. A row without one shows a join
 * button, whose dialog sends the user's message through becomeGuarantor. A successful join, or a
 * request dialog that reports changed data, removes that row from the adapter. The context is cast
 * to BaseActivity, AppCompatActivity and FragmentActivity, so it has to be an activity of those
 * kinds.
 */
package com.solderex.ui.tasks.others;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.solderex.R;
import com.solderex.base.BaseActivity;
import com.solderex.adapters.BaseEntityAdapter;
import com.solderex.entities.PublicTask;
import com.solderex.entities.Request;
import com.solderex.entities.Task;
import com.solderex.rest.APIHelper;
import com.solderex.rest.guarantor.ParamGuarantor;
import com.solderex.rest.guarantor.PublicTaskOthersResponse;
import com.solderex.rest.utils.ApiError;
import com.solderex.rest.utils.BitmapCallback;
import com.solderex.rest.utils.ExperienceResponse;
import com.solderex.rest.utils.SuccessfulCallback;
import com.solderex.ui.market.PremiumFeaturesFragment;
import com.solderex.ui.profile.ProfileFragment;
import com.solderex.ui.tasks.GuarantorRequestsDialog;
import com.solderex.ui.tasks.RequestTasksFragment;
import com.solderex.util.BundleHelper;
import com.solderex.util.DateHelper;
import com.solderex.util.ViewUtils;

import de.hdodenhof.circleimageview.CircleImageView;

public class PublicTaskOthersAdapter extends BaseEntityAdapter<PublicTaskOthersResponse, PublicTaskOthersAdapter.TaskViewHolder>
{
	/**
	 * Must be an activity: it inflates layouts and builds dialogs, and its fragment manager is
	 * reached by casting it.
	 */
	Context context;
	/**
	 * Anchor for the Snackbar shown after a join request is sent.
	 */
	View view;
	
	public PublicTaskOthersAdapter(Context context, View view)
	{
		this.context = context;
		this.view = view;
	}
	
	/**
	 * Handles a row's join button; it keeps the response so that a later success can remove
	 * exactly that row.
	 */
	static class JoinClickListener implements View.OnClickListener
	{
		final PublicTaskOthersAdapter adapter;
		final PublicTask task;
		final PublicTaskOthersResponse response;
		
		JoinClickListener(PublicTaskOthersAdapter adapter, PublicTask task, PublicTaskOthersResponse response)
		{
			this.adapter = adapter;
			this.task = task;
			this.response = response;
		}
		
		@Override
		public void onClick(View v)
		{
			View dialogContainer = LayoutInflater.from(adapter.context).inflate(R.layout.dialog_task_guarantor_request, null);
			((TextView)dialogContainer.findViewById(R.id.dialog_title)).setText(R.string.dialog_title_join_guarantor);

			EditText messageInput = dialogContainer.findViewById(R.id.message_input);
			TextView messageError = dialogContainer.findViewById(R.id.error);
			View confirmButton = dialogContainer.findViewById(R.id.confirm);
			// Done on the soft keyboard, or IME_NULL as sent for the Enter key, submits the same
			// way as tapping confirm.
			messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
				{
					if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL)
					{
						confirmButton.performClick();
						return true;
					}
					return false;
				}
			});

			final AlertDialog dialog = new AlertDialog.Builder(adapter.context).setView(dialogContainer).setCancelable(true).create();
			View confirmProgress = dialogContainer.findViewById(R.id.confirm_progress);
			confirmButton.setOnClickListener(new JoinDialogConfirmListener(this, messageError, messageInput, confirmProgress, dialog));
			// Focus and the keyboard are requested once the dialog is showing, when the input is
			// attached to its window.
			dialog.setOnShowListener(new DialogInterface.OnShowListener()
			{
				@Override
				public void onShow(DialogInterface dialog)
				{
					messageInput.requestFocus();
					ViewUtils.showKeyboard(messageInput);
				}
			});
			dialog.show();
		}
		
		/**
		 * Sends the join request; it switches the form to its busy state and restores it only on a
		 * failure that keeps the dialog open.
		 */
		static class JoinDialogConfirmListener implements View.OnClickListener
		{
			final JoinClickListener joinClick;
			final TextView errorView;
			final EditText messageInput;
			final View progressView;
			final Dialog dialog;
			
			JoinDialogConfirmListener(JoinClickListener joinClick, TextView errorView, EditText messageInput, View progressView, Dialog dialog)
			{
				this.joinClick = joinClick;
				this.errorView = errorView;
				this.messageInput = messageInput;
				this.progressView = progressView;
				this.dialog = dialog;
			}
			
			@Override
			public void onClick(final View button)
			{
				// Locking the input and hiding the button while the request runs stops a second
				// tap from sending it again. INVISIBLE keeps the button's space, so the layout
				// does not shift.
				errorView.setVisibility(View.GONE);
				String message = messageInput.getText().toString();
				messageInput.setEnabled(false);
				progressView.setVisibility(View.VISIBLE);
				button.setVisibility(View.INVISIBLE);
				joinClick.adapter.becomeGuarantor(joinClick.task, message, new SuccessfulCallback<ExperienceResponse>()
				{
					@Override
					protected void onSuccess(ExperienceResponse response)
					{
						dialog.dismiss();
						Snackbar.make(joinClick.adapter.view, R.string.msg_request_sent, Snackbar.LENGTH_SHORT).show();
						final PublicTaskOthersAdapter adapter = joinClick.adapter;
						// removeItem gives the removed row's position; once the list is empty, the
						// whole data set is reported changed instead of one removal.
						int index = adapter.removeItem(joinClick.response);
						if(adapter.getItemCount() != 0)
							adapter.notifyItemRemoved(index);
						else
							adapter.notifyDataSetChanged();
					}
					
					@Override
					protected void onFailed(int code, String error)
					{
						if(ApiError.REQUEST_TOO_MANY_ACTIVE_TASKS.is(error) || ApiError.PREMIUM_LIMIT_REQUESTS.is(error))
						{
							// Limit reached: offer the premium features instead
							dialog.dismiss();
							// The context is cast to BaseActivity here, and R.id.frame must exist
							// in its layout for the premium screen to be added.
							FragmentTransaction transaction = ((BaseActivity)joinClick.adapter.context).getSupportFragmentManager().beginTransaction();
							transaction.add(R.id.frame, PremiumFeaturesFragment.newInstance(joinClick.adapter.context.getString(R.string.features_request_task)), PremiumFeaturesFragment.class.getName());
							transaction.addToBackStack(null);
							// Allowing state loss lets a late reply add the fragment even after
							// the activity saved its state, where commit would throw.
							transaction.commitAllowingStateLoss();
						}
						else
						{
							// Any other error unlocks the form and shows the server's message, so
							// the user can edit it and confirm again.
							messageInput.setEnabled(true);
							progressView.setVisibility(View.INVISIBLE);
							button.setVisibility(View.VISIBLE);
							errorView.setVisibility(View.VISIBLE);
							errorView.setText(ApiError.getErrorMessage(error));
						}
					}
				});
			}
		}
	}
	
	/**
	 * Handles taps on a row that already has a request; the response is kept to find the row to
	 * remove.
	 */
	static class RequestClickListener implements View.OnClickListener
	{
		final PublicTaskOthersAdapter adapter;
		final Request request;
		final PublicTask task;
		final PublicTaskOthersResponse response;
		
		RequestClickListener(PublicTaskOthersAdapter adapter, Request request, PublicTask task, PublicTaskOthersResponse response)
		{
			this.adapter = adapter;
			this.request = request;
			this.task = task;
			this.response = response;
		}
		
		@Override
		public void onClick(View v)
		{
			RequestTasksFragment dialog = new RequestTasksFragment();
			// The request's task is replaced with a new Task carrying only the public task's name.
			// This changes the Request object held in the response's array before it is bundled.
			request.task = new Task();
			request.task.name = task.name;
			dialog.setArguments(BundleHelper.bundleOf("param_request", request));
			dialog.show(((AppCompatActivity)adapter.context).getSupportFragmentManager(), RequestTasksFragment.class.getName());
			dialog.setDismissListener(new RequestActionListener(this));
		}
		
		static class RequestActionListener implements GuarantorRequestsDialog.DismissListener
		{
			final RequestClickListener clickListener;
			
			RequestActionListener(RequestClickListener clickListener)
			{
				this.clickListener = clickListener;
			}
			
			@Override
			public void onFinished(boolean dataChanged)
			{
				// A request that was accepted, declined or cancelled removes the row; closing the
				// dialog without acting leaves the list as it is.
				if(dataChanged)
				{
					PublicTaskOthersAdapter adapter = clickListener.adapter;
					// Same removal rule as after a join: one notifyItemRemoved, or a full refresh
					// when the list is left empty.
					int index = adapter.removeItem(clickListener.response);
					if(adapter.getItemCount() != 0)
						adapter.notifyItemRemoved(index);
					else
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds the join parameters from the task id and message and queues the call; the callback
	 * gets the outcome after onClick has returned.
	 */
	private void becomeGuarantor(PublicTask task, String message, SuccessfulCallback<ExperienceResponse> callback)
	{
		ParamGuarantor param = new ParamGuarantor();
		param.taskId = task.id;
		param.message = message;
		APIHelper.create(context).guarantorBecomeForTask(param).enqueue(callback);
	}

	@Override
	public TaskViewHolder onCreateItemViewHolder(ViewGroup parent)
	{
		return new TaskViewHolder(LayoutInflater.from(context).inflate(R.layout.item_public_task_other, parent, false));
	}

	@Override
	public void onBindViewHolder(TaskViewHolder holder, final PublicTaskOthersResponse response)
	{
		final PublicTask task = response.task;
		holder.nameView.setText(task.name);
		// Reminder window as label, parsed begin time, label, parsed end time, each joined by a
		// single space.
		holder.timeView.setText(String.format("%s %s %s %s",
				context.getString(R.string.task_from_12_00),
				DateHelper.formatTime(context, DateHelper.parseTime(task.remindTimeBegin)),
				context.getString(R.string.task_to_23_00),
				DateHelper.formatTime(context, DateHelper.parseTime(task.remindTimeEnd))
		));
		// The remind limit follows its label; on a new line come the creation date and time, then
		// the task's end date.
		holder.remindView.setText(String.format("%s: %d\n%s %s", context.getString(R.string.task_remind_times),
				task.remindLimit, DateHelper.formatDateAndTime(context, DateHelper.parseDateTime(task.dateCreate)), task.getEndDate(context)));
		
		// The photo is requested by the task's executor id even when the response has no executor
		// object, in which case the name is left blank.
		Long executorId = task.executorId;
		holder.executorName.setText(response.executor != null ? response.executor.name : null);
		// The executor id goes to BitmapCallback together with the target view, so each bind
		// queues its own photo request.
		APIHelper.create(context).userPhoto(executorId).enqueue(new BitmapCallback(executorId, holder.executorPhoto));
		
		holder.executorPhoto.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				ProfileFragment dialog = new ProfileFragment();
				// Opens the profile for the same executorId that was used to load the photo.
				dialog.setArguments(BundleHelper.bundleOf("param_profile_id", task.executorId));
				dialog.show(((FragmentActivity)context).getSupportFragmentManager(), ProfileFragment.class.getName());
			}
		});
		
		// Only the first request is shown; equal executor and initiator ids mean the request came
		// from the task's executor and so was received, otherwise this user sent it.
		if(response.hasRequest())
		{
			// A request replaces the join button with the status text; INVISIBLE keeps the
			// button's space in the row.
			holder.joinButton.setVisibility(View.INVISIBLE);
			holder.statusView.setVisibility(View.VISIBLE);
			Request request = response.requests[0];
			holder.statusView.setText(BundleHelper.isEqual(request.executorId, request.initiatorId)? R.string.status_task_request_received
					: R.string.status_task_request_sent);
			holder.itemView.setOnClickListener(new RequestClickListener(this, request, task, response));
		}
		else
		{
			holder.joinButton.setVisibility(View.VISIBLE);
			holder.statusView.setVisibility(View.INVISIBLE);
			// Holders are recycled, so a row-tap listener left from an earlier request row is
			// cleared here.
			holder.itemView.setOnClickListener(null);
			holder.joinButton.setOnClickListener(new JoinClickListener(this, task, response));
		}
	}
	
	/**
	 * Looks up the row's views once, when the item layout is inflated.
	 */
	public static class TaskViewHolder extends RecyclerView.ViewHolder
	{
		private TextView nameView;
		private TextView timeView;
		private TextView remindView;
		private TextView joinButton;
		private TextView statusView;
		private CircleImageView executorPhoto;
		private TextView executorName;
		
		public TaskViewHolder(View view)
		{
			super(view);
			nameView = view.findViewById(R.id.name);
			timeView= view.findViewById(R.id.time);
			remindView = view.findViewById(R.id.remind);
			joinButton = view.findViewById(R.id.button_join);
			statusView = view.findViewById(R.id.status);
			executorPhoto = view.findViewById(R.id.executor_photo);
			executorName = view.findViewById(R.id.executor_name);
		}
	}
}
