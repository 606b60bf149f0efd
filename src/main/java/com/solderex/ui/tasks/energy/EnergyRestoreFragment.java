/*
 * Shows energy restore progress from the ProgressResponse passed as "param_entity". With no
 * response, the time and the prompt are both hidden. When energy equals totalEnergy, the prompt
 * reads full and the time is hidden. Otherwise the time left is shown.
 */
package com.solderex.ui.tasks.energy;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solderex.R;
import com.solderex.base.BaseFragment;
import com.solderex.rest.guarantor.ProgressResponse;

public class EnergyRestoreFragment extends BaseFragment
{
	@Override
	protected View createContentView()
	{
		View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_energy_replenish, null);
		TextView remainingTimeView = view.findViewById(R.id.remaining_time);
		
		// The arguments bundle must be set; a missing "param_entity" key gives null, which takes
		// the first branch.
		ProgressResponse response = (ProgressResponse)getArguments().getSerializable("param_entity");
		if(response == null)
		{
			remainingTimeView.setVisibility(View.GONE);
			view.findViewById(R.id.prompt_icon).setVisibility(View.GONE);
		}
		else if(response.energy == response.totalEnergy)
		{
			remainingTimeView.setVisibility(View.GONE);
			((TextView)view.findViewById(R.id.prompt_icon)).setText(R.string.energy_full);
		}
		else
		{
			// Time left until the energy is full, shown as two two-digit parts
			long restoreTimeSeconds = (response.totalEnergy - response.energy) * response.restoreInMinute;
			// Example: totalEnergy 10, energy 7 and restoreInMinute 45 give 135, shown as "02:15";
			// a product of 6000 or more gives more than two digits before the colon.
			remainingTimeView.setText(String.format("%02d:%02d", restoreTimeSeconds / 60, restoreTimeSeconds % 60));
		}
		return view;
	}
}
