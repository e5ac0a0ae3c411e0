/*
 * Looks for a newer version of the app. The update information is JSON {"version":…,"url":…} at
 * the address in the manifest's "update_url" meta-data, and the installed version is the
 * package's versionName; versions compare by their numeric parts. Press is the footer tile's
 * action and reports in a dialog; onResume checks quietly once per process. Either remembers a
 * newer version in the "tv_update" preferences, and attach then puts a notice tile on home.
 */
package com.garlerio.viewer;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class UpdateCheck {
    private static boolean checked;

    private UpdateCheck() {}

    /** The "Güncellemeleri kontrol et" tile: checks now and says what it found. */
    static final class Press implements Runnable {
        private final Activity activity;

        Press(Activity a) {
            activity = a;
        }

        @Override
        public void run() {
            check(activity, true);
        }
    }

    /** At most once per process, a quiet check that only remembers its result. */
    static void onResume(Activity a) {
        if (checked) return;
        checked = true;
        check(a, false);
    }

    /** While a newer version is remembered, adds a tile that opens it to the home column. */
    static void attach(Activity a, LinearLayout content) {
        SharedPreferences p = a.getSharedPreferences("tv_update", Activity.MODE_PRIVATE);
        String version = p.getString("version", "");
        String url = p.getString("url", "");
        if (!newer(version, installed(a))) return;
        BrandViews.Tile tile = new BrandViews.Tile(a, "Yeni sürüm: " + version, null, false, () -> open(a, url));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, BrandViews.dp(a, 60));
        lp.bottomMargin = BrandViews.dp(a, 20);
        content.addView(tile, lp);
    }

    /** Fetches off the main thread, then remembers and, when report is set, shows the result. */
    private static void check(Activity a, boolean report) {
        new Thread(() -> {
            JSONObject info = fetch(a);
            a.runOnUiThread(() -> {
                String installed = installed(a);
                String version = info == null ? "" : info.optString("version");
                String url = info == null ? "" : info.optString("url");
                SharedPreferences.Editor p = a.getSharedPreferences("tv_update", Activity.MODE_PRIVATE).edit();
                if (newer(version, installed)) p.putString("version", version).putString("url", url).apply();
                else if (info != null) p.clear().apply();
                if (!report || a.isFinishing()) return;
                AlertDialog.Builder dialog = new AlertDialog.Builder(a);
                if (info == null) {
                    dialog.setTitle("Güncelleme denetlenemedi")
                            .setMessage("Bağlantını kontrol edip yeniden dene.")
                            .setPositiveButton("Tamam", null);
                } else if (newer(version, installed)) {
                    dialog.setTitle("Yeni sürüm: " + version).setMessage("Yüklü sürüm: " + installed)
                            .setPositiveButton("İndir", (d, w) -> open(a, url))
                            .setNegativeButton("Sonra", null);
                } else {
                    dialog.setTitle("Uygulama güncel").setMessage("Yüklü sürüm: " + installed)
                            .setPositiveButton("Tamam", null);
                }
                dialog.show();
            });
        }, "DuplayUpdate").start();
    }

    /** The update information, or null when there is no answer or it is not the expected JSON. */
    private static JSONObject fetch(Activity a) {
        HttpURLConnection c = null;
        try {
            String address = a.getPackageManager().getApplicationInfo(a.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("update_url");
            c = (HttpURLConnection) new URL(address).openConnection();
            c.setConnectTimeout(3000);
            c.setReadTimeout(3000);
            if (c.getResponseCode() != 200) return null;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                in.transferTo(body);
            }
            JSONObject info = new JSONObject(body.toString(StandardCharsets.UTF_8.name()));
            return info.optString("version").isEmpty() ? null : info;
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static String installed(Activity a) {
        try {
            return a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** True when version a is above b, part by part: 2.0.23 is above 2.0.22, and 2.1 above 2.0.9. */
    static boolean newer(String a, String b) {
        String[] x = a.split("\\D+");
        String[] y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) return p > q;
        }
        return false;
    }

    private static void open(Activity a, String url) {
        try {
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (RuntimeException ignored) {
        }
    }
}
