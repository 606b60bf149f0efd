/*
 * Checks the achievements page of the main screen against stub-server user data: stats, current
 * title and experience, badge opacity for earned and unearned badges, and the detail dialog opened
 * by tapping a badge. The test sets the user's fields, moves the pager to page 2, and waits until
 * five badges are bound and both progress bars are gone before asserting.
 */
package com.solderex.ui.achievements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.solderex.AppTest;
import com.solderex.R;
import com.solderex.ui.tasks.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ServerState;

public class AchievementsTest extends AppTest {
    @Test
    public void showsStatsLevelAndBadges() throws Exception {
        ServerState.User me = server.state().userByToken(signIn("Ann", "ann@example.com"));
        // 60 xp, 4 tasks with 1 completed, and achievement 1 earned.
        me.experience = 60;
        me.totalTasks = 4;
        me.completedTasks = 1;
        ServerState.UserAchievement first = new ServerState.UserAchievement();
        first.achievementId = 1;
        me.achievements.put(1L, first);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.main_pager)).setCurrentItem(2);
        // The list may be null until the page is built, so its existence is checked before its
        // child count of five.
        waitFor(() -> activity.findViewById(R.id.recycler_achievements) != null
                && ((RecyclerView) activity.findViewById(R.id.recycler_achievements)).getChildCount() == 5
                && activity.findViewById(R.id.progress_stats).getVisibility() == View.GONE
                && activity.findViewById(R.id.progress_titles).getVisibility() == View.GONE);
        assertEquals("Tasks: 4", text(activity, R.id.stats_tasks));
        assertEquals("Completed: 1", text(activity, R.id.stats_completed));
        assertEquals("Whips: 0", text(activity, R.id.stats_whips));
        // At 60 xp the title shown is "Apprentice", with the next title at 150 xp.
        assertEquals("Apprentice", text(activity, R.id.level));
        assertEquals("Experience: 60 xp", text(activity, R.id.current_experience));
        assertEquals("Next title: 150 xp", text(activity, R.id.next_level_experience));

        RecyclerView badges = activity.findViewById(R.id.recycler_achievements);
        // An earned badge is fully opaque and an unearned one is drawn at 0.2; a delta of 0 needs
        // the exact value.
        assertEquals(1f, badges.getChildAt(0).findViewById(R.id.image).getAlpha(), 0f);
        assertEquals(0.2f, badges.getChildAt(1).findViewById(R.id.image).getAlpha(), 0f);
        badges.getChildAt(1).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog detail = ShadowDialog.getLatestDialog();
        // All text of the dialog's views is gathered and used as the assertion message, so a
        // failure shows what was shown.
        String shown = texts(detail.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Planner") && shown.contains("Create 10 tasks"));
        // The dialog repeats the dimmed opacity of the unearned badge.
        assertEquals(0.2f, detail.findViewById(R.id.image).getAlpha(), 0f);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
