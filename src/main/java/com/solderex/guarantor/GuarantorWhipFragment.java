/*
 * Shows a dialog for a WhipNotification, with the guarantor's photo, the card image, the task
 * name, the card message and the original message, and lets the user send back a reply. initViews
 * reads the notification from the arguments and starts the photo and card image loads in the
 * background. It routes both the Done key and the send button to sendThank. While the dialog is
 * open, a keyboard listener hides the message views and shrinks the card image whenever the
 * keyboard is visible; dismissing the dialog unregisters that listener. sendThank posts the typed
 * text, then either closes the dialog or writes the failure into errorView.
 */
package com.solderex.guarantor;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.solderex.R;
import com.solderex.rest.APIHelper;
import com.solderex.rest.firebase.notification.WhipNotification;
import com.solderex.rest.guarantor.ParamMessage;
import com.solderex.rest.utils.ApiError;
import com.solderex.rest.utils.BitmapCallback;
import com.solderex.rest.utils.ExperienceResponse;
import com.solderex.rest.utils.SuccessfulCallback;
import com.solderex.ui.market.BaseMarketDialogFragment;
import com.solderex.ui.profile.ProfileFragment;
import com.solderex.util.BundleHelper;
import com.solderex.util.StringUtils;

import java.net.HttpURLConnection;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar;

public class GuarantorWhipFragment extends BaseMarketDialogFragment {

  /**
   * Assigned only in initViews, so the sendThank callbacks depend on initViews having run before
   * any reply is sent.
   */
  private TextView errorView;

  /**
   * Reads the input text at the moment of the call and posts it under notification.whipId. The
   * editor action and the send button both reach the server only through this method.
   */
  private void sendThank(WhipNotification notification, EditText editText) {
    APIHelper.create(getContext()).guarantorshipWhipThank(
      notification.whipId, new ParamMessage(editText.getText().toString())
    ).enqueue(new SuccessfulCallback<ExperienceResponse>() {
      @Override
      protected void onSuccess(ExperienceResponse response) {
        // On success the notification is cleared before the dialog closes. LevelUpFragment is
        // shown only when the response reports experience, and it receives experienceReceived.
        clearNotification();
        dismissAllowingStateLoss();
        if (response.hasExperience()) {
          LevelUpFragment.show(getFragmentManager(), response.experienceReceived);
        }
      }

      @Override
      protected void onConnectionFailed() {
        errorView.setText(R.string.network_connection_error_message);
      }

      @Override
      protected void onFailed(int statusCode, String errorDetails) {
        // A 404 gets the fixed check_network text instead of server detail; every other status
        // code shows the message ApiError extracts from errorDetails.
        if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
          errorView.setText(R.string.check_network);
        } else {
          errorView.setText(ApiError.getErrorMessage(errorDetails));
        }
      }
    });
  }

  @Override
  protected int getLayoutResId() {
    return R.layout.dialog_guarantor;
  }

  @Override
  protected void initViews(View view) {
    // The notification must have been stored as a Serializable under "param_entity"; every later
    // step dereferences it without a null check.
    final WhipNotification notification = (WhipNotification) getArguments().getSerializable("param_entity");

    ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
    APIHelper.create(getContext())
      .userPhoto(notification.guarantorId)
      .enqueue(new BitmapCallback(notification.guarantorId, imageView));
    imageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ProfileFragment fragment = new ProfileFragment();
        // The profile dialog is keyed by the guarantor id under "param_profile_id", so tapping the
        // photo opens that guarantor's profile.
        fragment.setArguments(BundleHelper.bundleOf("param_profile_id", notification.guarantorId));
        fragment.show(getActivity().getSupportFragmentManager(), ProfileFragment.class.getName());
      }
    });

    errorView = (TextView) view.findViewById(R.id.errorView);

    final ImageView cardImage = (ImageView) view.findViewById(R.id.cardImage);
    APIHelper.create(getContext())
      .cardImage(notification.whipCardId)
      .enqueue(new BitmapCallback("card_" + notification.whipCardId + ".png", cardImage, 0));

    TextView taskName = (TextView) view.findViewById(R.id.taskName);
    taskName.setText(notification.taskName);

    final TextView whipCardMessageView = (TextView) view.findViewById(R.id.whipCardTitleView);
    // Made visible here because the keyboard listener later toggles it between GONE and VISIBLE.
    whipCardMessageView.setVisibility(View.VISIBLE);
    whipCardMessageView.setText(notification.whipCardMessage);

    final TextView messageView = (TextView) view.findViewById(R.id.messageView);
    final View dividerThick = view.findViewById(R.id.dividerThick);
    // Only a non-blank original message replaces the view's text; otherwise the text from the
    // layout stays.
    if (StringUtils.isNotBlank(notification.originalMessage)) {
      messageView.setText(notification.originalMessage);
    }

    final EditText messageInput = (EditText) view.findViewById(R.id.messageInput);
    messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // IME_NULL covers an Enter key that carries no editor action. Returning true consumes the
        // event, so the keyboard does not process it further.
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
          sendThank(notification, messageInput);
          return true;
        }
        return false;
      }
    });

    // Registered on the activity, which outlives this dialog. The returned Unregistrar is kept so
    // that the dismiss listener can remove it.
    final Unregistrar keyboardWatcher = KeyboardVisibilityEvent.registerEventListener(getActivity(), new KeyboardVisibilityEventListener() {
      @Override
      public void onVisibilityChanged(boolean isVisible) {
        // The callback can arrive after the fragment is detached, and getResources needs an
        // attached fragment, so detached calls are ignored.
        if (isAdded()) {
          messageView.setVisibility(isVisible ? View.GONE : View.VISIBLE);
          whipCardMessageView.setVisibility(isVisible ? View.GONE : View.VISIBLE);
          dividerThick.setVisibility(isVisible ? View.GONE : View.VISIBLE);

          ViewGroup.LayoutParams layoutParams = cardImage.getLayoutParams();
          // Width and height get the same pixel size, so the card stays square: small while the
          // keyboard is up and large otherwise.
          layoutParams.width = layoutParams.height = getResources().getDimensionPixelSize(
            isVisible ? R.dimen.guarantor_card_image_small : R.dimen.guarantor_card_image_large
          );
          cardImage.setLayoutParams(layoutParams);
        }
      }
    });

    // When this listener is called it stops the keyboard watcher, so no visibility callback
    // reaches the views of a closed dialog.
    dismissListener = new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialogInterface) {
        keyboardWatcher.unregister();
      }
    };

    View sendButton = view.findViewById(R.id.sendButton);
    sendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        sendThank(notification, messageInput);
      }
    });
  }
}
