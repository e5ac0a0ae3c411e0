/*
 * Runs one full-screen overlay window that shows extra layers around the app's subtitle: a parked
 * line above it, a quest HUD box, a brief box, mail mirrors (word boxes, a table or a sender
 * card), and named block layers, including a button legend strip and a drawn phone screen. The
 * public producers take JSON specs, skip a spec whose string form matches the last one stored for
 * that kind, and pass it to a renderer. Each renderer creates the window on demand through ensure,
 * builds or reuses its views, and places them using fractions of the screen size. Block views sit
 * in a child host and are grouped by layer name, while the four single views sit on the root above
 * that host. When something is hidden, tidy removes the window once nothing is visible and no
 * layer is left, and hide tears everything down and forgets the stored signatures.
 */
package com.garlerio.viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ReplacementSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Overlay-window layers drawn around the subtitle: the parked line, the quest HUD, the brief,
 * the mail mirrors and named block layers.
 */
public final class ExtraLayers {

    /**
     * Default background and text colours for block items whose spec has no "bg" or "fg". Mail
     * tables use them too, and parseColorArrayOrHex falls back to this background's channel values
     * for a short colour array.
     */
    private static final int DEF_BG = Color.argb(250, 35, 39, 50); // #232732
    private static final int DEF_FG = Color.rgb(235, 237, 240);    // #ebedf0

    /**
     * Handler on the main looper. The parked-line and deferred-clear timers are posted here.
     * clearSubtitle, clearCover, restyleHud and hide also use it to get onto the main thread when
     * called from elsewhere.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * wm, root and blocksHost are assigned together in ensure only after addView succeeds, and
     * they are nulled together in tidy and hide. A non-null root therefore means the window is
     * attached.
     */
    private static WindowManager wm;
    private static FrameLayout root;
    /**
     * Child of root that fills the window and holds every block-layer view. Because ensure adds it
     * first, it stays below the four single views that are added to root directly.
     */
    private static FrameLayout blocksHost;
    private static TextView coverView;
    /**
     * The four single text views are created on first use and then reused. tidy and hide drop them
     * when the window goes away, so the next window gets fresh views.
     */
    private static TextView parkedView;       // parked line above the subtitle
    private static TextView questView;        // quest HUD
    private static TextView briefView;        // brief box
    /**
     * Last spec that reached renderHud, kept so restyleHud can draw it again with new style
     * preferences. A clearing (null) spec stores null here, and hide resets it to null.
     */
    private static JSONObject lastHudJson;
    private static Runnable clearCoverTask;
    /**
     * Pending Runnable that hides the parked line when its hold time ends. cancelParkedTimer
     * removes it, so at most one such timer is queued.
     */
    private static Runnable clearParkedTask;
    /**
     * Pending 180 ms clear scheduled by clearSubtitle. Every new subtitle push cancels it, and so
     * do hide and another clearSubtitle.
     */
    private static Runnable pendingSubClearTask;
    /**
     * Maps a layer name to the views added to blocksHost for it. clearLayer removes both the entry
     * and the views. tidy counts any entry as something still showing, so renderers store only
     * non-empty lists.
     */
    private static final Map<String, List<View>> LAYER_VIEWS = new HashMap<>();
    /**
     * Reserved layer names for the three mail modes. They live in the same map as the named block
     * layers, so clearLayer and tidy treat them the same way.
     */
    private static final String LAYER_MAIL_TABLE = "__mail_table__";
    private static final String LAYER_MAIL_CARD = "__mail_card__";
    private static final String LAYER_MAIL_WORDS = "__mail_words__";
    /**
     * Last spec string per kind, keyed "hud", "brief", "mail" or "blocks:" plus the layer name. A
     * render is skipped when the incoming toString() equals the stored string. hide clears the map
     * so that the same spec renders again afterwards.
     */
    private static final Map<String, String> LAST_SIGS = new HashMap<>();
    /**
     * Decoded bitmaps keyed by their full data URL. LruCache counts entries by default because
     * sizeOf is not overridden here, so it holds at most 64 bitmaps whatever their size.
     */
    private static final LruCache<String, Bitmap> BMP_CACHE = new LruCache<>(64);
    private static final String PNG_PREFIX = "data:image/png;base64,";
    /**
     * Matches a button token such as {{R1}} or {{DPADU}}, and group 1 is the name. Colour openers
     * {{#...} and the closer {{/}} never match, because '#' and '/' are outside the character
     * class.
     */
    private static final Pattern BTN_TOKEN = Pattern.compile("\\{\\{([A-Z0-9]+)\\}\\}");

    /**
     * Only static members; the class is never instantiated.
     */
    private ExtraLayers() { }

    // ---------------------------------------------------------------- producers

    /** Posts a subtitle push (and its optional parked line) onto the handler. */
    public static void postSubtitle(final Handler h, final SubtitleService svc,
            final String text, final int ttlMs, final JSONObject spec) {
        // A null handler or service drops the push silently. Otherwise the text, TTL and spec are
        // captured, and handleSubtitle runs later on the handler's thread.
        if (h == null || svc == null) return;
        h.post(new Runnable() {
            @Override public void run() {
                handleSubtitle(svc, text, ttlMs, spec);
            }
        });
    }

    /** Clears the subtitle after a short delay and tidies the overlay layers. */
    public static void clearSubtitle(final SubtitleService svc) {
        final Runnable r = new Runnable() { @Override public void run() {
            // Only one deferred clear is ever pending. An earlier one is cancelled before anything
            // else happens.
            cancelPendingSubClear();
            // Without a service there is no subtitle line to blank, so only the cover and parked
            // views are cleared, with no delay.
            if (svc == null) {
                clearCover();
            } else {
                // Deferred so that a newer text push can still cancel it (see handleSubtitle).
                pendingSubClearTask = new Runnable() { @Override public void run() {
                    // The field is reset first, so cancelPendingSubClear has nothing to cancel
                    // once the task is already running.
                    pendingSubClearTask = null;
                    SubtitleService.presentExternal(svc, "", 0);
                    hideParkedImmediate();
                    clearCover();
                } };
                // If a text push arrives within 180 ms, handleSubtitle cancels this task, so a
                // clear quickly followed by new text never blanks the new line.
                MAIN.postDelayed(pendingSubClearTask, 180L);
            }
        } };
        // On the main thread the Runnable runs inline, so pendingSubClearTask is already set when
        // clearSubtitle returns. Otherwise it is posted to MAIN.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else MAIN.post(r);
    }

    /**
     * Queues a quest HUD render on h. renderHud skips a spec whose string equals the last HUD
     * spec, because it is called here with force false.
     */
    public static void postHud(final Handler h, final Context ctx, final JSONObject spec) {
        if (h == null || ctx == null) return;
        h.post(new Runnable() {
            @Override public void run() {
                renderHud(ctx, spec, false);
            }
        });
    }

    /** Re-renders the last quest HUD so changed quest style preferences apply right away. */
    public static void restyleHud(final Context ctx) {
        // Does nothing until some HUD spec has been stored, and nothing after hide or after a
        // clearing spec.
        if (ctx == null || lastHudJson == null) return;
        final Runnable r = new Runnable() {
            @Override public void run() {
                // Checked again inside the Runnable, because hide may have cleared lastHudJson
                // between posting and running. The true flag bypasses the signature check, so the
                // unchanged spec is redrawn with the new scale and nudge values.
                if (lastHudJson != null) renderHud(ctx, lastHudJson, true);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else MAIN.post(r);
    }

    /**
     * Queues a brief render on h. renderBrief compares the spec's string form with the last brief
     * before doing any work.
     */
    public static void postBrief(final Handler h, final Context ctx, final JSONObject spec) {
        if (h == null || ctx == null) return;
        h.post(new Runnable() {
            @Override public void run() {
                renderBrief(ctx, spec);
            }
        });
    }

    /**
     * Renders one named block layer; each render replaces only the previous views of that
     * {@code layer}.
     */
    public static void postBlocks(final Handler h, final Context ctx, final JSONObject spec) {
        // Unlike mail, a null spec is ignored here rather than clearing anything, since the layer
        // name to clear would be unknown.
        if (h == null || ctx == null || spec == null) return;
        h.post(new Runnable() {
            @Override public void run() {
                // The layer name comes from the spec and is trimmed. A blank name renders nothing
                // and records no signature.
                final String layer = spec.optString("layer", "").trim();
                if (layer.isEmpty()) return;
                // Signatures are stored per layer, so two layers with different specs do not
                // cancel each other's repeat check.
                final String sig = "blocks:" + layer;
                final String s = spec.toString();
                if (s.equals(LAST_SIGS.get(sig))) return;
                // The signature is stored before rendering. An identical spec is therefore skipped
                // later even if this render returned early, for example because ensure could not
                // create the window.
                LAST_SIGS.put(sig, s);
                // The "legend" layer goes to the strip view only when legendStrip has a non-empty
                // items array. Otherwise it falls through to the plain item boxes below.
                if ("legend".equals(layer) && spec.optJSONObject("legendStrip") != null
                        && spec.optJSONObject("legendStrip").optJSONArray("items") != null
                        && spec.optJSONObject("legendStrip").optJSONArray("items").length() > 0) {
                    renderLegendStrip(ctx, layer, spec.optJSONObject("legendStrip"));
                    return;
                }
                // The "phone" layer needs both the card content and its placement rectangle. If
                // either is missing, the spec is drawn as plain items.
                if ("phone".equals(layer) && spec.optJSONObject("phoneCard") != null
                        && spec.optJSONObject("cardRect") != null) {
                    renderPhoneCard(ctx, layer, spec.optJSONObject("phoneCard"), spec.optJSONObject("cardRect"));
                    return;
                }
                // Every other layer is a list of text boxes in the default colours. A missing or
                // empty items array just clears the layer.
                renderItems(ctx, layer, spec.optJSONArray("items"), DEF_BG, DEF_FG);
            }
        });
    }

    /** Renders the mail mirror in table, words or card mode. */
    public static void mail(final Context ctx, final JSONObject spec) {
        // Unlike the post* producers, this runs on the calling thread with no handler hop.
        if (ctx == null) return;
        // A null spec has signature "", so a second null in a row returns here without clearing
        // again.
        final String sig = spec == null ? "" : spec.toString();
        if (sig.equals(LAST_SIGS.get("mail"))) return;
        LAST_SIGS.put("mail", sig);
        // Each new spec first passes null to LayerBoard.mail and clears all three mail layers, so
        // switching mode never leaves views from the previous mode.
        LayerBoard.mail(ctx, null);
        clearLayer(LAYER_MAIL_TABLE);
        clearLayer(LAYER_MAIL_CARD);
        clearLayer(LAYER_MAIL_WORDS);
        // A null spec only clears, then lets tidy drop the window if nothing else is showing.
        if (spec == null) {
            tidy();
            return;
        }
        final String mode = spec.optString("mode", "");
        if ("table".equals(mode)) {
            renderItems(ctx, LAYER_MAIL_TABLE, spec.optJSONArray("items"), DEF_BG, DEF_FG);
        } else if ("words".equals(mode)) {
            // Words mode reads "items" first and falls back to a "words" array, so either key
            // works.
            final JSONArray words = spec.optJSONArray("items");
            renderMailWords(ctx, words != null ? words : spec.optJSONArray("words"));
        } else if ("card".equals(mode)) {
            renderMailCard(ctx, spec);
        } else {
            // An unknown or missing mode is treated like a clearing spec.
            tidy();
        }
    }

    /** Hides the cover and parked views; keeps the window until nothing else shows. */
    public static void clearCover() {
        // Runs inline on the main thread or is posted there, like hide.
        final Runnable r = new Runnable() { @Override public void run() {
            cancelCoverTimer();
            if (coverView != null) {
                coverView.setText("");
                coverView.setVisibility(View.GONE);
            }
            // The parked line goes with the cover, and tidy then checks whether the window can be
            // removed.
            hideParkedImmediate();
            tidy();
        } };
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else MAIN.post(r);
    }

    public static void hide(final Context ctx) {
        // Teardown order: timers are cancelled first, so none can fire into views being removed.
        // Then signatures and the saved HUD are dropped, the subtitle reservation is set back to
        // 0, and the views are detached before the window itself.
        final Runnable r = new Runnable() { @Override public void run() {
            cancelCoverTimer();
            cancelParkedTimer();
            cancelPendingSubClear();
            // Clearing the signatures means that re-sending the same specs after hide draws them
            // again instead of being skipped.
            LAST_SIGS.clear();
            lastHudJson = null;
            // Runtime exceptions from QuestOverlay.hide are swallowed, so teardown always
            // continues.
            if (ctx != null) { try { QuestOverlay.hide(ctx); } catch (RuntimeException ignored) { } }
            SubtitleService.reserve(0);
            // The block host is emptied and the layer map cleared, so no stale layer keeps tidy
            // from ever removing a later window.
            if (blocksHost != null) blocksHost.removeAllViews();
            LAYER_VIEWS.clear();
            if (root != null) {
                if (coverView != null) root.removeView(coverView);
                if (parkedView != null) root.removeView(parkedView);
                if (questView != null) root.removeView(questView);
                if (briefView != null) root.removeView(briefView);
            }
            coverView = null;
            parkedView = null;
            questView = null;
            briefView = null;
            if (root != null && wm != null) {
                // The window may already be gone. The exception is ignored so the fields below are
                // still reset.
                try { wm.removeView(root); } catch (RuntimeException ignored) { }
            }
            blocksHost = null;
            root = null;
            wm = null;
        } };
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else MAIN.post(r);
    }

    // ---------------------------------------------------------------- renderers

    private static void handleSubtitle(SubtitleService svc, String text, int ttlMs, JSONObject spec) {
        cancelPendingSubClear(); // a fresh text push must not follow an old clear
        // Any cover text is hidden on every push, so a new subtitle never shows under old cover
        // content.
        cancelCoverTimer();
        if (coverView != null) {
            coverView.setText("");
            coverView.setVisibility(View.GONE);
        }
        // A null text becomes an empty main line; it is trimmed before being presented.
        final String main = text == null ? "" : text.trim();
        SubtitleService.presentExternal(svc, main, ttlMs);

        // An explicit, trimmed "parked" value wins. The stack fallback below is used only when it
        // is empty.
        String parked = "";
        if (spec != null) parked = spec.optString("parked", "").trim();
        // Without an explicit parked line, recover it from the stack's previous entry.
        if (parked.isEmpty() && spec != null && "cod_stack_v1".equals(spec.optString("duplay_style", ""))) {
            // For example, a previous entry with speaker "Guard" and text "Stop" gives "Guard:
            // Stop". When either part is empty, only the text is used, and an empty result means
            // no parked line.
            final JSONObject stack = spec.optJSONObject("stack");
            final JSONObject prev = stack == null ? null : stack.optJSONObject("previous");
            if (prev != null) {
                final String speaker = prev.optString("speaker", "").trim();
                final String body = prev.optString("text", "").trim();
                parked = speaker.isEmpty() || body.isEmpty() ? body : speaker + ": " + body;
            }
        }

        // The service is passed as the Context, and the main text is passed along so the parked
        // line can be placed above however many lines it wraps to.
        if (!parked.isEmpty()) showParked(svc, parked, main, ttlMs);
        else {
            hideParkedImmediate();
            tidy();
        }
    }

    private static void showParked(Context ctx, String parked, String main, int ttlMs) {
        // Views and preferences use the application context. If ensure cannot create the window,
        // nothing is shown and no timer is set.
        ctx = ctx.getApplicationContext();
        if (!ensure(ctx) || root == null) return;
        // Cancels the previous hide timer, so the hold time always counts from the latest push.
        cancelParkedTimer();

        final DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        final int screenW = Math.max(1, dm.widthPixels);
        final int screenH = Math.max(1, dm.heightPixels);
        final float density = dm.density;
        final SharedPreferences style = ctx.getSharedPreferences("tv_style", Context.MODE_PRIVATE);
        // The user's subtitle size preference in sp, 28 by default, clamped to 18..56. The parked
        // line scales from it.
        final int userSize = clamp(style.getInt("size", 28), 18, 56);
        final int minFont = dp(density, 14);

        // The parked font is 66% of the user size in sp, but at least 14 dp. At density 2, font
        // scale 1 and size 28: 18.48 sp gives 37 px, which beats the 28 px floor.
        final int parkedFont = Math.max(minFont,
                Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 0.66f * userSize, dm)));
        final int mainFont = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, userSize, dm));
        // Widest allowed parked line: 86% of the screen width, kept 24 dp from each edge, but
        // never under 220 dp. On a 1920 px wide screen at density 2: min(1651, 1824) = 1651, then
        // max(440, 1651) = 1651.
        final int parkedMax = Math.max(dp(density, 220), Math.min(Math.round(screenW * 0.86f),
                screenW - dp(density, 48)));

        // Height of the main subtitle, so the parked line sits above it.
        final TextPaint measure = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        measure.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        measure.setTextSize(mainFont);
        // The main subtitle's width is approximated as parkedMax minus 36 dp, then laid out at the
        // main font to count its lines.
        final int cardW = Math.max(dp(density, 120), parkedMax - dp(density, 36));
        // An empty main line still counts as one line, and wrapped text counts as at most three,
        // so the parked line stays within a bounded distance above the subtitle.
        final int mainLines = main == null || main.isEmpty() ? 1 : clamp(buildLayout(main, measure,
                cardW, Layout.Alignment.ALIGN_CENTER, 1.18f).getLineCount(), 1, 3);
        // Main subtitle height is lines × font × 1.24 plus 26 dp. For 2 lines at 56 px and density
        // 2: round(138.88) = 139, plus 52, gives 191 px.
        final int mainH = Math.round(mainLines * mainFont * 1.24f) + dp(density, 26);

        // The view is built once. Later pushes only change its padding, size, text and layout
        // params.
        if (parkedView == null) {
            parkedView = new TextView(ctx);
            parkedView.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            parkedView.setTextColor(Color.argb(215, 245, 247, 252));
            parkedView.setGravity(Gravity.CENTER);
            parkedView.setMaxLines(2);
            parkedView.setEllipsize(TextUtils.TruncateAt.END);
            parkedView.setIncludeFontPadding(false);
            parkedView.setLineSpacing(0f, 1.16f);
            parkedView.setShadowLayer(4f, 0f, 2f, Color.argb(230, 0, 0, 0));
            final GradientDrawable pbg = new GradientDrawable();
            pbg.setColor(Color.argb(190, 6, 8, 12));
            pbg.setCornerRadius(dp(density, 8));
            parkedView.setBackground(pbg);
            root.addView(parkedView);
        }
        parkedView.setPadding(dp(density, 14), dp(density, 6),
                dp(density, 14), dp(density, 6));
        int matchedFont = parkedFont;
        // Shrink floor: 78% of the starting font, but not below 12 dp. Starting at 37 px at
        // density 2, the floor is max(24, 29) = 29.
        final int minMatchedParkedFont = Math.max(dp(density, 12), Math.round(parkedFont * 0.78f));
        final TextPaint fit = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        fit.setTypeface(parkedView.getTypeface());
        // The text width excludes the 14 dp horizontal padding on both sides.
        final int parkedTextW = Math.max(dp(density, 120), parkedMax - dp(density, 14) * 2);
        // Steps down 1 dp at a time until the text wraps to at most two lines. From 37 px at
        // density 2 it tries 37, 35, 33 and 31. On reaching the 29 px floor it stops without
        // testing, and maxLines with end ellipsis truncates what still does not fit.
        while (matchedFont > minMatchedParkedFont) {
            fit.setTextSize(matchedFont);
            if (buildLayout(parked, fit, parkedTextW, Layout.Alignment.ALIGN_CENTER, 1.16f).getLineCount() <= 2) break;
            matchedFont = Math.max(minMatchedParkedFont, matchedFont - dp(density, 1));
        }
        parkedView.setTextSize(TypedValue.COMPLEX_UNIT_PX, matchedFont);
        parkedView.setMaxWidth(parkedMax);
        parkedView.setText(parked);

        // Bottom margin = subtitle base offset (44 dp when baseY is not positive) + the brief
        // reservation + the main subtitle height + 8 dp, kept between 48 dp and 90 dp below the
        // top. Example: baseY 88, briefPad 0, mainH 191, density 2 gives 88 + 0 + 191 + 16 = 295
        // px.
        final int raisedBottom = clamp((SubtitleService.baseY > 0 ? SubtitleService.baseY : dp(density, 44))
                + SubtitleService.briefPad + mainH + dp(density, 8), dp(density, 48), screenH - dp(density, 90));
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = raisedBottom;
        parkedView.setLayoutParams(lp);
        parkedView.setVisibility(View.VISIBLE);
        // Keeps the parked line above the block host and the other single views in root's drawing
        // order.
        parkedView.bringToFront();

        // Hold time is the push's TTL, or 11 s when the TTL is not positive, clamped to 0.5..15 s.
        // A 30000 ms TTL holds for 15000 ms, and a 200 ms TTL holds for 500 ms.
        final int hold = clamp(ttlMs > 0 ? ttlMs : 11000, 500, 15000);
        // When the timer fires, the line is hidden and tidy may remove the window if nothing else
        // is showing.
        clearParkedTask = new Runnable() { @Override public void run() {
            hideParkedImmediate();
            tidy();
        } };
        MAIN.postDelayed(clearParkedTask, hold);
    }

    /**
     * Does not call tidy, so callers that go on to show or hide other layers decide when the
     * window is checked.
     */
    private static void hideParkedImmediate() {
        cancelParkedTimer();
        if (parkedView != null) {
            parkedView.setText("");
            parkedView.setVisibility(View.GONE);
        }
    }

    private static void renderHud(Context ctx, JSONObject spec, boolean force) {
        ctx = ctx.getApplicationContext();
        final String sig = spec == null ? "" : spec.toString();
        // force bypasses the repeat check, which is how restyleHud redraws an unchanged spec with
        // new preferences.
        if (!force && sig.equals(LAST_SIGS.get("hud"))) return;
        LAST_SIGS.put("hud", sig);
        // Stored even for a clearing spec, so a null spec leaves restyleHud with nothing to
        // redraw.
        lastHudJson = spec;
        // Runtime exceptions from QuestOverlay.hide are ignored, so the HUD is drawn here either
        // way.
        try { QuestOverlay.hide(ctx); } catch (RuntimeException ignored) { }
        final String text = spec == null ? "" : spec.optString("text", "").trim();
        final JSONObject box = spec == null ? null : spec.optJSONObject("box");
        final JSONObject cardBox = spec == null ? null : spec.optJSONObject("cardBox");
        final JSONObject btnCrops = spec == null ? null : spec.optJSONObject("btnCrops");
        // cardBox is used only when its width and height both exceed 1% of the screen.
        final boolean useCard = cardBox != null && cardBox.optDouble("w", 0.0) > 0.01
                && cardBox.optDouble("h", 0.0) > 0.01;
        // The HUD needs both text and at least one usable placement object. Otherwise the view is
        // emptied and hidden and the window is checked for removal.
        if (text.isEmpty() || (box == null && !useCard)) {
            if (questView != null) {
                questView.setText("");
                questView.setVisibility(View.GONE);
            }
            tidy();
            return;
        }
        if (!ensure(ctx) || root == null) return;

        final DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        final int screenW = Math.max(1, dm.widthPixels);
        final int screenH = Math.max(1, dm.heightPixels);
        final float density = dm.density;
        final SharedPreferences style = ctx.getSharedPreferences("tv_style", Context.MODE_PRIVATE);
        // quest_scale is a percentage clamped to 70..150, giving a factor of 0.7..1.5. The nudges
        // are clamped to -40..40, and each step is 0.5% of the screen dimension: on a 1920 px wide
        // screen, quest_x 10 moves the box 96 px right.
        final float scale = clamp(style.getInt("quest_scale", 100), 70, 150) / 100f;
        final int nudgeX = clamp(style.getInt("quest_x", 0), -40, 40);
        final int nudgeY = clamp(style.getInt("quest_y", 0), -40, 40);

        // Built once with a left-to-right dark gradient and a faint 1 px-per-density rim. Only
        // padding, size, text and position change afterwards.
        if (questView == null) {
            questView = new TextView(ctx);
            questView.setTextColor(Color.rgb(242, 244, 248));
            questView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            questView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            questView.setIncludeFontPadding(true);
            questView.setLineSpacing(0f, 1.32f);
            questView.setShadowLayer(2f, 0f, 1f, Color.argb(145, 0, 0, 0));
            final GradientDrawable qbg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{Color.argb(232, 12, 14, 19), Color.argb(222, 24, 27, 34),
                            Color.argb(212, 36, 40, 48)});
            qbg.setCornerRadius(dp(density, 4));
            qbg.setStroke(Math.max(1, Math.round(density)), Color.argb(36, 255, 255, 255));
            questView.setBackground(qbg);
            root.addView(questView);
        }
        // Padding tracks screen height, 1.6% horizontally and 1.1% vertically, with floors of 10
        // and 7 dp.
        final int padX = Math.max(dp(density, 10), Math.round(0.016f * screenH));
        final int padY = Math.max(dp(density, 7), Math.round(0.011f * screenH));
        questView.setPadding(padX, padY, padX, padY);
        // Text size is 2.15% of screen height times the scale, with a 12 dp floor. On a 1080 px
        // high screen at scale 1: round(23.22) = 23 px.
        questView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                Math.max(dp(density, 12), Math.round(screenH * 0.0215f * scale)));
        // Colour tags are applied, and each {{TOKEN}} becomes a button image taken from btnCrops
        // when one decodes, or a drawn badge otherwise.
        questView.setText(paintColors(text, btnCrops));

        final int width;
        final int left;
        final int top;
        final int inset = dp(density, 4);
        // A usable cardBox's width fraction is scaled and then kept within 18..92%: w 0.3 at scale
        // 1.2 gives 0.36 × 1920 = 691 px.
        if (useCard) {
            final double wFrac = Math.min(0.92, Math.max(0.18, cardBox.optDouble("w", 0.3) * scale));
            width = Math.max(dp(density, 120), (int) Math.round(wFrac * screenW));
            // Measured at the exact width, with height capped at the screen, so the wrapped height
            // is known before the box is clamped on screen.
            questView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(screenH, View.MeasureSpec.AT_MOST));
            final int height = Math.max(dp(density, 28), questView.getMeasuredHeight());
            final int x = (int) Math.round(cardBox.optDouble("x", 0.03) * screenW + nudgeX * screenW * 0.005);
            // A positive Y nudge moves the box up, because it is subtracted from the top.
            final int y = (int) Math.round(cardBox.optDouble("y", 0.04) * screenH - nudgeY * screenH * 0.005);
            // Keeps the box inside a 4 dp inset. The inner Math.max stops the upper bound from
            // dropping below the inset when the box is wider or taller than the screen.
            left = clamp(x, inset, Math.max(inset, screenW - width - inset));
            top = clamp(y, inset, Math.max(inset, screenH - height - inset));
        } else {
            final double bx = clampD(box.optDouble("x", 0.03), 0.0, 1.0);
            final double by = clampD(box.optDouble("y", 0.04), 0.0, 1.0);
            // In the box path the width fraction is at least 0.28 before scaling and at most 0.92
            // after it.
            final double wFrac = Math.min(0.92, Math.max(box.optDouble("w", 0.28), 0.28) * scale);
            final double bh = clampD(box.optDouble("h", 0.05), 0.0, 1.0);
            width = Math.max(dp(density, 120), (int) Math.round(wFrac * screenW));
            questView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(screenH, View.MeasureSpec.AT_MOST));
            final int height = Math.max(dp(density, 28), questView.getMeasuredHeight());
            final int x = (int) Math.round(bx * screenW + nudgeX * screenW * 0.005);
            // Below the box; above it when there is no room underneath.
            final int below = (int) Math.round((bh + by) * screenH + dp(density, 6) - nudgeY * screenH * 0.005);
            // Example at density 2 on a 1080 px high screen: box y 0.8 and h 0.1 give below = 972
            // + 12 = 984. A 80 px HUD ends at 1064 ≤ 1068 and stays below. A 100 px HUD would end
            // at 1084, so it moves above the box to 864 − 12 − 100 = 752.
            final int y = below + height <= screenH - dp(density, 6) ? below
                    : Math.max(inset, (int) Math.round(by * screenH) - dp(density, 6) - height);
            left = clamp(x, inset, Math.max(inset, screenW - width - inset));
            top = clamp(y, inset, Math.max(inset, screenH - height - inset));
        }
        // The width is fixed and the height wraps the text. The margins place the box from the
        // top-left corner, since the window uses top-start gravity.
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = left;
        lp.topMargin = top;
        questView.setLayoutParams(lp);
        questView.setVisibility(View.VISIBLE);
        questView.bringToFront();
    }

    private static void renderBrief(Context ctx, JSONObject spec) {
        ctx = ctx.getApplicationContext();
        final String sig = spec == null ? "" : spec.toString();
        // Repeat check on the whole spec string, done before LayerBoard.brief is called.
        if (sig.equals(LAST_SIGS.get("brief"))) return;
        LAST_SIGS.put("brief", sig);
        // LayerBoard.brief is called with empty text and null on every new brief, before this view
        // is drawn or cleared.
        LayerBoard.brief(ctx, "", null);
        final String text = spec == null ? "" : spec.optString("text", "").trim();
        final JSONObject box = spec == null ? null : spec.optJSONObject("box");
        final JSONObject btnCrops = spec == null ? null : spec.optJSONObject("btnCrops");
        // An empty text or a missing box hides the brief and sets the subtitle reservation back to
        // 0.
        if (text.isEmpty() || box == null) {
            SubtitleService.reserve(0);
            if (briefView != null) {
                briefView.setText("");
                briefView.setVisibility(View.GONE);
            }
            tidy();
            return;
        }
        if (!ensure(ctx) || root == null) return;

        final DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        final int screenW = Math.max(1, dm.widthPixels);
        final int screenH = Math.max(1, dm.heightPixels);
        final float density = dm.density;
        final int inset = dp(density, 4);
        // The width fraction is clamped to 4..96% and the height to 2..25%. With the defaults on
        // 1920×1080 the box is 864×45 px.
        final int width = Math.max(dp(density, 48),
                (int) Math.round(clampD(box.optDouble("w", 0.45), 0.04, 0.96) * screenW));
        final int height = Math.max(dp(density, 18),
                (int) Math.round(clampD(box.optDouble("h", 0.042), 0.02, 0.25) * screenH));
        // x and y fractions are taken as given and then clamped inside a 4 dp inset. With the
        // defaults the box sits at 480, 918.
        final int left = clamp((int) Math.round(box.optDouble("x", 0.25) * screenW), inset,
                Math.max(inset, screenW - width - inset));
        final int top = clamp((int) Math.round(box.optDouble("y", 0.85) * screenH), inset,
                Math.max(inset, screenH - height - inset));

        // Built once: centred bold text, two lines with end ellipsis, and a dark rounded box with
        // a faint rim.
        if (briefView == null) {
            briefView = new TextView(ctx);
            briefView.setTextColor(Color.rgb(244, 247, 251));
            briefView.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            briefView.setGravity(Gravity.CENTER);
            briefView.setIncludeFontPadding(false);
            briefView.setMaxLines(2);
            briefView.setEllipsize(TextUtils.TruncateAt.END);
            briefView.setShadowLayer(2f, 0f, 1f, Color.argb(200, 0, 0, 0));
            final GradientDrawable bbg = new GradientDrawable();
            bbg.setColor(Color.argb(237, 10, 12, 16));
            bbg.setCornerRadius(dp(density, 5));
            bbg.setStroke(Math.max(1, Math.round(density)), Color.argb(28, 255, 255, 255));
            briefView.setBackground(bbg);
            root.addView(briefView);
        }
        final int padX = dp(density, 8);
        final int padY = dp(density, 2);
        briefView.setPadding(padX, padY, padX, padY);
        final CharSequence shown = paintColors(text, btnCrops);
        // The font starts at 64% of the box height: a 45 px box starts at round(28.8) = 29 px,
        // above the 10 dp floor.
        int font = Math.max(dp(density, 10), Math.round(height * 0.64f));
        // Smallest allowed font: 8 dp, and never under 10 px.
        final int minFont = Math.max(dp(density, 8), 10);
        final int textW = Math.max(dp(density, 24), width - padX * 2);
        final int textH = Math.max(dp(density, 12), height - padY * 2);
        final TextPaint fit = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        fit.setTypeface(briefView.getTypeface());
        // Shrinks by 1 dp (at least 1 px) until the text fits on one line and its height is within
        // the inner height plus 2 dp. At the floor the loop ends and the view's two-line ellipsis
        // takes over.
        while (font > minFont) {
            fit.setTextSize(font);
            final StaticLayout layout = buildLayout(shown, fit, textW, Layout.Alignment.ALIGN_CENTER, 1.12f);
            if (layout.getLineCount() <= 1 && layout.getHeight() <= dp(density, 2) + textH) break;
            font = Math.max(minFont, font - Math.max(1, dp(density, 1)));
        }
        briefView.setTextSize(TypedValue.COMPLEX_UNIT_PX, font);
        briefView.setText(shown);
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
        lp.leftMargin = left;
        lp.topMargin = top;
        briefView.setLayoutParams(lp);
        briefView.setVisibility(View.VISIBLE);
        briefView.bringToFront();
        // A brief low on the screen pushes the subtitle up.
        if (top > screenH * 0.72f) {
            // The subtitle is pushed up by the space below the brief's top, minus the subtitle's
            // own base offset, plus 8 dp, capped at 90 dp. Example on 1080 px at density 2: top
            // 918 is below 777.6; 162 − 88 + 16 = 90 px, under the 180 px cap.
            final int need = Math.max(0,
                    Math.max(0, screenH - top) - Math.max(0, SubtitleService.baseY) + dp(density, 8));
            SubtitleService.reserve(Math.min(dp(density, 90), need));
        } else {
            // A brief in the upper 72% of the screen does not move the subtitle.
            SubtitleService.reserve(0);
        }
    }

    private static void renderMailWords(Context ctx, JSONArray words) {
        ctx = ctx.getApplicationContext();
        // The layer is cleared here too, so this works on its own and not only after mail() has
        // cleared all three modes.
        clearLayer(LAYER_MAIL_WORDS);
        // A missing or empty list only clears, then lets tidy decide about the window.
        if (words == null || words.length() == 0) {
            tidy();
            return;
        }
        if (!ensure(ctx) || blocksHost == null) return;
        final DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        final int screenW = Math.max(1, dm.widthPixels);
        final int screenH = Math.max(1, dm.heightPixels);
        final float density = dm.density;
        final List<View> views = new ArrayList<>();
        final Typeface typeface = Typeface.create("sans-serif", Typeface.BOLD);
        final Paint measure = new Paint(Paint.ANTI_ALIAS_FLAG);
        measure.setTypeface(typeface);
        // At most 40 entries are read. Entries without text or a box are skipped but still count
        // toward the 40.
        final int count = Math.min(40, words.length());
        for (int i = 0; i < count; i++) {
            final JSONObject word = words.optJSONObject(i);
            if (word == null) continue;
            final String text = word.optString("text", "").trim();
            final JSONObject box = word.optJSONObject("box");
            if (text.isEmpty() || box == null) continue;
            // Each box's size comes from screen fractions with a 10 dp minimum, and its position
            // is clamped so the whole box stays on screen with no inset.
            final int w = Math.max(dp(density, 10), (int) Math.round(box.optDouble("w", 0.08) * screenW));
            final int h = Math.max(dp(density, 10), (int) Math.round(box.optDouble("h", 0.025) * screenH));
            final int left = clamp((int) Math.round(box.optDouble("x", 0.0) * screenW), 0, Math.max(0, screenW - w));
            final int top = clamp((int) Math.round(box.optDouble("y", 0.0) * screenH), 0, Math.max(0, screenH - h));
            // The font starts at 72% of the box height (27 px gives 19 px) and drops 1 px at a
            // time until the text fits the width minus 4 dp, with a 6 dp floor. The single-line
            // view clips anything still too wide.
            int font = Math.max(dp(density, 7), Math.round(h * 0.72f));
            measure.setTextSize(font);
            while (font > dp(density, 6) && measure.measureText(text) > w - dp(density, 4)) {
                font--;
                measure.setTextSize(font);
            }
            final TextView view = new TextView(ctx);
            view.setTypeface(typeface);
            view.setTextColor(Color.rgb(245, 247, 250));
            view.setGravity(Gravity.CENTER);
            view.setSingleLine(true);
            view.setIncludeFontPadding(false);
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, font);
            view.setText(text);
            final GradientDrawable bg = new GradientDrawable();
            bg.setColor(Color.argb(242, 12, 14, 18));
            bg.setCornerRadius(dp(density, 3));
            view.setBackground(bg);
            final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
            lp.leftMargin = left;
            lp.topMargin = top;
            view.setLayoutParams(lp);
            blocksHost.addView(view);
            views.add(view);
        }
        // Only a non-empty list is stored, so tidy is never kept from removing the window by an
        // empty entry. If every entry was skipped, tidy runs instead.
        if (!views.isEmpty()) {
            LAYER_VIEWS.put(LAYER_MAIL_WORDS, views);
            bringTopOverlaysFront();
        } else {
            tidy();
        }
    }

    private static void renderMailCard(Context ctx, JSONObject spec) {
        ctx = ctx.getApplicationContext();
        // Only the card layer is cleared here. mail() has already cleared the other two modes.
        clearLayer(LAYER_MAIL_CARD);
        final JSONObject box = spec.optJSONObject("box");
        // The name falls back to "sender". The body is taken from "text", then "body", then
        // "subject".
        final String name = spec.optString("name", spec.optString("sender", "")).trim();
        final String body = spec.optString("text", spec.optString("body", spec.optString("subject", ""))).trim();
        // The card needs a box and at least a name or a body.
        if (box == null || (name.isEmpty() && body.isEmpty())) {
            tidy();
            return;
        }
        if (!ensure(ctx) || blocksHost == null) return;
        final DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        final int screenW = Math.max(1, dm.widthPixels);
        final int screenH = Math.max(1, dm.heightPixels);
        final float density = dm.density;
        final int inset = dp(density, 4);
        // Minimum card size is 80×32 dp, and the box is clamped inside a 4 dp inset like the HUD
        // and brief.
        final int w = Math.max(dp(density, 80), (int) Math.round(box.optDouble("w", 0.25) * screenW));
        final int h = Math.max(dp(density, 32), (int) Math.round(box.optDouble("h", 0.08) * screenH));
        final int left = clamp((int) Math.round(box.optDouble("x", 0.03) * screenW), inset,
                Math.max(inset, screenW - w - inset));
        final int top = clamp((int) Math.round(box.optDouble("y", 0.16) * screenH), inset,
                Math.max(inset, screenH - h - inset));
        // A missing or undecodable avatar gives null, and the card then starts its text at the
        // left padding.
        final Bitmap avatar = decodeDataUrl(spec.optString("avatar", ""));
        final MailCardView view = new MailCardView(ctx, name, body, avatar, density);
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
        lp.leftMargin = left;
        lp.topMargin = top;
        view.setLayoutParams(lp);
        blocksHost.addView(view);
        final List<View> views = new ArrayList<>(1);
        views.add(view);
        LAYER_VIEWS.put(LAYER_MAIL_CARD, views);
        bringTopOverlaysFront();
    }

    private static void renderLegendStrip(Context ctx, String layer, JSONObject strip) {
        ctx = ctx.getApplicationContext();
        clearLayer(layer);
        // No empty check here: postBlocks only sends a strip whose items array is non-empty.
        if (!ensure(ctx) || blocksHost == null) return;
        // The view covers the whole window. Every item's position is computed in its onDraw from
        // fractions of the view size.
        final LegendStripView view = new LegendStripView(ctx, strip);
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        blocksHost.addView(view);
        final List<View> views = new ArrayList<>(1);
        views.add(view);
        LAYER_VIEWS.put(layer, views);
        bringTopOverlaysFront();
    }

    private static void renderPhoneCard(Context ctx, String layer, JSONObject card, JSONObject rect) {
        ctx = ctx.getApplicationContext();
        clearLayer(layer);
        final JSONArray entries = card.optJSONArray("entries");
        final String title = card.optString("title", "").trim();
        // Needs at least one entry or a non-empty title. Otherwise the layer stays cleared.
        if ((entries == null || entries.length() == 0) && title.isEmpty()) {
            tidy();
            return;
        }
        if (!ensure(ctx) || blocksHost == null) return;
        final DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        final int screenW = Math.max(1, dm.widthPixels);
        final int screenH = Math.max(1, dm.heightPixels);
        final float density = dm.density;
        final int inset = dp(density, 4);
        // Each dimension has a floor of 12.5% of the screen width and 33% of the screen height.
        // With the default rect on 1920×1080 the card is 422×605 px, clamped inside a 4 dp inset.
        final int w = Math.max(Math.round(screenW * 0.125f), (int) Math.round(rect.optDouble("w", 0.22) * screenW));
        final int h = Math.max(Math.round(screenH * 0.33f), (int) Math.round(rect.optDouble("h", 0.56) * screenH));
        final int left = clamp((int) Math.round(rect.optDouble("x", 0.35) * screenW), inset,
                Math.max(inset, screenW - w - inset));
        final int top = clamp((int) Math.round(rect.optDouble("y", 0.16) * screenH), inset,
                Math.max(inset, screenH - h - inset));
        // The view keeps the card JSON and draws it in onDraw, as an inbox or as a chat thread.
        final PhoneMirrorView view = new PhoneMirrorView(ctx, card, density);
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
        lp.leftMargin = left;
        lp.topMargin = top;
        view.setLayoutParams(lp);
        blocksHost.addView(view);
        final List<View> views = new ArrayList<>(1);
        views.add(view);
        LAYER_VIEWS.put(layer, views);
        bringTopOverlaysFront();
    }

    private static void renderItems(Context ctx, String layer, JSONArray items, int defBg, int defFg) {
        ctx = ctx.getApplicationContext();
        clearLayer(layer);
        if (items == null || items.length() == 0) {
            tidy();
            return;
        }
        if (!ensure(ctx) || blocksHost == null) return;
        final DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        final int screenW = Math.max(1, dm.widthPixels);
        final int screenH = Math.max(1, dm.heightPixels);
        final float density = dm.density;
        final List<View> views = new ArrayList<>();
        // At most 40 items are read. Items with no text or no box are skipped but count toward the
        // limit.
        final int count = Math.min(40, items.length());
        final Typeface typeface = Typeface.create("sans-serif", Typeface.BOLD);
        final Paint measure = new Paint(Paint.ANTI_ALIAS_FLAG);
        measure.setTypeface(typeface);
        for (int i = 0; i < count; i++) {
            final JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            // Windows line breaks become "\n" so wrapped boxes break lines the same way, and
            // surrounding space is trimmed.
            final String text = item.optString("text", "").replace("\r\n", "\n").trim();
            if (text.isEmpty()) continue;
            final JSONObject box = item.optJSONObject("box");
            if (box == null) continue;
            // Raw pixel position from fractions, with no clamping yet. Each branch clamps after
            // deciding the final box size.
            int x = (int) Math.round(box.optDouble("x", 0.0) * screenW);
            int y = (int) Math.round(box.optDouble("y", 0.0) * screenH);
            int w = Math.max(dp(density, 10), (int) Math.round(box.optDouble("w", 0.1) * screenW));
            int h = Math.max(dp(density, 10), (int) Math.round(box.optDouble("h", 0.03) * screenH));
            // wrap picks a multi-line box. tight shrinks a single-line box around its text. align
            // "right", in any case, anchors text to the end edge.
            final boolean wrap = item.optBoolean("wrap", false);
            final boolean tight = item.optBoolean("tight", false);
            final boolean alignRight = "right".equalsIgnoreCase(item.optString("align", ""));
            // A positive fontFrac sets the font as a fraction of screen height. Otherwise the font
            // is 68% (tight) or 72% of the box height.
            final double fontFrac = item.optDouble("fontFrac", 0.0);
            // minRatio, clamped to 0..1, is the smallest width a tight box may shrink to, as a
            // fraction of its original width.
            final double minRatio = clampD(item.optDouble("minRatio", 0.0), 0.0, 1.0);
            int font;
            if (fontFrac > 0.0) {
                font = Math.max(dp(density, 6), (int) Math.round(fontFrac * screenH));
            } else {
                font = Math.max(dp(density, 7), (int) Math.round(h * (tight ? 0.68 : 0.72)));
            }
            // The background alpha defaults to 250/255 ≈ 0.9804, the same opacity as DEF_BG. A
            // given "alpha" is applied to the bg colour whether it is an array or a hex string.
            final int bgColor = parseColorArrayOrHex(item, "bg", parseAlpha(item, 0.9803921568627451), defBg);
            // Text colour is always fully opaque. Any alpha in a hex value is replaced by 255.
            final int fgColor = parseColorArrayOrHex(item, "fg", 1.0, defFg);
            final TextView view = new TextView(ctx);
            view.setTypeface(typeface);
            view.setIncludeFontPadding(false);
            view.setTextColor(fgColor);
            // Colour tags are applied. With no crop images, any {{TOKEN}} becomes a drawn badge.
            view.setText(paintColors(text, null));
            final GradientDrawable bg = new GradientDrawable();
            bg.setColor(bgColor);
            bg.setCornerRadius(dp(density, 3));
            view.setBackground(bg);
            final int startGravity = alignRight ? Gravity.END : Gravity.START;
            if (wrap) {
                final int padX = dp(density, 4);
                final int padY = dp(density, 2);
                // The box width is cut so it ends at least 2 dp before the right screen edge, but
                // is never under 16 dp.
                final int boxW = Math.min(w, Math.max(dp(density, 16), screenW - x - dp(density, 2)));
                final int left = clamp(x, dp(density, 2), Math.max(dp(density, 2), screenW - boxW - dp(density, 2)));
                final int textW = Math.max(dp(density, 12), boxW - padX * 2);
                final int textH = Math.max(dp(density, 10), h - padY * 2);
                final TextPaint fit = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                fit.setTypeface(typeface);
                // Multi-line floor: 6 dp, and never under 10 px.
                final int minFont = Math.max(dp(density, 6), 10);
                // Drops 1 px at a time until the laid-out height of the text, measured without its
                // colour tags, fits the inner height. At the floor the view's 12-line limit still
                // applies.
                final String plain = stripColorTags(text);
                for (; font > minFont; font--) {
                    fit.setTextSize(font);
                    if (buildLayout(plain, fit, textW, Layout.Alignment.ALIGN_NORMAL, 1.15f).getHeight() <= textH) break;
                }
                view.setPadding(padX, padY, padX, padY);
                view.setSingleLine(false);
                view.setMaxLines(12);
                view.setLineSpacing(0f, 1.15f);
                view.setGravity(startGravity | Gravity.TOP);
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, font);
                final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(boxW, h);
                lp.leftMargin = left;
                lp.topMargin = clamp(y, 0, Math.max(0, screenH - h));
                view.setLayoutParams(lp);
            } else {
                // Width is measured on plain text: colour tags are removed and each token becomes
                // "WW" as a rough badge width. The 4% margin absorbs the difference from the drawn
                // spans.
                final String plain = stripColorTags(text);
                final int padX = dp(density, 3);
                final int padTotal = padX * 2;
                final int textW = Math.max(dp(density, 8), w - padTotal - dp(density, 2));
                // The font may not exceed the box height minus 2 dp, even if fontFrac asked for
                // more.
                final int maxFont = Math.max(dp(density, 8), h - dp(density, 2));
                if (font > maxFont) font = maxFont;
                // Single-line floor: 6 dp, and never under 9 px. Text still too wide at the floor
                // is ellipsized by the view.
                final int minFont = Math.max(dp(density, 6), 9);
                measure.setTextSize(font);
                while (font > minFont && Math.ceil(measure.measureText(plain) * 1.04) > textW) {
                    font--;
                    measure.setTextSize(font);
                }
                final int textPx = (int) Math.ceil(measure.measureText(plain) * 1.04);
                if (tight) {
                    // Shrink the box around the text, keeping it vertically centred.
                    final int tightW = Math.min(w,
                            Math.max((int) Math.round(w * minRatio), textPx + padTotal + dp(density, 4)));
                    // Example at density 1: w 300, minRatio 0.5, text 100 px and 3 px padding each
                    // side give max(150, 110) = 150, so the box is 150 wide. A 20 px font gives
                    // height 26 + 2 = 28, and y moves down by half the height saved.
                    final int tightH = Math.min(h,
                            Math.max(dp(density, 10), Math.round(font * 1.28f) + dp(density, 2)));
                    y += (h - tightH) / 2;
                    // With right alignment the right edge stays where it was and the box shrinks
                    // leftwards.
                    x = alignRight ? x + w - tightW : x;
                    w = tightW;
                    h = tightH;
                }
                // The final box, tight or not, is clamped to lie fully on screen, with no inset.
                final int left = clamp(x, 0, Math.max(0, screenW - w));
                final int top = clamp(y, 0, Math.max(0, screenH - h));
                view.setPadding(padX, 0, padX, 0);
                view.setSingleLine(true);
                view.setEllipsize(TextUtils.TruncateAt.END);
                view.setGravity(startGravity | Gravity.CENTER_VERTICAL);
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, font);
                final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
                lp.leftMargin = left;
                lp.topMargin = top;
                view.setLayoutParams(lp);
            }
            blocksHost.addView(view);
            views.add(view);
        }
        // The layer map gets an entry only when at least one view was added. If every item was
        // skipped, tidy runs instead.
        if (!views.isEmpty()) {
            LAYER_VIEWS.put(layer, views);
            bringTopOverlaysFront();
        } else {
            tidy();
        }
    }

    // ---------------------------------------------------------------- window bookkeeping

    private static void bringTopOverlaysFront() {
        // Re-stacks the visible single views on root. The resulting order from bottom to top is
        // brief, quest, parked, then cover. Hidden views are left where they are.
        if (briefView != null && briefView.getVisibility() == View.VISIBLE) briefView.bringToFront();
        if (questView != null && questView.getVisibility() == View.VISIBLE) questView.bringToFront();
        if (parkedView != null && parkedView.getVisibility() == View.VISIBLE) parkedView.bringToFront();
        if (coverView != null && coverView.getVisibility() == View.VISIBLE) coverView.bringToFront();
    }

    private static void clearLayer(String layer) {
        // The map entry is removed even when the host is already gone. tidy then sees no leftover
        // layer.
        final List<View> views = LAYER_VIEWS.remove(layer);
        if (views != null && blocksHost != null) {
            for (View v : views) blocksHost.removeView(v);
        }
    }

    private static boolean ensure(Context ctx) {
        if (ctx == null) return false;
        // An existing window is reused. Only the first successful call creates one.
        if (root != null) return true;
        // Without overlay permission nothing is created, and every renderer returns without
        // drawing.
        if (!Settings.canDrawOverlays(ctx)) return false;
        final WindowManager manager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        if (manager == null) return false;
        final FrameLayout frame = new FrameLayout(ctx);
        frame.setClickable(false);
        frame.setFocusable(false);
        final FrameLayout host = new FrameLayout(ctx);
        host.setClickable(false);
        host.setFocusable(false);
        frame.addView(host, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Full-screen overlay window that takes neither focus nor touches, so input reaches the
        // apps below. It can extend past screen insets and keeps transparency outside the drawn
        // views.
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        // Top-start gravity makes child leftMargin and topMargin count from the window's top-left
        // corner.
        lp.gravity = Gravity.TOP | Gravity.START;
        try {
            // If adding the view throws, false is returned and none of the static fields change.
            manager.addView(frame, lp);
        } catch (RuntimeException e) {
            return false;
        }
        // The fields are set only after the window is attached, so root != null always means a
        // live window.
        wm = manager;
        root = frame;
        blocksHost = host;
        return true;
    }

    /** Removes the overlay window once no view or block layer is left showing. */
    private static void tidy() {
        // A view counts as hidden when it was never built or is not VISIBLE. Any layer entry in
        // the map counts as showing.
        final boolean coverHidden = coverView == null || coverView.getVisibility() != View.VISIBLE;
        final boolean parkedHidden = parkedView == null || parkedView.getVisibility() != View.VISIBLE;
        final boolean questHidden = questView == null || questView.getVisibility() != View.VISIBLE;
        final boolean briefHidden = briefView == null || briefView.getVisibility() != View.VISIBLE;
        if (root != null && coverHidden && parkedHidden && questHidden && briefHidden && LAYER_VIEWS.isEmpty()) {
            if (wm != null) {
                try { wm.removeView(root); } catch (RuntimeException ignored) { }
            }
            // All views are dropped with the window, so the next ensure starts from a fresh root
            // and the renderers build new views.
            coverView = null;
            parkedView = null;
            questView = null;
            briefView = null;
            blocksHost = null;
            root = null;
            wm = null;
        }
    }

    private static void cancelCoverTimer() {
        if (clearCoverTask != null) {
            MAIN.removeCallbacks(clearCoverTask);
            clearCoverTask = null;
        }
    }

    private static void cancelParkedTimer() {
        if (clearParkedTask != null) {
            MAIN.removeCallbacks(clearParkedTask);
            clearParkedTask = null;
        }
    }

    private static void cancelPendingSubClear() {
        if (pendingSubClearTask != null) {
            MAIN.removeCallbacks(pendingSubClearTask);
            pendingSubClearTask = null;
        }
    }

    // ---------------------------------------------------------------- shared helpers

    /** Decodes a PNG data URL (up to 64 KiB), cached. */
    static Bitmap decodeDataUrl(String url) {
        // Rejects null, a bare prefix with no data, and URLs longer than 65536 characters, before
        // any decoding.
        if (url == null || url.length() <= PNG_PREFIX.length() || url.length() > 65536) return null;
        if (!url.startsWith(PNG_PREFIX)) return null;
        final Bitmap cached = BMP_CACHE.get(url);
        // A cached bitmap that has been recycled is decoded again, and the cache entry replaced.
        if (cached != null && !cached.isRecycled()) return cached;
        try {
            // The payload after the prefix is Base64-decoded and then decoded as an image. Bad
            // Base64, unreadable image data and out-of-memory errors are all caught by the
            // Throwable handler and return null.
            final byte[] bytes = Base64.decode(url.substring(PNG_PREFIX.length()), Base64.DEFAULT);
            if (bytes == null || bytes.length == 0) return null;
            final Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // Only successful decodes are cached, so a bad URL is retried on every call.
            if (bmp != null) BMP_CACHE.put(url, bmp);
            return bmp;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Draws the bitmap center-cropped into a circle. */
    static void drawCircleBitmap(Canvas c, Bitmap bmp, float cx, float cy, float radius, Paint p) {
        // Skips missing or recycled bitmaps and radii of half a pixel or less.
        if (bmp == null || bmp.isRecycled() || radius <= 0.5f) return;
        final int bw = bmp.getWidth();
        final int bh = bmp.getHeight();
        if (bw <= 0 || bh <= 0) return;
        final float d = 2f * radius;
        // The larger of the two scales makes the shorter side fill the diameter. A 200×100 bitmap
        // with radius 25 scales by max(0.25, 0.5) = 0.5 to 100×50, centred on the circle, so its
        // sides are cropped.
        final float scale = Math.max(d / bw, d / bh);
        final Matrix m = new Matrix();
        m.setScale(scale, scale);
        m.postTranslate(cx - bw * scale * 0.5f, cy - bh * scale * 0.5f);
        final BitmapShader shader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(m);
        // The caller's paint is reset here. Callers set colour and style again after this call.
        p.reset();
        p.setAntiAlias(true);
        p.setFilterBitmap(true);
        p.setShader(shader);
        c.drawCircle(cx, cy, radius, p);
        // The shader is removed, so a shared paint can draw plain shapes next.
        p.setShader(null);
    }

    private static StaticLayout buildLayout(CharSequence text, TextPaint paint, int width,
            Layout.Alignment align, float spacingMult) {
        // Width is at least 4 px. With includePad off, the height reflects only the line spacing,
        // which is what the fit loops compare against.
        final int w = Math.max(4, width);
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, w).setAlignment(align)
                .setLineSpacing(0f, spacingMult).setIncludePad(false).build();
    }

    /** Removes {{#RRGGBB}...{{/}} colour tags and stands in "WW" for every button token. */
    private static String stripColorTags(String s) {
        // Removes tags the same way paintColors parses them, so measured widths match what is
        // drawn.
        final StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            final int open = s.indexOf("{{#", i);
            if (open < 0) {
                out.append(s, i, s.length());
                break;
            }
            out.append(s, i, open);
            // The body starts 9 characters after the opener: the 3 of "{{#" plus 6 hex digits,
            // which must be followed by '}'. The digits themselves are not checked here.
            int bodyStart = open + 9;
            // For example, "a{{#00ff00}b{{/}}c" becomes "abc". Without '}' in the right place or
            // without a closing "{{/}}", the "{{#" is kept as text and scanning resumes after it.
            if (bodyStart < s.length() && s.charAt(bodyStart) == '}') {
                bodyStart++;
                final int close = s.indexOf("{{/}}", bodyStart);
                if (close >= 0) {
                    out.append(s, bodyStart, close);
                    i = close + 5;
                    continue;
                }
            }
            i = open + 3;
            out.append(s, open, i);
        }
        return BTN_TOKEN.matcher(out.toString()).replaceAll("WW");
    }

    /** Appends text, replacing {{TOKEN}} with a cropped button image or a drawn badge. */
    private static void appendWithBadges(SpannableStringBuilder sb, String s, JSONObject btnCrops) {
        if (s == null || s.isEmpty()) return;
        final Matcher m = BTN_TOKEN.matcher(s);
        // Strings with no token are appended whole without building spans.
        if (!m.find()) {
            sb.append(s);
            return;
        }
        int last = 0;
        do {
            if (m.start() > last) sb.append(s, last, m.start());
            final String token = m.group(1);
            final int start = sb.length();
            // Each token becomes a single no-break space carrying a ReplacementSpan, so it is
            // treated as one character and never split from its neighbours.
            sb.append('\u00a0');
            // An image is used when btnCrops holds a PNG data URL under the token's name that
            // decodes. Any other case gets a drawn badge. For example, "Press {{R1}} now" becomes
            // "Press ", one badge character, then " now".
            final Bitmap bmp = btnCrops != null ? decodeDataUrl(btnCrops.optString(token, "")) : null;
            if (bmp != null) {
                sb.setSpan(new BitmapBadgeSpan(bmp), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                sb.setSpan(new BadgeSpan(token), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            last = m.end();
        } while (m.find());
        if (last < s.length()) sb.append(s, last, s.length());
    }

    /**
     * Same as the two-argument form with no crop images, so every token becomes a drawn badge.
     */
    public static CharSequence paintColors(String s) {
        return paintColors(s, null);
    }

    /** Applies {{#RRGGBB}...{{/}} colour tags and button badges. */
    public static CharSequence paintColors(String s, JSONObject btnCrops) {
        // Null or empty input gives an empty CharSequence, not null.
        if (s == null || s.isEmpty()) return "";
        final SpannableStringBuilder sb = new SpannableStringBuilder();
        int i = 0;
        while (i < s.length()) {
            final int open = s.indexOf("{{#", i);
            if (open < 0) {
                appendWithBadges(sb, s.substring(i), btnCrops);
                break;
            }
            appendWithBadges(sb, s.substring(i, open), btnCrops);
            // i now points at the first hex digit, and hexEnd must hold the '}' that closes the
            // opener.
            i = open + 3;
            final int hexEnd = i + 6;
            // A malformed opener is appended literally as "{{#", and scanning continues right
            // after it, so the hex digits come out as normal text.
            if (hexEnd >= s.length() || s.charAt(hexEnd) != '}') {
                sb.append(s.substring(open, i));
                continue;
            }
            final int bodyStart = hexEnd + 1;
            final int close = s.indexOf("{{/}}", bodyStart);
            // With no closing "{{/}}", the rest of the string, tag included, is appended as plain
            // text with badges.
            if (close < 0) {
                appendWithBadges(sb, s.substring(open), btnCrops);
                break;
            }
            final int spanStart = sb.length();
            appendWithBadges(sb, s.substring(bodyStart, close), btnCrops);
            final int spanEnd = sb.length();
            // An empty body adds nothing, so no span is set.
            if (spanStart < spanEnd) {
                try {
                    // The six digits give an opaque colour covering the body, badges included. For
                    // example, "x{{#00ff00}Go{{/}}" gives "xGo" with "Go" coloured. Invalid digits
                    // leave the body uncoloured.
                    final int color = Color.parseColor("#" + s.substring(i, hexEnd));
                    sb.setSpan(new ForegroundColorSpan(color), spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (IllegalArgumentException ignored) { }
            }
            // Continues after the 5-character closer.
            i = close + 5;
        }
        return sb;
    }

    /** "alpha" as 0..1, or as 0..255 when above 1. */
    private static double parseAlpha(JSONObject item, double def) {
        // Returns the default when the key is absent, leaving an item with no "alpha" at the
        // renderer's chosen opacity.
        if (item == null || !item.has("alpha")) return def;
        final double a = item.optDouble("alpha", def);
        if (Double.isNaN(a)) return def;
        // Values above 1 are read as 0..255. For example, 128 gives 0.502, 0.5 stays 0.5, and
        // negative values become 0.
        if (a > 1.0) return clampD(a / 255.0, 0.0, 1.0);
        return clampD(a, 0.0, 1.0);
    }

    private static int parseColorArrayOrHex(JSONObject item, String key, double alpha, int def) {
        // Returns the default when the key is missing. An array of at least 3 entries is read as
        // RGB. Otherwise a non-blank string is read as hex.
        if (item == null || !item.has(key)) return def;
        final JSONArray rgb = item.optJSONArray(key);
        // Each channel is clamped to 0..255, and a non-numeric entry falls back to DEF_BG's
        // channel. For example, [300, 10, 20] at alpha 0.5 gives alpha round(127.5) = 128 with RGB
        // 255, 10, 20.
        if (rgb != null && rgb.length() >= 3) {
            final int r = clamp(rgb.optInt(0, 35), 0, 255);
            final int g = clamp(rgb.optInt(1, 39), 0, 255);
            final int b = clamp(rgb.optInt(2, 50), 0, 255);
            return Color.argb(clamp((int) Math.round(alpha * 255.0), 0, 255), r, g, b);
        }
        // A hex string is parsed and then given the requested alpha. Unparseable text falls back
        // to the default colour.
        final String hex = item.optString(key, "");
        if (hex != null && !hex.trim().isEmpty()) return parseColorWithAlpha(hex, alpha, def);
        return def;
    }

    private static int parseColorWithAlpha(String hex, double alpha, int def) {
        // Keeps the parsed colour's RGB and puts the requested alpha in the top byte. Any alpha
        // written in an 8-digit hex value is discarded.
        return parseHexColor(hex, def) & 0xFFFFFF | clamp((int) Math.round(alpha * 255.0), 0, 255) << 24;
    }

    private static int parseHexColor(String hex, int def) {
        if (hex == null || hex.trim().isEmpty()) return def;
        try {
            final String t = hex.trim();
            // A missing '#' is added, so "1c1e24" and "#1c1e24" parse alike. Names or malformed
            // values that Color.parseColor rejects return the default.
            return Color.parseColor(t.startsWith("#") ? t : "#" + t);
        } catch (IllegalArgumentException e) {
            return def;
        }
    }

    /**
     * Rounds dp to pixels and never returns less than 1. For example, 14 dp at density 1.5 is 21
     * px.
     */
    private static int dp(final float d, final int v) { return Math.max(1, Math.round(d * v)); }
    private static int clamp(final int v, final int lo, final int hi) { return Math.max(lo, Math.min(hi, v)); }
    private static float clampF(final float v, final float lo, final float hi) { return Math.max(lo, Math.min(hi, v)); }
    private static double clampD(final double v, final double lo, final double hi) { return Math.max(lo, Math.min(hi, v)); }

    // ---------------------------------------------------------------- mail card

    static final class MailCardView extends View {
        /**
         * Draws the card entirely in onDraw: a light rounded panel, an optional round avatar on
         * the left, and the bold name above the body, both shrunk together to fit.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint bodyPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final RectF cardRect = new RectF();
        private final String name;
        private final String text;
        private final Bitmap avatar;
        private final float density;

        MailCardView(final Context ctx, final String name, final String text, final Bitmap avatar,
                final float density) {
            super(ctx);
            // Null name or text becomes empty, and onDraw then skips that block.
            this.name = name == null ? "" : name;
            this.text = text == null ? "" : text;
            this.avatar = avatar;
            this.density = density;
            titlePaint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            titlePaint.setColor(0xFF141820);
            bodyPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            bodyPaint.setColor(0xFF1C1E24);
        }

        @Override protected void onDraw(final Canvas c) {
            final int w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            final float corner = dp(density, 10);
            // Inset by 1 px so the stroked outline is not clipped at the view's edge.
            cardRect.set(1f, 1f, w - 1f, h - 1f);
            paint.reset(); paint.setAntiAlias(true); paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(250, 236, 234, 228));
            c.drawRoundRect(cardRect, corner, corner, paint);
            paint.setStyle(Paint.Style.STROKE);
            // The border is 0.8 px per density unit, at least 1 px, in a faint translucent black.
            paint.setStrokeWidth(Math.max(1f, density * 0.8f));
            paint.setColor(Color.argb(32, 0, 0, 0));
            c.drawRoundRect(cardRect, corner, corner, paint);
            final float padX = dp(density, 10);
            final float padY = dp(density, 6);
            final float textX;
            if (avatar != null && !avatar.isRecycled()) {
                // The avatar is 68% of the card height, no taller than the height minus both
                // paddings, and at least 18 dp. It is centred vertically, and the text starts 8 dp
                // to its right.
                final float size = Math.max(dp(density, 18), Math.min(h - padY * 2f, 0.68f * h));
                final float ar = size * 0.5f;
                final float acx = padX + ar;
                final float acy = h * 0.5f;
                drawCircleBitmap(c, avatar, acx, acy, ar, paint);
                paint.reset(); paint.setAntiAlias(true); paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Math.max(1f, density * 0.8f));
                paint.setColor(Color.argb(35, 0, 0, 0));
                c.drawCircle(acx, acy, ar, paint);
                textX = padX + size + dp(density, 8);
            } else {
                textX = padX;
            }
            // The text area gets what remains after the avatar and padding, never narrower than 20
            // dp or shorter than 14 dp.
            final int textW = Math.max(dp(density, 20), Math.round(w - textX - padX));
            final int textH = Math.max(dp(density, 14), Math.round(h - 2f * padY));
            // The starting size is 24% of the card height, kept within 9..20 dp. Both blocks share
            // this size.
            float size = Math.max(dp(density, 9), Math.min(dp(density, 20), h * 0.24f));
            // Stops shrinking at 7 dp, and never goes under 10 px.
            final float minSize = Math.max(dp(density, 7), 10f);
            StaticLayout titleLayout;
            StaticLayout bodyLayout;
            int total;
            // Shrink both lines together until they fit the card.
            while (true) {
                // Each pass rebuilds both layouts at the same size. An empty name or body has no
                // layout and adds no height.
                titlePaint.setTextSize(size);
                bodyPaint.setTextSize(size);
                titleLayout = name.isEmpty() ? null
                        : buildLayout(name, titlePaint, textW, Layout.Alignment.ALIGN_NORMAL, 1.15f);
                bodyLayout = text.isEmpty() ? null
                        : buildLayout(text, bodyPaint, textW, Layout.Alignment.ALIGN_NORMAL, 1.18f);
                total = 0;
                if (titleLayout != null) total += titleLayout.getHeight();
                if (bodyLayout != null) total += bodyLayout.getHeight();
                // The 2 dp gap between name and body is counted only when both exist. The drawing
                // step adds the same gap.
                if (titleLayout != null && bodyLayout != null) total += dp(density, 2);
                // Stops either when the blocks fit or when the minimum size is reached. At the
                // minimum, overflowing text is simply drawn past the card.
                if (total <= textH || size <= minSize) break;
                size = Math.max(minSize, size - 1f);
            }
            // Centres the text block vertically, but never above the top padding.
            float ty = Math.max(padY, (h - total) * 0.5f);
            if (titleLayout != null) {
                c.save();
                c.translate(textX, ty);
                titleLayout.draw(c);
                c.restore();
                ty += titleLayout.getHeight() + dp(density, 2);
            }
            if (bodyLayout != null) {
                c.save();
                c.translate(textX, ty);
                bodyLayout.draw(c);
                c.restore();
            }
        }
    }

    /**
     * Draws a controller button in place of one character, based on the token name. The shapes are
     * a d-pad ring, a dark round face button with a coloured glyph, a rounded plate for shoulder
     * names, and a light disc for everything else. VIEW and MENU get icons; other names get their
     * label.
     */
    static final class BadgeSpan extends ReplacementSpan {
        private final String name;
        private final Paint pFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pLabel = new Paint(Paint.ANTI_ALIAS_FLAG);
        BadgeSpan(final String n) {
            name = n == null ? "" : n;
            pLabel.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            pLabel.setTextAlign(Paint.Align.CENTER);
        }
        /**
         * The four face-button names that get a dark ring with a shape glyph.
         */
        private boolean isPs()  { return "SQR".equals(name) || "TRI".equals(name) || "CIR".equals(name) || "CRO".equals(name); }
        /**
         * Shoulder and trigger names drawn as a wider rounded plate instead of a disc.
         */
        private boolean isPlate(){ return "R1".equals(name) || "R2".equals(name) || "L1".equals(name) || "L2".equals(name)
                                         || "RB".equals(name) || "RT".equals(name) || "LB".equals(name) || "LT".equals(name); }
        /**
         * Names ending in "2" or "T" get a smaller corner radius, but only within the plate
         * branch.
         */
        private boolean isTrig(){ return name.endsWith("2") || name.endsWith("T"); }
        private boolean isDpad(){ return "DPAD".equals(name) || "DPADU".equals(name) || "DPADD".equals(name)
                                         || "DPADL".equals(name) || "DPADR".equals(name); }
        /**
         * Plates are 1.55 times as wide as they are tall. Every other badge is square, with sides
         * 1.05 times the text size.
         */
        private float boxWidth(final Paint p) {
            final float s = p.getTextSize() * 1.05f;
            return isPlate() ? s * 1.55f : s;
        }
        /**
         * Copies the paint's own font metrics, so the badge never changes the line height. The
         * width is the box plus 24% of the text size. At text size 20, a disc takes round(21 +
         * 4.8) = 26 px and a plate round(32.55 + 4.8) = 37 px.
         */
        @Override public int getSize(final Paint p, final CharSequence t, final int s, final int e, final Paint.FontMetricsInt fm) {
            if (fm != null) {
                final Paint.FontMetricsInt f = p.getFontMetricsInt();
                fm.ascent = f.ascent; fm.descent = f.descent;
                fm.top = f.top; fm.bottom = f.bottom;
            }
            return Math.round(boxWidth(p) + p.getTextSize() * 0.24f);
        }
        @Override public void draw(final Canvas c, final CharSequence t, final int s, final int e,
                                   final float x, final int top, final int y, final int bottom, final Paint p) {
            // The 12% left pad plus the box width leaves about 12% of the text size free on the
            // right, matching the width reported by getSize.
            final float bh = p.getTextSize() * 1.05f;
            final float bw = boxWidth(p);
            final float pad = p.getTextSize() * 0.12f;
            final Paint.FontMetrics fm = p.getFontMetrics();
            // Vertical centre of the text's ascent-descent band around baseline y, so the badge
            // lines up with the glyphs around it.
            final float cy = y + (fm.ascent + fm.descent) * 0.5f;
            final RectF r = new RectF(x + pad, cy - bh * 0.5f, x + pad + bw, cy + bh * 0.5f);

            if (isDpad()) {
                // One ring, four pads; the pressed direction (or all, for DPAD) is highlighted.
                pFill.setStyle(Paint.Style.FILL);
                // Dark filled disc, then a grey rim stroked just inside its edge.
                pFill.setColor(0xFF20242E);
                c.drawCircle(r.centerX(), r.centerY(), bh * 0.5f, pFill);
                pFill.setStyle(Paint.Style.STROKE);
                pFill.setStrokeWidth(Math.max(1f, bh * 0.05f));
                pFill.setColor(0xFF8A8A8A);
                c.drawCircle(r.centerX(), r.centerY(), bh * 0.5f - pFill.getStrokeWidth() * 0.5f, pFill);
                final float cx = r.centerX(), cy2 = r.centerY();
                // Each arm is a five-point arrow shape: a point facing the centre at distance
                // inner, a shoulder hw further out, and a flat end at distance outer, arm wide.
                // All sizes scale with the badge height.
                final float arm = Math.max(2f, bh * 0.19f), inner = bh * 0.10f, outer = bh * 0.37f, hw = bh * 0.07f;
                pFill.setStyle(Paint.Style.FILL);
                final String[] armNames = {"DPADU","DPADD","DPADL","DPADR"};
                for (int i = 0; i < 4; i++) {
                    // Plain "DPAD" lights all four arms. A direction name lights only its own arm,
                    // in the order up, down, left, right.
                    final boolean hot = "DPAD".equals(name) || armNames[i].equals(name);
                    pFill.setColor(hot ? 0xFFF4F4F4 : 0xFF6B7385);
                    final Path pp = new Path();
                    if (i == 0) { pp.moveTo(cx, cy2 - inner); pp.lineTo(cx - arm*0.5f, cy2 - inner - hw); pp.lineTo(cx - arm*0.5f, cy2 - outer); pp.lineTo(cx + arm*0.5f, cy2 - outer); pp.lineTo(cx + arm*0.5f, cy2 - inner - hw); }
                    else if (i == 1) { pp.moveTo(cx, cy2 + inner); pp.lineTo(cx - arm*0.5f, cy2 + inner + hw); pp.lineTo(cx - arm*0.5f, cy2 + outer); pp.lineTo(cx + arm*0.5f, cy2 + outer); pp.lineTo(cx + arm*0.5f, cy2 + inner + hw); }
                    else if (i == 2) { pp.moveTo(cx - inner, cy2); pp.lineTo(cx - inner - hw, cy2 - arm*0.5f); pp.lineTo(cx - outer, cy2 - arm*0.5f); pp.lineTo(cx - outer, cy2 + arm*0.5f); pp.lineTo(cx - inner - hw, cy2 + arm*0.5f); }
                    else { pp.moveTo(cx + inner, cy2); pp.lineTo(cx + inner + hw, cy2 - arm*0.5f); pp.lineTo(cx + outer, cy2 - arm*0.5f); pp.lineTo(cx + outer, cy2 + arm*0.5f); pp.lineTo(cx + inner + hw, cy2 + arm*0.5f); }
                    pp.close();
                    c.drawPath(pp, pFill);
                }
                return;
            }
            if (isPs()) {
                // Dark ring with a coloured face glyph.
                pFill.setStyle(Paint.Style.FILL);
                pFill.setColor(0xFF262626);
                c.drawCircle(r.centerX(), r.centerY(), bh * 0.5f, pFill);
                pFill.setStyle(Paint.Style.STROKE);
                pFill.setStrokeWidth(Math.max(1f, bh * 0.05f));
                pFill.setColor(0xFF8A8A8A);
                c.drawCircle(r.centerX(), r.centerY(), bh * 0.5f - pFill.getStrokeWidth() * 0.5f, pFill);
                // The cross name falls through both to the last colour and to the crossed-lines
                // glyph below.
                final int glyph = "SQR".equals(name) ? 0xFFE58AC0 : "TRI".equals(name) ? 0xFF3EC7A7
                    : "CIR".equals(name) ? 0xFFEF6461 : 0xFF7EA6F2;
                pFill.setColor(glyph);
                pFill.setStrokeWidth(Math.max(1.6f, bh * 0.10f));
                // The glyph box is inset 29% of the height from the badge's left, top and bottom
                // edges, so it stays square within the circle.
                final float inset = bh * 0.29f;
                final RectF gr = new RectF(r.left + inset, r.top + inset, r.left + bh - inset, r.bottom - inset);
                if ("SQR".equals(name)) c.drawRect(gr, pFill);
                else if ("CIR".equals(name)) c.drawOval(gr, pFill);
                else if ("TRI".equals(name)) {
                    final Path tp = new Path();
                    tp.moveTo(gr.centerX(), gr.top - bh * 0.03f);
                    tp.lineTo(gr.right + bh * 0.04f, gr.bottom + bh * 0.02f);
                    tp.lineTo(gr.left - bh * 0.04f, gr.bottom + bh * 0.02f);
                    tp.close();
                    c.drawPath(tp, pFill);
                } else {
                    c.drawLine(gr.left, gr.top, gr.right, gr.bottom, pFill);
                    c.drawLine(gr.right, gr.top, gr.left, gr.bottom, pFill);
                }
                return;
            }
            // Light fill for plates and plain discs. Plate corners are 22% of the plate height for
            // trigger names and 38% for the others.
            pFill.setStyle(Paint.Style.FILL);
            pFill.setColor(0xFFF4F4F4);
            if (isPlate()) {
                final RectF p2 = new RectF(r.left, r.top + bh * 0.08f, r.right, r.bottom - bh * 0.08f);
                final float cr = p2.height() * (isTrig() ? 0.22f : 0.38f);
                c.drawRoundRect(p2, cr, cr, pFill);
            } else {
                c.drawCircle(r.centerX(), r.centerY(), bh * 0.5f, pFill);
            }
            // VIEW and MENU get dark icons on the disc instead of a text label.
            if ("VIEW".equals(name) || "MENU".equals(name)) {
                pFill.setColor(0xFF111111);
                pFill.setStrokeWidth(Math.max(1.5f, bh * 0.08f));
                final float u = bh * 0.13f;
                final float cx = r.centerX(), cy2 = r.centerY();
                if ("VIEW".equals(name)) {
                    // Overlapping window glyph.
                    pFill.setStyle(Paint.Style.STROKE);
                    c.drawRect(cx - u * 2.2f, cy2 - u * 2.0f, cx + u * 0.6f, cy2 + u * 0.6f, pFill);
                    pFill.setStyle(Paint.Style.FILL);
                    c.drawRect(cx - u * 0.6f, cy2 - u * 0.6f, cx + u * 2.2f, cy2 + u * 2.0f, pFill);
                } else {
                    // Hamburger bars.
                    pFill.setStyle(Paint.Style.STROKE);
                    for (int i = -1; i <= 1; i++) {
                        c.drawLine(cx - u * 2.1f, cy2 + i * u * 1.5f, cx + u * 2.1f, cy2 + i * u * 1.5f, pFill);
                    }
                }
                return;
            }
            // Other names print their label, with the cross name printed as "X". A one-character
            // label uses 58% of the badge height, and longer ones 44%, so "A" looks larger than
            // "LB".
            final String lab = "CRO".equals(name) ? "X" : name;
            pLabel.setColor(0xFF111111);
            pLabel.setTextSize(bh * (lab.length() == 1 ? 0.58f : 0.44f));
            final Paint.FontMetrics f2 = pLabel.getFontMetrics();
            // The baseline is shifted by half the label's ascent plus descent, which centres the
            // text on the badge.
            c.drawText(lab, r.centerX(), r.centerY() - (f2.ascent + f2.descent) * 0.5f, pLabel);
        }
    }

    /** Button badge drawn from a cropped bitmap, scaled to the text height. */
    static final class BitmapBadgeSpan extends ReplacementSpan {
        /**
         * Draws a cropped button image in place of one character, sized from the text and the
         * image's aspect ratio.
         */
        private final Paint bmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final RectF dst = new RectF();
        private final Bitmap bmp;
        private final Rect src;

        BitmapBadgeSpan(final Bitmap bmp) {
            this.bmp = bmp;
            // The full bitmap is the source rectangle, so the whole image is scaled into the
            // target box.
            src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
        }

        /**
         * The height is 1.24 times the text size, and the width follows the aspect ratio, kept
         * within 0.6..2.4 times the height. At text size 20 the height is 24.8: a 100×50 image
         * gets 49.6 px, and a 300×50 image is capped at 59.52 px.
         */
        private float targetW(final Paint p) {
            final float bh = p.getTextSize() * 1.24f;
            final float aspect = bmp.getHeight() > 0 ? (float) bmp.getWidth() / bmp.getHeight() : 1f;
            return Math.max(0.6f * bh, Math.min(2.4f * bh, bh * aspect));
        }

        /**
         * Copies the paint's font metrics so the line height is unchanged. The reported width adds
         * 30% of the text size, about 15% on each side.
         */
        @Override public int getSize(final Paint p, final CharSequence t, final int s, final int e, final Paint.FontMetricsInt fm) {
            if (fm != null) {
                final Paint.FontMetricsInt f = p.getFontMetricsInt();
                fm.ascent = f.ascent; fm.descent = f.descent;
                fm.top = f.top; fm.bottom = f.bottom;
            }
            return Math.round(targetW(p) + p.getTextSize() * 0.3f);
        }

        @Override public void draw(final Canvas c, final CharSequence t, final int s, final int e,
                                   final float x, final int top, final int y, final int bottom, final Paint p) {
            if (bmp == null || bmp.isRecycled()) return;
            // The image is centred on the same text band as BadgeSpan, and being 1.24 times the
            // text size, it reaches slightly above and below the glyphs.
            final float bh = p.getTextSize() * 1.24f;
            final float bw = targetW(p);
            final float pad = p.getTextSize() * 0.15f;
            final Paint.FontMetrics fm = p.getFontMetrics();
            final float cy = y + (fm.ascent + fm.descent) * 0.5f;
            final float left = x + pad;
            dst.set(left, cy - bh * 0.5f, bw + left, cy + bh * 0.5f);
            c.drawBitmap(bmp, src, dst, bmpPaint);
        }
    }

    // ---------------------------------------------------------------- phone mirror card

    /** Synthesized phone screen: an inbox list or a chat thread. */
    static final class PhoneMirrorView extends View {
        /**
         * Draws a phone body (rounded frame, speaker pill, camera dot, home bar) with a light
         * screen inside. The screen is filled from the card JSON as either an inbox list or a chat
         * thread. Chrome sizes are raw pixels clamped to fixed ranges. The shared paints are reset
         * or reconfigured before each use.
         */
        private final JSONObject card;
        private final float density;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint bmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final TextPaint tpReg = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint tpMed = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint tpBold = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();

        PhoneMirrorView(Context ctx, final JSONObject card, final float density) {
            super(ctx);
            this.card = card;
            this.density = density;
            tpReg.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            tpMed.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            tpBold.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        }

        /**
         * Blue disc with a white arrow pointing right, the arrow's notch set slightly left of
         * centre. The paint is reset first, so earlier stroke settings do not leak in.
         */
        private void drawSendArrow(final Canvas c, final float cx, final float cy, final float rr) {
            paint.reset(); paint.setAntiAlias(true); paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF4AA8E6); c.drawCircle(cx, cy, rr, paint);
            final Path pth = new Path();
            pth.moveTo(cx - rr*0.30f, cy - rr*0.42f); pth.lineTo(cx + rr*0.50f, cy); pth.lineTo(cx - rr*0.30f, cy + rr*0.42f); pth.lineTo(cx - rr*0.08f, cy); pth.close();
            paint.setColor(0xFFFFFFFF); c.drawPath(pth, paint);
        }
        /**
         * Light blue ring at 85% of the radius around a solid blue centre dot.
         */
        private void drawPinBadge(final Canvas c, final float cx, final float cy, final float rr) {
            paint.reset(); paint.setAntiAlias(true); paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1.5f, rr*0.18f)); paint.setColor(0xFF85B9DF);
            c.drawCircle(cx, cy, rr*0.85f, paint);
            paint.setStyle(Paint.Style.FILL); paint.setColor(0xFF4696D6); c.drawCircle(cx, cy, rr*0.36f, paint);
        }
        /**
         * Six coloured dots on a ring at 60° steps, starting at the top (−90°), with a pale centre
         * dot over them.
         */
        private void drawSparkle(final Canvas c, final float cx, final float cy, final float rr) {
            final int[] cols = {0xFFE05A9A,0xFF8E63E6,0xFF4AA8E6,0xFF56C2A8,0xFFE68C5A,0xFFC95AE0};
            paint.reset(); paint.setAntiAlias(true); paint.setStyle(Paint.Style.FILL);
            final float rad = rr*0.56f, dot = rr*0.30f;
            for (int i=0;i<6;i++){ final double a = (i*60.0-90.0)*Math.PI/180.0; paint.setColor(cols[i]);
                c.drawCircle((float)(Math.cos(a)*rad)+cx, (float)(Math.sin(a)*rad)+cy, dot, paint); }
            paint.setColor(0xFFEDEDF1); c.drawCircle(cx, cy, rr*0.26f, paint);
        }

        /**
         * Frame sizes use raw pixel clamps. A 422×605 view gets a 13 px bezel (13.5 capped), a
         * 31.46 px status band, a 26.62 px home band and a 26 px corner radius (29.54 capped).
         */
        @Override protected void onDraw(final Canvas c) {
            final int w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0 || card == null) return;
            final float bezel = clampF(w*0.032f, 6f, 13f);
            final float statusH = clampF(h*0.052f, 18f, 36f);
            final float homeH = clampF(h*0.044f, 16f, 32f);
            final float r0 = clampF(w*0.07f, 14f, 26f);
            r.set(1f, 1f, w - 1f, h - 1f);
            paint.reset(); paint.setAntiAlias(true); paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF181A20); c.drawRoundRect(r, r0, r0, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(Math.max(1.2f, density*1f));
            paint.setColor(0xDC484C58); c.drawRoundRect(r, r0, r0, paint);
            // speaker pill + camera dot (top)
            final float pillW = Math.max(26f, w*0.22f), pillH = Math.max(3f, statusH*0.14f);
            paint.setStyle(Paint.Style.FILL); paint.setColor(0xFF0A0B0E);
            r.set((w-pillW)*0.5f - 4f, (statusH - pillH)*0.5f, (w+pillW)*0.5f - 4f, (statusH + pillH)*0.5f);
            c.drawRoundRect(r, pillH*0.5f, pillH*0.5f, paint);
            c.drawCircle((w+pillW)*0.5f + 6f, statusH*0.5f, Math.max(2.5f, pillH*0.72f), paint);
            // home bar
            final float hbW = Math.max(14f, w*0.085f), hbH = Math.max(3f, homeH*0.15f);
            r.set((w-hbW)*0.5f, h-homeH*0.5f - hbH*0.5f, (w+hbW)*0.5f, h-homeH*0.5f + hbH*0.5f);
            c.drawRoundRect(r, hbH*0.5f, hbH*0.5f, paint);
            // screen
            final RectF screen = new RectF(bezel, statusH, w-bezel, h-homeH);
            final float sr = Math.max(4f, dp(density, 4));
            // The screen fills the area between the bezels and the status and home bands, with a
            // grey outline.
            paint.setColor(0xFFEDEDF1); c.drawRoundRect(screen, sr, sr, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1f); paint.setColor(0xB9BAC0CA);
            c.drawRoundRect(screen, sr, sr, paint);
            // Clips to the rounded screen, so rows that overflow the bottom are cut off instead of
            // drawing over the frame. restore removes the clip afterwards.
            c.save(); final Path rgn = new Path(); rgn.addRoundRect(screen, sr, sr, Path.Direction.CW); c.clipPath(rgn);
            // Any kind other than "inbox", including a missing one, is drawn as a chat.
            if ("inbox".equals(card.optString("kind",""))) drawInbox(c, screen); else drawChat(c, screen);
            c.restore();
        }

        // ---- INBOX ----
        private void drawInbox(final Canvas c, final RectF s) {
            // Draws a header line for each entry of kind "header" and a rounded row for every
            // other entry. The rows share the height the headers leave over.
            final JSONArray rows = card.optJSONArray("entries");
            if (rows == null || rows.length() == 0) return;
            final float hPad = Math.max(8f, s.width()*0.038f), vPad = Math.max(6f, s.height()*0.020f);
            int headers = 0, rowCount = 0;
            // The first pass only counts headers and rows, so the row height can be computed
            // before drawing.
            for (int i = 0; i < rows.length(); i++) {
                final JSONObject e = rows.optJSONObject(i); if (e == null) continue;
                if ("header".equals(e.optString("kind",""))) headers++; else rowCount++;
            }
            final float headerH = clampF(s.height()*0.052f, 16f, 28f);
            final float gap = clampF(s.height()*0.012f, 4f, 8f);
            // Example for a 527 px screen: header 27.4 px, gap 6.32, advance 33.72. With 2 headers
            // and 5 rows, (527 − 21.08 − 67.44 − 25.28) / 5 = 82.64 per row, capped at 70 px. A
            // crowded list gets 34 px rows that run past the clip.
            final float headerAdv = headerH + gap;
            // Rows share what the headers leave of the screen height.
            final float rowH = clampF(Math.max(40f, s.height() - vPad*2f - headers*headerAdv
                    - Math.max(0, rowCount-1)*gap) / Math.max(1, rowCount), 34f, 70f);
            // Header, name and message fonts and the avatar size all derive from the header and
            // row heights, each kept within fixed pixel ranges.
            final float fHdr = clampF(headerH*0.62f, 11f, 17f);
            final float fName = clampF(rowH*0.255f, 11f, 18f);
            final float fMsg = clampF(rowH*0.225f, 10f, 15f);
            final float av = clampF(rowH*0.72f, 24f, 48f);
            float y = s.top + vPad;
            for (int i = 0; i < rows.length(); i++) {
                final JSONObject e = rows.optJSONObject(i); if (e == null) continue;
                if ("header".equals(e.optString("kind",""))) {
                    float hx = s.left + hPad;
                    final float cy = y + headerH*0.5f;
                    // A header with key "suggested" gets a sparkle before its text, and the text
                    // moves right by the sparkle's width plus 5 px.
                    if ("suggested".equals(e.optString("key",""))) {
                        final float sr = fHdr*0.52f;
                        drawSparkle(c, hx + sr, cy, sr);
                        hx += sr*2f + 5f;
                    }
                    tpMed.setTextSize(fHdr); tpMed.setColor(0xFF6B7280);
                    final Paint.FontMetrics fm = tpMed.getFontMetrics();
                    c.drawText(e.optString("text",""), hx, cy - (fm.ascent + fm.descent)*0.5f, tpMed);
                    y += headerAdv;
                } else {
                    // A selected row gets a pale blue fill and a thicker blue outline. Other rows
                    // get a grey fill and a 1 px border.
                    final boolean sel = e.optBoolean("selected", false);
                    r.set(s.left+hPad, y, s.right-hPad, y+rowH);
                    final float cr = Math.max(6f, rowH*0.17f);
                    paint.reset(); paint.setAntiAlias(true); paint.setStyle(Paint.Style.FILL);
                    paint.setColor(sel ? 0xFFEEF3FF : 0xFFF5F6F9); c.drawRoundRect(r, cr, cr, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(sel ? Math.max(2f, density*1.6f) : 1f);
                    paint.setColor(sel ? 0xFF486DE6 : 0xFFD6DBE4);
                    c.drawRoundRect(r, cr, cr, paint);
                    // avatar
                    final float inner = Math.max(7f, s.width()*0.028f);
                    final float ar = av*0.5f;
                    final float acx = r.left + inner + ar;
                    final float acy = r.centerY();
                    // A decodable avatar is drawn cropped to a circle. Otherwise the first letter
                    // of the sender, upper-cased, is drawn on a grey-blue disc, or "?" when there
                    // is no sender.
                    final Bitmap bmp = decodeDataUrl(e.optString("avatar",""));
                    final String sender = e.optString("sender","").trim();
                    if (bmp != null && !bmp.isRecycled()) drawCircleBitmap(c, bmp, acx, acy, ar, bmpPaint);
                    else {
                        // No portrait: an initial on a plain disc.
                        paint.setStyle(Paint.Style.FILL); paint.setColor(0xFF7C8AA5);
                        c.drawCircle(acx, acy, ar, paint);
                        tpBold.setTextSize(av*0.44f); tpBold.setColor(0xFFFFFFFF);
                        tpBold.setTextAlign(Paint.Align.CENTER);
                        final Paint.FontMetrics f1 = tpBold.getFontMetrics();
                        c.drawText(sender.isEmpty() ? "?" : sender.substring(0,1).toUpperCase(),
                                acx, acy - (f1.ascent + f1.descent)*0.5f, tpBold);
                        // Centre alignment was set only for the initial. It is put back to left
                        // because tpBold is shared with the name text below.
                        tpBold.setTextAlign(Paint.Align.LEFT);
                    }
                    // unread dot, group badge
                    if (e.optBoolean("unread", false)) {
                        // The red unread dot sits at the avatar's top-left and the blue group
                        // badge at its bottom-right. Both get a light rim matching the row fill.
                        final float dr = Math.max(3.5f, ar*0.22f);
                        final float off = ar*0.75f;
                        paint.setStyle(Paint.Style.FILL); paint.setColor(0xFFE63232);
                        c.drawCircle(acx - off, acy - off, dr, paint);
                        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.2f); paint.setColor(0xFFF5F6F9);
                        c.drawCircle(acx - off, acy - off, dr, paint);
                    }
                    if (e.optBoolean("group", false)) {
                        final float dr = Math.max(5f, ar*0.32f);
                        final float off = ar*0.72f;
                        paint.setStyle(Paint.Style.FILL); paint.setColor(0xFF36A8DE);
                        c.drawCircle(acx + off, acy + off, dr, paint);
                        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.2f); paint.setColor(0xFFF5F6F9);
                        c.drawCircle(acx + off, acy + off, dr, paint);
                    }
                    // right badge: arrow send / pin
                    final float br = clampF(rowH*0.17f, 7f, 11f);
                    // The right badge is a pin when "badge" is "pin" and a send arrow in every
                    // other case.
                    final float bcx = r.right - inner - br;
                    if ("pin".equals(e.optString("badge",""))) drawPinBadge(c, bcx, acy, br);
                    else drawSendArrow(c, bcx, acy, br);
                    // text
                    final float tx = acx + ar + inner;
                    // The text column runs from just past the avatar to just before the badge, at
                    // least 20 px, and both lines are ellipsized to it.
                    final float maxW = Math.max(20f, bcx - br - inner - tx);
                    final String txt = e.optString("text","").trim();
                    // An empty message shows a single ellipsis character, so the row never looks
                    // blank.
                    final String shown = txt.isEmpty() ? "\u2026" : txt;
                    tpBold.setTextSize(fName); tpBold.setColor(0xFF181C24);
                    tpReg.setTextSize(fMsg); tpReg.setColor(0xFF59616F);
                    // Sender on top, message below; the message alone when there is no sender.
                    final CharSequence nt = TextUtils.ellipsize(sender, tpBold, maxW, TextUtils.TruncateAt.END);
                    final CharSequence mt = TextUtils.ellipsize(shown, tpReg, maxW, TextUtils.TruncateAt.END);
                    // With a sender, the name baseline sits a little above the row centre and the
                    // message baseline about one message line below it. Without one, the message
                    // is centred vertically.
                    if (!sender.isEmpty()) {
                        c.drawText(nt, 0, nt.length(), tx, acy - fMsg*0.25f, tpBold);
                        c.drawText(mt, 0, mt.length(), tx, acy + fMsg*0.98f, tpReg);
                    } else {
                        final Paint.FontMetrics f2 = tpReg.getFontMetrics();
                        c.drawText(mt, 0, mt.length(), tx, acy - (f2.ascent + f2.descent)*0.5f, tpReg);
                    }
                    // Rows advance by their height plus the gap. Rows past the screen bottom are
                    // drawn but clipped.
                    y += rowH + gap;
                }
            }
        }

        // ---- CHAT ----
        private void drawChat(final Canvas c, final RectF s) {
            // Draws an optional header (back arrow, centred title and subtitle, right-hand
            // portrait), then the thread. The thread shrinks until measureChatHeight reports that
            // it fits. Dividers become centred pills and messages become left or right bubbles
            // with optional sender lines, pins and a send arrow.
            final float top = s.top;
            final String title = card.optString("title","").trim();
            final String sub = card.optString("subtitle","").trim();
            final Bitmap hav = decodeDataUrl(card.optString("headerAvatar",""));
            final float bodyTop;
            // The header is drawn only with a non-empty title. It is 8.8% of the screen height
            // (32..48 px) alone, or 11.2% (40..58 px) with a subtitle.
            if (!title.isEmpty()) {
                float fBold = clampF(s.width()*0.056f, 12f, 20f);
                final float fReg = Math.max(9.5f, fBold - 3f);
                final float hH = sub.isEmpty() ? clampF(s.height()*0.088f, 32f, 48f) : clampF(s.height()*0.112f, 40f, 58f);
                paint.reset(); paint.setAntiAlias(true); paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFFF2F3F6);
                // The thread starts below the header, which ends in a 1 px divider line.
                bodyTop = top + hH;
                c.drawRect(s.left, top, s.right, bodyTop, paint);
                paint.setColor(0xFFCFD5DF); c.drawRect(s.left, bodyTop - 1f, s.right, bodyTop, paint);
                // back arrow ('<')
                final float ax = s.left + Math.max(10f, s.width()*0.042f);
                // The back chevron is centred on the header's middle and sized from its height.
                final float acy = top + hH*0.5f;
                final float ah = Math.max(5f, hH*0.16f);
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(Math.max(2f, density*1.4f));
                paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setColor(0xFF3B6BD6);
                final Path arr = new Path();
                arr.moveTo(ax + ah*0.7f, acy - ah); arr.lineTo(ax - ah*0.3f, acy); arr.lineTo(ax + ah*0.7f, acy + ah);
                c.drawPath(arr, paint);
                // header portrait (right)
                final float avS = clampF(s.width()*0.092f, 22f, 34f);
                final float avPad = Math.max(8f, s.width()*0.032f);
                // A portrait is drawn only when its data URL decodes. Its space is reserved either
                // way.
                if (hav != null && !hav.isRecycled()) drawCircleBitmap(c, hav, s.right - avPad - avS*0.5f, acy, avS*0.5f, bmpPaint);
                // bold title (center), shrunk to fit between arrow and portrait
                final float maxW = Math.max(40f, s.width() - (avS + avPad*2f)*2f);
                // The title width leaves room for the portrait and its padding on both sides, so
                // the centred title never reaches either edge.
                tpBold.setTextSize(fBold);
                // Shrinks the title 0.8 px at a time down to 9.5 px, then ellipsizes whatever is
                // still too wide.
                while (fBold > 9.5f && tpBold.measureText(title) > maxW) { fBold -= 0.8f; tpBold.setTextSize(fBold); }
                tpBold.setColor(0xFF1C2028); tpBold.setTextAlign(Paint.Align.CENTER);
                final CharSequence nt = TextUtils.ellipsize(title, tpBold, maxW, TextUtils.TruncateAt.END);
                final Paint.FontMetrics f0 = tpBold.getFontMetrics();
                // Without a subtitle the title is centred vertically. With one, the title sits
                // near 42% of the header height and the subtitle near 76%.
                if (sub.isEmpty()) {
                    c.drawText(nt, 0, nt.length(), s.centerX(), acy - (f0.ascent + f0.descent)*0.5f, tpBold);
                } else {
                    c.drawText(nt, 0, nt.length(), s.centerX(),
                            top + hH*0.42f - (f0.ascent + f0.descent)*0.4f, tpBold);
                    tpReg.setTextSize(fReg); tpReg.setColor(0xFF6C7380); tpReg.setTextAlign(Paint.Align.CENTER);
                    final Paint.FontMetrics f1 = tpReg.getFontMetrics();
                    c.drawText(sub, s.centerX(), top + hH*0.76f - (f1.ascent + f1.descent)*0.5f, tpReg);
                    tpReg.setTextAlign(Paint.Align.LEFT);
                }
                // Alignment goes back to left, because tpBold and tpReg are shared with the inbox
                // and with the sender and pin text.
                tpBold.setTextAlign(Paint.Align.LEFT);
            } else {
                bodyTop = top;
            }
            final JSONArray rows = card.optJSONArray("entries");
            if (rows == null || rows.length() == 0) return;
            // The body area is the screen width minus horizontal padding, and the height from the
            // body top down minus vertical padding, each at least 40 px.
            final float hPad = Math.max(8f, s.width()*0.038f), vPad = Math.max(6f, s.height()*0.018f);
            final float availW = Math.max(40f, s.width()-hPad*2f);
            final float availH = Math.max(40f, s.bottom-bodyTop-vPad*2f);
            // The body font starts at 4.8% of the screen width, within 11..18 px, and padding and
            // gap start at about 1.1% and 1.2% of the height.
            float fBody = clampF(s.width()*0.048f, 11f, 18f);
            final float padX = Math.max(8f, s.width()*0.034f);
            float padY = Math.max(5f, s.height()*0.011f);
            float gap = Math.max(5f, s.height()*0.012f);
            // Fit the thread: tighten the spacing once at the smallest normal font, then shrink further.
            boolean squeezed = false;
            // Repeats until the measured height fits. Starting at 14 px: 13.2, 12.4, 11.6, 10.8.
            // At 10.8 the padding shrinks to 60% and the gap to 55%, once. Then the font steps
            // down through 10.0, 9.2 and 8.4, where the loop stops whether or not the thread fits.
            while (!(measureChatHeight(rows, availW, fBody, padX, padY, gap) <= availH)) {
                if (fBody <= 11f && !squeezed) {
                    padY = Math.max(3f, padY*0.6f);
                    gap = Math.max(3f, gap*0.55f);
                    squeezed = true;
                } else {
                    if (!(fBody > 9f)) break;
                    fBody -= 0.8f;
                }
            }
            float y = bodyTop + vPad;
            // Bubbles may use at most 84% of the body width, minus room for an arrow.
            final float colW = availW*0.84f;
            final float arrowD = Math.max(15f, fBody*1.32f);
            for (int i = 0; i < rows.length(); i++) {
                final JSONObject e = rows.optJSONObject(i); if (e == null) continue;
                if ("divider".equals(e.optString("kind",""))) {
                    // A divider is a centred pill. It shows a fixed default text when the entry
                    // has none, plus an optional padlock. Its height, 1.65 times the font, matches
                    // what measureChatHeight counts.
                    final String dtxt = e.optString("text","Yeni mesaj");
                    final float dFont = Math.max(9f, fBody - 2f);
                    tpMed.setTextSize(dFont); tpMed.setColor(0xFF466EC8);
                    final boolean lock = "lock".equals(e.optString("icon",""));
                    final float lockW = lock ? dFont*0.85f + 4f : 0f;
                    final float contentW = tpMed.measureText(dtxt) + lockW;
                    // The pill width is the text plus the icon plus 18 px of padding, capped at
                    // the body width.
                    final float pillW = Math.min(availW, contentW + 18f);
                    final float pillH = dFont*1.65f;
                    r.set(s.centerX() - pillW*0.5f, y, s.centerX() + pillW*0.5f, y + pillH);
                    paint.reset(); paint.setAntiAlias(true); paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.argb(230, 218, 226, 240));
                    c.drawRoundRect(r, 7f, 7f, paint);
                    float tx = r.centerX() - contentW*0.5f;
                    if (lock) {
                        // padlock: shackle arc over a body
                        final float ls = dFont*0.72f;
                        // Padlock: a half-circle shackle stroked above a small rounded body. The
                        // text then moves right by the icon width plus 4 px.
                        final float lcx = tx + ls*0.5f;
                        final float lcy = r.centerY();
                        paint.setColor(0xFF466EC8);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(Math.max(1.4f, ls*0.16f));
                        final float shW = ls*0.28f;
                        c.drawArc(lcx - shW, lcy - ls*0.55f, lcx + shW, lcy + ls*0.05f, 180f, 180f, false, paint);
                        paint.setStyle(Paint.Style.FILL);
                        final float bodyW = ls*0.42f;
                        c.drawRoundRect(lcx - bodyW, lcy - ls*0.12f, lcx + bodyW, lcy + ls*0.46f, 2f, 2f, paint);
                        tx += lockW;
                    }
                    final Paint.FontMetrics f1 = tpMed.getFontMetrics();
                    c.drawText(dtxt, tx, r.centerY() - (f1.ascent + f1.descent)*0.5f, tpMed);
                    y += pillH + gap;
                    continue;
                }
                // sender line
                final String sender = e.optString("sender","").trim();
                // A non-empty sender adds a name line, at least 14 px tall, with a small round
                // avatar when one decodes. Its colour comes from senderColor, and a bad value
                // falls back to the same purple as its default.
                if (!sender.isEmpty()) {
                    final float nameH = Math.max(fBody*1.25f, 14f);
                    float nx = s.left + hPad;
                    final Bitmap sav = decodeDataUrl(e.optString("avatar",""));
                    if (sav != null && !sav.isRecycled()) {
                        final float sr = nameH*0.5f;
                        drawCircleBitmap(c, sav, nx + sr, y + sr, sr, bmpPaint);
                        nx += nameH + 5f;
                    }
                    tpBold.setTextSize(fBody*0.94f);
                    tpBold.setColor(parseHexColor(e.optString("senderColor", "#7a3fa0"), 0xFF7A3FA0));
                    final Paint.FontMetrics f1 = tpBold.getFontMetrics();
                    c.drawText(sender, nx, y + nameH*0.5f - (f1.ascent + f1.descent)*0.5f, tpBold);
                    // The space under the name is 45% of the gap, at least 2 px, which
                    // measureChatHeight adds as well.
                    y += nameH + Math.max(2f, gap*0.45f);
                }
                // ── bubble ──
                final boolean right = "right".equals(e.optString("align","left"));
                // Style "blue" gives white medium text on a blue bubble. "lavender" gives a pale
                // blue-grey fill. Anything else is grey, or pale blue when selected.
                final String styleName = e.optString("style","gray");
                final boolean blue = "blue".equals(styleName), lav = "lavender".equals(styleName);
                final boolean selected = e.optBoolean("selected", false);
                // A send arrow is drawn only on blue bubbles with badge "arrow". It reserves the
                // arrow's diameter plus 6 px to the bubble's right.
                final boolean arrow = blue && "arrow".equals(e.optString("badge",""));
                final float arrowW = arrow ? arrowD + 6f : 0f;
                final String txt = e.optString("text","");
                final JSONArray pins = e.optJSONArray("pins");
                final boolean hasPins = pins != null && pins.length() > 0;
                final TextPaint bodyPaint = blue ? tpMed : tpReg;
                bodyPaint.setTextSize(fBody);
                bodyPaint.setColor(blue ? 0xFFFFFFFF : 0xFF1E232C);
                final float maxBubW = colW - arrowW;
                final float padTotal = padX*2f;
                final float textMax = Math.max(24f, maxBubW - padTotal);
                // The layout width is the text's natural single-line width plus 2 px, capped at
                // the text maximum, so short messages get narrow bubbles. An 80 px text with a 300
                // px maximum lays out at 82 px.
                int layW = Math.max(12, Math.min(Math.round(textMax), Math.round(bodyPaint.measureText(txt) + 2f)));
                // Bubbles with pins are at least 72% of the maximum text width, so pin chips have
                // room.
                if (hasPins) layW = Math.max(layW, Math.round(textMax*0.72f));
                final StaticLayout lay = buildLayout(txt, bodyPaint, layW, Layout.Alignment.ALIGN_NORMAL, 1.2f);
                float lineW = 0f;
                for (int li = 0; li < lay.getLineCount(); li++) lineW = Math.max(lineW, lay.getLineWidth(li));
                // The bubble width is the widest laid-out line (or the pin width) plus the
                // padding, capped at the column width.
                final float bubW = Math.min(maxBubW, Math.max(lineW, hasPins ? layW : 0f) + padTotal);
                final float pinH = Math.max(16f, fBody*1.55f);
                // Each pin adds its chip height plus 4 px, and 2 px more in total. This counts
                // every array slot, even ones later skipped as empty.
                final float pinsH = hasPins ? pins.length()*(pinH + 4f) + 2f : 0f;
                final float bubH = lay.getHeight() + padY*2f + pinsH;
                // Right-aligned bubbles end before the arrow's reserved space. Left ones start at
                // the padding.
                final float bx = right ? s.right - hPad - arrowW - bubW : s.left + hPad;
                r.set(bx, y, bx + bubW, y + bubH);
                // Blue bubbles are pill-shaped, with corners up to 48% of their height and at most
                // 18 px. Others use 11 px corners.
                final float corner = blue ? Math.min(bubH*0.48f, 18f) : 11f;
                // A selected blue bubble gets a blue ring 3.5 px outside its edge, drawn first so
                // the fill covers its inner half.
                if (blue && selected) {
                    paint.reset(); paint.setAntiAlias(true); paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(Math.max(2f, density*1.5f));
                    paint.setColor(0xFF2874D6);
                    final RectF ring = new RectF(r.left - 3.5f, r.top - 3.5f, r.right + 3.5f, r.bottom + 3.5f);
                    c.drawRoundRect(ring, corner + 3.5f, corner + 3.5f, paint);
                }
                paint.reset(); paint.setAntiAlias(true); paint.setStyle(Paint.Style.FILL);
                if (blue) paint.setColor(0xFF2478D6);
                else if (lav) paint.setColor(0xFFD4DDEC);
                else paint.setColor(selected ? 0xFFEEF3FF : 0xFFF4F5F8);
                c.drawRoundRect(r, corner, corner, paint);
                // Only non-blue bubbles get an outline: thicker and blue when selected, matching
                // the fill otherwise.
                if (!blue) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(selected ? Math.max(1.8f, density*1.3f) : 1f);
                    paint.setColor(lav ? 0xFFC2CEDF : selected ? 0xFF4D72E6 : 0xFFDCDFE6);
                    c.drawRoundRect(r, corner, corner, paint);
                }
                c.save(); c.translate(r.left + padX, r.top + padY); lay.draw(c); c.restore();
                // pins
                if (hasPins) {
                    // Pin chips stack under the text, 5 px below it, each pinH tall with 4 px
                    // between them.
                    float py = r.top + padY + lay.getHeight() + 5f;
                    tpBold.setTextSize(fBody*0.9f);
                    tpBold.setColor(0xFF1E232C);
                    final Paint.FontMetrics f2 = tpBold.getFontMetrics();
                    for (int p = 0; p < pins.length(); p++) {
                        final String ptxt = pins.optString(p, "").trim();
                        if (ptxt.isEmpty()) continue;
                        final RectF pr = new RectF(r.left + padX, py, r.right - padX, py + pinH);
                        paint.setStyle(Paint.Style.FILL); paint.setColor(0xFFEAEDF3);
                        c.drawRoundRect(pr, 6f, 6f, paint);
                        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1f); paint.setColor(0xFFCDD4DF);
                        c.drawRoundRect(pr, 6f, 6f, paint);
                        // pin glyph: small filled pin head
                        final float dotR = Math.max(3f, pinH*0.2f);
                        // Each chip has a gold dot near its left end and ellipsized bold text
                        // after it.
                        paint.setStyle(Paint.Style.FILL); paint.setColor(0xFFE0B62B);
                        c.drawCircle(pr.left + 8f + dotR, pr.centerY(), dotR, paint);
                        final CharSequence pt = TextUtils.ellipsize(ptxt, tpBold,
                                Math.max(16f, pr.width() - 20f - dotR*2f), TextUtils.TruncateAt.END);
                        c.drawText(pt, 0, pt.length(), dotR*2f + (pr.left + 13f),
                                pr.centerY() - (f2.ascent + f2.descent)*0.5f, tpBold);
                        py += pinH + 4f;
                    }
                }
                // The send arrow sits 5 px right of the bubble, centred on its height.
                if (arrow) {
                    final float ar = arrowD*0.5f;
                    drawSendArrow(c, r.right + 5f + ar, r.centerY(), ar);
                }
                // The next entry starts one gap below this bubble. Overflow is clipped by the
                // screen path.
                y += bubH + gap;
            }
        }

        /** Height the chat thread needs at the given font and spacing (mirrors drawChat). */
        private float measureChatHeight(final JSONArray rows, final float availW, final float fBody,
                                        final float padX, final float padY, final float gap) {
            // Repeats drawChat's size rules for dividers, sender lines, bubble text and pins,
            // without drawing. It sets the text size on tpMed and tpReg as a side effect, which
            // drawChat sets again before use.
            final float colW = availW*0.84f;
            final float arrowD = Math.max(15f, fBody*1.32f);
            final float pinH = Math.max(16f, fBody*1.55f);
            float h = 0f;
            for (int i = 0; i < rows.length(); i++) {
                final JSONObject e = rows.optJSONObject(i); if (e == null) continue;
                if ("divider".equals(e.optString("kind",""))) {
                    // Divider: pill height (font − 2, at least 9, times 1.65) plus the gap, as
                    // drawn.
                    h += Math.max(9f, fBody - 2f)*1.65f + gap;
                    continue;
                }
                if (!e.optString("sender","").trim().isEmpty()) {
                    // Sender line: at least 14 px, plus 45% of the gap (at least 2 px).
                    h += Math.max(fBody*1.25f, 14f) + Math.max(2f, gap*0.45f);
                }
                final boolean blue = "blue".equals(e.optString("style","gray"));
                final float arrowW = blue && "arrow".equals(e.optString("badge","")) ? arrowD + 6f : 0f;
                final TextPaint bodyPaint = blue ? tpMed : tpReg;
                bodyPaint.setTextSize(fBody);
                final String txt = e.optString("text","");
                // Same layout width as drawChat: the natural width plus 2 px, capped at the column
                // width less any arrow and padding. It leaves out the pin-width minimum, which
                // only widens a layout and so can only lower its height.
                final StaticLayout lay = buildLayout(txt, bodyPaint,
                        Math.max(12, Math.min(Math.round(Math.max(24f, colW - arrowW - padX*2f)),
                                Math.round(bodyPaint.measureText(txt) + 2f))),
                        Layout.Alignment.ALIGN_NORMAL, 1.2f);
                final JSONArray pins = e.optJSONArray("pins");
                final float pinsH = pins != null && pins.length() > 0 ? pins.length()*(pinH + 4f) + 2f : 0f;
                // Each bubble adds the text height, padding, pin chips and the gap, as in
                // drawChat.
                h += lay.getHeight() + padY*2f + pinsH + gap;
            }
            return h;
        }
    }

    /** Button legend strip: each item is outlined text with a round button icon at its right. */
    static final class LegendStripView extends View {
        /**
         * Draws button legend entries as outlined text with a round button icon to its right.
         * Entries are either one row laid out right to left, or one per row at their own heights.
         * Every size is derived in onDraw from fractions of the view size.
         */
        private final Paint pFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint bmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final JSONObject strip;

        LegendStripView(final Context ctx, final JSONObject strip) {
            super(ctx);
            this.strip = strip;
            pStroke.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            pStroke.setStyle(Paint.Style.STROKE);
            pStroke.setStrokeJoin(Paint.Join.ROUND);
            pStroke.setStrokeCap(Paint.Cap.ROUND);
            pStroke.setColor(0xFF080A0E);
            pFill.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            pFill.setStyle(Paint.Style.FILL);
        }

        private void drawOutlinedText(final Canvas c, final String s, final float x, final float baseline,
                final float tsz, final boolean dim) {
            // A dark stroke of 22% of the text size, at least 3 px, is drawn first, then the fill
            // on top, which gives an outline readable on any background. Disabled entries fill in
            // grey.
            pStroke.setTextSize(tsz); pStroke.setStrokeWidth(Math.max(3f, tsz*0.22f));
            c.drawText(s, x, baseline, pStroke);
            pFill.setTextSize(tsz); pFill.setColor(dim ? 0xFF9CA2AA : 0xFFF8FAFE);
            c.drawText(s, x, baseline, pFill);
        }

        private void drawButton(final Canvas c, final Bitmap icon, final float cx, final float cy,
                final float radius, final boolean dim) {
            // An icon that decodes is cropped into the circle. Otherwise a light disc (grey when
            // disabled) with a dark rim is drawn.
            if (icon != null && !icon.isRecycled()) {
                drawCircleBitmap(c, icon, cx, cy, radius, bmpPaint);
                return;
            }
            bmpPaint.reset(); bmpPaint.setAntiAlias(true);
            bmpPaint.setStyle(Paint.Style.FILL); bmpPaint.setColor(dim ? 0xFF91969E : 0xFFF2F5FA);
            c.drawCircle(cx, cy, radius, bmpPaint);
            bmpPaint.setStyle(Paint.Style.STROKE); bmpPaint.setStrokeWidth(Math.max(1.5f, radius*0.14f));
            bmpPaint.setColor(0xFF0A0C10); c.drawCircle(cx, cy, radius, bmpPaint);
        }

        @Override protected void onDraw(final Canvas c) {
            final int w = getWidth(), h = getHeight();
            // Nothing is drawn without a strip or a non-empty items array.
            if (w <= 0 || h <= 0 || strip == null) return;
            final JSONArray items = strip.optJSONArray("items");
            if (items == null || items.length() == 0) return;
            final int n = items.length();
            // Row heights are fractions of the view height, 0.02 when missing or when the item is
            // not an object, with a 12 px floor.
            final float[] rows = new float[n];
            for (int i = 0; i < n; i++) {
                final JSONObject e = items.optJSONObject(i);
                rows[i] = Math.max(12f, (float) ((e == null ? 0.02 : e.optDouble("rowHeight", 0.02)) * h));
            }
            Arrays.sort(rows);
            // The median is used, the upper middle one when the count is even. On 1080 px, row
            // fractions 0.02, 0.03 and 0.05 give 21.6, 32.4 and 54, so the median is 32.4.
            final float row = rows[n / 2];
            // The text size is 86% of the median row, kept within 1.4..3.4% of the height. 32.4
            // gives 27.86 px, inside 15.12..36.72.
            float tsz = clampF(row * 0.86f, h * 0.014f, h * 0.034f);

            // The right edge for icons is a fraction of the width (0.90 by default), kept between
            // 40 px and 8 px from the right.
            final float rightX = clampF((float) (strip.optDouble("rightX", 0.90) * w), 40f, w - 8f);
            final float minLeft = strip.has("minLeft") ? (float) (strip.optDouble("minLeft", 0.01) * w) : 12f;
            // The vertical layout's available width runs from the left limit, at least 12 px, to
            // the right edge, and is never under 72 px.
            final float availW = Math.max(72f, rightX - Math.max(12f, minLeft));
            final float gap = Math.max(6f, w * 0.0052f);

            if ("horizontal".equals(strip.optString("layout", ""))) {
                // One row laid out right to left from rightX.
                final JSONObject first = items.optJSONObject(0);
                // The horizontal row uses the first item's centerY for every entry, or 94% of the
                // height when that item is missing.
                final float centerY = (float) (h * (first == null ? 0.94 : first.optDouble("centerY", 0.94)));
                final float side = Math.max(18f, row * 1.14f);
                final float entryGap = Math.max(14f, w * 0.0125f);
                final float min = Math.max(11f, h * 0.0115f);
                final float maxW = Math.max(80f, rightX - 16f);
                // Shrinks the shared size 1 px at a time until all entries plus their gaps and
                // icons fit left of the right edge, stopping at the minimum size.
                while (tsz > min) {
                    pFill.setTextSize(tsz);
                    float total = 0f; int count = 0;
                    for (int i = 0; i < n; i++) {
                        final JSONObject e = items.optJSONObject(i); if (e == null) continue;
                        final String t = e.optString("text", "").trim(); if (t.isEmpty()) continue;
                        if (count++ > 0) total += entryGap;
                        total += pFill.measureText(t) + gap + side;
                    }
                    if (total <= maxW) break;
                    tsz -= 1f;
                }
                pFill.setTextSize(tsz);
                final Paint.FontMetrics fm = pFill.getFontMetrics();
                final float by = centerY - (fm.ascent + fm.descent) * 0.5f;
                float cursor = rightX;
                // Walks the items backwards from the right edge, so the last item is drawn
                // rightmost. Each icon is placed first, then its text ends one gap to the icon's
                // left.
                for (int i = n - 1; i >= 0; i--) {
                    final JSONObject e = items.optJSONObject(i); if (e == null) continue;
                    final String t = e.optString("text", "").trim(); if (t.isEmpty()) continue;
                    final boolean dim = e.optBoolean("disabled", false);
                    drawButton(c, decodeDataUrl(e.optString("icon", "")), cursor - side * 0.5f,
                            centerY, side * 0.5f, dim);
                    final float tx = cursor - side - gap - pFill.measureText(t);
                    drawOutlinedText(c, t, tx, by, tsz, dim);
                    cursor = tx - entryGap;
                }
                return;
            }

            // In the vertical layout each item sits at its own centerY with its own icon size.
            // Each starts from the shared text size and shrinks separately to fit.
            final float min = Math.max(10f, h * 0.011f);
            for (int i = 0; i < n; i++) {
                final JSONObject e = items.optJSONObject(i); if (e == null) continue;
                final String t = e.optString("text", "").trim(); if (t.isEmpty()) continue;
                final boolean dim = e.optBoolean("disabled", false);
                final float cy = (float) (e.optDouble("centerY", 0.0) * h);
                final float side = Math.max(18f, Math.max(12f, (float) (e.optDouble("rowHeight", 0.02) * h)) * 1.14f);
                pFill.setTextSize(tsz);
                float fit = tsz;
                // A long label drops 1 px at a time until text, gap and icon fit the available
                // width, or the size reaches 10 px or 1.1% of the height, whichever is larger.
                while (fit > min && pFill.measureText(t) + gap + side > availW) { fit -= 1f; pFill.setTextSize(fit); }
                final Paint.FontMetrics fm = pFill.getFontMetrics();
                final float by = cy - (fm.ascent + fm.descent) * 0.5f;
                drawButton(c, decodeDataUrl(e.optString("icon", "")), rightX - side * 0.5f, cy, side * 0.5f, dim);
                // The text is right-aligned against its icon, so every label ends the same
                // distance from the right edge.
                drawOutlinedText(c, t, rightX - side - gap - pFill.measureText(t), by, fit, dim);
            }
        }
    }
}
