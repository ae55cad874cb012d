/*
 * Replacement for the statistics server behind com.calvoria.ij.net.ApiService, which can't be had
 * here; it is not that server. It accepts POST Device, Total and Logs under /api/, records each
 * JSON body it receives, and answers with what it recorded. Point the library at it with the
 * system property "ij.base_url", e.g. http://127.0.0.1:18090/api/ for port 18090.
 */
package statsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatsServer {
    private static final String[] PATHS = {"Device", "Total", "Logs"};

    private final HttpServer server;
    private final Map<String, List<JSONObject>> received = new HashMap<>();

    /**
     * Listens on the loopback port until stop().
     */
    public StatsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        for (final String path : PATHS) {
            received.put(path, new ArrayList<JSONObject>());
            server.createContext("/api/" + path, exchange -> handle(path, exchange));
        }
        server.start();
    }

    /**
     * The bodies received under one path, in order. Waits up to timeoutMs for at least count.
     */
    public List<JSONObject> received(String path, int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (received.get(path).size() < count && System.currentTimeMillis() < end) {
                received.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return new ArrayList<>(received.get(path));
        }
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * A JSON body is recorded and answered with its number under the path and the body itself;
     * another method or a body that is not a JSON object gets 400.
     */
    private void handle(String path, HttpExchange exchange) throws IOException {
        String answer;
        int status;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new JSONException("POST only");
            }
            JSONObject body = new JSONObject(read(exchange.getRequestBody()));
            synchronized (received) {
                List<JSONObject> list = received.get(path);
                list.add(body);
                received.notifyAll();
                answer = new JSONObject().put("Code", 0).put("Id", list.size()).put("Data", body).toString();
            }
            status = 200;
        } catch (JSONException e) {
            answer = "{\"Code\":400}";
            status = 400;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
