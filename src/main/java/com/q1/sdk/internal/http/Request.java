/*
 * Sends a request off the main thread and brings its outcome back. send queues perform on a shared
 * pool; perform calls post, which writes the map built by encodeForm and reads the whole body,
 * then hands that body to the subclass's parse. Failures repeat up to the policy's count, and
 * postToMain moves delivery onto the main looper. Subclasses supply only parse and the two deliver
 * methods.
 */
package com.q1.sdk.internal.http;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One form-encoded POST, sent on a background thread and repeated as its retry policy says. The
 * parsed reply, or the error, is delivered on the main thread.
 */
public abstract class Request<T> {

    public interface ErrorListener {
        void onErrorResponse(Request<?> request, RequestError error);
    }

    /**
     * A cached pool: a send with no idle thread gets a new one, so requests run side by side and
     * their replies may arrive in any order.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Shared by all requests; volatile because it may be set from one thread and read on the main
     * thread.
     */
    private static volatile ErrorListener errorListener;

    private final String url;
    private final Map<String, String> params;
    private final DefaultRetryPolicy retryPolicy;

    protected Request(String url, Map<String, String> params, DefaultRetryPolicy retryPolicy) {
        this.url = url;
        this.params = params;
        this.retryPolicy = retryPolicy;
    }

    /**
     * Told of every request that fails, before its own error handler.
     */
    public static void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    /**
     * Runs on the pool thread with the whole body; any exception thrown here fails that attempt,
     * which is then retried.
     */
    protected abstract T parse(String body) throws Exception;

    /**
     * deliverResponse and deliverError run on the main thread, and a single send delivers either a
     * response or an error, not both.
     */
    protected abstract void deliverResponse(T response);

    protected abstract void deliverError(RequestError error);

    public void send() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                perform();
            }
        });
    }

    private void perform() {
        RequestError error = null;
        // With the default policy getMaxRetries is 1, so attempts 0 and 1 run: at most two posts,
        // each allowed 5000 ms to connect and 5000 ms to read. A success on either attempt returns
        // at once, and there is no pause between attempts.
        for (int attempt = 0; attempt <= retryPolicy.getMaxRetries(); attempt++) {
            try {
                // post throws RequestError for transport and status failures, and parse may throw
                // anything; either one ends this attempt.
                final T response = parse(post());
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        deliverResponse(response);
                    }
                });
                // Returning here skips the error delivery below.
                return;
            } catch (RequestError e) {
                error = e;
            } catch (Exception e) {
                // A 200 reply arrived but parse rejected it, so the status stays 200 and the
                // parser's exception becomes the cause.
                error = new RequestError(HttpURLConnection.HTTP_OK, "unreadable reply from " + url, e);
            }
        }
        // Only the last attempt's error is reported, since each failure overwrites the one before.
        // The final copy lets the runnable capture it.
        final RequestError failure = error;
        postToMain(new Runnable() {
            @Override
            public void run() {
                // Read once into a local, because setErrorListener may replace the volatile field
                // between the null check and the call.
                ErrorListener listener = errorListener;
                if (listener != null) {
                    listener.onErrorResponse(Request.this, failure);
                }
                deliverError(failure);
            }
        });
    }

    private String post() throws RequestError {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(retryPolicy.getTimeoutMs());
            connection.setReadTimeout(retryPolicy.getTimeoutMs());
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // try-with-resources closes the stream once the form is written; getResponseCode then
            // waits for the status line.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(encodeForm().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Any status other than 200, including 201 or 204, fails the attempt and carries that
            // status.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new RequestError(status, "HTTP " + status + " from " + url, null);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // read returns -1 at the end of the stream, which ends the loop. The body is
                // gathered whole before decoding, so UTF-8 characters split across reads stay
                // intact.
                for (int read; (read = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, read);
                }
                return body.toString("UTF-8");
            }
        } catch (IOException e) {
            // Covers a bad URL, timeouts and dropped connections; status 0 marks that no HTTP
            // reply was read.
            throw new RequestError(0, "no reply from " + url, e);
        } finally {
            // Runs on success and failure alike, so every attempt releases its connection.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private String encodeForm() throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Separators go only between pairs, so {a=1, b=2} becomes a=1&b=2, with no leading or
            // trailing &.
            if (form.length() > 0) {
                form.append('&');
            }
            // Keys and values are percent-encoded as UTF-8, so a space becomes + and & becomes
            // %26.
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        return form.toString();
    }

    private static void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
