/*
 * Runs when the reveal fade ends and holds the state that NavigateRunnable reads.
 */
package com.solderex.ui.login;

import android.view.View;

class RevealEndRunnable implements Runnable {
	final LoginActivity activity;
	final View view;
	final boolean showTutorial;

	RevealEndRunnable(LoginActivity activity, View view, boolean showTutorial) {
		this.activity = activity;
		this.view = view;
		this.showTutorial = showTutorial;
	}

	@Override
	public void run() {
		// Navigation is posted on the cover view 1000 ms after the fade completes.
		view.postDelayed(new NavigateRunnable(this), 1000);
	}
}
