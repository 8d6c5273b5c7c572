/*
 * Sends one form Request to a local JDK HttpServer that fails the first attempt with HTTP 500 and
 * echoes the body afterwards. The test checks that DefaultRetryPolicy retries once and that the
 * form is URL-encoded. Delivery is awaited through SdkTestSupport.await, which idles the main
 * looper.
 */
package com.q1.sdk.internal.http;

import static com.q1.sdk.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {
    private final AtomicInteger attempts = new AtomicInteger();
    private final List<String> delivered = new CopyOnWriteArrayList<>();
    private HttpServer http;

    /** A server that answers HTTP 500 to the first attempt, then echoes the form it got. */
    private String serve() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            int status = attempts.incrementAndGet() == 1 ? 500 : 200;
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/echo";
    }

    @After
    public void tearDown() {
        http.stop(0);
    }

    private void send(String url) {
        new Request<String>(url, Map.of("name", "a b&c"), new DefaultRetryPolicy()) {
            @Override
            protected String parse(String body) {
                return body;
            }

            @Override
            protected void deliverResponse(String response) {
                delivered.add(response);
            }

            @Override
            protected void deliverError(RequestError error) {
                delivered.add("error " + error.getStatus());
            }
        }.send();
    }

    @Test
    public void failedAttemptIsRetriedOnceAndTheFormArrivesEncoded() throws Exception {
        send(serve());
        await(() -> !delivered.isEmpty());
        // "a b&c" is form-encoded with the space as + and the & as %26; the echo returns the
        // second attempt's body unchanged.
        assertEquals(List.of("name=a+b%26c"), delivered);
        // One 500 and one retried 200; a third attempt would show here as 3.
        assertEquals(2, attempts.get());
    }
}
