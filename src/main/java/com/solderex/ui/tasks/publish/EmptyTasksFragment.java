/*
 * Reuses the market-locked dialog to say there are no tasks, with its own image, title and text.
 * Its upgrade button clears the notification, closes the dialog and opens MarketActivity.
 */
package com.solderex.ui.tasks.publish;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solderex.R;
import com.solderex.ui.market.MarketActivity;
import com.solderex.ui.market.MarketLockedDialogFragment;

public class EmptyTasksFragment extends MarketLockedDialogFragment
{
	@Override
	protected void initViews(View view)
	{
		super.initViews(view);
		((ImageView)view.findViewById(R.id.header_image)).setImageResource(R.drawable.img_empty);
		((TextView)view.findViewById(R.id.dialog_title)).setText(R.string.no_tasks);
		((TextView)view.findViewById(R.id.promo_text)).setText(R.string.guarantor_to_replenish);
		view.findViewById(R.id.btn_upgrade).setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						clearNotification();
						// Allowing state loss lets the dialog close even when the fragment's state
						// was already saved.
						dismissAllowingStateLoss();
						startActivity(new Intent(getContext(), MarketActivity.class));
					}
				}
		);
	}
}
