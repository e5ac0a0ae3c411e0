/*
 * Turns the remote's colour keys into caption style steps and offers helpers for checking and
 * enabling the service. onServiceConnected turns on key filtering; onKeyEvent then swallows colour
 * keys and hands each key-down to apply(). apply() clamps and stores the new value, then
 * broadcasts a restyle intent within this package. enabled() reads the system list of enabled
 * services, and ensure(), open() and prompt() lead the user to settings. prompt() keeps its button
 * weakly in a static field that refresh() later shows or hides.
 */
package com.garlerio.viewer;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.ref.WeakReference;

/**
 * Accessibility service that turns the remote's color keys (KEYCODE_PROG_*,
 * 183-186) into caption style changes stored in the tv_style prefs:
 * red smaller, green bigger, yellow up, blue down.
 */
public class ColorKeys extends AccessibilityService {
	@Override
	protected void onServiceConnected() {
		// Flags are added to the configured info rather than replacing it; without key filtering,
		// onKeyEvent is never called. eventTypes ~0 sets every event bit, and null packageNames
		// means all packages.
		AccessibilityServiceInfo i = getServiceInfo();
		if (i != null) {
			i.flags |= AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS
					| AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
			i.eventTypes = ~0;
			i.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;
			i.packageNames = null;
			i.notificationTimeout = 0;
			setServiceInfo(i);
		}
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
	}

	@Override
	public void onInterrupt() {
	}

	@Override
	protected boolean onKeyEvent(KeyEvent event) {
		int code = event.getKeyCode();
		// This range check works because the four colour keycodes are consecutive, red through
		// blue. Other keys return false so they reach the focused app.
		if (code < KeyEvent.KEYCODE_PROG_RED || code > KeyEvent.KEYCODE_PROG_BLUE) {
			return false;
		}
		// Consume both down and up; the style changes only on down.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			try {
				// Failures while writing prefs or broadcasting are swallowed, so the key is still
				// consumed.
				apply(this, code);
			} catch (Exception ignored) {
			}
		}
		return true;
	}

	/** Size 18..56 in steps of 2, offset steps -10..18. */
	public static boolean apply(Context c, int code) {
		// Returns false for any other code and changes nothing.
		if (code != KeyEvent.KEYCODE_PROG_RED && code != KeyEvent.KEYCODE_PROG_GREEN && code != KeyEvent.KEYCODE_PROG_YELLOW
				&& code != KeyEvent.KEYCODE_PROG_BLUE) {
			return false;
		}
		SharedPreferences p = c.getSharedPreferences("tv_style", Context.MODE_PRIVATE);
		String key;
		int value;
		if (code == KeyEvent.KEYCODE_PROG_RED || code == KeyEvent.KEYCODE_PROG_GREEN) {
			key = "size";
			// Size defaults to 28 and moves by 2. Green at 56 computes 58 and clamps back to 56;
			// red from the default gives 26.
			value = p.getInt("size", 28) + (code == KeyEvent.KEYCODE_PROG_GREEN ? 2 : -2);
			value = Math.min(56, Math.max(18, value));
		} else {
			key = "offset_steps";
			// Offset defaults to 0 and moves one step: yellow adds one, blue subtracts one.
			value = p.getInt("offset_steps", 0) + (code == KeyEvent.KEYCODE_PROG_YELLOW ? 1 : -1);
			value = Math.min(18, Math.max(-10, value));
		}
		// commit() writes synchronously, so the value is stored before the broadcast tells
		// listeners to re-read it.
		p.edit().putInt(key, value).commit();
		// Tell the app to restyle.
		Intent i = new Intent("com.garlerio.console.STYLE");
		// setPackage limits delivery to receivers in this app.
		i.setPackage(c.getPackageName());
		c.sendBroadcast(i);
		return true;
	}

	/** True when this service is switched on in accessibility settings. */
	public static boolean enabled(Context c) {
		String enabled = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
		// A substring match on the full component name is enough. A null setting, with nothing
		// enabled, counts as off.
		return enabled != null && enabled.contains("com.garlerio.console/com.garlerio.viewer.ColorKeys");
	}

	/**
	 * Once per process, shows a hint and opens accessibility settings while
	 * the service is off.
	 */
	public static void ensure(Context c) {
		if (enabled(c)) {
			return;
		}
		// asked is static, so the toast and the jump to settings happen at most once per process,
		// however often ensure() is called.
		if (!asked) {
			asked = true;
			Toast.makeText(c,
					"K\u0131rm\u0131z\u0131 k\u00fc\u00e7\u00fclt, ye\u015fil b\u00fcy\u00fct, sar\u0131 yukar\u0131, mavi a\u015fa\u011f\u0131. Listeden Duplay\u2019\u0131 a\u00e7.",
					Toast.LENGTH_LONG).show();
			Intent s = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
			s.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Start failures, such as a device with no matching settings screen, are ignored.
			try {
				c.startActivity(s);
			} catch (RuntimeException ignored) {
			}
		}
	}

	/**
	 * Opens this service's own accessibility page, falling back to the
	 * accessibility settings.
	 */
	public static void open(Context c) {
		// The details page takes the component name as a flattened string extra. If it cannot
		// start, the general accessibility list is tried, and a second failure is ignored.
		Intent d = new Intent(Settings.ACTION_ACCESSIBILITY_DETAILS_SETTINGS)
				.putExtra(Intent.EXTRA_COMPONENT_NAME, "com.garlerio.console/com.garlerio.viewer.ColorKeys")
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			c.startActivity(d);
			return;
		} catch (RuntimeException ignored) {
		}
		Intent s = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			c.startActivity(s);
		} catch (RuntimeException ignored) {
		}
	}

	/**
	 * Appends a button to the menu that opens this service's settings page;
	 * it is hidden while the service is enabled.
	 */
	public static void prompt(Activity a, LinearLayout menu) {
		Button b = new Button(a);
		b.setText("Renkli tu\u015flar\u0131 her yerde a\u00e7");
		b.setAllCaps(false);
		b.setTextSize(16);
		b.setTextColor(0xffffffff);
		b.setBackgroundColor(0xffb45309);
		b.setFocusable(true);
		int pad = dp(a, 14);
		b.setPadding(pad, pad, pad, pad);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
		lp.topMargin = lp.bottomMargin = dp(a, 12);
		menu.addView(b, lp);
		// Kept static so refresh() can reach it later without the menu, weakly so a finished
		// activity is not held; a second prompt() call replaces the reference.
		promptButton = new WeakReference<>(b);
		b.setOnClickListener(new OpenListener(a));
		// Applies the initial visibility right away.
		refresh(a);
	}

	/** Hides the prompt while enabled; shows it (and gives it focus) otherwise. */
	public static void refresh(Activity a) {
		Button b = promptButton == null ? null : promptButton.get();
		if (b == null) {
			return;
		}
		if (enabled(a)) {
			b.setVisibility(View.GONE);
			return;
		}
		b.setVisibility(View.VISIBLE);
		// Takes focus only when the window already has focus.
		if (b.hasWindowFocus()) {
			b.requestFocus();
		}
	}

	private static WeakReference<Button> promptButton;
	private static boolean asked;
	private static int dp(Context c, float v) {
		return Math.round(v * c.getResources().getDisplayMetrics().density);
	}
}
