package com.garlerio.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Yerel ağda Duplay sunucusunu arar. Etkinliğin alanlarına ve bağlantı
 * yöntemine yansıma ile erişir.
 * Kayıtlı adres yanıt vermezse özel alt ağlar (ör. 192.168.1.0/24) taranır.
 */
public final class LanFind {

    /**
     * Set while a search runs, so overlapping prepare calls return false instead of starting
     * another search; it is cleared on the UI thread when the result is handled.
     */
    private static volatile boolean searching;
    /**
     * One-shot pass set just before invokeConnect: the next prepare call returns true and clears
     * it, and invokeConnect clears it again if the reflective call fails.
     */
    private static volatile boolean confirmed;

    private LanFind() {}

    /**
     * Bağlantı başlatılmadan önce çağrılır.
     *
     * Önceki arama bağlantıyı başlattıysa bir kez true döner. Aksi hâlde arka
     * planda arama başlatır ve false döner:
     * - tarama sunucuyu bulursa alanlar doldurulur ve bağlantı başlatılır;
     * - bulamazsa alanlardaki değerler geçerliyse onlarla bağlantı başlatılır,
     *   değilse 4 sn sonra yeniden aranır.
     */
    public static boolean prepare(final Activity a) {
        if (confirmed) {
            confirmed = false; // doğrulanmış çağrı bir kez geçer
            return true;
        }
        if (searching) {
            return false;
        }
        searching = true;
        hint(a, "Bilgisayar aranıyor…");

        final String host = text(a, "hostField");
        final String port = text(a, "portField");
        final String token = text(a, "tokenField");
        // typed records whether the fields were usable at this moment; a retry rereads them
        // through a new prepare call.
        final boolean typed = valid(host, port, token);

        // Son kaydedilen adres taramadan önce denenir.
        final String saved = a.getSharedPreferences("tv_form", Activity.MODE_PRIVATE)
                .getString("host", "");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // find can block for many seconds, the subnet scan alone up to 12 s, so it runs
                // off the UI thread.
                final Found found = find(saved, a);
                // Alanlara yalnız ana iş parçacığında dokunulur.
                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before the finishing check, so a closed screen cannot leave
                        // later prepare calls stuck returning false.
                        searching = false;

                        // Arama sürerken ekran kapanmış olabilir.
                        if (a.isFinishing()) {
                            return;
                        }

                        if (found == null) {
                            if (typed) {
                                // Tarama bulamadı ama alanlardaki değerler geçerli: onlarla dene.
                                confirmed = true;
                                invokeConnect(a);
                                return;
                            }

                            // Geçerli değer yok: bir süre sonra yeniden ara.
                            hint(a, "Bilgisayar aranıyor…");
                            a.getWindow().getDecorView().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!a.isFinishing()) {
                                        prepare(a); // alan o arada dolmuş olabilir
                                    }
                                }
                            }, 4000);
                            return;
                        }

                        set(a, "hostField", found.host);
                        set(a, "portField", found.port);
                        set(a, "tokenField", found.token);
                        // set also stores the found host in the tv_form preferences, so the next
                        // prepare probes it first.
                        confirmed = true;
                        invokeConnect(a);
                    }
                });
            }
        }, "DuplayFind").start();
        return false;
    }

    /**
     * Calls the no-argument startConnection declared on the Activity's own class;
     * getDeclaredMethod does not search superclasses. Any exception, including one thrown inside
     * startConnection, withdraws the pass and shows a failure hint.
     */
    private static void invokeConnect(Activity a) {
        try {
            Method m = a.getClass().getDeclaredMethod("startConnection");
            m.setAccessible(true);
            m.invoke(a);
        } catch (Exception e) {
            confirmed = false;
            hint(a, "Bağlantı başlatılamadı.");
        }
    }

    /**
     * Result of a successful probe: the probed address, plus the port and token taken from the
     * server's reply.
     */
    static final class Found {
        final String host;
        final String port;
        final String token;

        Found(String host, String port, String token) {
            this.host = host;
            this.port = port;
            this.token = token;
        }
    }

    /**
     * Returns the first server found, or null. The two set candidates try ports 8765 and 8766;
     * scanned hosts try only 8765, with a 700 ms timeout.
     */
    static Found find(String savedIp, Context ctx) {
        Found f = probe(savedIp);
        if (f != null) {
            return f;
        }
        // Ana makine (emülatörden 10.0.2.2): the manifest's "host_machine" setting.
        f = probe(setting(ctx, "host_machine"));
        if (f != null) {
            return f;
        }

        List<String> prefixes = new ArrayList<String>();
        List<String> directAddrs = new ArrayList<String>();
        collect(ctx, prefixes, directAddrs);
        // Without a private address of its own, the manifest's "lan_prefixes" setting is scanned.
        if (prefixes.isEmpty()) {
            for (String p : setting(ctx, "lan_prefixes").split(",")) {
                prefixes.add(p.trim());
            }
        }

        // Önce .1–.40, sonra .41–.254; cihazın kendi adresleri atlanır.
        final List<String> hosts = new ArrayList<String>();
        addHosts(hosts, prefixes, directAddrs, 1, 40);
        addHosts(hosts, prefixes, directAddrs, 41, 254);

        // compareAndSet keeps only the first success; tasks that start after a win return without
        // probing.
        final AtomicReference<Found> winner = new AtomicReference<Found>();
        // If every attempt waits out its 700 ms connect timeout, 24 threads need about 11 rounds,
        // roughly 7.5 s, for one 254-host prefix. The three fallback prefixes would need about 22
        // s, so the 12 s deadline can cut the scan short.
        ExecutorService pool = Executors.newFixedThreadPool(24);
        for (int i = 0; i < hosts.size(); i++) {
            final String host = hosts.get(i);
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    if (winner.get() != null) {
                        return;
                    }
                    Found fr = LanFind.probePort(host, 8765, 700);
                    if (fr != null) {
                        winner.compareAndSet(null, fr);
                    }
                }
            });
        }
        long deadline = System.currentTimeMillis() + 12000;
        while (winner.get() == null && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                break;
            }
        }
        // shutdownNow drops queued probes and interrupts running ones; the current winner is
        // returned without waiting for them.
        pool.shutdownNow();
        return winner.get();
    }

    /**
     * Gathers the device's IPv4 addresses from link properties, Wi-Fi connection info and network
     * interfaces. Each source has its own catch, so a failure skips only that source, and remember
     * drops duplicates.
     */
    private static void collect(Context ctx, List<String> prefixes,
            List<String> directAddrs) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                Network[] networks = cm.getAllNetworks();
                for (int i = 0; networks != null && i < networks.length; i++) {
                    LinkProperties lp = cm.getLinkProperties(networks[i]);
                    if (lp == null) {
                        continue;
                    }
                    for (LinkAddress la : lp.getLinkAddresses()) {
                        remember(la.getAddress(), prefixes, directAddrs);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        try {
            WifiManager wm = (WifiManager) ctx.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wm != null && wm.getConnectionInfo() != null) {
                int ip = wm.getConnectionInfo().getIpAddress();
                if (ip != 0) {
                    InetAddress a = InetAddress.getByName(
                            (ip & 0xff) + "." + (ip >> 8 & 0xff) + "."
                                    + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff));
                    remember(a, prefixes, directAddrs);
                }
            }
        } catch (Exception ignored) {
        }
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en != null && en.hasMoreElements()) {
                NetworkInterface ni = en.nextElement();
                for (Enumeration<InetAddress> it = ni.getInetAddresses(); it.hasMoreElements();) {
                    remember(it.nextElement(), prefixes, directAddrs);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /** A manifest meta-data value, or "" when it can't be read. */
    private static String setting(Context ctx, String name) {
        try {
            return ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString(name, "");
        } catch (Exception e) {
            return "";
        }
    }

    private static void remember(InetAddress a, List<String> prefixes,
            List<String> directAddrs) {
        if (!(a instanceof Inet4Address) || a.isLoopbackAddress()) {
            return;
        }
        String ip = a.getHostAddress();
        String prefix = prefix(ip);
        if (prefix.length() == 0 || "10.0.2".equals(prefix)) {
            return;
        }
        // directAddrs lets addHosts skip the device's own addresses.
        if (!directAddrs.contains(ip)) {
            directAddrs.add(ip);
        }
        if (!prefixes.contains(prefix)) {
            prefixes.add(prefix);
        }
    }

    /**
     * Appends prefix.i for i from from to to inclusive, prefix by prefix, skipping device
     * addresses and hosts already queued.
     */
    private static void addHosts(List<String> hosts, List<String> prefixes,
            List<String> directAddrs, int from, int to) {
        for (int p = 0; p < prefixes.size(); p++) {
            for (int i = from; i <= to; i++) {
                String h = prefixes.get(p) + "." + i;
                if (!directAddrs.contains(h) && !hosts.contains(h)) {
                    hosts.add(h);
                }
            }
        }
    }

    private static Found probe(String host) {
        // Each attempt allows 800 ms to connect and 800 ms to read, so a host that never answers
        // costs at least 1.6 s across both ports.
        Found f = probePort(host, 8765, 800);
        if (f != null) {
            return f;
        }
        return probePort(host, 8766, 800);
    }

    private static Found probePort(String host, int port, int ms) {
        // A host that is null, empty, or contains a space or slash is rejected without a request,
        // since such text would not form the intended URL.
        if (host == null || host.length() == 0 || host.indexOf(' ') >= 0 || host.indexOf('/') >= 0) {
            return null;
        }
        HttpURLConnection c = null;
        try {
            URL u = new URL("http://" + host + ":" + port + "/duplay.json");
            c = (HttpURLConnection) u.openConnection();
            c.setConnectTimeout(ms);
            c.setReadTimeout(ms);
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod("GET");
            if (c.getResponseCode() != 200) {
                return null;
            }
            InputStream in = c.getInputStream();
            // Only the first 512 bytes are read; a longer body is cut off, fails to parse, and
            // ends in the catch as null.
            byte[] buf = new byte[512];
            int n = 0;
            while (n < buf.length) {
                int r = in.read(buf, n, buf.length - n);
                if (r <= 0) {
                    break;
                }
                n += r;
            }
            in.close();
            JSONObject j = new JSONObject(new String(buf, 0, n, "UTF-8"));
            String token = j.optString("token", "");
            int p = j.optInt("port", 0);
            // A reply counts only with the expected name, a token of exactly eight lowercase hex
            // digits and a port of 1–65535; Found takes this port, not the probed one.
            if (!"Duplay".equals(j.optString("name", "")) || !token.matches("[0-9a-f]{8}")
                    || p < 1 || p > 65535) {
                return null;
            }
            return new Found(host, Integer.toString(p), token);
        } catch (Exception ignored) {
            return null;
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    private static String prefix(String ip) {
        if (ip == null) {
            return "";
        }
        String[] p = ip.split("\\.");
        if (p.length != 4) {
            return "";
        }
        try {
            int a = Integer.parseInt(p[0]);
            int b = Integer.parseInt(p[1]);
            boolean ok = a == 10 || (a == 192 && b == 168)
                    || (a == 172 && b >= 16 && b <= 31);
            if (!ok) {
                return "";
            }
        } catch (NumberFormatException e) {
            return "";
        }
        return p[0] + "." + p[1] + "." + p[2];
    }

    /**
     * Requires a non-empty host, a token of exactly eight hex digits in either case, and a port
     * that is an integer from 1 to 65535; an empty or non-numeric port throws and counts as
     * invalid.
     */
    private static boolean valid(String host, String port, String token) {
        if (host == null || host.length() == 0 || token == null || !token.matches("[0-9a-fA-F]{8}")) {
            return false;
        }
        try {
            int p = Integer.parseInt(port);
            return p >= 1 && p <= 65535;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the trimmed text of the named EditText field declared on the Activity's class. A
     * missing field, another type or any reflection error gives an empty string, never null.
     */
    private static String text(Activity a, String fieldName) {
        try {
            Field f = a.getClass().getDeclaredField(fieldName);
            f.setAccessible(true);
            Object w = f.get(a);
            if (w instanceof EditText) {
                return ((EditText) w).getText().toString().trim();
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    private static void set(Activity a, String fieldName, String value) {
        // Alanla birlikte kayıtlı form değeri de güncellenir.
        String key = "hostField".equals(fieldName) ? "host"
                : "portField".equals(fieldName) ? "port"
                        : "tokenField".equals(fieldName) ? "pin" : "";
        // tokenField is stored under pin. An unknown field name skips the preference write, which
        // otherwise happens even if the field is missing.
        if (key.length() > 0) {
            a.getSharedPreferences("tv_form", Activity.MODE_PRIVATE)
                    .edit().putString(key, value).apply();
        }
        try {
            Field f = a.getClass().getDeclaredField(fieldName);
            f.setAccessible(true);
            Object w = f.get(a);
            if (w instanceof EditText) {
                ((EditText) w).setText(value);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes a status message to the Activity's pageHint TextView if it declares one; otherwise it
     * does nothing.
     */
    private static void hint(Activity a, String text) {
        try {
            Field f = a.getClass().getDeclaredField("pageHint");
            f.setAccessible(true);
            Object w = f.get(a);
            if (w instanceof TextView) {
                ((TextView) w).setText(text);
            }
        } catch (Exception ignored) {
        }
    }
}
