/*
 * Shows an info dialog whose title, icon, link and expanded state can be set before or after its
 * views exist. Each setter stores its value in a field and, once initViews has stored rootView,
 * also applies it to the view at once; initViews applies whatever was stored earlier. The expanded
 * flag chooses between the primary group and the freeze group. The link icon opens the link in a
 * WebPageFragment, and the OK button runs the action listener instead of the base class handler.
 */
package com.solderex.ui.market;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solderex.R;
import com.solderex.util.BundleHelper;
import com.solderex.util.StringUtils;

public class MarketInfoDialogFragment extends BaseMarketDialogFragment {

    private View rootView;
    private View primaryView;
    private View secondaryView;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView iconView;
    private ImageView linkButton;
    /**
     * True shows the primary group, false the freeze group; applied at the end of initViews.
     */
    private boolean expanded = true;
    private String title = "";
    /**
     * -1 means no icon was set, so the layout's own image is left in place.
     */
    private int iconResId = -1;
    private String link;
    private Runnable actionListener;

    public void setOnActionListener(Runnable actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    protected void initViews(View rootView) {
        this.rootView = rootView;

        secondaryView = this.rootView.findViewById(R.id.freeze_group);

        titleView = this.rootView.findViewById(R.id.title);
        subtitleView = this.rootView.findViewById(R.id.subtitle);
        iconView = this.rootView.findViewById(R.id.icon);

        linkButton = this.rootView.findViewById(R.id.icon_link);
        primaryView = this.rootView.findViewById(R.id.primary_group);
        primaryView.setVisibility(View.VISIBLE);
        titleView.setText(title);
        subtitleView.setVisibility(View.GONE);

        // A null or blank link hides the icon, so the click handler below only fires while a
        // non-blank link is set.
        linkButton.setVisibility(StringUtils.isNotBlank(link) ? View.VISIBLE : View.GONE);
        linkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebPageFragment web = new WebPageFragment();
                // The link field is read at click time, so a setLink call after creation is
                // honoured.
                web.setArguments(BundleHelper.bundleOf("param_link", link));
                web.show(MarketInfoDialogFragment.this.getFragmentManager(), WebPageFragment.class.getName());
            }
        });

        if (iconResId != -1) {
            iconView.setImageResource(iconResId);
        }

        // Replaces the base OK listener, so pressing OK only runs actionListener, without clearing
        // the notification or dismissing; with no listener set the button does nothing.
        View contact = this.rootView.findViewById(R.id.button_ok);
        contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.run();
                }
            }
        });

        setPrimaryVisible(expanded);
    }

    private void setPrimaryVisible(boolean visible) {
        if (visible) {
            primaryView.setVisibility(View.VISIBLE);
            secondaryView.setVisibility(View.GONE);
        } else {
            primaryView.setVisibility(View.GONE);
            secondaryView.setVisibility(View.VISIBLE);
        }
    }

    public void setLink(String link) {
        this.link = link;
        // rootView is set in initViews together with the other view fields, so this check also
        // guards linkButton; before that only the field is stored.
        if (rootView != null) {
            linkButton.setVisibility(StringUtils.isNotBlank(this.link) ? View.VISIBLE : View.GONE);
        }
    }

    public void setTitle(String title) {
        this.title = title;
        if (rootView != null) {
            titleView.setText(title);
        }
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
        // A -1 id after the views exist leaves the current image unchanged.
        if (rootView != null && this.iconResId != -1) {
            iconView.setImageResource(this.iconResId);
        }
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        if (rootView != null) {
            setPrimaryVisible(this.expanded);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.market_info_alert;
    }

    /**
     * Null until initViews has run.
     */
    public ImageView getIconView() {
        return iconView;
    }

    /**
     * Closes the dialog from order callbacks, which may arrive after the activity saved its state.
     */
    public void dismissDialog() {
        dismissAllowingStateLoss();
    }
}
