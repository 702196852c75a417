/*
 * Runs HttpRequestManager against the JDK's HttpServer on a random loopback port. /echo returns
 * the request Content-Type and decoded form body joined by "|". /rows returns a JSON table, or a
 * JSON error when the form holds fail=1. /missing returns 404, and /slow holds its answer until
 * released. Manager events go to the events queue as "EVENT:data" or "error:message", so a test
 * can assert exactly which outcomes fire events.
 */
package com.lanmeza.framework.utils.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanmeza.framework.utils.data.Dataset;
import com.lanmeza.javafrp.FastFrpListener;
import com.lanmeza.javafrp.LogType;
import com.lanmeza.utils.datastructure.Dictionary;
import com.lanmeza.utils.datastructure.Json;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpRequestManagerTest {

    private HttpServer server;
    private String base;
    private HttpRequestManager manager;
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * slowArrived tells the abort test that /slow is being handled; slowRelease lets that handler
     * answer.
     */
    private final CountDownLatch slowArrived = new CountDownLatch(1), slowRelease = new CountDownLatch(1);

    private static void reply(HttpExchange ex, int code, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
        // The declared length is the UTF-8 byte count, not the character count; "ä" takes two
        // bytes.
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // HttpServer's default executor runs exchanges on a single thread; a cached pool keeps a
        // blocked /slow from stalling the other endpoints.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/echo", ex -> {
            // Decoding the whole body turns any percent or plus encoding back into text, so the
            // test can compare against "a=ä b".
            String form = URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8");
            reply(ex, 200, ex.getRequestHeaders().getFirst("Content-Type") + "|" + form);
        });
        server.createContext("/rows", ex -> {
            String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The check runs on the raw, undecoded body.
            reply(ex, 200, form.contains("fail=1") ? "{\"error\":\"bad\"}"
                : "{\"data\":{\"rows\":[[1],[2]],\"fields\":[\"id\"]}}");
        });
        server.createContext("/missing", ex -> reply(ex, 404, "no"));
        server.createContext("/slow", ex -> {
            slowArrived.countDown();
            try {
                slowRelease.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) { }
            reply(ex, 200, "late");
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        manager = new HttpRequestManager(3000, new FastFrpListener<HttpRequestManager, HttpRequestManager.Events>() {
            public void error(HttpRequestManager frp, String message, Throwable t) { events.add("error:" + message); }
            public void log(HttpRequestManager frp, LogType type, String message) { }
            public void on(HttpRequestManager frp, HttpRequestManager.Events value, Object data) { events.add(value + ":" + data); }
        });
    }

    @After
    public void tearDown() {
        // /slow is released before stopping, so no handler stays blocked waiting up to five
        // seconds.
        slowRelease.countDown();
        manager.close();
        server.stop(0);
    }

    private static Dictionary<String, Object> params(String key, Object value) {
        return new Dictionary<>(key, value);
    }

    /**
     * Successes and failures share one queue; failures carry the "failure:" prefix so a test can
     * tell them apart.
     */
    private static <T> IResponseHandler<T> into(BlockingQueue<Object> q) {
        return new IResponseHandler<T>() {
            public void onSuccess(T response) { q.add(response); }
            public void onFailure(String reason) { q.add("failure:" + reason); }
        };
    }

    @Test
    public void syncRequestsPostTheFormAndTemplatesMergeParams() throws Exception {
        // The form is posted as UTF-8 url-encoded, and the non-ASCII value survives the round
        // trip.
        assertEquals("application/x-www-form-urlencoded; charset=UTF-8|a=ä b",
            manager.httpRequest(base + "/echo", params("a", "ä b")));
        HttpRequestManagerTemplate template = manager.createTemplate(base + "/echo", params("k", "default").add("x", 1));
        String body = template.httpRequest(params("k", "call"));
        // The call's k replaces the template's "default", while the template's x=1 is still sent.
        assertTrue(body, body.contains("k=call") && body.contains("x=1") && !body.contains("default"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // writeHttpRequest streams the response body into out and returns true once it has been
        // written.
        assertTrue(manager.writeHttpRequest(out, base + "/echo", params("s", "t")));
        assertTrue(out.toString(StandardCharsets.UTF_8).endsWith("|s=t"));
    }

    @Test
    public void failuresFireEventsAndThrow() throws Exception {
        try {
            manager.restfulAPIRequest(base + "/rows", params("fail", 1));
            fail();
        } catch (Exception e) {
            // A JSON "error" key makes restfulAPIRequest throw with that text and fire
            // REQUEST_ERROR with data "bad"; the list check below shows it fired nothing else.
            assertEquals("request returned error: bad", e.getMessage());
        }
        assertEquals("REQUEST_ERROR:bad", events.poll());
        try {
            manager.httpRequest(base + "/missing", null, new Dictionary<>());
            fail();
        } catch (Exception e) {
            assertEquals("Request returned code 404", e.getMessage());
        }
        // A 404 fires three entries in this order, with no data for CONNECTION_FAILED; the earlier
        // REQUEST_ERROR was already polled out.
        assertEquals(List.of("error:Request failed.", "CONNECTION_FAILED:null", "error:Connection failed"), List.copyOf(events));
    }

    @Test
    public void asyncRequestsAnswerThroughTheHandler() throws Exception {
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        manager.httpAsyncRequest(base + "/echo", params("q", 1), into(results));
        assertTrue(((String) results.poll(3, TimeUnit.SECONDS)).endsWith("|q=1"));
        manager.restfulAPIAsyncRequest(base + "/rows", new Dictionary<>(), into(results));
        // The async RESTful call hands the parsed Json to onSuccess.
        assertTrue(results.poll(3, TimeUnit.SECONDS) instanceof Json);
        manager.streamAsyncRequest(base + "/missing", new Dictionary<>(), into(results));
        // An async 404 reaches onFailure with the same text the synchronous call throws.
        assertEquals("failure:Request returned code 404", results.poll(3, TimeUnit.SECONDS));
    }

    @Test
    public void abortedRequestReturnsNullWithoutEvents() throws Exception {
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        // httpRequest blocks until /slow answers, so it runs on its own thread while the test
        // aborts it.
        Thread t = new Thread(() -> {
            try {
                results.add(String.valueOf(manager.httpRequest(base + "/slow", new Dictionary<>())));
            } catch (Exception e) {
                results.add(e);
            }
        });
        t.start();
        // Waiting for slowArrived makes sure the request is in flight when abortAllRequests runs.
        assertTrue(slowArrived.await(3, TimeUnit.SECONDS));
        manager.abortAllRequests();
        // An abort makes httpRequest return null, which String.valueOf turns into "null"; a thrown
        // exception would land in the queue instead and fail this check.
        assertEquals("null", results.poll(3, TimeUnit.SECONDS));
        assertTrue(events.isEmpty());
    }

    @Test
    public void httpDatasetLoadsRowsSyncAndAsync() throws Exception {
        BlockingQueue<String> dsEvents = new LinkedBlockingQueue<>();
        HttpDataset ds = new HttpDataset(manager.createTemplate(base + "/rows"), new FastFrpListener<Dataset, Dataset.Events>() {
            public void error(Dataset frp, String message, Throwable t) { dsEvents.add("error:" + message); }
            public void log(Dataset frp, LogType type, String message) { }
            public void on(Dataset frp, Dataset.Events value, Object data) { dsEvents.add(value.toString()); }
        });
        // submit() loads the two /rows rows; with true in second place the next load adds two
        // more, so index 3 holds id 2.
        ds.submit();
        ds.submit(null, true);
        assertEquals(4, ds.size());
        assertEquals(2, (int) ds.getAsIntegerValueAt("id", 3));
        dsEvents.clear();
        // This failing submit reports through the dataset's error callback after the fact and
        // leaves the four rows untouched.
        ds.submit(params("fail", 1), false, true);
        assertEquals("error:request returned error: bad", dsEvents.poll(3, TimeUnit.SECONDS));
        assertEquals(4, ds.size());
        ds.submit(null, false, true);
        // Events are skipped until REFRESHED; the load with false in second place replaced the
        // rows, leaving 2.
        while (!"REFRESHED".equals(dsEvents.poll(3, TimeUnit.SECONDS))) { }
        assertEquals(2, ds.size());
    }
}
