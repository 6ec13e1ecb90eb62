/*
 * Runs the app's HTTP calls on a shared daemon thread pool and posts the results back to the main
 * looper. postAsync, getAsync and getImage each queue a task that calls request, which routes the
 * URL, sends the optional body and reads the whole reply into memory. The text calls then go
 * through deliver, which wraps the body and the retry count in an ApiResponse. uploadMultipart
 * builds the whole form in memory and blocks its caller on the same request, and stripHtml is a
 * standalone text helper.
 */
package app.net.http;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import app.data.ApiResponse;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Asynchronous HTTP helper. Requests run off the main thread and every callback runs on the main
 * thread. A failed request (network error, timeout, non-2xx status) is reported with a null body;
 * nothing is retried here, callers retry with the retry count they get back as
 * ApiResponse.httpCode. When the system property shop.server is set (e.g.
 * http://127.0.0.1:8765), each request goes to that base with the URL's own path and query.
 */
public class HttpUtils {

    public interface ResponseCallback {
        void onResponse(ApiResponse response);
    }

    /**
     * Callers can implement onResult instead of onResponse: the default onResponse forwards to it,
     * so HttpUtils only ever calls onResponse.
     */
    public interface ResultCallback extends ResponseCallback {
        void onResult(ApiResponse response);

        @Override
        default void onResponse(ApiResponse response) {
            onResult(response);
        }
    }

    public interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }

    /**
     * A cached pool reuses idle threads and otherwise starts a new one, with no upper bound. The
     * threads are daemon threads, so queued requests do not keep the JVM from exiting.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "HttpUtils");
        t.setDaemon(true);
        return t;
    });

    /**
     * Without the shop.server property the URL is returned unchanged.
     */
    public static String route(String url) {
        String base = System.getProperty("shop.server");
        if (base == null || base.isEmpty() || url == null) {
            return url;
        }
        try {
            // getFile is the path plus the query, e.g. "/miniapp/wxacode?region_id=1".
            String file = new URL(url).getFile();
            while (base.endsWith("/")) {
                base = base.substring(0, base.length() - 1);
            }
            return base + file;
        } catch (IOException e) {
            return url;
        }
    }

    /**
     * Posts params as a JSON body. activity is not used for threading: the callback always runs on
     * the main looper.
     */
    public static void postAsync(final String url, final JSONObject params, Activity activity,
                                 final int retry, final ResponseCallback cb) {
        executor.execute(() -> {
            String body = null;
            try {
                // A null params still sends an empty JSON object, so a POST always carries a body
                // and a Content-Type.
                byte[] data = (params == null ? "{}" : params.toString()).getBytes(StandardCharsets.UTF_8);
                body = new String(request(url, "POST", "application/json; charset=utf-8", data), StandardCharsets.UTF_8);
            } catch (Exception e) {
                e.printStackTrace();
            }
            deliver(body, retry, cb);
        });
    }

    public static void getAsync(final String url, Activity activity, final int retry, final ResponseCallback cb) {
        executor.execute(() -> {
            String body = null;
            try {
                // No body is passed, so request leaves doOutput off and sets no Content-Type.
                body = new String(request(url, "GET", null, null), StandardCharsets.UTF_8);
            } catch (Exception e) {
                e.printStackTrace();
            }
            deliver(body, retry, cb);
        });
    }

    /**
     * The bitmap is null when the download or the decoding fails.
     */
    public static void getImage(final String url, final BitmapCallback cb) {
        executor.execute(() -> {
            Bitmap bitmap = null;
            try {
                byte[] data = request(url, "GET", null, null);
                // decodeByteArray returns null for bytes it cannot decode rather than throwing, so
                // a bad image and a failed download both end with a null bitmap.
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Copied into a final local because the lambda posted to the main thread may only
            // capture effectively final variables.
            final Bitmap result = bitmap;
            // The callback always runs on the main thread. A null cb means the download still
            // happens and its result is dropped.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (cb != null) {
                    cb.onBitmapLoaded(result);
                }
            });
        });
    }

    public static void loadBitmap(String url, BitmapCallback cb) {
        getImage(url, cb);
    }

    /**
     * Blocking multipart/form-data POST: the text fields, then each file under the part name
     * name, with the map key as its file name. Returns the response body.
     */
    public static String uploadMultipart(String url, String name, HashMap<String, String> text,
                                         HashMap<String, File> files) throws IOException {
        // The boundary must not occur inside any part, and the timestamp makes it differ from call
        // to call.
        String boundary = "----HttpUtils" + System.currentTimeMillis();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if (text != null) {
            for (Map.Entry<String, String> e : text.entrySet()) {
                // Each text part is a delimiter line, a header, a blank line, the value and a
                // CRLF, all written as UTF-8.
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                        + "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        if (files != null) {
            for (Map.Entry<String, File> e : files.entrySet()) {
                // All files share the part name name and differ only by file name (the map key).
                // Every file is declared as application/octet-stream.
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name
                        + "\"; filename=\"" + e.getKey() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8));
                // Each file is copied whole into the in-memory buffer, so the full upload is held
                // in memory before anything is sent.
                try (InputStream in = new FileInputStream(e.getValue())) {
                    copy(in, out);
                }
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
        }
        // The closing delimiter is the boundary followed by two dashes. Without it the server
        // cannot tell that the form has ended.
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        // request throws for a non-2xx status, so callers get an IOException instead of an error
        // body.
        byte[] data = request(url, "POST", "multipart/form-data; boundary=" + boundary, bytes.toByteArray());
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * HTML to plain text: line breaks for br and block ends, tags dropped, common entities decoded.
     */
    public static String stripHtml(String html) {
        if (html == null) {
            return "";
        }
        // The order of steps matters. Script and style blocks go first together with their
        // content. br and block ends become newlines before the generic tag strip would erase
        // them. &amp; is decoded last, so "&amp;lt;" becomes "&lt;" rather than "<".
        String s = html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", "")
                .replaceAll("(?i)<br\\s*/?>", "\n")
                .replaceAll("(?i)</(p|div|li|h[1-6]|tr)>", "\n")
                .replaceAll("<[^>]*>", "")
                .replace("&nbsp;", " ")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&amp;", "&");
        // Three or more newlines in a row collapse to one blank line, e.g. "a\n\n\n\nb" becomes
        // "a\n\nb"; outer whitespace is then trimmed.
        return s.replaceAll("\n{3,}", "\n\n").trim();
    }

    /**
     * The retry count goes into the ApiResponse unchanged, so a retrying callback can read it and
     * raise it before it sends again.
     */
    private static void deliver(final String body, final int retry, final ResponseCallback cb) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (cb != null) {
                cb.onResponse(new ApiResponse(body, retry));
            }
        });
    }

    /**
     * Throws for a network error or a status outside 2xx.
     */
    private static byte[] request(String url, String method, String contentType, byte[] data) throws IOException {
        // route is applied here, so every request, uploads and images included, honours
        // shop.server. The error message still shows the unrouted url.
        HttpURLConnection conn = (HttpURLConnection) new URL(route(url)).openConnection();
        try {
            conn.setRequestMethod(method);
            // Allows up to 10 s to connect and 20 s between reads. A timeout surfaces as an
            // IOException, which the async callers turn into a null body.
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(20 * 1000);
            if (data != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                // Fixed-length mode sends a Content-Length header and streams the body instead of
                // buffering it again inside the connection.
                conn.setFixedLengthStreamingMode(data.length);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(data);
                }
            }
            int code = conn.getResponseCode();
            // Only 200 to 299 pass, e.g. 204 returns an empty array while 304 or 404 throws, so
            // callers never receive an error page as a body.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try (InputStream is = conn.getInputStream()) {
                copy(is, baos);
            }
            return baos.toByteArray();
        } finally {
            // Runs in finally, so the connection is released whether the read succeeded or threw.
            conn.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int len;
        // read returns -1 only at the end of the stream. A zero-length read writes nothing and the
        // loop goes on.
        while ((len = in.read(buffer)) > -1) {
            out.write(buffer, 0, len);
        }
    }
}
