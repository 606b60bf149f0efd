package com.solderex.ui.surety;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solderex.R;
import com.solderex.callbacks.Titled;
import com.solderex.guarantor.ExperienceProgressFragment;
import com.solderex.rest.APIHelper;
import com.solderex.rest.guarantor.GuarantorshipResponse;
import com.solderex.rest.utils.ApiError;
import com.solderex.rest.utils.BitmapCallback;
import com.solderex.rest.utils.SuccessfulCallback;
import com.solderex.ui.profile.ProfileFragment;
import com.solderex.util.AppConfig;
import com.solderex.util.BundleHelper;

/**
 * The guarantorship of the task given under "param_task_id": task, executor and whips done, with
 * a button that opens GuarantorshipDialog to send a whip.
 */
public class SuretyFragment extends Fragment implements Titled {

    /**
     * This is null until the request succeeds; the whip count and the whip dialog read it.
     */
    private GuarantorshipResponse guarantorship;
    /**
     * This is kept as a field because the whip dialog's listener updates the count after
     * onViewCreated.
     */
    private TextView whipsDoneText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_surety, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // -1 when the event had no usable task id; the server then answers with an error.
        long taskId = getArguments().getLong("param_task_id", -1);

        final TextView taskNameText = (TextView) view.findViewById(R.id.surety_task_name);
        final ImageView executorPhoto = (ImageView) view.findViewById(R.id.surety_executor_photo);
        final TextView executorNameText = (TextView) view.findViewById(R.id.surety_executor_name);
        whipsDoneText = (TextView) view.findViewById(R.id.surety_whips_done);
        final TextView errorText = (TextView) view.findViewById(R.id.surety_error_text);
        final View whipButton = view.findViewById(R.id.surety_whip_button);
        final View loadingView = view.findViewById(R.id.surety_loading);

        // The listener is set before loading, but visibility is decided by the response below.
        whipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWhipDialog();
            }
        });

        loadingView.setVisibility(View.VISIBLE);
        APIHelper.create(getContext()).guarantorshipGet(taskId).enqueue(new SuccessfulCallback<GuarantorshipResponse>(view) {
            @Override
            protected void onSuccess(GuarantorshipResponse response) {
                loadingView.setVisibility(View.GONE);
                if (!isAdded()) {
                    return;
                }
                // Stored before showWhipsDone, which reads this field.
                guarantorship = response;
                // The task and the executor may each be missing; their views then keep the layout
                // contents.
                if (response.task != null) {
                    taskNameText.setText(response.task.name);
                }
                if (response.executor != null) {
                    final Long executorId = response.executor.id;
                    executorNameText.setText(response.executor.name);
                    // The executor photo loads only when an executor is present.
                    APIHelper.create(getContext()).userPhoto(executorId).enqueue(new BitmapCallback(executorId, executorPhoto));
                    executorPhoto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ProfileFragment fragment = new ProfileFragment();
                            fragment.setArguments(BundleHelper.bundleOf("param_profile_id", executorId));
                            // Tapping the photo opens that executor's read-only profile.
                            fragment.show(getFragmentManager(), ProfileFragment.class.getName());
                        }
                    });
                }
                showWhipsDone();
                // A whip goes to the guarantorship by its id, so without one there is nothing to
                // whip.
                whipButton.setVisibility(response.guarantorship != null ? View.VISIBLE : View.GONE);
            }

            @Override
            protected void onConnectionFailed() {
                loadingView.setVisibility(View.GONE);
                errorText.setText(R.string.error_no_connection);
            }

            @Override
            protected void onFailed(int statusCode, String error) {
                loadingView.setVisibility(View.GONE);
                errorText.setText(ApiError.getErrorMessage(error));
            }
        });
    }

    private int getWhipsDone() {
        // A missing count counts as zero, but guarantorship itself must already be loaded.
        return guarantorship.whipsDone == null ? 0 : guarantorship.whipsDone;
    }

    private void showWhipsDone() {
        // Both counts are passed as strings. For example, a null whipsDone with a
        // requiredWhipsCount of 3 gives the arguments "0" and "3".
        whipsDoneText.setText(getString(R.string.notification_experience_subtitle,
                String.valueOf(getWhipsDone()), String.valueOf(AppConfig.requiredWhipsCount)));
    }

    private void showWhipDialog() {
        GuarantorshipDialog dialog = new GuarantorshipDialog();
        // The whole response is passed to the dialog under "param_entity".
        dialog.setArguments(BundleHelper.bundleOf("param_entity", guarantorship));
        dialog.setListener(new GuarantorshipDialog.SelectionListener() {
            @Override
            public void onSelected(Integer experience) {
                // A whip chosen after the fragment was detached changes nothing here.
                if (!isAdded()) {
                    return;
                }
                // The count is raised only locally and is not reloaded from the server. For
                // example, a null count becomes 1 and a count of 2 becomes 3.
                guarantorship.whipsDone = getWhipsDone() + 1;
                showWhipsDone();
                // A whip's experience comes with the whip count, which ExperienceProgressFragment
                // shows against its own maximum (LevelUpFragment is for a thank, see
                // GuarantorWhipFragment). Nothing shows without positive experience.
                ExperienceProgressFragment.show(getFragmentManager(), experience, guarantorship.whipsDone);
            }
        });
        dialog.show(getFragmentManager(), GuarantorshipDialog.class.getName());
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_surety);
    }
}
