// Stand-in for the Retrofit library: a small working replacement doing real HTTP POSTs.
package com.bytedance.retrofit2;

import com.bytedance.retrofit2.http.Body;
import com.bytedance.retrofit2.http.HeaderList;
import com.bytedance.retrofit2.http.POST;
import com.bytedance.retrofit2.http.Url;
import com.bytedance.retrofit2.mime.TypedByteArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.main.HttpHeader;
import app.main.HttpStatusLine;
import app.main.RequestBody;
import app.main.ResponseBody;
import app.main.RetrofitCallback;
import app.main.RetrofitResponse;

/**
 * Supports interface methods annotated @POST returning Call&lt;ResponseBody&gt;, with parameters
 * annotated @Url (String, the whole address), @HeaderList (List&lt;HttpHeader&gt;) and @Body
 * (TypedByteArray).
 */
public class Retrofit {

    private static final int TIMEOUT_MS = 15_000;

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "retrofit-call");
        t.setDaemon(true);
        return t;
    });

    public <T> T create(Class<T> api) {
        Object proxy = Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[]{api}, (p, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals": return p == args[0];
                    case "hashCode": return System.identityHashCode(p);
                    default: return "Retrofit proxy for " + api.getName();
                }
            }
            // Default interface methods also land here and are turned into a call instead of
            // running their own body, as the Retrofit library would run them.
            return buildCall(method, args == null ? new Object[0] : args);
        });
        return api.cast(proxy);
    }

    @SuppressWarnings("unchecked")
    private PostCall buildCall(Method method, Object[] args) {
        POST post = method.getAnnotation(POST.class);
        // Only @POST is handled in this stub; the Retrofit library also builds calls for its other
        // HTTP method annotations, such as @GET, where this stub throws.
        if (post == null) {
            throw new UnsupportedOperationException("only @POST is supported: " + method);
        }
        String url = null;
        List<HttpHeader> headers = null;
        RequestBody body = null;
        Annotation[][] annotations = method.getParameterAnnotations();
        // Parameters with no recognised annotation are skipped without complaint here, whereas the
        // Retrofit library rejects such a method with an IllegalArgumentException when parsing it.
        for (int i = 0; i < args.length; i++) {
            for (Annotation a : annotations[i]) {
                if (a instanceof Url) {
                    url = (String) args[i];
                } else if (a instanceof HeaderList) {
                    headers = (List<HttpHeader>) args[i];
                } else if (a instanceof Body) {
                    body = (RequestBody) args[i];
                }
            }
        }
        return new PostCall(url, headers, body);
    }

    private static final class PostCall implements Call<ResponseBody> {

        private final String url;
        private final List<HttpHeader> headers;
        private final RequestBody body;

        PostCall(String url, List<HttpHeader> headers, RequestBody body) {
            this.url = url;
            this.headers = headers;
            this.body = body;
        }

        @Override
        public void enqueue(RetrofitCallback<ResponseBody> callback) {
            EXECUTOR.execute(() -> {
                RetrofitResponse<ResponseBody> response;
                try {
                    response = execute();
                } catch (IOException | RuntimeException e) {
                    if (callback != null) {
                        callback.onFailure(this, e instanceof IOException ? e : new IOException(e));
                    }
                    return;
                }
                if (callback != null) {
                    callback.onResponse(this, response);
                }
            });
        }

        private RetrofitResponse<ResponseBody> execute() throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(TIMEOUT_MS);
                conn.setReadTimeout(TIMEOUT_MS);
                conn.setUseCaches(false);
                byte[] bytes = new byte[0];
                if (body instanceof TypedByteArray) {
                    TypedByteArray typed = (TypedByteArray) body;
                    bytes = typed.getBytes();
                    if (typed.getMimeType() != null) {
                        conn.setRequestProperty("Content-Type", typed.getMimeType());
                    }
                }
                if (headers != null) {
                    for (HttpHeader h : headers) {
                        if (h != null && h.getName() != null && h.getValue() != null) {
                            conn.setRequestProperty(h.getName(), h.getValue());
                        }
                    }
                }
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(bytes);
                }
                int status = conn.getResponseCode();
                String reason = conn.getResponseMessage();
                InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
                byte[] data;
                if (in == null) {
                    data = new byte[0];
                } else {
                    try (InputStream is = in) {
                        data = is.readAllBytes();
                    }
                }
                return new RetrofitResponse<>(new HttpStatusLine(status, reason == null ? "" : reason),
                        new ResponseBody(data));
            } finally {
                conn.disconnect();
            }
        }
    }
}
