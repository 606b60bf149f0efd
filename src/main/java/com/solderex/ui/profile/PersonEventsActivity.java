/*
 * Hosts PersonEventsFragment in main_content and lets other screens push fragments on top of it
 * through showFragment. A back stack listener reacts to every push and pop: it retitles the screen
 * and refreshes PersonEventsFragment whenever that fragment is on top again.
 */
package com.solderex.ui.profile;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solderex.R;
import com.solderex.base.BaseActivity;
import com.solderex.callbacks.Titled;

public class PersonEventsActivity extends BaseActivity {
    public void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // add rather than replace keeps the fragment below in place, so popping returns to it
        // without recreating it; the class name serves as the tag.
        transaction.add(R.id.main_content, fragment, fragment.getClass().getName());
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setTitle(R.string.menu_event);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Extras are passed through when present, else an empty Bundle, so the fragment always
        // gets non-null arguments; this first transaction is not put on the back stack.
        transaction.replace(R.id.main_content, Fragment.instantiate(this, PersonEventsFragment.class.getName(), getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle()));
        transaction.commitAllowingStateLoss();
        // Keep the title in step with the fragment shown on top.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // findFragmentById returns the most recently added fragment in main_content, which
                // is the one on top.
                Fragment frag = getSupportFragmentManager().findFragmentById(R.id.main_content);
                if (frag instanceof Titled) {
                    setTitle(((Titled) frag).getTitle());
                }
                if (frag instanceof PersonEventsFragment) {
                    ((PersonEventsFragment) frag).refresh(1);
                }
            }
        });
    }

}
