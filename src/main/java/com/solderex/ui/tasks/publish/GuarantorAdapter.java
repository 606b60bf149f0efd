/*
 * Lists guarantor candidates for one task, each with a check box, and turns checking a box into a
 * guarantor request for that task. If the stored card balance is zero, checking unchecks the box
 * and opens EmptyTasksFragment. Otherwise a dialog collects a message, and ConfirmClickListener
 * sends it through requestGuarantor. A box's state comes only from approvedIds: a success adds the
 * id, and a cancelled dialog or an error other than the premium limit rebinds the row. A
 * premium-limit error closes the host PublicTaskDialog and opens PremiumFeaturesFragment in
 * R.id.frame.
 */
package com.solderex.ui.tasks.publish;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.solderex.R;
import com.solderex.adapters.BaseEntityAdapter;
import com.solderex.entities.Guarantor;
import com.solderex.entities.Task;
import com.solderex.rest.APIHelper;
import com.solderex.rest.guarantor.ParamGuarantor;
import com.solderex.rest.utils.ApiError;
import com.solderex.rest.utils.BitmapCallback;
import com.solderex.rest.utils.ExperienceResponse;
import com.solderex.rest.utils.Prefs;
import com.solderex.rest.utils.SuccessfulCallback;
import com.solderex.ui.market.PremiumFeaturesFragment;
import com.solderex.ui.profile.ProfileFragment;
import com.solderex.util.BundleHelper;
import com.solderex.util.ViewUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashSet;
import java.util.Set;

class GuarantorAdapter extends BaseEntityAdapter<Guarantor, GuarantorAdapter.GuarantorViewHolder>
{
	/**
	 * Passed to each request callback's constructor.
	 */
	View view;
	FragmentActivity activity;
	private Task task;
	/**
	 * Ids of guarantors whose request succeeded while this adapter lives; each bind checks and
	 * disables their boxes, and ids are only ever added.
	 */
	Set<Long> approvedIds = new HashSet<>();
	/**
	 * Dismissed when the server reports the premium request limit.
	 */
	PublicTaskDialog host;
	
	public GuarantorAdapter(View view, FragmentActivity activity, Task task, PublicTaskDialog host)
	{
		this.view = view;
		this.activity = activity;
		this.task = task;
		this.host = host;
	}
	
	final void showEmptyTasks()
	{
		EmptyTasksFragment dialog = new EmptyTasksFragment();
		dialog.show(activity.getSupportFragmentManager(), null);
		// Reached both when the stored balance is zero at check time and when the server reports
		// no cards.
		dialog.setPromoShown(true);
	}
	
	/**
	 * Rebinds the guarantor's row from approvedIds, whichever holder shows it by now.
	 */
	final void refreshRow(Guarantor guarantor)
	{
		// indexOf relies on Guarantor equality; at -1 the guarantor is no longer listed and
		// nothing is rebound.
		int position = items.indexOf(guarantor);
		if(position != -1)
			notifyItemChanged(position);
	}
	
	/**
	 * Holds the row views, found once when the item layout is inflated.
	 */
	static class GuarantorViewHolder extends RecyclerView.ViewHolder
	{
		CircleImageView avatar;
		CheckBox checkBox;
		TextView nameView;
		TextView emailView;
		
		public GuarantorViewHolder(View view)
		{
			super(view);
			avatar = view.findViewById(R.id.photo);
			checkBox = view.findViewById(R.id.check);
			nameView = view.findViewById(R.id.name);
			emailView = view.findViewById(R.id.email);
		}
	}
	
	static class GuarantorCheckListener implements CompoundButton.OnCheckedChangeListener
	{
		final GuarantorAdapter adapter;
		final GuarantorViewHolder holder;
		final Guarantor guarantor;
		
		GuarantorCheckListener(GuarantorAdapter adapter, GuarantorViewHolder holder, Guarantor guarantor)
		{
			this.adapter = adapter;
			this.holder = holder;
			this.guarantor = guarantor;
		}
		
		@Override
		public void onCheckedChanged(CompoundButton view, boolean checked)
		{
			// Only a change to checked acts; the setChecked(false) below calls back in with false
			// and falls through.
			if(checked)
			{
				// The stored card balance is checked before any dialog, so with none left nothing
				// is sent.
				if(Prefs.getMarketBalanceCards(adapter.activity) == 0)
				{
					holder.checkBox.setChecked(false);
					adapter.showEmptyTasks();
				}
				else
				{
					// Inflated without a parent because the AlertDialog supplies the container.
					View dialogContainer = LayoutInflater.from(adapter.activity).inflate(R.layout.dialog_task_guarantor_request, null);
					((TextView)dialogContainer.findViewById(R.id.dialog_title)).setText(R.string.dialog_title_init_guarantor);
					
					EditText messageInput = dialogContainer.findViewById(R.id.message_input);
					TextView messageError = dialogContainer.findViewById(R.id.error);
					View confirmButton = dialogContainer.findViewById(R.id.confirm);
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
					
					// Back or an outside tap cancels and rebinds the row, and since the id is not
					// approved the box turns off again. dismiss() on the other paths does not call
					// this listener.
					final AlertDialog dialog = new AlertDialog.Builder(adapter.activity).setView(dialogContainer)
							.setCancelable(true).setOnCancelListener(new DialogCancelListener(this)).create();
					View confirmProgress = dialogContainer.findViewById(R.id.confirm_progress);
					// The confirm listener keeps this check listener to reach the adapter and the
					// guarantor.
					confirmButton.setOnClickListener(new ConfirmClickListener(this, messageError, messageInput, confirmProgress, dialog));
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
			}
		}
		
		static class ConfirmClickListener implements View.OnClickListener
		{
			final GuarantorCheckListener checkListener;
			final TextView errorView;
			final EditText messageInput;
			final View progressView;
			final Dialog dialog;
			
			ConfirmClickListener(GuarantorCheckListener checkListener, TextView errorView, EditText messageInput, View progressView, Dialog dialog)
			{
				this.checkListener = checkListener;
				this.errorView = errorView;
				this.messageInput = messageInput;
				this.progressView = progressView;
				this.dialog = dialog;
			}
			
			@Override
			public void onClick(final View button)
			{
				// The form is locked and the button hidden while the request runs, so one tap
				// sends at most one request.
				errorView.setVisibility(View.GONE);
				String message = messageInput.getText().toString();
				messageInput.setEnabled(false);
				progressView.setVisibility(View.VISIBLE);
				button.setVisibility(View.INVISIBLE);
				checkListener.adapter.requestGuarantor(checkListener.guarantor, message,
						new GuarantorRequestCallback(this, checkListener.adapter.view, button));
			}
			
			/**
			 * Result handler for one confirm tap; it reaches the form, the dialog and the adapter
			 * through the confirm listener.
			 */
			static class GuarantorRequestCallback extends SuccessfulCallback<ExperienceResponse>
			{
				final ConfirmClickListener confirmClick;
				final View button;
				
				GuarantorRequestCallback(ConfirmClickListener confirmClick, View view, View button)
				{
					super(view);
					this.confirmClick = confirmClick;
					this.button = button;
				}
				
				/**
				 * Rebinds the row, which leaves the box unchecked behind the still-open dialog,
				 * and unlocks the form for another try.
				 */
				private void showError(int errorStringRes)
				{
					confirmClick.checkListener.adapter.refreshRow(confirmClick.checkListener.guarantor);
					confirmClick.errorView.setVisibility(View.VISIBLE);
					confirmClick.errorView.setText(errorStringRes);
					confirmClick.messageInput.setEnabled(true);
					confirmClick.progressView.setVisibility(View.INVISIBLE);
					button.setVisibility(View.VISIBLE);
				}
				
				@Override
				protected void onSuccess(ExperienceResponse response)
				{
					confirmClick.dialog.dismiss();
					// Recording the id and rebinding the row checks and disables the box, which
					// keeps this guarantor from being asked twice.
					confirmClick.checkListener.adapter.approvedIds.add(confirmClick.checkListener.guarantor.id);
					confirmClick.checkListener.adapter.refreshRow(confirmClick.checkListener.guarantor);
					Toast.makeText(confirmClick.checkListener.adapter.activity, R.string.msg_request_sent, Toast.LENGTH_SHORT).show();
				}
				
				/**
				 * With no server answer, a fixed message is shown instead of one from the server.
				 */
				@Override
				protected void onConnectionFailed()
				{
					showError(R.string.msg_guarantor_request_failed);
				}
				
				@Override
				protected void onFailed(int code, String error)
				{
					if(ApiError.REQUEST_NO_CARDS.is(error))
					{
						// The server reports no cards left: reset the cached balance
						Prefs.save(confirmClick.checkListener.adapter.activity, confirmClick.checkListener.adapter.activity.getString(R.string.key_balance_cards), 0);
						// Nothing was sent: the dialog closes and the box is cleared, as when the
						// stored balance already shows no cards.
						ViewUtils.hideKeyboard(confirmClick.messageInput);
						confirmClick.dialog.dismiss();
						confirmClick.checkListener.adapter.refreshRow(confirmClick.checkListener.guarantor);
						confirmClick.checkListener.adapter.showEmptyTasks();
					}
					else if(ApiError.PREMIUM_LIMIT_REQUESTS.is(error))
					{
						ViewUtils.hideKeyboard(confirmClick.messageInput);
						confirmClick.dialog.dismiss();
						// The host dialog is closed before PremiumFeaturesFragment is added; this
						// path does not rebind the row.
						confirmClick.checkListener.adapter.host.dismissAllowingStateLoss();
						FragmentTransaction transaction = confirmClick.checkListener.adapter.activity.getSupportFragmentManager().beginTransaction();
						transaction.add(R.id.frame, PremiumFeaturesFragment.newInstance(confirmClick.checkListener.adapter.activity.getString(R.string.feature_request_guarantor)), PremiumFeaturesFragment.class.getName());
						transaction.addToBackStack(null);
						// Allowing state loss lets the transaction go through even if the activity
						// saved its state before the reply came.
						transaction.commitAllowingStateLoss();
					}
					else
						showError(ApiError.getErrorMessage(error));
				}
			}
		}
		
		/**
		 * Only cancellation is handled here; closing by dismiss() on success or failure never
		 * reaches it.
		 */
		static class DialogCancelListener implements DialogInterface.OnCancelListener
		{
			final GuarantorCheckListener checkListener;
			
			DialogCancelListener(GuarantorCheckListener checkListener)
			{
				this.checkListener = checkListener;
			}
			
			@Override
			public void onCancel(DialogInterface dialog)
			{
				checkListener.adapter.refreshRow(checkListener.guarantor);
			}
		}
	}
	
	/**
	 * Sends the task id, the chosen guarantor's id and the message; the outcome arrives later on
	 * the callback.
	 */
	private void requestGuarantor(Guarantor guarantor, String message, SuccessfulCallback<ExperienceResponse> callback)
	{
		ParamGuarantor param = new ParamGuarantor();
		param.taskId = task.id;
		param.guarantorId = guarantor.id;
		param.message = message;
		APIHelper.create(activity).guarantorGetForTask(param).enqueue(callback);
	}
	
	@Override
	public GuarantorViewHolder onCreateItemViewHolder(ViewGroup parent)
	{
		return new GuarantorViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_guarantor, parent, false));
	}

	@Override
	public void onBindViewHolder(GuarantorViewHolder holder, final Guarantor guarantor)
	{
		holder.nameView.setText(guarantor.name);
		holder.emailView.setText(guarantor.email);
		// Premium guarantors get the premium border color, all others the primary one.
		int colorRes = guarantor.isPremium()? R.color.colorPremium : R.color.colorPrimary;
		int borderColor = ContextCompat.getColor(activity, colorRes);
		holder.avatar.setBorderColor(borderColor);
		// Each bind queues a photo request for the guarantor's id into this avatar.
		APIHelper.create(activity).userPhoto(guarantor.id).enqueue(new BitmapCallback(guarantor.id, holder.avatar));
		holder.avatar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				ProfileFragment dialog = new ProfileFragment();
				dialog.setArguments(BundleHelper.bundleOf("param_profile_id", guarantor.id));
				dialog.show(activity.getSupportFragmentManager(), ProfileFragment.class.getName());
			}
		});
		
		// Rebind without triggering the listener for the recycled view
		holder.checkBox.setOnCheckedChangeListener(null);
		boolean checked = approvedIds.contains(guarantor.id);
		// An approved guarantor's box stays checked and disabled, so it cannot start a second
		// request.
		holder.checkBox.setChecked(checked);
		holder.checkBox.setEnabled(!checked);
		
		// A new listener per bind ties it to this holder and guarantor, so a recycled holder does
		// not act for a previous row.
		holder.checkBox.setOnCheckedChangeListener(new GuarantorCheckListener(this, holder, guarantor));
	}
}
