package com.garlerio.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

/** The app as it joins itself: MainActivity, its SubtitleService, and the PC stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private Application app;
    private ActivityController<MainActivity> screen;
    private MainActivity activity;
    private ServiceController<SubtitleService> service;
    private Process pc;
    private HttpServer update;

    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
    }

    @After
    public void end() throws Exception {
        waitFor(() -> !searching());
        if (service != null) service.destroy();
        if (pc != null) { pc.destroy(); pc.waitFor(); }
        if (update != null) update.stop(0);
    }

    // ---------------------------------------------------------------- helpers

    /** A private field's value: owner null for a static one. */
    private static Object field(Class<?> type, String name, Object owner) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean searching() {
        return (Boolean) field(LanFind.class, "searching", null);
    }

    /** The host's part: hands every intent that the app started to its one SubtitleService. */
    private void pump() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(SubtitleService.class, i).create();
            service.withIntent(i).startCommand(0, 1);
        }
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            pump();
            Thread.sleep(20);
        }
    }

    private void startPc(String token, String port) throws Exception {
        pc = new ProcessBuilder("java", "stubs/PcProgram.java", token, "Premium", port).start();
        assertTrue(new java.io.BufferedReader(new java.io.InputStreamReader(pc.getInputStream())).readLine().startsWith("listening"));
    }

    private void send(String line) throws Exception {
        pc.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
        pc.getOutputStream().flush();
    }

    /** The answer's code, or -1 while nothing listens yet (PcDoor binds on its own thread). */
    private static int post(String url, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            return c.getResponseCode();
        } catch (java.io.IOException e) {
            return -1;
        }
    }

    private View tag(String tag) {
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    private String status() {
        return app.getSharedPreferences("tv_status", 0).getString("text", "");
    }

    private SharedPreferences style() {
        return app.getSharedPreferences("tv_style", 0);
    }

    private static List<View> windows() {
        List<View> views = new ArrayList<>();
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames())
            views.add(WindowManagerGlobal.getInstance().getRootView(name));
        return views;
    }

    /** The caption in the overlay windows, or null. */
    private StrokeTextView caption() {
        for (View v : windows()) if (v instanceof StrokeTextView) return (StrokeTextView) v;
        return null;
    }

    private boolean captionShows(String text) {
        StrokeTextView c = caption();
        return c != null && c.getVisibility() == View.VISIBLE && c.getText().toString().equals(text);
    }

    private static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    /** Submits the form once LanFind's start-up search is over, as a user would after its hint. */
    private void fillForm(String host, String port, String pin) throws InterruptedException {
        waitFor(() -> !searching());
        tag("settings").performClick();
        tag("edit_connection").performClick();
        ((EditText) tag("host")).setText(host);
        ((EditText) tag("port")).setText(port);
        ((EditText) tag("pin")).setText(pin);
        tag("submit").performClick();
        // The start-up search retries after 4 s and then connects once more with the form's values.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> !searching());
    }

    private String hint() {
        return ((TextView) field(MainActivity.class, "pageHint", activity)).getText().toString();
    }

    private void key(int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    // ---------------------------------------------------------------- connection (SubtitleService)

    /** The PC stand-in on 8765, the form filled with its address and PIN, and one caption sent. */
    private void connectAndSendMerhaba() throws Exception {
        startPc("abcd1234", "8765");
        fillForm("127.0.0.1", "8765", "abcd1234");
        waitFor(() -> status().startsWith("Bağlandı"));
        send("{\"type\":\"subtitle\",\"text\":\"Merhaba\",\"ttl\":0}");
    }

    @Test
    public void connectsWithTheFormAndShowsWhatThePcSends() throws Exception {
        connectAndSendMerhaba();
        waitFor(() -> captionShows("Merhaba"));
        waitFor(() -> shows(activity.getWindow().getDecorView(), "Premium"));
        send("{\"type\":\"clear\"}");
        waitFor(() -> caption().getVisibility() == View.GONE);
        send("{\"type\":\"hud\",\"spec\":{\"text\":\"Görev\",\"box\":{\"x\":0.1,\"y\":0.1,\"w\":0.3,\"h\":0.05}}}");
        waitFor(() -> windows().stream().anyMatch(v -> shows(v, "Görev")));
        // A cardBox too small to use and no box leave the HUD nothing to be placed by.
        send("{\"type\":\"hud\",\"spec\":{\"text\":\"Görev\",\"cardBox\":{\"x\":0.1,\"y\":0.1}}}");
        waitFor(() -> windows().stream().noneMatch(v -> shows(v, "Görev")));
    }

    @Test
    public void aWrongPinEndsInPinYanlis() throws Exception {
        startPc("abcd1234", "8799");
        fillForm("127.0.0.1", "8799", "00000000");
        waitFor(() -> status().equals("PIN yanlış"));
        waitFor(() -> hint().contains("PIN yanlış"));
    }

    @Test
    public void lanSearchFillsTheFormFromThePcAndConnects() throws Exception {
        startPc("abcd1234", "8765");
        waitFor(() -> status().startsWith("Bağlandı"));
        SharedPreferences form = app.getSharedPreferences("tv_form", 0);
        assertEquals("127.0.0.1", form.getString("host", ""));
        assertEquals("8765", form.getString("port", ""));
        assertEquals("abcd1234", form.getString("pin", ""));
    }

    @Test
    public void aPostToThePcDoorShowsItsText() throws Exception {
        waitFor(() -> post("http://127.0.0.1:8770/subtitle", "{\"text\":\"Selam\"}") == 200);
        waitFor(() -> captionShows("Selam"));
        waitFor(() -> status().equals("Bilgisayar bağlandı"));
    }

    @Test
    public void theTestTileShowsTheSampleCaptionFor12Seconds() throws Exception {
        tag("settings").performClick();
        tag("test_overlay").performClick();
        assertEquals(DemoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        pump();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(captionShows("Hikâye devam ediyor.\nBu kez senin dilinde."));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals(View.GONE, caption().getVisibility());
    }

    @Test
    public void aColourKeyRestylesTheLiveCaption() throws Exception {
        tag("settings").performClick();
        tag("test_overlay").performClick();
        pump();
        shadowOf(Looper.getMainLooper()).idle();
        float before = caption().getTextSize();
        key(KeyEvent.KEYCODE_PROG_GREEN);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30, style().getInt("size", 0));
        assertEquals(before * 30 / 28, caption().getTextSize(), 0.5f);
    }

    @Test
    public void disconnectRemovesTheOverlaysAndShowsKapali() throws Exception {
        connectAndSendMerhaba();
        send("{\"type\":\"blocks\",\"spec\":{\"layer\":\"menu\",\"items\":[{\"text\":\"Kaydet\",\"box\":{\"x\":0.1,\"y\":0.1,\"w\":0.2,\"h\":0.05}}]}}");
        waitFor(() -> windows().size() >= 3);
        tag("settings").performClick();
        tag("disconnect").performClick();
        assertEquals(SubtitleService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        service = null;
        assertEquals(1, windows().size());
        assertEquals("Kapalı", status());
        assertTrue(shows(activity.getWindow().getDecorView(), "●  Bağlı değil"));
    }

    // ---------------------------------------------------------------- UpdateCheck

    private void offer(String json) throws Exception {
        update = HttpServer.create(new InetSocketAddress(8780), 0);
        update.createContext("/update.json", x -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, body.length);
            try (OutputStream out = x.getResponseBody()) { out.write(body); }
        });
        update.start();
    }

    private String updateDialogTitle() throws Exception {
        tag("update").performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(d).getTitle().toString();
    }

    @Test
    public void aNewerVersionOpensTheDialogAndThenTheHomeNotice() throws Exception {
        offer("{\"version\":\"2.0.23\",\"url\":\"http://127.0.0.1:8780/\"}");
        assertEquals("Yeni sürüm: 2.0.23", updateDialogTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://127.0.0.1:8780/", shadowOf(app).getNextStartedActivity().getDataString());
        tag("settings").performClick();
        tag("back").performClick();
        assertTrue(shows(activity.getWindow().getDecorView(), "Yeni sürüm: 2.0.23"));
    }

    @Test
    public void anEqualVersionIsUpToDate() throws Exception {
        offer("{\"version\":\"2.0.22\",\"url\":\"http://127.0.0.1:8780/\"}");
        assertEquals("Uygulama güncel", updateDialogTitle());
    }

    @Test
    public void noAnswerReportsTheFailure() throws Exception {
        assertEquals("Güncelleme denetlenemedi", updateDialogTitle());
    }

    @Test
    public void versionsCompareByTheirNumericParts() {
        assertTrue(UpdateCheck.newer("2.0.23", "2.0.22"));
        assertTrue(UpdateCheck.newer("2.1", "2.0.9"));
        assertTrue(UpdateCheck.newer("2.0.10", "2.0.9"));
        assertFalse(UpdateCheck.newer("2.0.22", "2.0.22"));
        assertFalse(UpdateCheck.newer("2.0", "2.0.1"));
    }

    // ---------------------------------------------------------------- appearance, form, colour keys, HDMI

    @Test
    public void anAppearanceSettingUpdatesThePreviewAndResetKeepsOtherKeys() throws Exception {
        style().edit().putBoolean("motion", false).apply();
        tag("appearance").performClick();
        View size = tag("setting_size");
        size.requestFocus();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        size.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(26, style().getInt("size", 0));
        TextView preview = (TextView) field(MainActivity.class, "preview", activity);
        assertEquals(BrandViews.dp(activity, 26), preview.getTextSize(), 0.5f);
        tag("setting_color").performClick();
        assertEquals(0xFF9DBFFF, style().getInt("color", 0));
        tag("reset_style").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(style().contains("size"));
        assertFalse(style().contains("color"));
        assertFalse(style().getBoolean("motion", true));
    }

    @Test
    public void theFormChecksShowTheirMessageAndStartNothing() throws Exception {
        assertEquals("Geçerli bir PC adresi yaz.", MainActivity.validationError("", "8765", "abcd1234"));
        assertEquals("Port 1–65535 arasında olmalı.", MainActivity.validationError("pc-1.local", "70000", "abcd1234"));
        assertEquals("PC'de gösterilen 8 karakterli kodu yaz.", MainActivity.validationError("pc-1.local", "8765", "abcd12"));
        assertNull(MainActivity.validationError("192.168.1.20", "00080", "ABCD1234"));
        fillForm("300.1.1.1", "8765", "abcd1234");
        waitFor(() -> hint().equals("IP adresini kontrol et."));
        assertFalse(status().startsWith("Bağlan"));
    }

    @Test
    public void colourKeysInTheAppStepSizeAndOffsetWithinBounds() {
        key(KeyEvent.KEYCODE_PROG_RED);
        assertEquals(26, style().getInt("size", 0));
        key(KeyEvent.KEYCODE_PROG_YELLOW);
        key(KeyEvent.KEYCODE_PROG_YELLOW);
        key(KeyEvent.KEYCODE_PROG_BLUE);
        assertEquals(1, style().getInt("offset_steps", 0));
        style().edit().putInt("size", 56).putInt("offset_steps", -10).commit();
        key(KeyEvent.KEYCODE_PROG_GREEN);
        key(KeyEvent.KEYCODE_PROG_BLUE);
        assertEquals(56, style().getInt("size", 0));
        assertEquals(-10, style().getInt("offset_steps", 0));
    }

    @Test
    public void theColourKeysServiceConsumesColourKeysOnly() {
        ColorKeys keys = Robolectric.buildService(ColorKeys.class).create().get();
        assertTrue(keys.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_GREEN)));
        assertTrue(keys.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PROG_GREEN)));
        assertEquals(30, style().getInt("size", 0));
        assertFalse(keys.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        assertEquals(30, style().getInt("size", 0));
    }

    @Test
    public void thePromptShowsWhileTheServiceIsOffAndHidesWhenOn() {
        tag("settings").performClick();
        assertTrue(shows(activity.getWindow().getDecorView(), "Renkli tuşları her yerde aç"));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.garlerio.console/com.garlerio.viewer.ColorKeys");
        screen.pause().resume();
        assertFalse(shows(activity.getWindow().getDecorView(), "Renkli tuşları her yerde aç"));
    }

    @Test
    public void hdmiWatchSetsArrowNudgeAndArrowsStepTheCaption() {
        shadowOf(app.getPackageManager()).setPackagesForUid(10100, "com.example.hdmiinputplayer");
        shadowOf(app.getPackageManager()).setPackagesForUid(10101, "com.example.tvlauncher");
        HdmiWatch watch = new HdmiWatch(app);
        watch.onUidImportance(10100, 100);
        assertTrue(style().getBoolean("arrow_nudge", false));
        StrokeTextView caption = new StrokeTextView(app);
        caption.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        caption.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(30, style().getInt("size", 0));
        assertEquals(1, style().getInt("offset_steps", 0));
        watch.onUidImportance(10101, 100);
        assertFalse(style().getBoolean("arrow_nudge", true));
    }
}
