/*
 * Runs HttpUtils against an HttpServer the test starts on a free local port, and routes requests
 * there through the shop.server property. The single handler logs every request into seen and
 * replies from answers, so each test first registers replies, then calls, then asserts on both the
 * result and what the server received. call wraps the async API into a wait that also checks the
 * callback runs on the main thread. stop restores the property so later tests see it as it was.
 */
package app.net.http;

import static net.renvodor.masses.ShopTestBase.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Looper;

import app.data.ApiResponse;

import net.renvodor.masses.BirdApplication;
import net.renvodor.masses.widget.BirdImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** HttpUtils against a local server of the test's own: routing, failures, parsing, upload, images. */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {
    HttpServer http;
    /**
     * base is the local server's root. saved holds the property's earlier value, or null if it was
     * unset.
     */
    String saved, base;
    /** What the server saw: method, path and query, content type, body (ISO-8859-1). */
    final List<String[]> seen = new ArrayList<>();
    final HashMap<String, Object[]> answers = new HashMap<>(); // path -> {status, body bytes}

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, read back below for base.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context at "/" catches every path not claimed by a more specific context.
        http.createContext("/", ex -> {
            // The body is read in full before replying. Decoding it as ISO-8859-1 maps each byte
            // to one char, so binary and UTF-8 bodies can be turned back into their exact bytes
            // later.
            byte[] in = ex.getRequestBody().readAllBytes();
            // The handler runs on the server's thread while the test reads seen, hence the lock.
            synchronized (seen) {
                seen.add(new String[] {ex.getRequestMethod(), ex.getRequestURI().toString(),
                        ex.getRequestHeaders().getFirst("Content-Type"), new String(in, StandardCharsets.ISO_8859_1)});
            }
            // Paths with no registered answer get 404 with the body "404".
            Object[] a = answers.getOrDefault(ex.getRequestURI().getPath(), new Object[] {404, "404".getBytes()});
            byte[] b = (byte[]) a[1];
            // For HttpServer, -1 means no body at all. A positive length sends a fixed-length
            // body.
            ex.sendResponseHeaders((int) a[0], b.length == 0 ? -1 : b.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(b);
            }
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        saved = System.getProperty("shop.server");
        // A trailing slash is added to the root.
        System.setProperty("shop.server", base + "/");
    }

    @After
    public void stop() {
        http.stop(0);
        // Clears the property if it was unset before, so no local address leaks into other tests.
        if (saved == null) {
            System.clearProperty("shop.server");
        } else {
            System.setProperty("shop.server", saved);
        }
    }

    void answer(String path, int status, String body) {
        // Bodies go out as UTF-8 bytes, which the multipart and Chinese texts rely on.
        answers.put(path, new Object[] {status, body.getBytes(StandardCharsets.UTF_8)});
    }

    /** Posts (or gets, when params is null) and waits for the callback, which must run on the main thread. */
    ApiResponse call(String url, JSONObject params, int retry) {
        // A one-element array, because the lambda cannot assign a local variable.
        final ApiResponse[] got = {null};
        HttpUtils.ResultCallback cb = r -> {
            // Fails if HttpUtils delivers the result off the main thread.
            assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
            got[0] = r;
        };
        if (params == null) {
            HttpUtils.getAsync(url, null, retry, cb);
        } else {
            HttpUtils.postAsync(url, params, null, retry, cb);
        }
        // waitFor is given the condition that the callback has stored a response.
        waitFor(() -> got[0] != null);
        return got[0];
    }

    @Test
    public void shopServerTakesPathAndQueryWhateverHostAndUnsetLeavesTheUrl() throws Exception {
        answer("/trade/order_add", 200, "{\"result\":0,\"order_num\":\"A1\"}");
        // The host and port in the URL are not the local server's. The request still arrives, with
        // its path and its still-encoded query unchanged.
        ApiResponse r = call("https://trade.shop.example:8443/trade/order_add?region_id=3&x=a%20b", new JSONObject().put("uid", 7), 0);
        assertEquals(0, r.result);
        assertEquals("A1", r.json.getString("order_num"));
        String[] req = seen.get(0);
        assertEquals("POST", req[0]);
        assertEquals("/trade/order_add?region_id=3&x=a%20b", req[1]);
        assertTrue(req[2].startsWith("application/json"));
        assertEquals(7, new JSONObject(req[3]).getInt("uid"));
        // Cleared only for the route check below; stop restores it afterwards.
        System.clearProperty("shop.server");
        assertEquals("https://a.example/p?q=1", HttpUtils.route("https://a.example/p?q=1"));
    }

    @Test
    public void failedCallGivesEmptyBodyAndTheGivenRetryWithoutRetrying() throws Exception {
        answer("/busy", 500, "{\"result\":0}");
        // A 500 reply leaves the body null and result -1, and httpCode holds the retry count
        // passed in (2). Only one request reaches the server, so HttpUtils itself does not retry.
        ApiResponse r = call(AppUtils.miniappUrl("/busy"), new JSONObject(), 2);
        assertNull(r.body);
        assertEquals(2, r.httpCode);
        assertEquals(-1, r.result);
        assertEquals(1, seen.size());
        int closed;
        // Binding port 0 and closing the socket again gives a port that nothing is listening on.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        System.setProperty("shop.server", "http://127.0.0.1:" + closed);
        // A refused GET also ends with a null body and the given retry count.
        r = call(AppUtils.miniappUrl("/region_data"), null, 5);
        assertNull(r.body);
        assertEquals(5, r.httpCode);
    }

    @Test
    public void callersRetryWithTheCountTheyGetBackThenGiveUpWith44() {
        // An empty 503 body is sent with length -1. The server is asked 4 times before the
        // callback gets 44.
        answer("/miniapp/login_app", 503, "");
        final int[] got = {-1};
        BirdApplication app = (BirdApplication) RuntimeEnvironment.getApplication();
        app.loginApp(null, "u1", "o1", 0, (i, a, o) -> got[0] = i);
        waitFor(() -> got[0] >= 0);
        assertEquals(44, got[0]);
        assertEquals(4, seen.size());
        // got[0] still holds 44 from above, so the wait looks for 2 itself.
        answer("/miniapp/login_app", 200, "{\"result\":2}");
        app.loginApp(null, "u1", "o1", 0, (i, a, o) -> got[0] = i);
        waitFor(() -> got[0] == 2);
    }

    @Test
    public void getParsesTheResultKeyMinusOneWithoutItAndNonJsonStays0xff() {
        answer("/a", 200, "{\"result\":3,\"data\":{}}");
        answer("/b", 200, "{\"datas\":[]}");
        answer("/c", 200, "{broken");
        answer("/d", 200, "ok");
        ApiResponse r = call(base + "/a?uid=1", null, 0);
        assertEquals("GET", seen.get(0)[0]);
        assertEquals("/a?uid=1", seen.get(0)[1]);
        // result comes from the "result" key. A body without it gives -1, and so does unparsable
        // JSON, which also leaves json null. The plain text "ok" gives 0xff and keeps the body.
        assertEquals(3, r.result);
        assertEquals(-1, call(base + "/b", null, 0).result);
        r = call(base + "/c", null, 0);
        assertEquals(-1, r.result);
        assertNull(r.json);
        r = call(base + "/d", null, 0);
        assertEquals(0xff, r.result);
        assertEquals("ok", r.body);
    }

    @Test
    public void uploadMultipartSendsTheFieldsAndTheFileUnderTheGivenName() throws Exception {
        answer("/miniapp/service_add_photo", 200, "{\"result\":0}");
        File f = File.createTempFile("photo", ".jpg");
        byte[] bytes = {(byte) 0xff, (byte) 0xd8, 0, 13, 10, 'x', (byte) 0xd9};
        Files.write(f.toPath(), bytes);
        HashMap<String, String> text = new HashMap<>();
        text.put("uid_from", "12");
        text.put("note", "图片");
        HashMap<String, File> files = new HashMap<>();
        files.put("123.jpg", f);
        String ret = HttpUtils.uploadMultipart(AppUtils.miniappUrl("/service_add_photo"), "service_photo", text, files);
        assertEquals("{\"result\":0}", ret);
        String[] req = seen.get(0);
        // The boundary is read from the request's Content-Type header.
        String boundary = req[2].replaceAll(".*boundary=", "");
        assertTrue(req[2].startsWith("multipart/form-data"));
        // The logged chars are turned back into bytes and decoded as UTF-8, so the Chinese field
        // value can be compared.
        String body = new String(req[3].getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        assertTrue(body.contains("name=\"uid_from\"\r\n\r\n12\r\n--" + boundary));
        assertTrue(body.contains("name=\"note\"\r\n\r\n图片\r\n--" + boundary));
        // The file bytes are compared in ISO-8859-1, byte for byte, including the CR and LF among
        // them. The closing boundary right after them shows that the file part comes last.
        assertTrue(req[3].contains("name=\"service_photo\"; filename=\"123.jpg\"")
                && req[3].contains("\r\n\r\n" + new String(bytes, StandardCharsets.ISO_8859_1) + "\r\n--" + boundary + "--"));
    }

    @Test
    public void imagesArriveOnTheMainThreadAndAreNullOnFailure() {
        answers.put("/images/a.png", new Object[] {200, java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==")});
        // Slots for the three results, and a counter so the wait ends once every callback has run.
        final Bitmap[] got = new Bitmap[3];
        final int[] calls = {0};
        HttpUtils.getImage(AppUtils.cdnUrl("/images/a.png"), b -> {
            assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
            got[0] = b;
            calls[0]++;
        });
        // missing.png has no answer, so the server sends 404 and the callback gets null.
        HttpUtils.loadBitmap(AppUtils.cdnUrl("/images/missing.png"), b -> { got[1] = b; calls[0]++; });
        // A null URL also ends in one callback with null.
        HttpUtils.getImage(null, b -> { got[2] = b; calls[0]++; });
        waitFor(() -> calls[0] == 3);
        // The image served above is read back with width 1.
        assertEquals(1, got[0].getWidth());
        assertNull(got[1]);
        assertNull(got[2]);
    }

    @Test
    public void imageCutOffMidwayIsAFailureAndNotCached() {
        byte[] png = java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
        // This context's path is longer than "/" and takes these requests. It sends 200 with
        // length 0 (a chunked body), writes only the first 30 bytes, then throws, which drops the
        // exchange.
        http.createContext("/images/cut/", ex -> {
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(png, 0, 30);
            ex.getResponseBody().flush();
            throw new java.io.IOException("cut"); // the connection ends before the image does
        });
        String url = base + "/images/cut/c.png";
        // The name the test expects for the cache file: the URL with every "/" removed, under the
        // app's cache directory.
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), String.join("", url.split("/")));
        BirdImageView view = new BirdImageView(RuntimeEnvironment.getApplication(), null);
        view.loadImage(url, true, 0);
        // Waits for either outcome, so a wrong cache write ends the wait too and is then caught by
        // the asserts.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null || cached.exists());
        assertEquals("Image Connect Network Fail.败", ShadowToast.getTextOfLatestToast());
        assertFalse(cached.exists());
    }

    @Test
    public void stripHtmlBreaksLinesDropsTagsAndDecodesEntities() {
        // The style block and its contents are dropped. &nbsp; becomes a space, and the other
        // entities become their characters. Two line breaks separate the paragraph's text from the
        // div's.
        assertEquals("产地: A&B <1>\n\n\"好\" 's", HttpUtils.stripHtml(
                "<style>p{}</style><p>产地:&nbsp;A&amp;B &lt;1&gt;</p><br/><div><b>&quot;好&quot;</b> &#39;s</div>"));
        // null gives an empty string.
        assertEquals("", HttpUtils.stripHtml(null));
    }
}
