/*
 * Runs a swipeable onboarding walkthrough, pairing each image with a text at the same index. A
 * ViewPager filled by the inner adapter shows one page per pair. A page-change listener switches
 * the visible controls between the end pages and the middle pages. The next button, the next tap
 * zone and the skip button all move the pager forward or end the tutorial through finishTutorial.
 * finishTutorial opens the main screen unless the activity was started from settings.
 */
package com.solderex.ui.tutorial;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.rd.PageIndicatorView;
import com.solderex.R;
import com.solderex.base.BaseActivity;
import com.solderex.ui.tasks.MainActivity;

public class TutorialActivity extends BaseActivity {

    // Tutorial images. Should match textResources length
    private final int[] imageResources = {
            R.drawable.tutorial_1,
            R.drawable.tutorial_2,
            R.drawable.tutorial_3,
            R.drawable.tutorial_4,
            R.drawable.tutorial_5,
            R.drawable.tutorial_6,
    };

    // Tutorial texts. Should match imageResources length
    private final int[] textResources = {
            R.string.onboarding_1,
            R.string.onboarding_2,
            R.string.onboarding_3,
            R.string.onboarding_4,
            R.string.onboarding_5,
            R.string.onboarding_6,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The check runs before super.onCreate, so mismatched arrays fail before any view is
        // created and before the adapter could index past the end of the shorter array.
        if (imageResources.length != textResources.length) {
            throw new IllegalStateException("Tutorial images and texts count must be equal!");
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        final Button nextButton = findViewById(R.id.button_next);
        final View skipButton = findViewById(R.id.button_skip);
        final View nextView = findViewById(R.id.zone_next);
        final PageIndicatorView indicator = findViewById(R.id.page_indicator_view);

        // This initial state matches what onPageSelected sets for the first page. Only the next
        // button is shown, and skip stays INVISIBLE so it still keeps its space in the layout.
        nextButton.setVisibility(View.VISIBLE);
        skipButton.setVisibility(View.INVISIBLE);
        nextView.setVisibility(View.GONE);
        // The indicator is hidden through post, so the change runs after the current work on the
        // UI thread has finished.
        indicator.post(new Runnable() {
            @Override
            public void run() {
                indicator.setVisibility(View.GONE);
            }
        });

        final ViewPager pager = findViewById(R.id.pager);
        final ImagePagerAdapter adapter = new ImagePagerAdapter();
        pager.setAdapter(adapter);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // With six pages, positions 0 and 5 hide the indicator and the next tap zone, make
                // skip invisible and show the next button. Positions 1 to 4 do the reverse.
                indicator.setVisibility(position == 0 || position == adapter.getCount() - 1 ? View.GONE : View.VISIBLE);
                nextView.setVisibility(position == 0 || position == adapter.getCount() - 1 ? View.GONE : View.VISIBLE);
                skipButton.setVisibility(position == 0 || position == adapter.getCount() - 1 ? View.INVISIBLE : View.VISIBLE);
                nextButton.setVisibility(position == 0 || position == adapter.getCount() - 1 ? View.VISIBLE : View.INVISIBLE);
                // Only the first page uses the start label. The last page, like the middle ones,
                // gets the next label, yet tapping it there ends the tutorial.
                nextButton.setText(position == 0 ? R.string.intro_start : R.string.intro_next);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the last page the button finishes instead of advancing, so setCurrentItem is
                // never asked for a position past the end.
                if (pager.getCurrentItem() == adapter.getCount() - 1) {
                    finishTutorial();
                } else {
                    pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                }
            }
        });

        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap zone is visible only on middle pages, so current + 1 is at most the last
                // page.
                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishTutorial();
            }
        });
    }

    private void finishTutorial() {
        // The flag is read with a false default, so a launch without the extra opens MainActivity.
        // The activity finishes in both cases.
        boolean fromSettings = getIntent().getBooleanExtra("param_from_settings", false);
        if (!fromSettings) {
            Intent startIntent = new Intent(this, MainActivity.class);
            startActivity(startIntent);
        }
        finish();
    }

    /**
     * Builds one page view per position from the two resource arrays. Because each page object is
     * its own view, add, remove and identity checks work on that view directly.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return imageResources.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The view is inflated with no parent and then added to the container by hand, as
            // PagerAdapter requires instantiateItem to attach it.
            View view = LayoutInflater.from(container.getContext()).inflate(R.layout.page_tutorial, null);
            ((ImageView) view.findViewById(R.id.image)).setImageResource(imageResources[position]);
            ((TextView) view.findViewById(R.id.text)).setText(textResources[position]);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
