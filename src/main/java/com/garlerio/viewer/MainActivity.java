/*
 * Builds a full-screen, remote-driven setup screen entirely in code: a fixed top bar and footer
 * surround a `pages` container whose content showPage throws away and rebuilds for one of four
 * page names. The screen drives SubtitleService only through Intents and learns its progress from
 * the "text" entry in the "tv_status" preferences, which the poll runnable reads every 700 ms
 * while the activity is resumed. Connection fields persist in "tv_form" and appearance values in
 * "tv_style", so a page can be rebuilt at any time without losing input. A connect attempt runs
 * startConnection, then the showTransition overlay, then poll, until finishConnection, an error
 * text or a 12-second timeout ends it.
 */
package com.garlerio.viewer;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.IntConsumer;

/**
 * TV kurulum arayüzü: PC bağlantısı, altyazı izni ve görünüm ayarları
 * tek uygulama yüzeyinde gösterilir.
 */
public class MainActivity extends Activity {
    /**
     * Outermost container. It holds the backdrop, chrome bar, pages and footer, and for a while
     * also the transition overlay and the appearance preview, which showPage attaches here rather
     * than inside the page.
     */
    private FrameLayout root;
    private FrameLayout pages;
    private LinearLayout chrome;
    private BrandViews.Tile backButton;
    private BrandViews.Tile submitButton;
    /**
     * The fields from here down to homeDescription point into the current page only. showPage sets
     * them to null before building the next page, so every callback must check them for null
     * before use.
     */
    private EditText hostField;
    private EditText portField;
    private EditText tokenField;
    private TextView connectionState;
    private TextView pageHint;
    private TextView subscriptionLabel;
    private FrameLayout previewStage;
    private StrokeTextView preview;
    private BrandViews.Tile homeConnect;
    private TextView homeHeading;
    private TextView homeDescription;
    private FrameLayout transition;
    private TextView transitionText;
    /**
     * Name of the visible page. onSaveInstanceState stores it and onCreate restores it.
     */
    private String page = "home";
    /**
     * Last status text passed to updateStatus. Because it starts empty, the first poll always
     * refreshes the UI; after that, poll refreshes only when the stored text changes.
     */
    private String lastStatus = "";
    /**
     * True only while the connecting overlay is up. showTransition sets it; finishConnection and
     * dismissTransition clear it. poll and goBack branch on it.
     */
    private boolean connecting = false;
    /**
     * Set when a connect or test was blocked by the missing overlay permission. onResume replays
     * that action once the permission is granted.
     */
    private boolean pendingConnect = false;
    private boolean pendingTest = false;
    /**
     * Guards poll: a run that is already queued after onPause returns without posting itself
     * again.
     */
    private boolean resumed = false;
    /**
     * elapsedRealtime value taken when the overlay appears. poll compares against it for the 12000
     * ms timeout.
     */
    private long connectingSince = 0;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Converts a dp value to pixels through BrandViews, for this activity's display.
     */
    private int dp(float value) {
        return BrandViews.dp(this, value);
    }

    /**
     * Appearance store. It holds size, offset_steps, color, text_opacity, stroke_width,
     * stroke_color, background, quest_x, quest_y, quest_scale, motion and arrow_nudge.
     */
    private SharedPreferences style() {
        return getSharedPreferences("tv_style", MODE_PRIVATE);
    }

    /**
     * Connection form store, with keys "host", "port" and "pin". saveForm writes it and
     * startConnection reads it.
     */
    private SharedPreferences form() {
        return getSharedPreferences("tv_form", MODE_PRIVATE);
    }

    /**
     * Animations need both the user's "motion" toggle, which defaults to on, and a system animator
     * duration scale above 0. The scale reads as 1 if the setting is absent, so only an explicit 0
     * turns motion off from the system side.
     */
    private boolean motion() {
        return style().getBoolean("motion", true)
                && Settings.Global.getFloat(getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;
    }

    /**
     * A prefix match, so a status such as "Bağlandı" followed by any further text counts as
     * connected. An empty or missing status counts as not connected.
     */
    private boolean connected() {
        return getSharedPreferences("tv_status", MODE_PRIVATE).getString("text", "").startsWith("Bağlandı");
    }

    private TextView txt(String text, float size, int color, boolean bold) {
        return BrandViews.text(this, text, size, color, bold);
    }

    /**
     * Clipping is off so that children, such as focused tiles, may draw past the layout's bounds.
     */
    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setClipChildren(false);
        layout.setClipToPadding(false);
        return layout;
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setClipChildren(false);
        layout.setClipToPadding(false);
        return layout;
    }

    /**
     * Adds a 1-pixel-wide spacer of the given dp height. It is used for vertical spacing in
     * columns.
     */
    private void gap(LinearLayout parent, int height) {
        parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height)));
    }

    /**
     * The tag is what showPage's findViewWithTag uses to pick the first focused view. The
     * generated id gives each tile a unique id.
     */
    private BrandViews.Tile tile(String title, String detail, boolean primary, String tag, Runnable action) {
        BrandViews.Tile tile = new BrandViews.Tile(this, title, detail, primary, action);
        tile.setTag(tag);
        tile.setId(View.generateViewId());
        return tile;
    }

    /**
     * Full-width tile of a fixed dp height, with a 10 dp top margin above it.
     */
    private void addTile(LinearLayout parent, BrandViews.Tile tile, int height) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(height));
        lp.topMargin = dp(10);
        parent.addView(tile, lp);
    }

    /**
     * fillViewport lets short content still fill the scroll area. The child wraps its height, so
     * longer content scrolls.
     */
    private ScrollView scroll(View child) {
        ScrollView scroll = new ScrollView(this);
        scroll.setClipToPadding(true);
        scroll.setClipChildren(true);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setPadding(dp(6), dp(6), dp(8), dp(12));
        scroll.addView(child, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return scroll;
    }

    /**
     * The order matters. createChrome must run before showPage, which uses pages, root and
     * backButton, and updateStatus must come last because it writes to connectionState.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // Servis çalışmıyorsa durum sıfırlanır ve servis PC dinleme modunda başlatılır.
        boolean alive = false;
        // A service counts as running only if both its class name and its package match this app's
        // SubtitleService. If the query throws, alive stays false and the service is started
        // anyway.
        try {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo si
                    : am.getRunningServices(Integer.MAX_VALUE)) {
                if (si.service.getClassName().equals(SubtitleService.class.getName())
                        && si.service.getPackageName().equals(getPackageName()))
                    alive = true;
            }
        } catch (RuntimeException ignored) {}
        // Clearing the status to "Kapalı" here means a stale "Bağlandı" left from an earlier run
        // is never shown as connected when no service is running.
        if (!alive) {
            getSharedPreferences("tv_status", MODE_PRIVATE).edit()
                    .putString("text", "Kapalı").apply();
            openDoor();
        }
        // Bu kayıtlı renk değeri beyaza çevrilir.
        if (style().getInt("color", 0xFFFFFFFF) == 0xFFF1FAFF)
            style().edit().putInt("color", 0xFFFFFFFF).apply();
        createChrome();
        // A fresh launch opens home. A recreated activity returns to its saved page, and showPage
        // turns any unknown name into "home".
        page = state == null ? "home" : state.getString("page", "home");
        showPage(page, false);
        updateStatus(getSharedPreferences("tv_status", MODE_PRIVATE).getString("text", "Kapalı"));
    }

    /**
     * Built once per activity. pages sits between the bars: its top margin of 103 dp equals the
     * chrome's 14 dp margin plus 70 dp height plus 19 dp, and its bottom margin of 68 dp equals
     * the footer's 17 dp margin plus 40 dp height plus 11 dp.
     */
    private void createChrome() {
        root = new FrameLayout(this);
        root.setClipChildren(false);
        root.addView(new BrandViews.Backdrop(this), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        chrome = row();
        chrome.setPadding(dp(42), 0, dp(42), 0);
        BrandViews.Logo mark = new BrandViews.Logo(this, 0);
        chrome.addView(mark, new LinearLayout.LayoutParams(dp(52), dp(40)));
        TextView brand = txt("DUPLAY", 25, BrandViews.WHITE, true);
        brand.setLetterSpacing(.06f);
        LinearLayout.LayoutParams brandPad = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        brandPad.leftMargin = dp(14);
        chrome.addView(brand, brandPad);
        // A weight-1, zero-width spacer pushes the status pill and the settings tile to the right
        // edge. The footer uses the same trick.
        chrome.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        // Placeholder text. updateStatus replaces it with one of three dot-prefixed labels
        // straight after showPage in onCreate.
        connectionState = txt("Bağlı değil", 14, BrandViews.MUTED, true);
        connectionState.setPadding(dp(14), dp(10), dp(14), dp(10));
        connectionState.setBackground(BrandViews.shape(this, 0xFF121E36, 0xFF0B1426, BrandViews.LINE, 30));
        chrome.addView(connectionState, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        BrandViews.Tile settings = tile("Ayarlar", null, false, "settings",
                () -> showPage("settings", true));
        settings.title.setTextSize(16);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(dp(120), dp(46));
        sp.leftMargin = dp(18);
        chrome.addView(settings, sp);
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(MATCH_PARENT, dp(70), Gravity.TOP);
        cp.topMargin = dp(14);
        root.addView(chrome, cp);
        pages = new FrameLayout(this);
        // Odak halkası sayfa kenarında kesilmesin diye çocuklar kırpılmaz.
        pages.setClipChildren(false);
        pages.setClipToPadding(false);
        FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        pp.leftMargin = dp(42);
        pp.rightMargin = dp(42);
        pp.topMargin = dp(103);
        pp.bottomMargin = dp(68);
        root.addView(pages, pp);
        LinearLayout footer = row();
        // showPage relabels this tile: "Çıkış" on home and "‹  Geri" elsewhere. The action is
        // always goBack.
        backButton = tile("Çıkış", null, false, "back", this::goBack);
        backButton.title.setTextSize(15);
        footer.addView(backButton, new LinearLayout.LayoutParams(dp(110), dp(40)));
        // UpdateCheck.Press is passed where a Runnable action is expected and receives this
        // activity.
        BrandViews.Tile update = tile("Güncellemeleri kontrol et", null, false, "update",
                new UpdateCheck.Press(this));
        update.title.setTextSize(13);
        update.title.setMaxLines(1);
        update.title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams up = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(40));
        up.leftMargin = dp(12);
        footer.addView(update, up);
        footer.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        // poll replaces this text with the "subscription" value from tv_status whenever that value
        // is non-empty.
        subscriptionLabel = txt("Abonelik", 14, 0xFFB7F3FF, true);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        ap.rightMargin = dp(16);
        footer.addView(subscriptionLabel, ap);
        TextView platform = txt("TV CONSOLE  /  2.0.22", 13, 0xFF8EA4C9, true);
        footer.addView(platform);
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(MATCH_PARENT, dp(40), Gravity.BOTTOM);
        fp.leftMargin = dp(42);
        fp.rightMargin = dp(42);
        fp.bottomMargin = dp(17);
        root.addView(footer, fp);
        setContentView(root);
    }

    /**
     * Saves the form first, while the connect-page fields still exist. After this the fields are
     * nulled, and saveForm would otherwise skip them.
     */
    private void showPage(String name, boolean animate) {
        saveForm();
        page = name;
        View old = pages.getChildCount() > 0 ? pages.getChildAt(pages.getChildCount() - 1) : null;
        tokenField = null;
        portField = null;
        hostField = null;
        // preview is attached to root rather than to pages, so pages.removeAllViews would not
        // detach it. It has to be removed here explicitly.
        if (preview != null && preview.getParent() != null)
            ((ViewGroup) preview.getParent()).removeView(preview);
        preview = null;
        previewStage = null;
        pageHint = null;
        homeDescription = null;
        homeHeading = null;
        homeConnect = null;
        submitButton = null;
        pages.removeAllViews();
        View created;
        switch (name) {
            case "connect": created = connectionPage(); break;
            case "appearance": created = appearancePage(); break;
            case "settings": created = settingsPage(); break;
            // Any name not listed, including a stale saved one, builds home, and page is corrected
            // to match.
            default: page = "home"; created = homePage();
        }
        pages.addView(created, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Only appearancePage sets preview. Its layout params, built there and adjusted by
        // updatePreview, are then measured against the whole root, so bottomMargin counts from the
        // bottom of the screen.
        if (preview != null)
            root.addView(preview, preview.getLayoutParams());
        backButton.title.setText(page.equals("home") ? "Çıkış" : "‹  Geri");
        // The new page fades in from alpha 0 while sliding 26 dp in from the right over 280 ms.
        // Without motion it appears at once.
        if (animate && motion()) {
            created.setAlpha(0);
            created.setTranslationX(dp(26));
            created.animate().alpha(1).translationX(0).setDuration(280)
                    .setInterpolator(new DecelerateInterpolator(1.6f)).start();
        }
        // Sayfaya göre ilk odaklanacak öğe; boş formda adres alanı öne alınır.
        String autoFocusTag = page.equals("home") ? "connect" : page.equals("connect")
                ? (form().getString("host", "").isEmpty() ? "host" : "submit")
                : page.equals("appearance") ? "setting_size" : "permission";
        // The search covers only the new page's subtree. When nothing matches, focus is left where
        // it was.
        View target = created.findViewWithTag(autoFocusTag);
        if (target != null) target.requestFocus();
    }

    /**
     * Texts are chosen from connected() at build time. updateStatus later rewrites the same views
     * when the status changes while this page is shown.
     */
    private View homePage() {
        LinearLayout content = column();
        content.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout hero = row();
        LinearLayout copy = column();
        homeHeading = txt("Hazırsın.", 42, BrandViews.WHITE, true);
        copy.addView(homeHeading);
        gap(copy, 13);
        homeDescription = txt(connected()
                ? "Altyazılar bilgisayarından TV'ye aktarılıyor."
                : "Bilgisayarda TV’ye bağlan de. Burada bir şey yapma.",
                18, BrandViews.MUTED, false);
        copy.addView(homeDescription);
        hero.addView(copy, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        hero.addView(new BrandViews.Logo(this, 0), new LinearLayout.LayoutParams(dp(128), dp(96)));
        content.addView(hero);
        gap(content, 34);
        LinearLayout actions = row();
        String firstTitle = connected() ? "TV'ye dön" : "Oyuna dön";
        // Ana ekrana dönülür; altyazı arka planda çalışmaya devam eder.
        homeConnect = tile(firstTitle, "Altyazı arkada çalışır", true, "connect", () -> goHome());
        LinearLayout.LayoutParams c = new LinearLayout.LayoutParams(0, dp(96), 1);
        c.rightMargin = dp(20);
        actions.addView(homeConnect, c);
        BrandViews.Tile look = tile("Altyazı görünümü", "Boyut, renk ve konum",
                false, "appearance", () -> showPage("appearance", true));
        actions.addView(look, new LinearLayout.LayoutParams(0, dp(96), 1));
        // UpdateCheck.attach receives content before the action row is appended, so anything
        // placed in content at that point comes ahead of the actions.
        UpdateCheck.attach(this, content);
        content.addView(actions);
        return content;
    }

    /**
     * Fields start with the saved tv_form values. The port falls back to "8765" when none is
     * saved.
     */
    private View connectionPage() {
        LinearLayout page = row();
        page.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout left = column();
        left.addView(new BrandViews.Logo(this, 0), new LinearLayout.LayoutParams(dp(94), dp(70)));
        gap(left, 22);
        left.addView(txt("Bilgisayarını\nbağla.", 34, BrandViews.WHITE, true));
        gap(left, 14);
        left.addView(txt("PC'de TV yayınını aç.\nKod yazmana gerek yok.",
                17, BrandViews.MUTED, false));
        LinearLayout.LayoutParams leftP = new LinearLayout.LayoutParams(0, WRAP_CONTENT, .9f);
        leftP.rightMargin = dp(34);
        page.addView(left, leftP);
        LinearLayout form = column();
        // A maximum of 253 characters matches the hostname pattern in validationError, which
        // allows one leading character plus up to 252 more.
        hostField = field(form, "PC adresi", form().getString("host", ""), "192.168.1.20",
                253, "host", false);
        gap(form, 14);
        LinearLayout midPorts = row();
        LinearLayout porLeft = column();
        LinearLayout pinCol = column();
        // The numeric field is capped at 5 characters, the same limit as the port pattern's five
        // digits.
        portField = field(porLeft, "Port", form().getString("port", "8765"), "8765",
                5, "port", true);
        // Capped at 8 characters, the exact length the token pattern requires.
        tokenField = field(pinCol, "Eşleştirme kodu", form().getString("pin", ""),
                "8 karakter", 8, "pin", false);
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(0, WRAP_CONTENT, .6f);
        ll.rightMargin = dp(14);
        midPorts.addView(porLeft, ll);
        midPorts.addView(pinCol, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        form.addView(midPorts);
        gap(form, 12);
        submitButton = tile("Bağlan  →", null, true, "submit", this::startConnection);
        addTile(form, submitButton, 62);
        gap(form, 16);
        pageHint = txt("TV ve bilgisayar aynı ağa bağlı olmalı.",
                15, BrandViews.MUTED, false);
        // Reserves 42 dp for the hint line. startConnection, updateStatus and poll overwrite this
        // text with errors or status.
        pageHint.setMinHeight(dp(42));
        form.addView(pageHint);
        page.addView(scroll(form), new LinearLayout.LayoutParams(0, MATCH_PARENT, 1.2f));
        return page;
    }

    /**
     * Adds a label, a 7 dp gap and a 50 dp single-line input to parent, and returns the input.
     * Callers keep it in hostField, portField or tokenField.
     */
    private EditText field(LinearLayout parent, String label, String value, String hint,
                           int maxLength, String tag, boolean number) {
        parent.addView(txt(label, 15, BrandViews.MUTED, true));
        gap(parent, 7);
        EditText input = new EditText(this);
        input.setTag(tag);
        input.setId(View.generateViewId());
        input.setText(value);
        input.setHint(hint);
        input.setTextSize(20);
        input.setTextColor(BrandViews.WHITE);
        input.setHintTextColor(0xFF7890B6);
        input.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // For text fields, the visible-password variation together with NO_SUGGESTIONS asks the
        // keyboard to show characters plainly and offer no suggestions.
        input.setInputType(number ? InputType.TYPE_CLASS_NUMBER
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setSingleLine(true);
        // Caps input at maxLength characters, including pasted text.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        // Klavye odakla değil, yalnız tıklama ya da onay tuşuyla açılır.
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setPadding(dp(14), 0, dp(14), 0);
        input.setBackground(BrandViews.states(this, false));
        input.setFocusable(true);
        input.setFocusableInTouchMode(true);
        input.setClickable(true);
        input.setShowSoftInputOnFocus(false);
        input.setOnClickListener(v -> keyboard(input));
        // The center and Enter keys are consumed on both down and up so that default handling
        // never runs. The keyboard opens only on ACTION_UP, so one press opens it once.
        input.setOnKeyListener((v, code, event) -> {
            if (code != KeyEvent.KEYCODE_DPAD_CENTER && code != KeyEvent.KEYCODE_ENTER
                    && code != KeyEvent.KEYCODE_NUMPAD_ENTER) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) keyboard(input);
            return true;
        });
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_DONE) return false;
            // Tamam yalnız klavyeyi kapatır ve formu kaydeder; bağlantıyı başlatmaz.
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(input.getWindowToken(), 0);
            // Turning show-on-focus back off means later D-pad focus on this field does not reopen
            // the keyboard; keyboard() turns it on again.
            input.setShowSoftInputOnFocus(false);
            saveForm();
            // submitButton exists only on the connect page, so focus moves to "Bağlan" there and
            // stays put elsewhere.
            if (submitButton != null) submitButton.requestFocus();
            return true;
        });
        parent.addView(input, new LinearLayout.LayoutParams(MATCH_PARENT, dp(50)));
        return input;
    }

    /**
     * Turns on show-on-focus, which field() and the Done action turn off, before requesting focus.
     * The keyboard request waits 100 ms on the view's queue.
     */
    private void keyboard(EditText input) {
        // Alanı odakla, imleci sona al ve klavyeyi kısa bir gecikmeyle aç.
        input.setShowSoftInputOnFocus(true);
        input.requestFocus();
        input.setSelection(input.length());
        input.postDelayed(() -> {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (im != null) im.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }, 100);
    }

    /**
     * Writes only when all three fields exist, which is only on the connect page. Values are
     * trimmed, and apply stores them asynchronously.
     */
    private void saveForm() {
        if (hostField == null || portField == null || tokenField == null) return;
        form().edit().putString("host", hostField.getText().toString().trim())
                .putString("port", portField.getText().toString().trim())
                .putString("pin", tokenField.getText().toString().trim()).apply();
    }

    /**
     * Bağlantı alanlarını denetler; geçerliyse null, değilse gösterilecek hata
     * metnini döndürür.
     */
    static String validationError(String host, String port, String token) {
        // A host is one letter or digit followed by up to 252 letters, digits, dots, underscores
        // or hyphens. "pc-1.local" passes; "-pc" and "" fail.
        if (host == null || !host.matches("[A-Za-z0-9][A-Za-z0-9._-]{0,252}"))
            return "Geçerli bir PC adresi yaz.";
        if (host.matches("[0-9.]+")) {
            // Yalnız rakam ve noktadan oluşan adresler IPv4 olarak denetlenir.
            String[] parts = host.split("\\.", -1);
            if (parts.length != 4) return "IP adresini kontrol et.";
            for (String part : parts) {
                try {
                    if (part.isEmpty() || part.length() > 3
                            || Integer.parseInt(part) > 255)
                        return "IP adresini kontrol et.";
                } catch (NumberFormatException e) {
                    return "IP adresini kontrol et.";
                }
            }
        }
        try {
            // One to five digits, then a range check. "0" fails below 1 and "70000" fails above
            // 65535, while "00080" passes as 80.
            if (port == null || !port.matches("[0-9]{1,5}")
                    || Integer.parseInt(port) < 1 || Integer.parseInt(port) > 65535)
                return "Port 1–65535 arasında olmalı.";
        } catch (NumberFormatException e) { return "Portu kontrol et."; }
        // 8 karakterlik onaltılık eşleştirme kodu.
        if (token == null || !token.matches("[0-9a-fA-F]{8}"))
            return "PC'de gösterilen 8 karakterli kodu yaz.";
        // Null means every field passed. startConnection relies on this, parsing the port without
        // guarding against errors.
        return null;
    }

    /**
     * Values are read back from tv_form after saveForm, so they are trimmed. When this runs from
     * onResume with no connect page shown, it uses whatever was last saved.
     */
    private void startConnection() {
        // Yerel ağ hazırlığı tamamlanmadan bağlantı başlatılmaz.
        if (!LanFind.prepare(this)) return;
        saveForm();
        String host = form().getString("host", "");
        String port = form().getString("port", "8765");
        String token = form().getString("pin", "");
        String failure = validationError(host, port, token);
        // Validation messages appear only if the connect page's hint view exists. Otherwise the
        // attempt simply stops.
        if (failure != null) {
            if (pageHint != null) pageHint.setText(failure);
            return;
        }
        InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(pages.getWindowToken(), 0);
        // If the overlay permission is missing, pendingConnect is set so that onResume calls
        // startConnection again after the user returns with the permission. Choosing Vazgeç or
        // cancelling the dialog clears the flag.
        if (!Settings.canDrawOverlays(this)) {
            pendingConnect = true;
            new AlertDialog.Builder(this)
                    .setTitle("Altyazı izni gerekiyor")
                    .setMessage("Duplay'ın diğer uygulamaların üzerinde altyazı gösterebilmesi için izni aç. Geri döndüğünde bağlantıyı başlatacağız.")
                    .setPositiveButton("İzni aç", (d, w) -> openPermission())
                    .setNegativeButton("Vazgeç", (d, w) -> pendingConnect = false)
                    .setOnCancelListener(d -> pendingConnect = false).show();
            return;
        }
        pendingConnect = false;
        Intent service = new Intent(this, SubtitleService.class)
                .putExtra("host", host).putExtra("port", Integer.parseInt(port)).putExtra("token", token);
        // Written before the service starts, so poll and updateStatus see a "Bağlanıyor" prefix
        // and show the connecting label straight away.
        getSharedPreferences("tv_status", MODE_PRIVATE).edit().putString("text", "Bağlanıyor: " + host).apply();
        try {
            startForegroundService(service);
            // The overlay appears only when startForegroundService did not throw. A failure
            // reports the exception's simple class name in the hint.
            showTransition();
        } catch (RuntimeException error) {
            if (pageHint != null) pageHint.setText("Bağlantı başlatılamadı: " + error.getClass().getSimpleName());
        }
    }

    /**
     * dismissTransition runs first and clears connecting. That is why connecting and
     * connectingSince must be set after it, not before.
     */
    private void showTransition() {
        dismissTransition();
        connecting = true;
        connectingSince = SystemClock.elapsedRealtime();
        transition = new FrameLayout(this);
        transition.setBackgroundColor(BrandViews.BG);
        // The overlay is clickable and focusable, and it takes focus at once, so key and touch
        // input no longer reaches the page underneath.
        transition.setClickable(true);
        transition.setFocusable(true);
        LinearLayout column = column();
        column.setGravity(Gravity.CENTER);
        // İki logo parçası karşı köşelerden gelip birleşir.
        FrameLayout motion = new FrameLayout(this);
        BrandViews.Logo top = new BrandViews.Logo(this, 1);
        BrandViews.Logo bottom = new BrandViews.Logo(this, 2);
        motion.addView(top, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        motion.addView(bottom, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        column.addView(motion, new LinearLayout.LayoutParams(dp(140), dp(104)));
        gap(column, 30);
        transitionText = txt("Bağlanıyor.", 36, BrandViews.WHITE, true);
        transitionText.setGravity(Gravity.CENTER);
        column.addView(transitionText);
        gap(column, 12);
        column.addView(txt("Bilgisayarınla bağlantı kuruluyor.", 17, BrandViews.MUTED, false));
        transition.addView(column, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        root.addView(transition, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        transition.requestFocus();
        if (motion()) {
            // The two halves start 220 dp to the side and 140 dp up or down at alpha 0, and settle
            // over 560 ms. The heading follows after 160 ms, rising 10 dp over 320 ms.
            top.setTranslationX(-dp(220));
            top.setTranslationY(-dp(140));
            top.setAlpha(0f);
            bottom.setTranslationX(dp(220));
            bottom.setTranslationY(dp(140));
            bottom.setAlpha(0f);
            top.animate().translationX(0).translationY(0).alpha(1).setDuration(560)
                    .setInterpolator(new DecelerateInterpolator(1.8f)).start();
            bottom.animate().translationX(0).translationY(0).alpha(1).setDuration(560)
                    .setInterpolator(new DecelerateInterpolator(1.8f)).start();
            transitionText.setAlpha(0f);
            transitionText.setTranslationY(dp(10));
            transitionText.animate().alpha(1).translationY(0).setStartDelay(160)
                    .setDuration(320).start();
        }
    }

    /**
     * Clears connecting at once so later polls do not call this again. The overlay then stays 450
     * ms showing "Bağlandı." when motion is on, or is removed on the next message-loop pass
     * otherwise.
     */
    private void finishConnection() {
        connecting = false;
        if (transitionText != null) transitionText.setText("Bağlandı.");
        handler.postDelayed(() -> {
            dismissTransition();
            // The check skips rebuilding the home page when the activity is already finishing.
            if (!isFinishing()) showPage("home", true);
        }, motion() ? 450 : 0);
    }

    /**
     * Always clears connecting and transitionText, and removes the overlay only if one exists.
     * showTransition, finishConnection, goBack and poll all call it.
     */
    private void dismissTransition() {
        connecting = false;
        if (transition != null) {
            cancelAnimations(transition);
            root.removeView(transition);
            transition = null;
        }
        transitionText = null;
    }

    /**
     * Cancels the ViewPropertyAnimator on the view and, recursively, on every descendant.
     */
    private static void cancelAnimations(View view) {
        view.animate().cancel();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) cancelAnimations(group.getChildAt(i));
        }
    }

    private void updateStatus(String status) {
        if (connectionState == null) return;
        boolean connected = status.startsWith("Bağlandı");
        boolean connectingNow = status.startsWith("Bağlanıyor");
        connectionState.setText(connected ? "●  Bağlı" : connectingNow ? "●  Bağlanıyor" : "●  Bağlı değil");
        connectionState.setTextColor(connected ? 0xFF91B8FF : BrandViews.MUTED);
        connectionState.setContentDescription(status);
        if (homeHeading != null) homeHeading.setText("Hazırsın.");
        if (homeDescription != null)
            homeDescription.setText(connected
                    ? "Altyazılar bilgisayarından TV'ye aktarılıyor."
                    : "Bilgisayarda TV’ye bağlan de. Burada bir şey yapma.");
        if (homeConnect != null) {
            homeConnect.title.setText(connected ? "TV'ye dön" : "Oyuna dön");
            homeConnect.detail.setText("Altyazı arkada çalışır");
            homeConnect.setContentDescription(homeConnect.title.getText());
        }
        // The hint repeats the raw status only for connecting, connected or texts containing
        // "hatası" or "yanlış". Other statuses, such as "Kapalı", leave the hint alone.
        if (pageHint != null && (connectingNow || connected || status.contains("hatası") || status.contains("yanlış")))
            pageHint.setText(status);
    }

    /**
     * previewStage is built but stays GONE. preview is not added to it; showPage attaches preview
     * to root after this method returns.
     */
    private View appearancePage() {
        LinearLayout page = row();
        page.setGravity(Gravity.TOP);
        LinearLayout left = column();
        left.addView(txt("Altyazın,\nsenin tarzın.", 30, BrandViews.WHITE, true));
        gap(left, 15);
        previewStage = new FrameLayout(this);
        previewStage.setClipChildren(true);
        previewStage.setBackground(BrandViews.shape(this, 0xFF193D77, 0xFF0B1327, BrandViews.LINE, 20));
        TextView label = txt("ÖNİZLEME", 12, 0xFF8BA9DB, true);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.LEFT | Gravity.TOP);
        lp.leftMargin = dp(16);
        lp.topMargin = dp(14);
        previewStage.addView(label, lp);
        preview = new StrokeTextView(this);
        preview.setGravity(Gravity.CENTER);
        preview.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        preview.setText("Hikâye devam ediyor.\nBu kez senin dilinde.");
        preview.setMaxLines(3);
        preview.setPadding(dp(10), dp(8), dp(10), dp(8));
        // Önizleme yazılım katmanında çizilir.
        preview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // These params are stored on the view so that showPage can reuse them when it adds preview
        // to root.
        FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        pp.bottomMargin = dp(30);
        preview.setLayoutParams(pp);
        preview.setFocusable(false);
        preview.setClickable(false);
        previewStage.setVisibility(View.GONE);
        left.addView(previewStage, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1);
        lp2.rightMargin = dp(28);
        page.addView(left, lp2);
        LinearLayout controls = column();
        controls.addView(txt("Seç. Sol / sağ ile değiştir.", 15, BrandViews.MUTED, false));
        controls.addView(txt("Kırmızı küçült  ·  Yeşil büyüt  ·  Sarı yukarı  ·  Mavi aşağı",
                13, 0xFF8EA4C9, false));
        gap(controls, 10);
        // Size runs from 18 to 56 in steps of 2 and defaults to 28. updatePreview clamps the
        // preview to 18–34, so 40 is stored as 40 but previewed at 34.
        addSetting(controls, "Yazı boyutu", "size", 18, 56, 2, 28, null, null);
        // Each offset step moves the preview 8 dp in updatePreview. The range is -10 to 18 steps.
        addSetting(controls, "Konum", "offset_steps", -10, 18, 1, 0, null, null);
        addSetting(controls, "Görev yatay", "quest_x", -40, 40, 1, 0, null, null);
        addSetting(controls, "Görev yukarı", "quest_y", -40, 40, 1, 0, null, null);
        addSetting(controls, "Görev boyutu", "quest_scale", 70, 150, 10, 100, null, null);
        // List settings ignore min, max and step. They cycle through the given values and show the
        // matching label.
        addSetting(controls, "Yazı rengi", "color", 0, 0, 0, 0xFFFFFFFF,
                new int[]{0xFFFFFFFF, 0xFF9DBFFF, 0xFFFFE066, 0xFF70FFA4, 0xFF1BDECB},
                new String[]{"Beyaz", "Mavi", "Sarı", "Yeşil", "Turkuaz"});
        addSetting(controls, "Opaklık", "text_opacity", 10, 100, 10, 100, null, null);
        addSetting(controls, "Kontur", "stroke_width", 0, 8, 1, 3, null, null);
        addSetting(controls, "Kontur rengi", "stroke_color", 0, 0, 0, 0xFF000000,
                new int[]{0xFF000000, 0xFFFFFFFF, 0xFF0E5969},
                new String[]{"Siyah", "Beyaz", "Turkuaz"});
        addToggle(controls, "Siyah arka plan", "background", false);
        // Removes only the appearance keys. "motion", "arrow_nudge" and the tv_form values are
        // kept. The page is rebuilt afterwards so every row rereads its default.
        BrandViews.Tile reset = tile("Varsayılana dön", null, false, "reset_style", () ->
                new AlertDialog.Builder(this)
                .setTitle("Altyazı ayarları sıfırlansın mı?")
                .setMessage("Bağlantı bilgilerin korunur.")
                .setPositiveButton("Sıfırla", (d, w) -> {
                    style().edit().remove("size").remove("offset_steps").remove("color")
                            .remove("text_opacity").remove("stroke_width").remove("stroke_color")
                            .remove("background").remove("quest_x").remove("quest_y")
                            .remove("quest_scale").apply();
                    showPage("appearance", false);
                }).setNegativeButton("Vazgeç", null).show());
        reset.title.setTextSize(17);
        addTile(controls, reset, 52);
        page.addView(scroll(controls), new LinearLayout.LayoutParams(0, MATCH_PARENT, 1.25f));
        // Runs while preview is set but not yet attached, so the size, colours and bottom margin
        // are in place when showPage adds it to root.
        updatePreview();
        return page;
    }

    /**
     * Builds one focusable row, tagged "setting_" + key, that shows and changes a single int in
     * tv_style. refresh redraws the value text; change stores a new value and updates the preview.
     */
    private void addSetting(LinearLayout parent, String label, String key, int min, int max,
                            int step, int fallback, int[] values, String[] labels) {
        LinearLayout row = row();
        row.setTag("setting_" + key);
        row.setId(View.generateViewId());
        row.setPadding(dp(15), 0, dp(15), 0);
        row.setBackground(BrandViews.states(this, false));
        row.setFocusable(true); row.setFocusableInTouchMode(true); row.setClickable(true);
        TextView title = txt(label, 16, BrandViews.WHITE, true);
        TextView value = txt("", 17, 0xFFBCD1FF, true);
        row.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        row.addView(value);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(55));
        lp.bottomMargin = dp(10);
        parent.addView(row, lp);
        // Formats the stored value. A colour not in the list shows "Özel". For example, offset -3
        // shows "↓ 3", quest_x 5 shows "+5", and stroke_width 0 shows "Kapalı".
        Runnable refresh = () -> {
            int current = style().getInt(key, fallback);
            String text;
            if (values != null) {
                String found = "Özel";
                for (int i = 0; i < values.length; i++) if (values[i] == current) found = labels[i];
                text = found;
            } else if (key.equals("offset_steps")) {
                text = current == 0 ? "Ortada" : (current > 0 ? "↑ " + current : "↓ " + Math.abs(current));
            } else if (key.equals("quest_scale")) {
                text = current + "%";
            } else if (key.equals("quest_x") || key.equals("quest_y")) {
                text = current == 0 ? "0" : (current > 0 ? "+" : "") + current;
            } else if (key.equals("text_opacity")) {
                text = current + "%";
            } else if (key.equals("stroke_width")) {
                text = current == 0 ? "Kapalı" : current + " dp";
            } else text = current + " sp";
            value.setText("‹  " + text + "  ›");
            row.setContentDescription(label + ": " + text + ". Sol veya sağ ile değiştir.");
        };
        // List values wrap: at index 4 of 5, a step of +1 gives (4+1+5)%5 = 0. An unlisted value
        // counts as index 0. Numeric values are clamped, so size 56 plus one step stays 56.
        IntConsumer change = direction -> {
            int next = style().getInt(key, fallback);
            if (values != null) {
                int index = 0;
                for (int i = 0; i < values.length; i++) if (values[i] == next) index = i;
                next = values[(index + direction + values.length) % values.length];
            } else next = Math.max(min, Math.min(max, next + direction * step));
            style().edit().putInt(key, next).apply();
            refresh.run();
            updatePreview();
        };
        row.setOnKeyListener((v, code, event) -> {
            if (code != KeyEvent.KEYCODE_DPAD_LEFT && code != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
            // Basılı tutulduğunda her üç tekrardan birinde değer değişir.
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && (event.getRepeatCount() == 0 || event.getRepeatCount() % 3 == 0))
                change.accept(code == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1);
            // Left and right are consumed on ACTION_UP too, so focus never moves off the row with
            // those keys.
            return true;
        });
        // A click or center press always steps forward, by +1 or to the next list entry.
        row.setOnClickListener(v -> change.accept(1));
        refresh.run();
    }

    /**
     * Unlike addSetting, left and right set the value directly, left to off and right to on,
     * rather than toggling, and key repeats are ignored. Click inverts the stored value.
     */
    private void addToggle(LinearLayout parent, String label, String key, boolean fallback) {
        BrandViews.Tile tile = tile(label, null, false, "setting_" + key, null);
        tile.title.setTextSize(16);
        Runnable refresh = () -> tile.title.setText(label + "   " + (style().getBoolean(key, fallback) ? "Açık" : "Kapalı"));
        tile.setOnClickListener(v -> {
            style().edit().putBoolean(key, !style().getBoolean(key, fallback)).apply();
            refresh.run(); updatePreview();
        });
        tile.setOnKeyListener((v, code, event) -> {
            if (code != KeyEvent.KEYCODE_DPAD_LEFT && code != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                style().edit().putBoolean(key, code == KeyEvent.KEYCODE_DPAD_RIGHT).apply();
                refresh.run();
                updatePreview();
            }
            return true;
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(55));
        lp.bottomMargin = dp(10);
        parent.addView(tile, lp);
        refresh.run();
    }

    /**
     * Styles the preview as the live caption, with its size capped at 34 sp.
     */
    private void updatePreview() {
        if (preview == null) return;
        int offset = styleCaption(this, preview, 34);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) preview.getLayoutParams();
        lp.width = MATCH_PARENT; lp.height = WRAP_CONTENT; lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        lp.bottomMargin = dp(offset);
        preview.setLayoutParams(lp);
    }

    /**
     * Styles a caption view from tv_style, with its size capped at maxSize sp, and returns its
     * bottom offset in dp. SubtitleService styles the live caption the same way. Text and stroke
     * both take their alpha from the opacity setting, which replaces the chosen colour's own
     * alpha. For example, 50% gives round(127.5) = 128.
     */
    static int styleCaption(Context c, StrokeTextView view, int maxSize) {
        SharedPreferences style = c.getSharedPreferences("tv_style", MODE_PRIVATE);
        int opacity = Math.max(10, Math.min(100, style.getInt("text_opacity", 100)));
        int alpha = Math.round(opacity * 255f / 100f);
        view.setTextSize(Math.max(18, Math.min(maxSize, style.getInt("size", 28))));
        int color = style.getInt("color", 0xFFFFFFFF);
        view.setTextColor((color & 0x00FFFFFF) | (alpha << 24));
        view.setStrokeWidthPx(BrandViews.dp(c, style.getInt("stroke_width", 3)));
        int stroke = style.getInt("stroke_color", 0xFF000000);
        view.setStrokeColor((stroke & 0x00FFFFFF) | (alpha << 24));
        view.setLineBackgroundEnabled(style.getBoolean("background", false));
        view.setBackgroundColor(0);
        // The offset is 90 dp plus 8 dp per step, clamped to 12–260. Step 0 gives 90 dp, step 18
        // gives 234 dp, and step -10 gives 10, raised to 12.
        return Math.max(12, Math.min(260, 90 + style.getInt("offset_steps", 0) * 8));
    }

    /**
     * The permission tile's title reflects the permission only at build time. Opening the page
     * again rebuilds it with the current value.
     */
    private View settingsPage() {
        LinearLayout page = row();
        page.setGravity(Gravity.TOP);
        LinearLayout left = column();
        left.addView(txt("Her şey\nyerinde.", 34, BrandViews.WHITE, true));
        gap(left, 16);
        left.addView(txt("Bağlantı, izinler\nve hareket ayarları.", 17, BrandViews.MUTED, false));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, WRAP_CONTENT, .8f);
        p.rightMargin = dp(32);
        page.addView(left, p);
        LinearLayout actions = column();
        BrandViews.Tile permission = tile(Settings.canDrawOverlays(this)
                        ? "Altyazı izni açık" : "Altyazı iznini aç",
                "Diğer uygulamaların üzerinde göster", true, "permission", this::openPermission);
        addTile(actions, permission, 78);
        BrandViews.Tile connection = tile("Bağlantı bilgileri", null, false, "edit_connection",
                () -> showPage("connect", true));
        connection.title.setTextSize(18);
        addTile(actions, connection, 56);
        BrandViews.Tile demo = tile("Altyazıyı test et", null, false, "test_overlay",
                () -> requestTest());
        demo.title.setTextSize(18);
        addTile(actions, demo, 56);
        gap(actions, 10);
        addToggle(actions, "Menü animasyonları", "motion", true);
        // Stops the service and writes "Kapalı", then calls updateStatus directly so the label
        // changes without waiting for the next poll.
        BrandViews.Tile disconnect = tile("Bağlantıyı kes", null, false, "disconnect", () -> {
            stopService(new Intent(this, SubtitleService.class));
            getSharedPreferences("tv_status", MODE_PRIVATE).edit().putString("text", "Kapalı").apply();
            updateStatus("Kapalı");
            showPage("home", true);
        });
        disconnect.title.setTextSize(18);
        addTile(actions, disconnect, 56);
        gap(actions, 14);
        actions.addView(txt("HDMI üzerinde gösterim TV modeline bağlıdır.",
                14, BrandViews.MUTED, false));
        ColorKeys.prompt(this, actions);
        page.addView(scroll(actions), new LinearLayout.LayoutParams(0, MATCH_PARENT, 1.2f));
        return page;
    }

    /**
     * Asks for confirmation only when connected. The dialog states that the test closes the PC
     * connection.
     */
    private void requestTest() {
        if (connected()) {
            new AlertDialog.Builder(this)
                    .setTitle("Test başlatılsın mı?")
                    .setMessage("Test, bu uygulamadaki PC bağlantısını kapatır. Testten sonra yeniden bağlanabilirsin.")
                    .setPositiveButton("Test et", (d, w) -> runTest())
                    .setNegativeButton("Vazgeç", null).show();
        } else runTest();
    }

    /**
     * With no overlay permission, pendingTest is set and onResume repeats runTest after the user
     * returns. Otherwise the service starts in overlay_test_only mode and DemoActivity opens.
     */
    private void runTest() {
        if (!Settings.canDrawOverlays(this)) {
            pendingTest = true;
            openPermission();
            return;
        }
        pendingTest = false;
        Intent overlay = new Intent(this, SubtitleService.class)
                .putExtra("host", "127.0.0.1").putExtra("port", 8765)
                .putExtra("token", "00000000").putExtra("overlay_test_only", true);
        try {
            startForegroundService(overlay); startActivity(new Intent(this, DemoActivity.class));
        } catch (RuntimeException error) {
            new AlertDialog.Builder(this).setTitle("Test başlatılamadı")
                    .setMessage(error.getClass().getSimpleName())
                    .setPositiveButton("Tamam", null).show();
        }
    }

    /**
     * Tries the app-specific overlay permission screen first, then the general list. If both fail
     * to start, a dialog describes the manual path.
     */
    private void openPermission() {
        try {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        } catch (RuntimeException error) {
            try { startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)); }
            catch (RuntimeException e) {
                new AlertDialog.Builder(this)
                        .setTitle("İzin ekranı açılamadı")
                        .setMessage("TV Ayarları → Uygulamalar → Duplay TV Console → Diğer uygulamaların üzerinde göster bölümünü aç.")
                        .setPositiveButton("Tamam", null).show();
            }
        }
    }

    /**
     * Brings up the launcher's home screen without finishing this activity. If no home activity
     * can start, it falls back to sending this task to the back.
     */
    private void goHome() {
        try {
            startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (RuntimeException error) {
            moveTaskToBack(true);
        }
    }

    /**
     * While connecting, back cancels the attempt: it removes the overlay, stops the service and
     * resets the status. Otherwise it returns to home, or leaves the app in the background when
     * already on home.
     */
    private void goBack() {
        if (connecting) {
            dismissTransition();
            stopService(new Intent(this, SubtitleService.class));
            getSharedPreferences("tv_status", MODE_PRIVATE).edit().putString("text", "Kapalı").apply();
            return;
        }
        if (!page.equals("home")) showPage("home", true);
        else moveTaskToBack(true);
    }

    @Override public void onBackPressed() { goBack(); }
    /**
     * Removing before posting keeps a single poll chain even after repeated resumes.
     * LanFind.prepare's result is ignored here; startConnection checks it again itself.
     */
    @Override protected void onResume() {
        super.onResume(); UpdateCheck.onResume(this); ColorKeys.refresh(this);
        style().edit().putBoolean("arrow_nudge", false).apply();
        resumed = true;
        handler.removeCallbacks(poll);
        handler.post(poll);
        if (!connected()) LanFind.prepare(this);
        if (pendingConnect && Settings.canDrawOverlays(this)) { pendingConnect = false; startConnection(); }
        else if (pendingTest && Settings.canDrawOverlays(this)) { pendingTest = false; runTest(); }
    }
    /**
     * Stopping the poll and saving the form here means nothing touches views while paused, and
     * edits survive the app being killed.
     */
    @Override protected void onPause() {
        style().edit().putBoolean("arrow_nudge", false).apply();
        resumed = false;
        saveForm();
        handler.removeCallbacks(poll);
        super.onPause();
    }
    /**
     * Saves the form and the page name so that onCreate can rebuild the same page.
     */
    @Override protected void onSaveInstanceState(Bundle b) { saveForm(); b.putString("page", page); super.onSaveInstanceState(b); }
    /**
     * Clears every pending callback, including finishConnection's delayed dismissal, and cancels
     * animations throughout the view tree.
     */
    @Override protected void onDestroy() { resumed = false; handler.removeCallbacksAndMessages(null); if (root != null) cancelAnimations(root); super.onDestroy(); }

    /**
     * Repeats every 700 ms while resumed. While connecting it ends the overlay on a "Bağlandı"
     * prefix, on any of the listed error words, or after 12000 ms (about 17 polls) without either.
     */
    private final Runnable poll = new Runnable() { @Override public void run() {
        if (!resumed) return;
        SharedPreferences status = getSharedPreferences("tv_status", MODE_PRIVATE);
        String text = status.getString("text", "Kapalı");
        if (!text.equals(lastStatus)) { lastStatus = text; updateStatus(text); }
        if (connecting) {
            if (text.startsWith("Bağlandı")) finishConnection();
            else if (text.contains("hatası") || text.contains("yanlış") || text.contains("başlatılamadı") || text.contains("açılmadı") || text.contains("Gecersiz"))
            { dismissTransition();
                if (pageHint != null) pageHint.setText(text + "\nPC yayınını ve eşleştirme kodunu kontrol et."); }
            else if (SystemClock.elapsedRealtime() - connectingSince > 12000) {
                dismissTransition();
                if (pageHint != null) pageHint.setText("Bilgisayara ulaşılamadı. Aynı ağda olduğunuzu ve TV yayınının açık olduğunu kontrol et.");
            }
        }
        // The subscription suffix is written on every poll. Because updateStatus runs only when
        // the text changes, the suffix stays until the next change overwrites the label.
        if (subscriptionLabel != null) {
            String subscription = status.getString("subscription", "");
            if (!subscription.isEmpty()) {
                subscriptionLabel.setText(subscription);
                if (connectionState != null && text.startsWith("Bağlandı"))
                    connectionState.setText("●  Bağlı  ·  " + subscription);
            }
        }
        handler.postDelayed(this, 700); } };

    /** Servisi PC dinleme modunda başlatır. */
    private void openDoor() {
        startForegroundService(new Intent(this, SubtitleService.class).putExtra("pc_listen", true));
    }
    /**
     * Key codes 183 to 186 inclusive are consumed on both down and up and never reach the focused
     * view. ColorKeys.apply runs only on ACTION_DOWN. All other keys follow normal dispatch.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        if (code < KeyEvent.KEYCODE_PROG_RED || code > KeyEvent.KEYCODE_PROG_BLUE) return super.dispatchKeyEvent(event);
        // TV kumandasının renk tuşları altyazı ayarlarını doğrudan değiştirir.
        if (event.getAction() == KeyEvent.ACTION_DOWN) ColorKeys.apply(this, code);
        return true;
    }
}
