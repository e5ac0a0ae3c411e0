/*
 * Runs one background thread that accepts TCP connections on a fixed port, one at a time, reads a
 * minimal HTTP request from each and answers with a small JSON reply. start() creates the daemon
 * thread; run() binds the socket, publishes it in the shared static open field and loops while
 * open still refers to it. stop() clears open and closes the socket, which makes the blocked
 * accept() throw and ends the loop. handle() sends GET /duplay.json to a fixed discovery reply and
 * POST /subtitle to show(), which posts to the main thread and calls the service's present and
 * status methods by reflection.
 */
package com.garlerio.viewer;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

// PcDoor, PC'den JSON altyazı almak için 8770 portunda küçük bir HTTP kapısı açar.
public final class PcDoor implements Runnable {
    private static final int PORT = 8770;
    /**
     * Shared by the worker and stop(); volatile so the accept loop sees stop() setting it to null.
     */
    private static volatile ServerSocket open;
    private static volatile Thread worker;

    private final SubtitleService service;

    private PcDoor(SubtitleService service) {
        this.service = service;
    }

    public static void start(SubtitleService service) {
        Thread t = worker;
        // A second start() while the worker is alive returns at once and keeps the first worker's
        // service.
        if (t != null && t.isAlive()) return;
        t = new Thread(new PcDoor(service), "duplay-pc");
        t.setDaemon(true);
        worker = t;
        t.start();
    }

    public static void stop() {
        ServerSocket s = open;
        open = null;
        if (s != null) try { s.close(); } catch (Exception ignored) {}
    }

    @Override
    public void run() {
        ServerSocket server = null;
        try {
            server = new ServerSocket();
            // Reuse is set before bind so a restart can take the port while old connections still
            // linger.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(PORT));
            open = server;
            // The loop exits once stop() has nulled open; a closed socket makes accept() throw,
            // caught below.
            while (open == server) {
                Socket socket = server.accept();
                try {
                    // The 1.5 s read timeout keeps a stalled client from holding the
                    // single-threaded loop; its exception is swallowed and the socket closed.
                    socket.setSoTimeout(1500);
                    handle(service, socket);
                } catch (Exception ignored) {
                } finally {
                    try { socket.close(); } catch (Exception ignored) {}
                }
            }
        } catch (Exception ignored) {
        } finally {
            // Open is cleared only if it still names this socket, so a value stop() already
            // changed is left alone.
            if (server != null && open == server) open = null;
            if (server != null) try { server.close(); } catch (Exception ignored) {}
        }
    }

    private static void handle(SubtitleService service, Socket socket) throws Exception {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream headBuffer = new ByteArrayOutputStream();
        int prev = 0;
        int read;
        int total = 0;
        // The header is read one byte at a time, up to 8192 bytes, so no body bytes are taken
        // here; the blank-line search runs only after each CRLF.
        while (total < 8192 && (read = in.read()) >= 0) {
            headBuffer.write(read);
            total++;
            if (prev == '\r' && read == '\n' && headBuffer.toString("ISO-8859-1").contains("\r\n\r\n")) break;
            prev = read;
        }

        String headText = headBuffer.toString("ISO-8859-1");
        int split = headText.indexOf("\r\n\r\n");
        // If the cap or end of stream comes before a blank line, the connection closes with no
        // reply.
        if (split < 0) return;
        String[] firstLine = headText.substring(0, headText.indexOf("\r\n")).split(" ");
        if (firstLine.length < 2) return;
        String method = firstLine[0];
        String path = firstLine[1];
        int query = path.indexOf('?');
        if (query >= 0) path = path.substring(0, query);

        // The body is capped at 16384 bytes, so "Content-Length: 20000" reads only 16384; a
        // missing header reads nothing.
        int length = Math.min(contentLength(headText), 16384);
        byte[] body = new byte[length];
        int bodyRead = 0;
        // The read may return fewer bytes than asked, hence the loop; an early end of stream
        // parses whatever arrived.
        while (bodyRead < length) {
            read = in.read(body, bodyRead, length - bodyRead);
            if (read < 0) break;
            bodyRead += read;
        }

        String reply;
        if ("GET".equals(method) && "/duplay.json".equals(path)) {
            reply = "{\"name\":\"Duplay\",\"port\":" + PORT + "}";
        } else if ("POST".equals(method) && "/subtitle".equals(path)) {
            String text;
            try {
                // A missing "text" key gives an empty string, which show() treats as a clear; a
                // body that is not JSON gets 400.
                text = new JSONObject(new String(body, 0, bodyRead, StandardCharsets.UTF_8)).optString("text", "");
            } catch (Exception e) {
                write(socket, 400, "{\"ok\":false}");
                return;
            }
            show(service, text);
            reply = "{\"ok\":true}";
        } else {
            write(socket, 404, "{}");
            return;
        }
        write(socket, 200, reply);
    }

    private static int contentLength(String headText) {
        String[] lines = headText.split("\r\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // The header name is matched case-insensitively, and the line must be longer than the
            // name, so "content-length: 42" gives 42 and a non-numeric value gives 0.
            if (line.length() > 15 && line.substring(0, 15).equalsIgnoreCase("Content-Length:")) {
                try { return Integer.parseInt(line.substring("Content-Length:".length()).trim()); }
                catch (NumberFormatException ignored) { return 0; }
            }
        }
        return 0;
    }

    private static void show(SubtitleService service, String text) {
        // Blank or whitespace-only text gets ttl 0 and the not-connected status; any other text
        // gets 11000 and the connected status.
        final int ttl = text == null || text.trim().isEmpty() ? 0 : 11000;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Both methods are looked up on every call, and any reflection failure is
                    // dropped without a reply change.
                    Method present = SubtitleService.class.getDeclaredMethod("present", String.class, int.class);
                    present.setAccessible(true);
                    present.invoke(service, text == null ? "" : text, ttl);

                    Method status = SubtitleService.class.getDeclaredMethod("status", String.class);
                    status.setAccessible(true);
                    status.invoke(service, ttl == 0 ? "Bilgisayar buraya bağlanacak" : "Bilgisayar bağlandı");
                } catch (Exception ignored) {}
            }
        });
    }

    private static void write(Socket socket, int code, String json) throws Exception {
        byte[] jsonBytes = json.getBytes(StandardCharsets.UTF_8);
        // Only 200, 400 and 404 are passed in, so any other code would be labelled Not Found.
        String status = (code == 200 ? "OK" : code == 400 ? "Bad Request" : "Not Found");
        String head = "HTTP/1.1 " + code + " " + status + "\r\n"
                + "Content-Type: application/json\r\n"
                + "Content-Length: " + jsonBytes.length + "\r\n"
                + "Connection: close\r\n\r\n";
        OutputStream out = socket.getOutputStream();
        // The JSON is sent as UTF-8 bytes, and Content-Length counts those bytes, not characters.
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(jsonBytes);
        out.flush();
    }
}
