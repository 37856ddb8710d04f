/* Stand-in for VolleyPlus (com.android.volley.request): a request whose answer is read as text. */
package com.android.volley.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.nio.charset.Charset;

public class StringRequest extends Request<String> {
    private final Response.Listener<String> listener;

    public StringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected String parseNetworkResponse(NetworkResponse response) {
        return parseString(response);
    }

    /** The body in the charset of its Content-Type, ISO-8859-1 when none is given (as HTTP says). */
    static String parseString(NetworkResponse response) {
        String charset = "ISO-8859-1";
        String type = response.headers.get("Content-Type");
        if (type != null) {
            for (String part : type.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equalsIgnoreCase("charset")) charset = kv[1].trim();
            }
        }
        return new String(response.data, Charset.forName(charset));
    }

    @Override
    protected void deliverResponse(String response) {
        if (listener != null) listener.onResponse(response);
    }
}
