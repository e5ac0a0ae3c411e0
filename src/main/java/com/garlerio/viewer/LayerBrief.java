/*
 * Captures a context, text and box at construction and passes them to LayerBoard.brief each time
 * run is called, on whatever thread executes it.
 */
package com.garlerio.viewer;

import android.content.Context;

import org.json.JSONObject;

/** {@link LayerBoard#brief} çağrısını bir Runnable olarak sarar. */
public final class LayerBrief implements Runnable {
    private final Context context;
    private final String text;
    private final JSONObject box;

    public LayerBrief(Context context, String text, JSONObject box) {
        this.context = context;
        this.text = text;
        this.box = box;
    }

    @Override
    public void run() {
        LayerBoard.brief(context, text, box);
    }
}
