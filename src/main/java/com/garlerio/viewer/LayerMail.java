/*
 * Holds a context and payload and passes them to ExtraLayers.mail when run, on whatever thread
 * executes the Runnable.
 */
package com.garlerio.viewer;

import android.content.Context;

import org.json.JSONObject;

/** {@code ExtraLayers.mail} çağrısını bir Runnable olarak sarar. */
public final class LayerMail implements Runnable {
    private final Context context;
    private final JSONObject payload;

    public LayerMail(Context context, JSONObject payload) {
        this.context = context;
        this.payload = payload;
    }

    @Override
    public void run() {
        ExtraLayers.mail(context, payload);
    }
}
