/*
 * Keeps one full-screen overlay window that takes neither touches nor focus, and shows on it a
 * brief text strip, a name-and-text card or a set of word chips. Each view is positioned by place
 * from a box whose x, y, w and h are fractions of the display, and fit sizes its text from the box
 * height. dock then pins the brief strip near the screen bottom and tells SubtitleService how much
 * space it reserves. All state is static: ensure adds the window when something is first shown,
 * and tidy removes it once nothing remains, so the next call creates a new one.
 */
package com.garlerio.viewer;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ekran üstü bir katmanda özet metnini, kartı ve kelime çiplerini verilen
 * kutulara (ekranın oranı olarak) yerleştirir.
 */
public final class LayerBoard {

    /**
     * Container added to the window manager; it is null whenever no overlay window exists, which
     * every show path checks after ensure.
     */
    private static FrameLayout root;
    private static WindowManager windows;
    private static TextView briefView;
    private static LinearLayout mailCard;
    /**
     * Word chips currently on the overlay, stored as TextViews and removed together with mailCard.
     */
    private static final ArrayList<View> chips = new ArrayList<>();

    private LayerBoard() {
    }

    /**
     * Özet metnini ekranın altına, altyazı tabanının üstüne oturtur. Kutu tabana
     * sığmıyorsa aradaki fark kadar kaydırılır; altyazı görünüyorsa bu pay
     * SubtitleService'e bildirilir.
     */
    private static void dock(TextView v) {
        if (v == null) {
            return;
        }
        boolean belowText = SubtitleService.captionBottom() >= 0;
        int base = SubtitleService.baseY;
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp == null) {
            return;
        }
        FrameLayout.LayoutParams fp = (FrameLayout.LayoutParams) lp;
        int need = fp.height + 16;
        // Taban henüz bilinmiyorsa kutunun kendi yüksekliği kullanılır.
        if (base <= 0) {
            base = need;
        }
        // Example on a 1080 px high display: a 60 px box gives need 76. With baseY 50, slide is 26
        // and top is 1080 - 50 - 26 + 8 = 1012, so the box ends 8 px above the bottom. With baseY
        // 200, slide is 0 and top is 888.
        int slide = base < need ? need - base : 0;
        if (root == null) {
            return;
        }
        int dh = root.getResources().getDisplayMetrics().heightPixels;
        int top = dh - base - slide + 8;
        // This replaces the top margin set by place, so the brief's y fraction has no effect.
        fp.topMargin = top < 0 ? 0 : top;
        v.setLayoutParams(fp);
        // The slide is reserved only while a caption is shown, and reserve is called only when the
        // pad changes.
        int pad = belowText ? slide : 0;
        if (SubtitleService.briefPad != pad) {
            SubtitleService.reserve(pad);
        }
    }

    /**
     * Returns at once when root already exists, so repeated calls reuse one window.
     */
    private static void ensure(Context c) {
        if (c == null || root != null) {
            return;
        }
        windows = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        if (windows == null) {
            return;
        }
        Context a = c.getApplicationContext();
        root = new FrameLayout(a);
        root.setClickable(false);
        root.setFocusable(false);
        // Translucent, non-touchable and non-focusable, so input still reaches whatever lies
        // beneath.
        WindowManager.LayoutParams p = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        p.gravity = Gravity.START | Gravity.TOP;
        try {
            windows.addView(root, p);
        } catch (RuntimeException e) {
            // addView can throw, for example without overlay permission; clearing both fields lets
            // a later call try again.
            root = null;
            windows = null;
        }
    }

    /**
     * Metni kutuya sığdırır; en küçük boy 8px.
     */
    private static void fit(TextView v, int maxPx) {
        if (v == null) {
            return;
        }
        if (maxPx < 8) {
            maxPx = 8;
        }
        // Sets maxPx as the starting size, then uniform autosize may shrink it in 1 px steps down
        // to 8 px. When maxPx is 8 the range is empty, the call throws, and the size stays fixed
        // at 8 px.
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxPx);
        try {
            v.setAutoSizeTextTypeUniformWithConfiguration(8, maxPx, 1, TypedValue.COMPLEX_UNIT_PX);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Clamps a box value to 0–1: a missing key or NaN gives 0, -0.2 gives 0 and 1.3 gives 1.
     */
    private static float frac(JSONObject o, String k) {
        if (o == null) {
            return 0f;
        }
        double d = o.optDouble(k, 0.0);
        if (Double.isNaN(d) || d < 0 || d > 1.0) {
            return d > 1.0 ? 1f : 0f;
        }
        return (float) d;
    }

    public static void hide(Context c) {
        // Ayrılan payı bırak, tüm görünümleri ve pencereyi kaldır.
        SubtitleService.reserve(0);
        clearMail();
        // briefView is only forgotten here; removing root below takes it off screen together with
        // the window.
        briefView = null;
        if (root != null) {
            try {
                if (windows != null) {
                    windows.removeView(root);
                }
            } catch (RuntimeException ignored) {
            }
            root = null;
            windows = null;
        }
    }

    /**
     * Shows or updates the single brief strip. Empty text or a null box hides it instead, releases
     * the reserved pad and removes the window if nothing else is shown.
     */
    public static void brief(Context c, String text, JSONObject box) {
        if (c == null) {
            return;
        }
        Context a = c.getApplicationContext();
        String t = text == null ? "" : text.trim();
        if (!t.isEmpty() && box != null) {
            ensure(a);
            if (root != null) {
                if (briefView == null) {
                    // Created once and reused across calls, with a near-opaque black background,
                    // white text and at most two lines.
                    briefView = chip(a, 0xFA000000, 0xFFFFFFFF);
                    briefView.setMaxLines(2);
                    briefView.setPadding(2, 0, 2, 0);
                    root.addView(briefView);
                }
                TextView v = briefView;
                v.setText(paint(t));
                // place must come before dock, since place installs the new layout params that
                // dock then moves.
                place(v, box);
                dock(v);
                // Text starts at 72% of the box height: h 0.08 on a 1080 px display is 86 px, so
                // the text starts at 62 px.
                fit(v, Math.round(v.getLayoutParams().height * 0.72f));
                return;
            }
        }
        SubtitleService.reserve(0);
        if (root != null && briefView != null) {
            root.removeView(briefView);
        }
        briefView = null;
        tidy();
    }

    /**
     * Builds a centred, bold, single-line TextView that ends in an ellipsis, on a rounded
     * background of the given colour.
     */
    private static TextView chip(Context c, int bg, int fg) {
        TextView v = new TextView(c);
        v.setTextColor(fg);
        v.setGravity(Gravity.CENTER);
        v.setIncludeFontPadding(false);
        v.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        v.setMaxLines(1);
        v.setEllipsize(TextUtils.TruncateAt.END);
        GradientDrawable g = new GradientDrawable();
        g.setColor(bg);
        g.setCornerRadius(4f);
        v.setBackground(g);
        return v;
    }

    /**
     * Removes the card and chips from the overlay but keeps the window; callers follow with tidy
     * or with new views.
     */
    private static void clearMail() {
        if (root != null && mailCard != null) {
            root.removeView(mailCard);
        }
        if (root != null) {
            for (int i = 0; i < chips.size(); i++) {
                root.removeView(chips.get(i));
            }
        }
        mailCard = null;
        chips.clear();
    }

    /**
     * Replaces the card or chips currently shown. Mode card shows a name and a text in one box,
     * mode words shows chips, and any other mode or null data only clears and tidies.
     */
    public static void mail(Context c, JSONObject d) {
        if (c == null) {
            return;
        }
        Context a = c.getApplicationContext();
        clearMail();
        if (d == null) {
            tidy();
            return;
        }
        String mode = d.optString("mode", "");
        if ("card".equals(mode)) {
            String nm = d.optString("name", "").trim();
            String tx = d.optString("text", "").trim();
            JSONObject box = d.optJSONObject("box");
            // Either part may be empty but not both, and the card needs a box.
            if ((tx.isEmpty() && nm.isEmpty()) || box == null) {
                tidy();
                return;
            }
            ensure(a);
            if (root == null) {
                return;
            }
            LinearLayout col = new LinearLayout(a);
            col.setOrientation(LinearLayout.VERTICAL);
            GradientDrawable g = new GradientDrawable();
            // Açık zemin, koyu yazı.
            g.setColor(Color.argb(250, 232, 228, 218));
            // Corners and padding scale with density: a 10 dp radius, 8 dp horizontal padding and
            // 4 dp vertical padding.
            float den = a.getResources().getDisplayMetrics().density;
            g.setCornerRadius(10f * den);
            col.setBackground(g);
            int hp = Math.round(8f * den);
            int vp = Math.round(4f * den);
            col.setPadding(hp, vp, hp, vp);
            int fg = Color.rgb(28, 28, 28);
            Typeface tf = Typeface.create("sans-serif", Typeface.BOLD);
            if (!nm.isEmpty()) {
                TextView name = new TextView(a);
                name.setText(nm);
                name.setTextColor(fg);
                name.setTypeface(tf);
                name.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                name.setMaxLines(1);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, 0);
                // Weights 0.40 and 1 split the inner height about 29% to the name and 71% to the
                // body.
                lp.weight = 0.40f;
                col.addView(name, lp);
            }
            if (!tx.isEmpty()) {
                TextView body = new TextView(a);
                body.setText(tx);
                body.setTextColor(fg);
                body.setTypeface(tf);
                body.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                body.setMaxLines(6);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, 0);
                lp.weight = 1f;
                col.addView(body, lp);
            }
            place(col, box);
            root.addView(col);
            mailCard = col;
            int boxH = col.getLayoutParams().height;
            int n = col.getChildCount();
            if (n > 0) {
                // The first child gets 34% of the box height as its starting text size and the
                // second gets 48%; when only one part is shown, that part is the first child.
                fit((TextView) col.getChildAt(0), Math.round(boxH * 0.34f));
                if (n > 1) {
                    fit((TextView) col.getChildAt(1), Math.round(boxH * 0.48f));
                }
            }
            return;
        }
        if (!"words".equals(mode)) {
            tidy();
            return;
        }
        JSONArray items = d.optJSONArray("items");
        if (items == null || items.length() <= 0) {
            tidy();
            return;
        }
        ensure(a);
        if (root == null) {
            return;
        }
        int n = items.length();
        // Only the first 40 entries are read, and skipped entries still use up one of those 40
        // slots.
        for (int i = 0; i < n && i < 40; i++) {
            JSONObject it = items.optJSONObject(i);
            if (it == null) {
                continue;
            }
            String s = it.optString("text", "").trim();
            if (s.isEmpty()) {
                continue;
            }
            JSONObject box = it.optJSONObject("box");
            if (box == null) {
                continue;
            }
            TextView chip = chip(a, 0xF20C0E12, 0xFFF5F7FA);
            chip.setText(s);
            place(chip, box);
            // Chip text starts at 78% of the chip's pixel height.
            fit(chip, Math.round(chip.getLayoutParams().height * 0.78f));
            root.addView(chip);
            chips.add(chip);
        }
        // If every entry was skipped, tidy removes the empty window.
        tidy();
    }

    /**
     * {@code {{#rrggbb}}metin{{/}}} etiketlerini renkli metne çevirir. Bozuk bir
     * etiket olduğu gibi bırakılır.
     */
    private static CharSequence paint(String text) {
        if (text == null) {
            text = "";
        }
        SpannableStringBuilder out = new SpannableStringBuilder();
        int i = 0;
        // Example: a{{#ff0000}}red{{/}}b gives a, then red in red, then b; the colour is the six
        // characters after {{#.
        while (true) {
            int begin = text.indexOf("{{#", i);
            if (begin < 0) {
                out.append(text.substring(i));
                return out;
            }
            out.append(text.substring(i, begin));
            int color = begin + 3;
            // This is not a tag when the text ends early or no brace follows the six colour
            // characters; only {{# is copied literally, and scanning resumes after it.
            if (color + 6 >= text.length() || text.charAt(color + 6) != '}') {
                out.append(text.substring(begin, begin + 3));
                i = begin + 3;
                continue;
            }
            int close = text.indexOf("{{/}}", color + 7);
            // Without a closing {{/}}, the rest of the text is copied unchanged.
            if (close < 0) {
                out.append(text.substring(begin));
                return out;
            }
            int start = out.length();
            int contentStart = begin + 3 + 6 + 1;
            // The second closing brace is optional, so {{#ff0000}red{{/}} works as well.
            if (contentStart < text.length() && text.charAt(contentStart) == '}') {
                contentStart++;
            }
            out.append(text.substring(contentStart, close));
            int end = out.length();
            // Empty content gets no span.
            if (start < end) {
                try {
                    out.setSpan(
                            new ForegroundColorSpan(Color.parseColor("#" + text.substring(color, color + 6))),
                            start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (IllegalArgumentException ignored) {
                    // Renk işlenemediyse metin renksiz kalır.
                }
            }
            // Resumes after the five characters of {{/}}.
            i = close + 5;
        }
    }

    /**
     * Turns a fractional box into a new FrameLayout.LayoutParams with width and height of at least
     * 8 px; x 0.1 on a 1920 px wide display gives a 192 px left margin.
     */
    private static void place(View v, JSONObject box) {
        if (v == null || box == null || root == null) {
            return;
        }
        DisplayMetrics dm = root.getResources().getDisplayMetrics();
        int dw = dm.widthPixels;
        int dh = dm.heightPixels;
        int x = px(frac(box, "x"), dw);
        int y = px(frac(box, "y"), dh);
        int w = Math.max(8, px(frac(box, "w"), dw));
        int h = Math.max(8, px(frac(box, "h"), dh));
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(w, h);
        p.leftMargin = x;
        p.topMargin = y;
        v.setLayoutParams(p);
    }

    private static int px(float frac, int dim) {
        return Math.round(dim * frac);
    }

    private static void tidy() {
        if (root == null) {
            return;
        }
        // Gösterilen bir şey kalmadıysa pencereyi kaldır.
        if (briefView == null && mailCard == null && chips.isEmpty()) {
            try {
                if (windows != null) {
                    windows.removeView(root);
                }
            } catch (RuntimeException ignored) {
            }
            // With root null, the next call that shows something creates a fresh window through
            // ensure.
            root = null;
            windows = null;
        }
    }
}
