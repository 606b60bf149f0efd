/*
 * Lists the premium features and sends the user on to MarketActivity. The button and back handling
 * close the screen the same way: under PremiumFeaturesActivity the activity is finished, otherwise
 * the fragment back stack is popped. An optional message given to newInstance is shown above the
 * premium description.
 */
package com.solderex.ui.market;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solderex.R;
import com.solderex.base.BackHandlingFragment;
import com.solderex.callbacks.Checkable;
import com.solderex.util.BundleHelper;
import com.solderex.util.StringUtils;

public class PremiumFeaturesFragment extends BackHandlingFragment implements Checkable {

    public static Fragment newInstance(String message) {
        Fragment fragment = new PremiumFeaturesFragment();
        // A null or blank message leaves the fragment without arguments, which onViewCreated
        // treats as no message and hides txt_msg.
        if (StringUtils.isNotBlank(message)) {
            fragment.setArguments(BundleHelper.bundleOf("param_message", message));
        }
        return fragment;
    }

    private String buildFeatureSummary() {
        StringBuilder sb = new StringBuilder();
        int[] items = {
                R.string.feature_sync,
                R.string.feature_recurring,
                R.string.feature_reminder,
                R.string.feature_skin,
                R.string.feature_export,
                R.string.feature_backup_restore
        };
        // Each entry becomes "- " plus its string and a newline, e.g. "- A\n- B\n"; trim then
        // drops the final newline so the text ends on the last feature.
        for (int item : items) {
            sb.append("- ").append(getString(item)).append("\n");
        }
        return sb.toString().trim();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_premium_features;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        TextView featureSummary = v.findViewById(R.id.txt_feature_summary);
        featureSummary.setText(buildFeatureSummary());
        View btnGetPremium = v.findViewById(R.id.btn_get_premium);
        btnGetPremium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Neither finish nor popBackStack takes effect at once, so the fragment is still
                // attached when startActivity runs below in both branches.
                if (getActivity() instanceof PremiumFeaturesActivity) {
                    getActivity().finish();
                } else {
                    PremiumFeaturesFragment.this.getFragmentManager().popBackStack();
                }
                PremiumFeaturesFragment.this.startActivity(new Intent(PremiumFeaturesFragment.this.getContext(), MarketActivity.class));
            }
        });

        TextView msg = v.findViewById(R.id.txt_msg);
        if (getArguments() != null && getArguments().containsKey("param_message")) {
            // Message and description sit on two lines, e.g. the passed message first, then the
            // premium description text.
            msg.setText(String.format("%s\n%s", getArguments().getString("param_message"), getString(R.string.get_premium_description)));
        } else {
            msg.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isChecked() {
        // Handles back only while isAdded() is true; returning false leaves back to the default
        // handling.
        if (isAdded()) {
            // Same close path as the button, but without opening MarketActivity.
            if (getActivity() instanceof PremiumFeaturesActivity) {
                getActivity().finish();
            } else {
                getActivity().getSupportFragmentManager().popBackStack();
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String getTitle() {
        return null;
    }

}
