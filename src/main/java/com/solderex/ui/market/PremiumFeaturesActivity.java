/*
 * Hosts the premium features screen: it places a PremiumFeaturesFragment into the container layout
 * and shows an up button in the action bar.
 */
package com.solderex.ui.market;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.solderex.R;
import com.solderex.base.BaseActivity;

public class PremiumFeaturesActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, PremiumFeaturesFragment.newInstance(null), PremiumFeaturesFragment.class.getName());
        // The transaction is added to the back stack, which is why onBackPressed is overridden
        // below.
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Finishes at once, because a default back press would first pop the fragment's back-stack
     * entry and leave an empty container on screen.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
