/*
 * Tests APIConnection's callbacks against a loopback JDK HTTP server that is started before each
 * test and stopped after it. Each case goes through run, which records callback names in events,
 * keeps the last parsed answer in json, and then idles the main looper until "finished" is
 * recorded. The assertions show that any HTTP status, including 404 and 500, reaches onDataArrival
 * with its code, while only a failed connection reaches onError, with code 0.
 */
package com.pelmevex.iwish;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class APIConnectionTest {

    private HttpServer server;
    private String url;
    /**
     * Callback names in arrival order, such as "start", "data 200", "finished"; cleared by hand
     * when one test runs twice.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Set from each onDataArrival; the 500 case shows the answer is null when the response has no
     * body.
     */
    private JSONObject json;

    /** Idles the main looper, where AsyncTask delivers its result, until done or about five seconds. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 10 ms give the five seconds; a condition that never holds just ends the
        // loop without failing, leaving the assertions to report it.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Answers the request's method and JSON body, with 404 under /missing, 201 under /created and
     * 200 elsewhere; /broken answers 500 with no body.
     */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which url then reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The body is spliced in unparsed, so it must already be JSON; an empty body, as for
            // GET, becomes null.
            byte[] answer = ("{\"method\": \"" + exchange.getRequestMethod() + "\", \"body\": "
                    + (body.isEmpty() ? "null" : body) + "}").getBytes(StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/broken")) {
                // A length of -1 sends no body at all.
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : path.equals("/created") ? 201 : 200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        // Ends in a slash so tests append paths such as "wishes".
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void run(APIConnection.APIConnectionType mode, String address, String data) throws InterruptedException {
        new APIConnection(new APIConnection.APIConnectionInterface() {
            public void onStartLoading(APIConnection task) { events.add("start"); }
            public void onFinishedLoading(APIConnection task) { events.add("finished"); }
            public void onCancelled(APIConnection task) { events.add("cancelled"); }
            public void onDataArrival(APIConnection task, JSONObject response, int responseCode) {
                events.add("data " + responseCode);
                json = response;
            }
            public void onError(APIConnection task, JSONObject response, int responseCode) { events.add("error " + responseCode); }
        }, mode, address, data).execute();
        // Waiting on "finished" rather than on data or error works for every outcome, since each
        // test expects it last.
        idleUntil(() -> events.contains("finished"));
    }

    @Test
    public void getDeliversTheParsedAnswer() throws Exception {
        run(APIConnection.APIConnectionType.GET, url + "wishes", null);
        assertEquals(Arrays.asList("start", "data 200", "finished"), events);
        assertEquals("GET", json.getString("method"));
    }

    @Test
    public void postSendsItsBody() throws Exception {
        run(APIConnection.APIConnectionType.POST, url + "wishes", "{\"name\": \"bike\"}");
        assertEquals(Arrays.asList("start", "data 200", "finished"), events);
        assertEquals("POST", json.getString("method"));
        assertEquals("bike", json.getJSONObject("body").getString("name"));
    }

    @Test
    public void errorStatusArrivesWithItsCodeAndBody() throws Exception {
        run(APIConnection.APIConnectionType.GET, url + "missing", null);
        // 404 still counts as data, not error, and its body is parsed.
        assertEquals(Arrays.asList("start", "data 404", "finished"), events);
        assertEquals("GET", json.getString("method"));
    }

    @Test
    public void otherStatusesArriveWithTheirCode() throws Exception {
        run(APIConnection.APIConnectionType.POST, url + "created", "{\"name\": \"bike\"}");
        assertEquals(Arrays.asList("start", "data 201", "finished"), events);
        assertEquals("bike", json.getJSONObject("body").getString("name"));

        events.clear();
        json = null;
        run(APIConnection.APIConnectionType.GET, url + "broken", null);
        // A 500 with no body still arrives as data, with a null answer.
        assertEquals(Arrays.asList("start", "data 500", "finished"), events);
        assertNull(json);
    }

    @Test
    public void unreachableServerIsAnErrorWithCodeZero() throws Exception {
        int port;
        // The socket closes on leaving the block, so nothing listens on this port and the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        run(APIConnection.APIConnectionType.GET, "http://127.0.0.1:" + port + "/wishes", null);
        assertEquals(Arrays.asList("start", "error 0", "finished"), events);
    }
}
