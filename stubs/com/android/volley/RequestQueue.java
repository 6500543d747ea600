// Stand-in for the VolleyPlus RequestQueue (VolleyPlus is not served here): sends each request
// with HttpURLConnection on a worker thread and delivers the answer on the main thread.
package com.android.volley;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.error.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestQueue {
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public <T> Request<T> add(final Request<T> request) {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String body = send(request);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            request.deliverResponse(body);
                        }
                    });
                } catch (final Exception e) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            request.deliverError(e instanceof VolleyError ? (VolleyError) e : new VolleyError(e));
                        }
                    });
                }
            }
        });
        return request;
    }

    /** Runs work on the queue's worker threads. */
    public void execute(Runnable work) {
        executor.execute(work);
    }

    /** Runs work on the main thread. */
    public void post(Runnable work) {
        mainHandler.post(work);
    }

    /**
     * Each request is sent once, with ten-second connect and read timeouts and no cache or retry.
     * Volley instead caches answers and retries by the request's DefaultRetryPolicy, which has a
     * 2500 ms timeout and one retry.
     */
    private static String send(Request<?> request) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod(request.getMethod() == Request.Method.POST ? "POST" : "GET");
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            byte[] body = request.getBody();
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = connection.getResponseCode();
            // A non-2xx status becomes a plain VolleyError carrying only a message, whereas Volley
            // gives a typed error that holds the NetworkResponse.
            if (status < 200 || status > 299) throw new VolleyError("HTTP " + status);
            // The body is always decoded as UTF-8, whereas Volley's StringRequest uses the
            // Content-Type charset and falls back to ISO-8859-1.
            return new String(readAll(connection.getInputStream()), "UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }
}
