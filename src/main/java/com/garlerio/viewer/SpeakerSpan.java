/*
 * Colours the text of its span with a fixed colour, but leaves stroke-style paint unchanged, so
 * text outlines keep their own colour.
 */
package com.garlerio.viewer;

import android.graphics.Paint;
import android.text.TextPaint;
import android.text.style.CharacterStyle;

public class SpeakerSpan extends CharacterStyle {
    private final int color;

    public SpeakerSpan(int color) {
        this.color = color;
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        if (textPaint.getStyle() == Paint.Style.STROKE) {
            return;
        }
        textPaint.setColor(color);
    }
}
