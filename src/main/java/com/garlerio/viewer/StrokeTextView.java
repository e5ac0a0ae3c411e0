/*
 * Draws a TextView with an optional single black rounded backdrop behind its text and an optional
 * outline under the normal glyph fill. onDraw runs three passes in order: the backdrop, then the
 * outline, then TextView's own drawing, which paints the fill on top. The outline pass briefly
 * switches the view's shared TextPaint to stroke style and puts its settings back before the fill
 * pass. The setters store values and invalidate. When the "arrow_nudge" preference is on, arrow
 * keys change the saved "size" and "offset_steps" preferences instead of reaching normal key
 * handling.
 */
package com.garlerio.viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.TextView;

public class StrokeTextView extends TextView {
    private int strokeColor = Color.BLACK;
    /**
     * Zero turns the outline pass off.
     */
    private float strokeWidthPx = 0f;
    private boolean lineBackgroundEnabled = false;
    private final Paint lineBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF lineBackgroundRect = new RectF();
    /**
     * Running bounds of the backdrop, reused across frames; they hold meaning only while hasUnion
     * is true, and each backdrop pass resets that flag.
     */
    private float unionL, unionT, unionR, unionB;
    private boolean hasUnion;

    public StrokeTextView(Context context) {
        super(context);
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StrokeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
        invalidate();
    }

    public void setStrokeWidthPx(float widthPx) {
        // Negative widths clamp to zero, which turns the outline off rather than failing.
        strokeWidthPx = Math.max(0f, widthPx);
        invalidate();
    }

    public void setLineBackgroundEnabled(boolean enabled) {
        // Returns early when nothing changed, so no redraw is requested.
        if (lineBackgroundEnabled == enabled) return;
        lineBackgroundEnabled = enabled;
        invalidate();
    }

    private float dp(float value) {
        // Converts dp to pixels; at density 2.0, dp(9f) gives 18 pixels.
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        if (lineBackgroundEnabled && layout != null && length() > 0) {
            int save = canvas.save();
            try {
                // Finds where the layout sits vertically from the gravity. With textHeight 200 and
                // layout height 120, vTop is 80 for bottom gravity, 40 for centered, and 0
                // otherwise.
                int textHeight = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
                int vTop = Math.max(0, textHeight - layout.getHeight());
                int gravityY = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
                if (gravityY == Gravity.BOTTOM) vTop = Math.max(0, textHeight - layout.getHeight());
                else if (gravityY == Gravity.CENTER_VERTICAL) vTop = Math.max(0, vTop / 2);
                else vTop = 0;

                // Moves the origin to the layout's top-left, so the layout's line coordinates
                // match where the text is drawn.
                canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop() + vTop);
                lineBackgroundPaint.setStyle(Paint.Style.FILL);
                // The backdrop is always opaque black, whatever the stroke colour.
                lineBackgroundPaint.setColor(Color.BLACK);
                lineBackgroundPaint.setAlpha(255);

                final float padX = dp(9f);
                final float padY = dp(3f);
                final float radius = dp(5f);
                // One rounded rectangle covering the bounds of all visible lines
                hasUnion = false;
                for (int i = 0; i < layout.getLineCount(); i++) {
                    // Skips lines with no visible characters, such as blank lines, so they don't
                    // widen the backdrop.
                    if (layout.getLineVisibleEnd(i) <= layout.getLineStart(i)) continue;
                    float left = layout.getLineLeft(i) - padX;
                    float right = layout.getLineRight(i) + padX;
                    // Top and bottom are pulled inward by padY, so the box is shorter than the
                    // line box. A line spanning 0 to 40 with padY 6 gives 6 to 34.
                    float top = layout.getLineTop(i) + padY;
                    float bottom = layout.getLineBottom(i) - padY;
                    // Drops a line whose padding would make its rectangle empty or inverted.
                    if (right <= left || bottom <= top) continue;
                    if (!hasUnion) {
                        unionL = left;
                        unionT = top;
                        unionR = right;
                        unionB = bottom;
                        hasUnion = true;
                    } else {
                        unionL = Math.min(unionL, left);
                        unionT = Math.min(unionT, top);
                        unionR = Math.max(unionR, right);
                        unionB = Math.max(unionB, bottom);
                    }
                }
                // If no line qualified, no backdrop is drawn.
                if (hasUnion) {
                    lineBackgroundRect.set(unionL, unionT, unionR, unionB);
                    canvas.drawRoundRect(lineBackgroundRect, radius, radius, lineBackgroundPaint);
                }
            } finally {
                // Undoes the translation even if drawing throws, so the later passes start from
                // the original origin.
                canvas.restoreToCount(save);
            }
        }

        // The negated comparison also catches NaN, which Math.max passes through unchanged.
        if (!(strokeWidthPx > 0f) || layout == null || length() <= 0) {
            super.onDraw(canvas);
            return;
        }

        // getPaint returns the paint TextView itself draws with, so every change below must be
        // undone before super.onDraw or the fill would come out as an outline.
        TextPaint paint = getPaint();
        Paint.Style oldStyle = paint.getStyle();
        Paint.Join oldJoin = paint.getStrokeJoin();
        float oldStrokeWidth = paint.getStrokeWidth();
        int oldColor = paint.getColor();
        int oldAlpha = paint.getAlpha();

        int save = canvas.save();
        try {
            int textHeight = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
            int vTop = Math.max(0, textHeight - layout.getHeight());
            int gravityY = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
            if (gravityY == Gravity.BOTTOM) vTop = Math.max(0, textHeight - layout.getHeight());
            else if (gravityY == Gravity.CENTER_VERTICAL) vTop = Math.max(0, vTop / 2);
            else vTop = 0;

            canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop() + vTop);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(strokeWidthPx);
            paint.setColor(strokeColor);
            paint.setAlpha(Color.alpha(strokeColor));
            // Draws the outline first, so the fill pass paints over its inner half.
            layout.draw(canvas);
        } finally {
            paint.setStyle(oldStyle);
            paint.setStrokeJoin(oldJoin);
            paint.setStrokeWidth(oldStrokeWidth);
            paint.setColor(oldColor);
            paint.setAlpha(oldAlpha);
            canvas.restoreToCount(save);
        }

        super.onDraw(canvas);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // The preference is read on every arrow press, so a change to "arrow_nudge" applies at
            // once.
            SharedPreferences prefs = getContext().getSharedPreferences("tv_style", Context.MODE_PRIVATE);
            if (prefs.getBoolean("arrow_nudge", false)) {
                String key;
                int current;
                int next;
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    key = "size";
                    current = prefs.getInt(key, 28);
                    next = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? current + 2 : current - 2;
                    // Size moves in steps of 2 within 18 to 56, starting from 28. At 54, RIGHT
                    // gives 56, and a second RIGHT stays at 56.
                    next = Math.min(56, Math.max(18, next));
                } else {
                    key = "offset_steps";
                    current = prefs.getInt(key, 0);
                    next = keyCode == KeyEvent.KEYCODE_DPAD_UP ? current + 1 : current - 1;
                    // The offset moves by one step within -10 to 18, starting from 0.
                    next = Math.min(18, Math.max(-10, next));
                }
                prefs.edit().putInt(key, next).apply();
                // Consumes the key, so TextView's own arrow handling doesn't run.
                return true;
            }
        }
        // Other keys, and arrows while nudging is off, get the default handling.
        return super.onKeyDown(keyCode, event);
    }
}
