/* Stand-in for VolleyPlus (com.android.volley.request): a multipart request whose answer is text. */
package com.android.volley.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import java.util.Map;

/**
 * Both part maps are null here, so its body is only the closing boundary.
 */
public class SimpleMultiPartRequest extends MultiPartRequest<String> {
    private final Response.Listener<String> listener;

    public SimpleMultiPartRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    public Map<String, MultiPartParam> getMultipartParams() {
        return null;
    }

    @Override
    public Map<String, String> getFilesToUpload() {
        return null;
    }

    @Override
    protected String parseNetworkResponse(NetworkResponse response) {
        return StringRequest.parseString(response);
    }

    @Override
    protected void deliverResponse(String response) {
        if (listener != null) listener.onResponse(response);
    }
}
