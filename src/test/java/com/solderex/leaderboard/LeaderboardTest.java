/*
 * Gives three signed-in users experience entries in the test server's state, then opens
 * MainActivity on its fourth page. The leaderboard there must have three tabs named Day, Month and
 * Year. On the Day and Year pages, the same three rows must appear, sorted by experience earned
 * within the period, with Ann's row highlighted.
 */
package com.solderex.leaderboard;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.solderex.AppTest;
import com.solderex.R;
import com.solderex.ui.tasks.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.LocalDate;

import stubserver.ServerState;

public class LeaderboardTest extends AppTest {
    @Test
    public void ranksThePeriodsExperienceAndMarksMyRow() throws Exception {
        ServerState s = server.state();
        long bob = s.userByToken(signIn("Bob", "bob@example.com")).id;
        long cid = s.userByToken(signIn("Cid", "cid@example.com")).id;
        // Ann signs in last and is the user whose row is marked.
        long me = s.userByToken(signIn("Ann", "ann@example.com")).id;
        s.experience.add(new ServerState.Experience(bob, LocalDate.now(), 30));
        s.experience.add(new ServerState.Experience(me, LocalDate.now(), 20));
        // Earned two years ago: counts in no tab.
        s.user(cid).experience = 500;
        s.experience.add(new ServerState.Experience(cid, LocalDate.now().minusYears(2), 500));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.main_pager)).setCurrentItem(3);
        waitFor(() -> board(activity) != null && board(activity).getView() != null);
        View board = board(activity).getView();
        TabLayout tabs = board.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Day", tabs.getTabAt(0).getText().toString());
        assertEquals("Month", tabs.getTabAt(1).getText().toString());
        assertEquals("Year", tabs.getTabAt(2).getText().toString());
        ViewPager pager = board.findViewById(R.id.pager);
        // Only Day and Year are checked, and both expect the same rows because all counted
        // experience is dated today.
        for (int tab : new int[]{0, 2}) {
            pager.setCurrentItem(tab);
            // Gives the page fragment the adapter holds for this position.
            Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, tab);
            // Waits until the list has laid out all three rows.
            waitFor(() -> page.getView() != null && ((RecyclerView) page.getView().findViewById(R.id.recycler_view)).getChildCount() == 3);
            RecyclerView list = page.getView().findViewById(R.id.recycler_view);
            StringBuilder rows = new StringBuilder();
            for (int i = 0; i < 3; i++) {
                View row = list.getChildAt(i);
                rows.append(((TextView) row.findViewById(R.id.user_name)).getText()).append(' ')
                        .append(((TextView) row.findViewById(R.id.user_experience)).getText()).append(' ')
                        .append(Integer.toHexString(((ColorDrawable) row.getBackground()).getColor())).append('\n');
            }
            // Cid shows 0 xp even though his stored total is 500.
            assertEquals("Bob 30 xp ffffffff\nAnn 20 xp fffff59d\nCid 0 xp ffffffff\n", rows.toString());
        }
    }

    /**
     * Returns null until the leaderboard fragment is attached, which the wait above relies on.
     */
    private static Fragment board(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof LeaderboardPagerFragment) return f;
        return null;
    }
}
