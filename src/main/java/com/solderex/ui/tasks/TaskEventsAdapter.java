/*
 * Feeds a ViewPager with one page per type of primary person event, limited to types that map to a
 * known notification. setEvents rebuilds the groups from an array and notifies the pager. Because
 * getItemPosition always returns POSITION_NONE, the pager then recreates every page. Each page
 * shows the notification title, an event count capped at "10+" and an icon chosen by position, and
 * tapping any page opens PersonEventsActivity.
 */
package com.solderex.ui.tasks;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.solderex.R;
import com.solderex.entities.PersonEvent;
import com.solderex.rest.firebase.notification.BaseNotification;
import com.solderex.ui.profile.PersonEventsActivity;

import java.util.ArrayList;
import java.util.List;

class TaskEventsAdapter extends PagerAdapter {

    private Context context;
    /**
     * Groups are kept in the order each type first appears in the latest array, with at most one
     * group per type.
     */
    private List<EventGroup> groups = new ArrayList<>();

    public TaskEventsAdapter(Context context) {
        this.context = context;
    }

    /**
     * Returns the existing group for the event's type. Otherwise it creates one only when
     * BaseNotification.from yields a notification, and returns null so the caller drops the event.
     * Unmapped types are never stored, so each of their events is looked up again.
     */
    private EventGroup findOrCreateGroup(PersonEvent personEvent) {
        for (EventGroup group : groups) {
            if (group.type.equals(personEvent.eventType))
                return group;
        }

        EventGroup group = new EventGroup();
        group.type = personEvent.eventType;

        // Only events that map to a known notification get a group
        BaseNotification notification = BaseNotification.from(context, personEvent);
        if (notification != null) {
            group.title = notification.title;
            groups.add(group);
            return group;
        }

        return null;
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.event_view, container, false);

        ImageView iconView = (ImageView) view.findViewById(R.id.event_icon);
        TextView titleView = (TextView) view.findViewById(R.id.event_text);
        TextView countView = (TextView) view.findViewById(R.id.event_count);

        EventGroup group = groups.get(position);

        titleView.setText(group.title);
        // For example, 12 events show "10+" and 7 events show "7".
        String eventCountString = group.events.size() > 10 ? "10+" : String.valueOf(group.events.size());
        countView.setText(String.format("%s: %s", context.getString(R.string.event_count_title), eventCountString));

        // The icon depends on the page position, not the event type: page 0 gets the private icon,
        // pages 1 and 2 the bubble icon, and later pages keep the layout's default.
        switch (position) {
            case 0: {
                iconView.setImageResource(R.drawable.private_icon);
            } break;

            case 1:
            case 2: {
                iconView.setImageResource(R.drawable.bubble_icon);
            } break;
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(new Intent(context, PersonEventsActivity.class));
            }
        });

        // A PagerAdapter adds its own page view. The returned view is also the key object checked
        // in isViewFromObject.
        container.addView(view);

        return view;
    }

    /**
     * setEvents rebuilds every group, so no page kept from before stays valid.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view that instantiateItem added, since that view is the key object.
        container.removeView((View) object);
    }

    public void setEvents(PersonEvent[] personEvents) {
        // Clearing first means a null array leaves the pager with no pages.
        groups.clear();

        if (personEvents != null) {
            for (PersonEvent personEvent : personEvents) {
                // Events that are not primary are skipped, so they are neither grouped nor
                // counted.
                if (!personEvent.isPrimary)
                    continue;

                EventGroup group = findOrCreateGroup(personEvent);
                if (group != null) {
                    group.events.add(personEvent);
                }
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * One page's data: the shared event type, the notification title shown for it, and the events
     * counted on it.
     */
    private static class EventGroup {

        private String type;
        private String title;
        private List<PersonEvent> events = new ArrayList<>();

    }

}
