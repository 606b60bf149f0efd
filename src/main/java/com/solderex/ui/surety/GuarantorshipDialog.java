package com.solderex.ui.surety;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.solderex.R;
import com.solderex.entities.Card;
import com.solderex.rest.APIHelper;
import com.solderex.rest.guarantor.GuarantorshipResponse;
import com.solderex.rest.guarantor.ParamWhip;
import com.solderex.rest.utils.ApiError;
import com.solderex.rest.utils.ExperienceResponse;
import com.solderex.rest.utils.SuccessfulCallback;
import com.solderex.util.ViewUtils;

public class GuarantorshipDialog extends DialogFragment {

    public interface SelectionListener {
        void onSelected(Integer experience);
    }

    private SelectionListener listener;

    Card selectedCard;

    private net.yslibrary.android.keyboardvisibilityevent.Unregistrar keyboardWatcher;

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    public void notifyListener(Integer experience) {
        if (listener != null) {
            listener.onSelected(experience);
        }
    }

    /**
     * DialogFragment sets itself as the dialog's dismiss listener, so the keyboard watcher is
     * unregistered here.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        keyboardWatcher.unregister();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_guarantorship, null);

        final View closeButton = view.findViewById(R.id.btnClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        final GuarantorshipResponse guarantorship = (GuarantorshipResponse) getArguments().getSerializable("param_entity");

        final TextView taskNameText = (TextView) view.findViewById(R.id.textTaskName);
        taskNameText.setText(guarantorship.task.name);

        final TextView cardNameText = (TextView) view.findViewById(R.id.textCardName);
        final TextView cardMessageText = (TextView) view.findViewById(R.id.textCardMessage);
        final EditText messageInput = (EditText) view.findViewById(R.id.edittextMessage);

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        final RecyclerView cardList = (RecyclerView) view.findViewById(R.id.listCards);
        cardList.setHasFixedSize(true);
        cardList.addOnScrollListener(new com.azoft.carousellayoutmanager.CenterScrollListener());

        final StickersLayoutManager layoutManager = new StickersLayoutManager();
        layoutManager.setPostLayoutListener(new com.azoft.carousellayoutmanager.CarouselZoomPostLayoutListener());
        layoutManager.setMaxVisibleItems(1);

        cardList.setLayoutManager(layoutManager);

        final View submitButton = view.findViewById(R.id.btnApply);
        final View loadingView = view.findViewById(R.id.layoutLoading);
        loadingView.setVisibility(View.VISIBLE);
        submitButton.setVisibility(View.INVISIBLE);
        messageInput.setVisibility(View.INVISIBLE);

        APIHelper.create(getContext()).cardsGet(1).enqueue(new CardListCallback(
                this, loadingView, submitButton,
                messageInput, loadingView, cardList, layoutManager, cardNameText, cardMessageText));

        keyboardWatcher = net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent.registerEventListener(getActivity(), new net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                closeButton.setVisibility(isOpen ? View.GONE : View.VISIBLE);
                taskNameText.setVisibility(isOpen ? View.GONE : View.VISIBLE);
                cardMessageText.setVisibility(isOpen ? View.GONE : View.VISIBLE);
            }
        });

        final View progressView = view.findViewById(R.id.layoutProgress);
        final TextView errorText = (TextView) view.findViewById(R.id.textError);

        messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {
                    submitWhip(submitButton, errorText, progressView, messageInput, selectedCard, guarantorship);
                    return true;
                }
                return false;
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitWhip(submitButton, errorText, progressView, messageInput, selectedCard, guarantorship);
            }
        });

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(androidx.core.content.ContextCompat.getColor(getContext(), R.color.colorPrimaryDark)));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        return dialog;
    }

    private void submitWhip(final View submitButton, final TextView errorText, final View progressView, final EditText messageInput, Card card, GuarantorshipResponse guarantorship) {
        ViewUtils.hideKeyboard(messageInput);
        errorText.setText("");
        progressView.setVisibility(View.VISIBLE);
        messageInput.setEnabled(false);
        submitButton.setVisibility(View.INVISIBLE);

        ParamWhip param = new ParamWhip();
        param.cardId = card.id;
        param.message = messageInput.getText().toString();

        APIHelper.create(getActivity()).guarantorshipWhip(guarantorship.guarantorship.id, param)
                .enqueue(new SuccessfulCallback<ExperienceResponse>(submitButton) {
                    @Override
                    protected void onSuccess(final ExperienceResponse response) {
                        notifyListener(response.experienceReceived);
                        dismiss();
                    }

                    @Override
                    protected void onConnectionFailed() {
                        messageInput.setEnabled(true);
                        progressView.setVisibility(View.GONE);
                        submitButton.setVisibility(View.VISIBLE);
                        errorText.setText(R.string.error_no_internet);
                    }

                    @Override
                    protected void onFailed(int code, String errorBody) {
                        messageInput.setEnabled(true);
                        progressView.setVisibility(View.GONE);
                        submitButton.setVisibility(View.VISIBLE);
                        errorText.setText(ApiError.getErrorMessage(errorBody));
                    }
                });
    }
}
