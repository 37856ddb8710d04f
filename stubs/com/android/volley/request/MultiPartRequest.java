/*
 * Stand-in for VolleyPlus (com.android.volley.request): a multipart/form-data POST of text params
 * and files.
 */
package com.android.volley.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.AuthFailureError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

/**
 * Writes the body as multipart/form-data under a random boundary: each text param as a UTF-8 part
 * (a null value as empty), then each file, read whole from its path, as an
 * application/octet-stream part, then the closing boundary.
 */
public abstract class MultiPartRequest<T> extends Request<T> {
    public static final class MultiPartParam {
        public final String contentType;
        public final String value;

        public MultiPartParam(String contentType, String value) {
            this.contentType = contentType;
            this.value = value;
        }
    }

    private final String boundary = "----" + UUID.randomUUID();

    public MultiPartRequest(int method, String url, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
    }

    public abstract Map<String, MultiPartParam> getMultipartParams();

    public abstract Map<String, String> getFilesToUpload();

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public void writeBody(ByteArrayOutputStream out) throws AuthFailureError, IOException {
        Map<String, MultiPartParam> params = getMultipartParams();
        if (params != null) {
            for (Map.Entry<String, MultiPartParam> p : params.entrySet()) {
                write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p.getKey() + "\"\r\n"
                        + "Content-Type: " + p.getValue().contentType + "; charset=UTF-8\r\n\r\n"
                        + (p.getValue().value == null ? "" : p.getValue().value) + "\r\n");
            }
        }
        Map<String, String> files = getFilesToUpload();
        if (files != null) {
            for (Map.Entry<String, String> f : files.entrySet()) {
                File file = new File(f.getValue());
                write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f.getKey()
                        + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
                out.write(Files.readAllBytes(file.toPath()));
                write(out, "\r\n");
            }
        }
        write(out, "--" + boundary + "--\r\n");
    }

    private static void write(ByteArrayOutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.UTF_8));
    }
}
