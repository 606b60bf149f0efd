/*
 * Final step of the login reveal: starts the tutorial or the main screen, depending on the flag
 * held by RevealEndRunnable, and finishes LoginActivity so back does not return to login.
 */
package com.solderex.ui.login;

import android.content.Intent;

import com.solderex.ui.tasks.MainActivity;
import com.solderex.ui.tutorial.TutorialActivity;

class NavigateRunnable implements Runnable {
	final RevealEndRunnable revealEnd;

	NavigateRunnable(RevealEndRunnable revealEnd) { this.revealEnd = revealEnd; }

	@Override
	public void run() {
		revealEnd.activity.startActivity(revealEnd.showTutorial ? new Intent(revealEnd.activity, TutorialActivity.class) : new Intent(revealEnd.activity, MainActivity.class));
		revealEnd.activity.finish();
	}
}
