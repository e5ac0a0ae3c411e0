/*
 * Stand-in for the PC program that the TV app connects to (outside code, not part of the app).
 * Run: java stubs/PcProgram.java TOKEN SUBSCRIPTION [PORT]   (PORT defaults to 8765)
 * GET /duplay.json answers {"name":"Duplay","port":PORT,"token":TOKEN}, as the app's LAN search
 * expects. GET /stream?token=TOKEN (403 for any other token) keeps the response open, sends
 * {"type":"hello","subscription":SUBSCRIPTION} and then every line read from standard input, one
 * JSON object a line, to each connected TV. At the end of standard input it closes and exits.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public class PcProgram {
    public static void main(String[] args) throws Exception {
        String token = args[0];
        String subscription = args[1];
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 8765;
        List<BlockingQueue<String>> tvs = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/duplay.json", x -> reply(x, 200,
                "{\"name\":\"Duplay\",\"port\":" + port + ",\"token\":\"" + token + "\"}"));
        server.createContext("/stream", x -> {
            if (!("token=" + token).equals(x.getRequestURI().getRawQuery())) {
                reply(x, 403, "{}");
                return;
            }
            BlockingQueue<String> lines = new LinkedBlockingQueue<>();
            lines.add("{\"type\":\"hello\",\"subscription\":\"" + subscription + "\"}");
            tvs.add(lines);
            System.out.println("TV connected");
            x.sendResponseHeaders(200, 0);
            try (OutputStream out = x.getResponseBody()) {
                while (true) {
                    out.write((lines.take() + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            } catch (Exception gone) {
                tvs.remove(lines);
            }
        });
        server.start();
        System.out.println("listening on " + port);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            for (BlockingQueue<String> tv : tvs) tv.add(line);
        }
        server.stop(0);
        System.exit(0);
    }

    private static void reply(HttpExchange x, int code, String json) throws java.io.IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }
}
