/*
 * Checks the buttons of the tutorial pager. Started normally, the first page shows only the start
 * button. After that page the skip button and the next zone appear, and skip finishes the tutorial
 * and starts the main screen. Started from settings, the last page hides the next zone and skip
 * and relabels the button, and that button finishes the tutorial without starting anything.
 */
package com.solderex.ui.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.solderex.AppTest;
import com.solderex.R;
import com.solderex.ui.tasks.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TutorialTest extends AppTest {
    @Test
    public void skipOpensTheMainScreen() {
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        TextView next = activity.findViewById(R.id.button_next);
        View skip = activity.findViewById(R.id.button_skip);
        assertEquals(activity.getString(R.string.intro_start), next.getText().toString());
        // On the first page skip is hidden and the button shows the start text.
        assertEquals(View.INVISIBLE, skip.getVisibility());

        next.performClick();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(View.VISIBLE, skip.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.zone_next).getVisibility());
        // From page 1 onward the next zone replaces the next button for moving forward.
        assertEquals(View.INVISIBLE, next.getVisibility());

        skip.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fromSettingsTheLastPageOnlyGoesBack() {
        Intent intent = new Intent(app, TutorialActivity.class).putExtra("param_from_settings", true);
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        TextView next = activity.findViewById(R.id.button_next);
        next.performClick();
        // Four taps on the zone move from page 1 to page 5, which the check below shows is the
        // last page.
        for (int page = 1; page < 5; page++) {
            activity.findViewById(R.id.zone_next).performClick();
        }
        assertEquals(5, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(View.GONE, activity.findViewById(R.id.zone_next).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.button_skip).getVisibility());
        assertEquals(activity.getString(R.string.intro_next), next.getText().toString());

        next.performClick();
        assertTrue(activity.isFinishing());
        // From settings, finishing starts no other activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
