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

/**
 * Lists premium features and sends the user to MarketActivity; as Checkable it closes itself on
 * back.
 */
public class PremiumFeaturesFragment extends BackHandlingFragment implements Checkable {

    public static Fragment newInstance(String message) {
        Fragment fragment = new PremiumFeaturesFragment();
        // A blank message adds no arguments, so the message view is hidden.
        if (StringUtils.isNotBlank(message)) {
            fragment.m(BundleHelper.bundleOf("param_message", message));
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
        for (int item : items) {
            sb.append("- ").append(b(item)).append("\n");
        }
        // trim drops the trailing newline after the last item.
        return sb.toString().trim();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_premium_features;
    }

    @Override
    public void a(View v, Bundle savedInstanceState) {
        TextView featureSummary = v.findViewById(R.id.txt_feature_summary);
        featureSummary.setText(buildFeatureSummary());
        View btnGetPremium = v.findViewById(R.id.btn_get_premium);
        btnGetPremium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this screen before starting the market: finishes the activity when it is
                // hosted by PremiumFeaturesActivity, else pops the back stack.
                if (g() instanceof PremiumFeaturesActivity) {
                    g().finish();
                } else {
                    PremiumFeaturesFragment.this.s().e();
                }
                PremiumFeaturesFragment.this.a(new Intent(PremiumFeaturesFragment.this.n(), MarketActivity.class));
            }
        });

        TextView msg = v.findViewById(R.id.txt_msg);
        if (l() != null && l().containsKey("param_message")) {
            msg.setText(String.format("%s\n%s", l().getString("param_message"), b(R.string.get_premium_description)));
        } else {
            msg.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isChecked() {
        // Handles back only while J() is true; returning false leaves back to the default
        // handling.
        if (J()) {
            if (g() instanceof PremiumFeaturesActivity) {
                g().finish();
            } else {
                g().g().e();
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String getTitle() {
        // Null title; a host that sets the title from Titled would show no title.
        return null;
    }

}
