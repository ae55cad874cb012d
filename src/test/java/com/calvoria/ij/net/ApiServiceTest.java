/*
 * Sends Reporter reports, Logger errors and ApiService device posts to a StatsServer, then reads
 * back what the server received with received(kind, count, timeout). The server is started before
 * each test on the port from the ij.base_url system property. Result collects each request's
 * callback, and its await idles the main looper so callbacks posted there get to run. The last
 * test uses its own HttpServer that echoes each request, to check how HttpRequest builds GET and
 * POST.
 */
package com.calvoria.ij.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.calvoria.ij.util.DeviceInfo;
import com.calvoria.ij.util.Logger;
import com.calvoria.ij.util.Reporter;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;

import statsserver.StatsServer;

/**
 * Reports, logs and device registration end at the replacement statistics server, on the port
 * that the build's "ij.base_url" names.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiServiceTest {
    private StatsServer server;
    private Application app;

    @Before
    public void start() throws Exception {
        // The port must match the base URL the requests go to, or they would not reach this
        // server.
        server = new StatsServer(URI.create(System.getProperty("ij.base_url")).getPort());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stop() {
        // Frees the port for the next test's server.
        server.stop();
    }

    /** Records what a request's callback heard, running the main looper until it is called. */
    static class Result implements ResponseCallback {
        HttpResponse response;
        Throwable error;
        /**
         * Counts callbacks of either kind, so await can tell that exactly one arrived.
         */
        int calls;

        public void onComplete(HttpResponse r) { response = r; calls++; }

        public void onError(Throwable e) { error = e; calls++; }

        /**
         * Polls up to 200 times at 25 ms, about 5 seconds, idling the main looper each round, and
         * then requires exactly one callback.
         */
        Result await() throws InterruptedException {
            for (int i = 0; i < 200 && calls == 0; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(1, calls);
            return this;
        }
    }

    @Test
    public void reportsReachTheServerAsAdInfo() throws Exception {
        // commit writes at once, so the medium code is stored before the reports read it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("AD_MediumCode", "m1").commit();
        Reporter.reportImpression(app, 2, 0, "code-i");
        Reporter.reportWithCode(app, 1, 8, "code-w", "reward");
        List<JSONObject> got = server.received("Total", 2, 5000);
        assertEquals(2, got.size());
        // The two reports may arrive in either order, so the impression is picked out by its
        // TotalType of 1.
        JSONObject impression = got.get(0).getInt("TotalType") == 1 ? got.get(0) : got.get(1);
        JSONObject withCode = got.get(0) == impression ? got.get(1) : got.get(0);
        assertEquals("code-i", impression.getString("PositionCode"));
        assertEquals(2, impression.getInt("AdPlatform"));
        assertEquals("m1", impression.getString("MediumCode"));
        assertEquals(app.getPackageName(), impression.getString("PackageName"));
        assertEquals(2, withCode.getInt("TotalType"));
        assertEquals(8, withCode.getInt("PositionType"));
        // Data arrives as a JSON string inside the report and is parsed again.
        JSONObject data = new JSONObject(withCode.getString("Data"));
        assertEquals("reward", data.getString("Code"));
        assertEquals("m1", data.getString("MediumCode"));
    }

    @Test
    public void reportTypesAreNumberedForTheServer() throws Exception {
        Reporter.reportEvent(app, 4, 2, "c");
        Reporter.reportClick(app, 4, 2, "c");
        Reporter.reportError(app, 4, 2, "c");
        List<JSONObject> got = server.received("Total", 3, 5000);
        int sum = 0;
        // Each TotalType sets its own bit, so the sum is the same in any arrival order: event 0,
        // click 3 and error 4 give 1+8+16=25.
        for (JSONObject o : got) sum += 1 << o.getInt("TotalType");
        assertEquals((1 << 0) + (1 << 3) + (1 << 4), sum);
    }

    @Test
    public void aReportWithoutAContextStillReachesTheServer() throws Exception {
        // With a null context the click is still sent, as TotalType 3, but without a PackageName.
        Reporter.reportClick(null, 2, 0, "code-n");
        List<JSONObject> got = server.received("Total", 1, 5000);
        assertEquals(1, got.size());
        assertEquals("code-n", got.get(0).getString("PositionCode"));
        assertEquals(3, got.get(0).getInt("TotalType"));
        assertFalse(got.get(0).has("PackageName"));
    }

    @Test
    public void errorsAreUploadedAsLogs() throws Exception {
        Logger.error("tag", "broken", new IllegalStateException("why"));
        List<JSONObject> got = server.received("Logs", 1, 5000);
        assertEquals(1, got.size());
        String description = got.get(0).getString("Description");
        // The description starts with the tag, further text and >> before the message, and
        // includes the exception's message.
        assertTrue(description, description.startsWith("tag1.3.2>>broken") && description.contains("why"));
        assertNotNull(got.get(0).getString("LogTime"));
    }

    @Test
    public void registersTheDeviceAndHandsBackTheAnswer() throws Exception {
        JSONObject device = DeviceInfo.buildDeviceJson(app);
        Result result = new Result();
        ApiService.getInstance().postDevice(device.toString(), result);
        // The server answers with the device JSON under Data, and what it stored equals the posted
        // string exactly.
        result.await();
        assertTrue(result.response.isSuccess());
        JSONObject answer = new JSONObject(result.response.getBody());
        assertEquals(device.getString("phone_model"), answer.getJSONObject("Data").getString("phone_model"));
        assertEquals(device.toString(), server.received("Device", 1, 1000).get(0).toString());
    }

    @Test
    public void aRefusedRequestReachesOnError() throws Exception {
        Result bad = new Result();
        // A body that is not JSON is refused and reaches onError. After the server stops, the
        // failed connection reaches onError too.
        ApiService.getInstance().postDevice("not json", bad);
        assertNotNull(bad.await().error);
        server.stop();
        Result down = new Result();
        ApiService.getInstance().postDevice("{}", down);
        assertNotNull(down.await().error);
    }

    @Test
    public void sendsGetWithParamsAndPostWithBody() throws Exception {
        // Port 0 on loopback lets the system pick a free port.
        HttpServer echo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        echo.createContext("/", ex -> {
            byte[] in = ex.getRequestBody().readAllBytes();
            // The echo answers with the method, the request URI with its query, and the request
            // body.
            byte[] out = (ex.getRequestMethod() + " " + ex.getRequestURI() + " " + new String(in, "UTF-8")).getBytes("UTF-8");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        echo.start();
        try {
            String url = "http://127.0.0.1:" + echo.getAddress().getPort() + "/q";
            Result get = new Result();
            Result post = new Result();
            // Both requests exist before either runs: each answer still reaches its own callback.
            HttpRequest getRequest = HttpRequest.create(new HttpRequest.RequestBuilder().url(url).param("a", "1").param("b", "2"), get);
            HttpRequest postRequest = HttpRequest.create(new HttpRequest.RequestBuilder().url(url).method(HttpMethod.POST).body("x=y"), post);
            getRequest.executeAsync();
            postRequest.executeAsync();
            // The params are joined into the query as a=1&b=2, and the GET sends no body. Each
            // body read back ends with \r\n.
            assertEquals("GET /q?a=1&b=2 \r\n", get.await().response.getBody());
            assertEquals("POST /q x=y\r\n", post.await().response.getBody());
            assertEquals(200, post.response.getStatusCode());
        } finally {
            // Stops the echo server with no delay, even when an assertion fails.
            echo.stop(0);
        }
    }
}
