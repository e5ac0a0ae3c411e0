/*
 * Turns foreground changes into the arrow_nudge flag in the tv_style prefs. start() registers one
 * instance with ActivityManager once usage access is granted. While access is missing, ensure()
 * sends the user to the usage access screen once per process. Each callback maps the uid to its
 * packages and sorts them by name substrings into TV input players and home-like apps. setNudge
 * writes only when the value changes.
 */
package com.garlerio.viewer;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;

/**
 * Watches foreground importance changes and sets the arrow_nudge flag in the
 * tv_style prefs while an HDMI or live TV app is in the foreground.
 */
public class HdmiWatch implements ActivityManager.OnUidImportanceListener {
	private final Context context;

	public HdmiWatch(Context c) {
		context = c;
	}

	/** True when usage access is granted to this app. */
	private static boolean allowed(Context c) {
		AppOpsManager a = (AppOpsManager) c.getSystemService(Context.APP_OPS_SERVICE);
		// checkOpNoThrow returns a mode instead of throwing. Only MODE_ALLOWED counts, so default
		// or ignored modes read as not granted.
		return a.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
				c.getPackageName()) == AppOpsManager.MODE_ALLOWED;
	}

	private static boolean asked;

	public static void ensure(Context c) {
		if (allowed(c)) {
			return;
		}
		if (asked) {
			return;
		}
		asked = true;
		Intent s = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
		// Tries this package's page first. If that fails, it retries the general list, and a
		// second failure is ignored.
		s.setData(Uri.parse("package:" + c.getPackageName()));
		s.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			c.startActivity(s);
		} catch (RuntimeException ignored) {
			Intent g = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
			g.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				c.startActivity(g);
			} catch (RuntimeException ignored2) {
			}
		}
	}

	private static boolean started;

	/** Registers the listener once, if usage access is granted. */
	public static void start(Context c) {
		if (started) {
			return;
		}
		if (!allowed(c)) {
			return;
		}
		ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
		try {
			am.addOnUidImportanceListener(new HdmiWatch(c),
					ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
			// started is set only after a successful registration, so a SecurityException leaves
			// it false and a later start() can try again.
			started = true;
		} catch (SecurityException ignored) {
		}
	}

	private static boolean hdmi(String pkg) {
		// Matching is a case-insensitive substring test. home() below is case-sensitive.
		String n = pkg.toLowerCase();
		return n.contains("inputplayer") || n.contains("passthrough") || n.contains("hdmi") || n.contains("tvinput")
				|| n.contains("tvplayer") || n.contains("playtv") || n.contains("livechannels")
				|| n.contains("tvcenter");
	}

	private static boolean home(String pkg) {
		return pkg.equals("com.garlerio.console") || pkg.contains("launcher") || pkg.contains("katniss")
				|| pkg.contains("systemui") || pkg.contains("settings");
	}

	@Override
	public void onUidImportance(int uid, int importance) {
		// A uid can map to several packages, and a match on any of them counts. An unknown uid
		// yields null and is ignored.
		String[] pkgs = context.getPackageManager().getPackagesForUid(uid);
		if (pkgs == null) {
			return;
		}
		boolean hdmi = false, home = false;
		for (String p : pkgs) {
			if (hdmi(p)) {
				hdmi = true;
			}
			if (home(p)) {
				home = true;
			}
		}
		// Above IMPORTANCE_FOREGROUND the uid dropped out of the foreground. A home-like
		// foreground app clears the nudge even if it also matches a TV name. Otherwise the nudge
		// follows the TV test: a package containing "hdmi" sets it, and any other app clears it.
		if (importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
			// An HDMI app left the foreground: clear the nudge.
			if (hdmi) {
				setNudge(false);
			}
		} else if (home) {
			setNudge(false);
		} else {
			setNudge(hdmi);
		}
	}

	private void setNudge(boolean on) {
		SharedPreferences p = context.getSharedPreferences("tv_style", Context.MODE_PRIVATE);
		// Skips the write when the stored value already matches. apply() writes asynchronously.
		if (p.getBoolean("arrow_nudge", false) == on) {
			return;
		}
		p.edit().putBoolean("arrow_nudge", on).apply();
	}
}
