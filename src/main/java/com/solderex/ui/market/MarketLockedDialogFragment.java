/*
 * Shows a locked-market dialog that setPromoShown can switch to its freeze group. A call made
 * before the views exist only records the request in pendingPromo and promoShown, and initViews
 * replays it once the layout is inflated. A call made afterwards changes the views directly.
 */
package com.solderex.ui.market;

import android.content.res.ColorStateList;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solderex.R;

public class MarketLockedDialogFragment extends BaseMarketDialogFragment {

    private View rootView;
    private View primaryView;
    private View secondaryView;
    private boolean pendingPromo = false;
    private boolean promoShown = false;

    @Override
    protected void initViews(View rootView) {
        this.rootView = rootView;

        secondaryView = this.rootView.findViewById(R.id.freeze_group);

        primaryView = this.rootView.findViewById(R.id.primary_group);
        primaryView.setVisibility(View.VISIBLE);

        // Replaces the base OK listener, so this button only dismisses and does not clear the
        // notification.
        View btn = this.rootView.findViewById(R.id.button_ok);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MarketLockedDialogFragment.this.dismissAllowingStateLoss();
            }
        });
        if (pendingPromo) {
            setPromoShown(promoShown);
        }
    }

    /**
     * With promoShown true, the icon, texts and button are first swapped for the freeze content.
     * Either way, whenever the views exist, the primary group is hidden and the freeze group
     * shown.
     */
    public void setPromoShown(boolean promoShown) {
        if (rootView != null) {
            if (promoShown) {
                ImageView image = this.rootView.findViewById(R.id.icon);
                image.setImageResource(R.drawable.ic_skin_thumb);
                TextView title = this.rootView.findViewById(R.id.title);
                title.setText(R.string.msg_freeze_title);
                TextView subtitle = this.rootView.findViewById(R.id.subtitle);
                subtitle.setText(R.string.msg_freeze_message);
                TextView ok = this.rootView.findViewById(R.id.button_ok);
                ok.setText(R.string.btn_freeze);
                // setBackgroundTintList exists only from API 21, so older devices keep the
                // button's default background.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ok.setBackgroundTintList(ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(getContext(), R.color.theme_blue_dark)));
                }
            }

            primaryView.setVisibility(View.GONE);
            secondaryView.setVisibility(View.VISIBLE);
        } else {
            pendingPromo = true;
            this.promoShown = promoShown;
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.market_locked_alert;
    }
}
