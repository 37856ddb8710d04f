/*
 * Stand-in for VolleyPlus (com.android.volley): sends each request with HttpURLConnection on a
 * worker thread and delivers its answer or error on the main looper.
 */
package com.android.volley;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.error.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TreeMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestQueue {
    private final ExecutorService network = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "volley-network");
        t.setDaemon(true);
        return t;
    });
    private final Handler delivery = new Handler(Looper.getMainLooper());
    private final Set<Request<?>> current = ConcurrentHashMap.newKeySet();
    private final Cache cache = new Cache();

    public Cache getCache() {
        return cache;
    }

    /**
     * The request is sent at once, with no start() call and no cache lookup, unlike Volley's
     * RequestQueue, which only dispatches after start() and can answer from its cache.
     */
    public <T> Request<T> add(final Request<T> request) {
        current.add(request);
        network.execute(() -> perform(request));
        return request;
    }

    /**
     * A null tag here cancels the requests whose tag is null, whereas Volley throws
     * IllegalArgumentException for a null tag.
     */
    public void cancelAll(Object tag) {
        for (Request<?> r : current) {
            if (r.getTag() == tag) r.cancel();
        }
    }

    private <T> void perform(final Request<T> request) {
        NetworkResponse response = null;
        VolleyError error = null;
        do {
            try {
                response = execute(request);
                error = response.statusCode >= 200 && response.statusCode < 300 ? null : new VolleyError(response);
            } catch (VolleyError e) {
                error = e;
            } catch (IOException e) {
                error = new VolleyError(e);
            }
        } while (error != null && error.networkResponse == null && request.getRetryPolicy().retry());
        final NetworkResponse answer = response;
        final VolleyError failure = error;
        delivery.post(() -> {
            current.remove(request);
            if (request.isCanceled()) return;
            if (failure != null) {
                request.deliverError(failure);
            } else {
                request.deliverResponse(request.parseNetworkResponse(answer));
            }
        });
    }

    private NetworkResponse execute(Request<?> request) throws IOException, VolleyError {
        HttpURLConnection c = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        int timeout = request.getRetryPolicy().getCurrentTimeout();
        c.setConnectTimeout(timeout);
        c.setReadTimeout(timeout);
        c.setUseCaches(false);
        for (Map.Entry<String, String> h : request.getHeaders().entrySet()) {
            if (h.getValue() != null) c.setRequestProperty(h.getKey(), h.getValue());
        }
        if (request.getMethod() == Request.Method.POST) {
            c.setRequestMethod("POST");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            request.writeBody(body);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", request.getBodyContentType());
            c.setFixedLengthStreamingMode(body.size());
            body.writeTo(c.getOutputStream());
        } else {
            c.setRequestMethod("GET");
        }
        try {
            int status = c.getResponseCode();
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) data.write(buf, 0, n);
                in.close();
            }
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
                if (h.getKey() != null && !h.getValue().isEmpty()) headers.put(h.getKey(), h.getValue().get(0));
            }
            return new NetworkResponse(status, data.toByteArray(), headers);
        } finally {
            c.disconnect();
        }
    }
}
