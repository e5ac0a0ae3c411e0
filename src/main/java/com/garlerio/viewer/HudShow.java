/*
 * Captures a context, text and box at construction and passes them to QuestOverlay.show when run,
 * so the call can go wherever a Runnable is accepted.
 */
package com.garlerio.viewer;

import android.content.Context;

import org.json.JSONObject;

/** Runnable that shows the quest overlay with the given text and box. */
public final class HudShow implements Runnable {
	private final Context context;
	private final String text;
	private final JSONObject box;

	public HudShow(Context c, String t, JSONObject b) {
		context = c;
		text = t;
		box = b;
	}

	@Override
	public void run() {
		QuestOverlay.show(context, text, box);
	}
}
