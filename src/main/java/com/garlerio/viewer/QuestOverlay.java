/*
 * Keeps one overlay TextView on screen and places it relative to a box given as fractions of the
 * screen, below the box or, if that would run off the bottom, above it. The static fields windows,
 * view, lastText and lastBox are shared by show(), restyle() and hide(). show() clamps the box to
 * 0..1, reads size and offset settings from the "tv_style" preferences, fixes width and left,
 * measures the view for its height, picks the top and then adds or updates the window. hide()
 * removes the view and forgets it; restyle() runs show() again with the stored text and box.
 */
package com.garlerio.viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

// TV üstünde, verilen kutunun altına (sığmazsa üstüne) yerleşen küçük bir soru alanı.
public final class QuestOverlay {
    private static WindowManager windows;
    private static TextView view;
    /**
     * Set by show() and reused by restyle(); cleared only for an empty question or a box without
     * x, w or h.
     */
    private static String lastText = "";
    private static JSONObject lastBox;

    private QuestOverlay() {}

    public static void show(Context ctx, String question, JSONObject box) {
        if (ctx == null) return;
        String text = question == null ? "" : question.trim();
        // Only x, w and h are required; a missing y reads as 0.
        if (text.isEmpty() || box == null || !box.has("x") || !box.has("w") || !box.has("h")) {
            lastText = "";
            lastBox = null;
            hide(ctx);
            return;
        }

        double x = clamp(box.optDouble("x", 0));
        double y = clamp(box.optDouble("y", 0));
        double w = clamp(box.optDouble("w", 0));
        double h = clamp(box.optDouble("h", 0));
        // A box under 2% wide or 1% high is hidden, and the earlier lastText and lastBox are kept.
        if (w < 0.02 || h < 0.01) {
            hide(ctx);
            return;
        }

        lastText = text;
        lastBox = box;
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        int screenWidth = Math.max(1, metrics.widthPixels);
        int screenHeight = Math.max(1, metrics.heightPixels);
        // The margin is 1.2% of screen height, e.g. 13 px on a 1080 px screen.
        int margin = Math.round(screenHeight * 0.012f);
        SharedPreferences prefs = ctx.getSharedPreferences("tv_style", Context.MODE_PRIVATE);
        // The scale percent is clamped to 70..150, so 0.7..1.5; each offset step in -40..40 moves
        // 0.5% of the screen size.
        float scale = Math.max(70, Math.min(150, prefs.getInt("quest_scale", 100))) / 100f;
        int offsetX = Math.max(-40, Math.min(40, prefs.getInt("quest_x", 0)));
        int offsetY = Math.max(-40, Math.min(40, prefs.getInt("quest_y", 0)));
        // The width is at least 30% of the screen, times scale, capped at screen minus both
        // margins; on 1920×1080 with w 0.2 and scale 1, max(384, 576) gives 576.
        int boxWidth = Math.min((int) Math.round(Math.max(w * screenWidth, screenWidth * 0.30) * scale),
                screenWidth - margin * 2);
        // Left is x plus the offset, held inside the margins; with x 0.9 and width 576, 1728 is
        // cut to 1920 − 576 − 13 = 1331.
        int boxLeft = Math.max(margin, Math.min(
                (int) Math.round(x * screenWidth) + Math.round(offsetX * screenWidth * 0.005f),
                screenWidth - boxWidth - margin));

        if (windows == null) windows = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        if (windows == null) return;

        boolean fresh = view == null;
        // Built with the application context, which outlives the caller's context; fresh tells add
        // from update below.
        if (fresh) view = build(ctx.getApplicationContext(), screenHeight);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                Math.max(16, screenHeight * 0.026f * scale));
        view.setText(ExtraLayers.paintColors(text));
        // The view is measured at the exact width, up to screen height, so its height is known
        // before the top is chosen.
        view.measure(View.MeasureSpec.makeMeasureSpec(boxWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST));

        int boxHeight = view.getMeasuredHeight();
        // Below the box by a 0.8% gap, with a positive offsetY moving it up; for 1080 px, y 0.6, h
        // 0.2 and height 200, 873 + 200 passes 1067, so it flips to 648 − 9 − 200 = 439.
        int top = (int) Math.round((y + h) * screenHeight) + Math.round(screenHeight * 0.008f)
                - Math.round(offsetY * screenHeight * 0.005f);
        if (top + boxHeight > screenHeight - margin) {
            top = (int) Math.round(y * screenHeight) - Math.round(screenHeight * 0.008f) - boxHeight;
        }
        // The top is never above the margin, even when the above-box spot goes negative; the
        // bottom is not clamped.
        top = Math.max(margin, top);

        WindowManager.LayoutParams params;
        if (fresh) params = params(boxLeft, top, boxWidth);
        else params = (WindowManager.LayoutParams) view.getLayoutParams();
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = boxLeft;
        params.y = top;
        params.width = boxWidth;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        try {
            if (fresh) windows.addView(view, params);
            else windows.updateViewLayout(view, params);
        } catch (RuntimeException ignored) {
            try { windows.removeView(view); } catch (RuntimeException ignored2) {}
            view = null;
        }
    }

    public static void restyle(Context ctx) {
        // Acts only while a question is showing and uses the current preferences with the stored
        // text and box.
        if (ctx == null || view == null || lastBox == null || lastText.length() == 0) return;
        show(ctx, lastText, lastBox);
    }

    public static void hide(Context ctx) {
        // With no window manager the view reference is still dropped, so the next show() builds a
        // new one.
        if (view == null || windows == null) {
            view = null;
            return;
        }
        try {
            windows.removeView(view);
        } catch (RuntimeException ignored) {}
        view = null;
    }

    private static TextView build(Context ctx, int screenHeight) {
        TextView v = new TextView(ctx);
        v.setTextColor(Color.WHITE);
        v.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        v.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        v.setIncludeFontPadding(true);
        v.setLineSpacing(screenHeight * 0.004f, 1f);
        int padding = Math.round(screenHeight * 0.016f);
        int vertical = Math.round(screenHeight * 0.011f);
        v.setPadding(padding, vertical, padding, vertical);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.argb(235, 0, 0, 0));
        bg.setCornerRadius(screenHeight * 0.008f);
        v.setBackground(bg);
        return v;
    }

    private static WindowManager.LayoutParams params(int leftPx, int topPx, int widthPx) {
        int layerType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        // Not focusable or touchable, so input goes to the app beneath; the layout flags make x
        // and y screen coordinates.
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        WindowManager.LayoutParams p = new WindowManager.LayoutParams(
                widthPx, WindowManager.LayoutParams.WRAP_CONTENT, layerType, flags,
                PixelFormat.TRANSLUCENT);
        p.gravity = Gravity.TOP | Gravity.START;
        p.x = leftPx;
        p.y = topPx;
        p.windowAnimations = 0;
        return p;
    }

    private static final Pattern TOKEN = Pattern.compile("\\{\\{([A-Z0-9]+)\\}\\}");

    // {{X}} kısayollarını düğme olarak çizilen boşluklara çevirir.
    private static CharSequence render(String text) {
        Matcher m = TOKEN.matcher(text);
        if (!m.find()) return text;

        SpannableStringBuilder sb = new SpannableStringBuilder();
        int at = 0;
        do {
            sb.append(text.substring(at, m.start()));
            int mark = sb.length();
            sb.append("\u00a0");
            sb.setSpan(new ButtonSpan(m.group(1)), mark, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            at = m.end();
        } while (m.find());
        sb.append(text.substring(at));
        return sb;
    }

    /**
     * NaN and negatives become 0, values over 1 become 1.
     */
    private static double clamp(double value) {
        if (Double.isNaN(value) || value < 0) return 0;
        return Math.min(1, value);
    }

    /**
     * Draws a button glyph in place of its characters, chosen by name: SQR, TRI, CIR and CRO as
     * dark circles with a coloured symbol, other two-character names except the stick names as
     * rounded plates, and the rest as light circles with a label or a VIEW or MENU icon.
     */
    static final class ButtonSpan extends ReplacementSpan {
        private final String name;
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);

        ButtonSpan(String name) {
            this.name = name == null ? "" : name;
            label.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            label.setTextAlign(Paint.Align.CENTER);
        }

        private boolean ps() {
            return "SQR".equals(name) || "TRI".equals(name) || "CIR".equals(name) || "CRO".equals(name);
        }

        private boolean round() {
            return "LS".equals(name) || "RS".equals(name) || "L3".equals(name) || "R3".equals(name);
        }

        /**
         * "LB" is a plate, "LS" and "A" are circles.
         */
        private boolean plate() {
            return name.length() == 2 && !round();
        }

        /**
         * The glyph side is 92% of the font's ascent-to-descent height.
         */
        private float side(Paint paint) {
            Paint.FontMetrics fm = paint.getFontMetrics();
            return (fm.descent - fm.ascent) * 0.92f;
        }

        private float width(Paint paint) {
            return plate() ? side(paint) * 1.55f : side(paint);
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            // Copies the paint's own font metrics so the glyph does not change the line height.
            if (fm != null) {
                Paint.FontMetricsInt base = paint.getFontMetricsInt();
                fm.ascent = base.ascent;
                fm.descent = base.descent;
                fm.top = base.top;
                fm.bottom = base.bottom;
            }
            // The advance is the glyph width plus 22% of text size; draw() starts the glyph 6% in,
            // leaving about 16% after it.
            return Math.round(width(paint) + paint.getTextSize() * 0.22f);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                int bottom, Paint paint) {
            float side = side(paint);
            Paint.FontMetrics fm = paint.getFontMetrics();
            // The vertical centre of the text is the baseline plus half of ascent plus descent,
            // ascent being negative.
            float center = y + (fm.ascent + fm.descent) / 2f;
            float left = x + paint.getTextSize() * 0.06f;
            RectF r = new RectF(left, center - side / 2f, left + width(paint), center + side / 2f);

            if (ps()) {
                drawPs(canvas, r, side);
                return;
            }

            fill.setStyle(Paint.Style.FILL);
            fill.setColor(0xFFF4F4F4);
            if (plate()) {
                float pad = side * 0.08f;
                RectF plateRect = new RectF(r.left, r.top + pad, r.right, r.bottom - pad);
                // Names ending in T or 2 get tighter corners, 22% of plate height instead of 38%.
                float radius = plateRect.height() * (name.endsWith("T") || name.endsWith("2") ? 0.22f : 0.38f);
                canvas.drawRoundRect(plateRect, radius, radius, fill);
            } else {
                canvas.drawCircle(r.centerX(), r.centerY(), side / 2f, fill);
            }

            if ("VIEW".equals(name) || "MENU".equals(name)) {
                drawSystem(canvas, r, side, 0xFF111111);
                return;
            }

            String caption = "CRO".equals(name) ? "X" : name;
            label.setColor(0xFF111111);
            // A one-letter caption is sized at 60% of the side, a longer one at 44%.
            label.setTextSize(side * (caption.length() == 1 ? 0.60f : 0.44f));
            Paint.FontMetrics lab = label.getFontMetrics();
            // The baseline is shifted by half of ascent plus descent so the caption sits centred
            // in the shape.
            canvas.drawText(caption, r.centerX(), r.centerY() - (lab.ascent + lab.descent) / 2f, label);
        }

        private void drawSystem(Canvas canvas, RectF r, float side, int color) {
            // s is the drawing unit, 13% of the side.
            float s = side * 0.13f;
            float cx = r.centerX();
            float cy = r.centerY();
            fill.setColor(color);
            fill.setStrokeWidth(Math.max(1.5f, side * 0.08f));
            if ("VIEW".equals(name)) {
                fill.setStyle(Paint.Style.STROKE);
                canvas.drawRect(cx - 2.2f * s, cy - 2f * s, cx + 0.6f * s, cy + 0.6f * s, fill);
                fill.setStyle(Paint.Style.FILL);
                canvas.drawRect(cx - 0.6f * s, cy - 0.6f * s, cx + 2.2f * s, cy + 2f * s, fill);
            } else {
                fill.setStyle(Paint.Style.STROKE);
                fill.setStrokeCap(Paint.Cap.ROUND);
                float[] offsets = {-1.5f, 0f, 1.5f};
                for (int i = 0; i < offsets.length; i++) {
                    float yy = cy + offsets[i] * s;
                    canvas.drawLine(cx - 2.1f * s, yy, cx + 2.1f * s, yy, fill);
                }
            }
        }

        private void drawPs(Canvas canvas, RectF r, float side) {
            fill.setStyle(Paint.Style.FILL);
            fill.setColor(0xFF262626);
            canvas.drawCircle(r.centerX(), r.centerY(), side / 2f, fill);
            fill.setStyle(Paint.Style.STROKE);
            fill.setStrokeWidth(Math.max(1f, side * 0.05f));
            fill.setColor(0xFF8A8A8A);
            // The ring is inset by half the stroke so it stays inside the filled circle.
            canvas.drawCircle(r.centerX(), r.centerY(), side / 2f - fill.getStrokeWidth() / 2f, fill);

            int color = "SQR".equals(name) ? 0xFFE58AC0 : "TRI".equals(name) ? 0xFF3EC7A7
                        : "CIR".equals(name) ? 0xFFEF6461 : 0xFF7EA6F2;
            fill.setColor(color);
            fill.setStrokeWidth(Math.max(1.6f, side * 0.10f));
            float pad = side * 0.29f;
            // These names are three letters, never plates, so r is square and left + side is its
            // right edge.
            RectF p = new RectF(r.left + pad, r.top + pad, r.left + side - pad, r.bottom - pad);
            if ("SQR".equals(name)) {
                canvas.drawRect(p, fill);
            } else if ("CIR".equals(name)) {
                canvas.drawOval(p, fill);
            } else if ("TRI".equals(name)) {
                Path path = new Path();
                // The triangle's points are pushed slightly outside the box so it looks the same
                // size as the other symbols.
                path.moveTo(p.centerX(), p.top - side * 0.03f);
                path.lineTo(p.right + side * 0.04f, p.bottom + side * 0.02f);
                path.lineTo(p.left - side * 0.04f, p.bottom + side * 0.02f);
                path.close();
                canvas.drawPath(path, fill);
            } else {
                canvas.drawLine(p.left, p.top, p.right, p.bottom, fill);
                canvas.drawLine(p.right, p.top, p.left, p.bottom, fill);
            }
        }
    }
}
