/*
 * Click listener that keeps an activity and passes it to ColorKeys.open() to show the service's
 * accessibility settings.
 */
package com.garlerio.viewer;

import android.app.Activity;
import android.view.View;

/** Opens the ColorKeys settings page on click. */
class OpenListener implements View.OnClickListener {
	private final Activity activity;

	OpenListener(Activity a) {
		activity = a;
	}

	@Override
	public void onClick(View v) {
		ColorKeys.open(activity);
	}
}
