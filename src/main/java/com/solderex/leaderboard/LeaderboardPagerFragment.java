/*
 * Hosts the leaderboard as three tabs in a ViewPager. The pager adapter builds a
 * LeaderboardFragment for each tab, covering a different period that ends now. TabLayout takes the
 * tab labels from getPageTitle. The app bar's elevation is removed while this view exists.
 */
package com.solderex.leaderboard;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.solderex.R;
import com.solderex.base.BackHandlingFragment;
import com.solderex.base.BaseActivity;

import java.util.Calendar;

public class LeaderboardPagerFragment extends BackHandlingFragment  {


    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_leaderboard_list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Elevation is set only on API 21 and newer; onDestroyView() puts back the dimension value when the
        // view goes away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((BaseActivity) getActivity()).getAppBar().setElevation(0.0f);
        }

        // The pager needs this id in fragment_leaderboard_list.
        ViewPager viewPager = view.findViewById(R.id.pager);
        // Uses the child fragment manager from getChildFragmentManager() so the tab pages belong to this fragment.
        LeaderboardPagerAdapter adapter = new LeaderboardPagerAdapter(getContext(), getChildFragmentManager());
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        // setupWithViewPager makes one tab per page and labels it from getPageTitle, so the
        // adapter's pages and titles must agree.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public String getTitle() {
        return getString(R.string.leaderboard_title);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Same API check as onViewCreated, so elevation is restored only where it was changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((BaseActivity) getActivity()).getAppBar().setElevation(getResources().getDimension(R.dimen.appbar_elevation));
        }
    }

    /**
     * FragmentStatePagerAdapter can drop off-screen pages and call getItem again when they return,
     * so a page's period is computed each time it is created.
     */
    private static class LeaderboardPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Used only to resolve the tab titles.
         */
        private final Context context;

        LeaderboardPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            this.context = context;
        }

        /**
         * Must match the cases in getItem() and getPageTitle(int); any index of 3 or more throws.
         */
        @Override
        public int getCount() {
            return 3;
        }

        // Tab 0 covers the current moment, tab 1 starts on the first of the month, tab 2 on the first of January
        @Override
        public Fragment getItem(int position) {
            // The end is the moment getItem runs, so a page recreated later gets a later end time.
            Calendar periodEnd = Calendar.getInstance();
            Calendar periodBegin = null;
            switch (position) {
                case 0:
                    // Begin and end are the same Calendar, so both formatted dates are equal.
                    periodBegin = periodEnd;
                    break;
                case 1:
                    periodBegin = Calendar.getInstance();
                    // Only the day changes and the time of day is kept, e.g. run on the 17th at
                    // 14:30 it gives the 1st of that month at 14:30.
                    periodBegin.set(Calendar.DAY_OF_MONTH, 1);
                    break;
                case 2:
                    periodBegin = Calendar.getInstance();
                    periodBegin.set(Calendar.DAY_OF_MONTH, 1);
                    // Run on 17 May, this gives 1 January of the same year at the current time of
                    // day.
                    periodBegin.set(Calendar.MONTH, Calendar.JANUARY);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported index "+position+", only 3 tabs are supported in leaderboard");
            }

            // Both Calendars turn into Dates here and are formatted into the filter by
            // newInstance.
            return LeaderboardFragment.newInstance(periodBegin.getTime(), periodEnd.getTime());
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same index order as getItem: day, month, year.
            switch (position) {
                case 0:
                    return context.getString(R.string.leaderboard_day);

                case 1:
                    return context.getString(R.string.leaderboard_month);

                case 2:
                    return context.getString(R.string.leaderboard_year);

                default:
                    throw new IllegalArgumentException("Unsupported index "+position+", only 3 tabs are supported in leaderboard");
            }
        }
    }
}
