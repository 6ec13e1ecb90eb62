/*
 * Runs the app under Robolectric against one ShopServer per JVM, whose base address goes into the
 * shop.server system property. Each test also gets a real device clock before it starts, and the
 * location library's threads are ended after it. Tests sign in through the app's own loginApp call
 * and reach the server through HttpUtils with call or post. They wait with waitFor, which keeps
 * running the main looper, because answers arrive on other threads and are delivered through it.
 * withServerDown, withAnswers and withEmptyAnswers swap shop.server only for their steps and
 * restore it in finally, and answered records the paths the withAnswers server received.
 */
package net.renvodor.masses;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.data.Member;
import app.net.http.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import server.ShopServer;

/**
 * Runs the app under Robolectric against the stand-in server (stubs/server), started once per JVM
 * on a free port of 127.0.0.1; the shop.server setting points HttpUtils and Glide at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTestBase {
    /**
     * Static so it outlives each test instance; null until the first startServer.
     */
    public static ShopServer server;

    @BeforeClass
    public static void startServer() {
        // @BeforeClass runs for every test class, but the null check starts the server only once
        // per JVM; port 0 lets the system pick a free port.
        if (server == null) {
            server = ShopServer.start(0);
            System.setProperty("shop.server", server.base());
        }
    }

    /** The device clock, which starts near 1970 under Robolectric, set to the real time before the app starts. */
    @Before
    public void setDeviceClock() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /**
     * The location library's threads outlive the test's screens (the tests destroy none), and would
     * run into the next test's set-up, where no application is yet: each test ends them.
     */
    @After
    public void endLocationThreads() throws InterruptedException {
        // The threads are found by type and name, since no test holds a reference to them; join
        // waits at most 10 s for each one.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof android.os.HandlerThread && t.getName().equals("amapLocManagerThread")) {
                ((android.os.HandlerThread) t).quit();
                t.join(10000);
            }
        }
    }

    public static BirdApplication app() {
        return (BirdApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Signs a user in as the app's own login does: loginApp (login_app) with a WeChat id, then the
     * member and its region applied and saved to user_login.json, as LoginCallback does.
     */
    public Member signIn(String unionid) {
        BirdApplication app = app();
        final JSONObject[] got = {null};
        // The lambda keeps the answer and waitFor spins the looper until it comes; if no answer
        // ever comes, waitFor fails the test after 30 s.
        app.loginApp(null, unionid, "openid-" + unionid, 0, (i, a, o) -> got[0] = o);
        waitFor(() -> got[0] != null);
        AppUtils.writeObjectToFile(app, got[0].toString(), "user_login.json", false);
        app.parseRegion(AppUtils.optJsonObject(got[0], "region"));
        app.user = new Member(got[0]);
        return app.user;
    }

    /** A call of the test's own to the stand-in server (state a job needs first): pairs of key and value. */
    public static JSONObject post(String path, Object... kv) {
        try {
            JSONObject p = new JSONObject();
            // Keys sit at even positions with their values after them, so post("/x", "uid", 5,
            // "region_id", 2) sends {"uid":5,"region_id":2}; an odd count throws
            // ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException.
            for (int i = 0; i < kv.length; i += 2) {
                p.put((String) kv[i], kv[i + 1]);
            }
            return call(server.base() + path, p);
        } catch (org.json.JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /** A server call through the app's HttpUtils, to any of the app's addresses; returns the answer. */
    public static JSONObject call(String url, JSONObject params) {
        final JSONObject[] got = {null};
        // An answer with no JSON becomes an empty object, so the wait also ends on failed or empty
        // answers and callers never get null.
        app.net.http.HttpUtils.postAsync(url, params, null, 0, r -> got[0] = r.json != null ? r.json : new JSONObject());
        waitFor(() -> got[0] != null);
        return got[0];
    }

    /** The user's cart lines on the server (shopcart_datas of the user and store). */
    public JSONArray serverCart() {
        // Needs a signed-in user and a region, or the id reads throw NullPointerException; yields
        // null when the answer has no datas array.
        return post("/shopcart_datas", "uid", app().user.id, "region_id", app().region.id).optJSONArray("datas");
    }

    /** Starts a screen as the app does after the splash screen, which keeps the display metrics first. */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        afterSplash();
        // setClass points the given intent at the screen, replacing any component it already had.
        return Robolectric.buildActivity(screen, intent.setClass(app(), screen)).setup().get();
    }

    /** What SplashActivity sets before any other screen starts: the display metrics. */
    public static void afterSplash() {
        app().displayMetrics = app().getResources().getDisplayMetrics();
    }

    /** Runs the main looper until the condition holds (HTTP answers arrive from other threads). */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000; // real-time waits of the app reach 9 s (the splash screen)
        while (!done.getAsBoolean()) {
            // The condition is tested before each round, so one that already holds returns without
            // idling; after 30 s of wall-clock time the test fails with "timed out".
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idle runs every task queued on the main looper, including answers posted there by
            // HTTP threads; the 10 ms sleep gives those threads time to post.
            org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The paths of the calls that the server of withAnswers (or withEmptyAnswers) has answered. */
    public static final java.util.List<String> answered = java.util.Collections.synchronizedList(new java.util.ArrayList<>());

    /** The paths that the server of withAnswers has answered, pictures left out. */
    public static java.util.List<String> calls() {
        // The list is synchronized call by call, but streaming it needs the lock held throughout,
        // since the handler thread may add a path meanwhile.
        synchronized (answered) {
            return answered.stream().filter(p -> !p.startsWith("/images/")).collect(java.util.stream.Collectors.toList());
        }
    }

    /** Waits until the server of withAnswers has answered n calls (pictures left out), and checks that the first n went to path. */
    public static void waitForCalls(int n, String path) {
        waitFor(() -> calls().size() >= n);
        java.util.List<String> calls = calls();
        // Only the first n paths are checked, so later calls to other paths pass; endsWith matches
        // the path whatever prefix the address carries, for example n = 4 and
        // "/region_store_datas".
        assertTrue(calls.toString(), calls.subList(0, n).stream().allMatch(p -> p.endsWith(path)));
    }

    /** Runs the steps with shop.server pointed at a server of this machine that answers every call 200 with an empty body, then restores it. */
    public static void withEmptyAnswers(Runnable steps) {
        withAnswers("", steps);
    }

    /** As waitFor, but one main-looper task at a time, so that what the task that met the condition left can be read. */
    public static void waitForTaskByTask(BooleanSupplier done) {
        org.robolectric.shadows.ShadowLooper looper = org.robolectric.Shadows.shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // When nothing is queued the loop yields rather than sleeps, so a newly posted task
            // runs at once and the condition is retested after every single task.
            if (looper.isIdle()) {
                Thread.yield(); // an answer is still on its way
            } else {
                looper.runOneTask();
            }
        }
    }

    /** Runs the main looper for that long: time for answers that are to change nothing, or that nothing else waits on. */
    public static void waitMillis(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition is the clock itself, so the looper keeps running for the whole period;
        // because waitFor gives up after 30 s, a wait of 30000 ms or more fails.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Runs the steps twice: once with no server answering, once with every call answered with an empty body. */
    public static void withServerFailing(Runnable steps) {
        // Down first, then empty answers, so the steps must work when run twice in a row.
        withServerDown(steps);
        withEmptyAnswers(steps);
    }

    /** Runs the steps with shop.server pointed at a closed port of this machine (no server answers), then restores it. */
    public static void withServerDown(Runnable steps) {
        String base = System.getProperty("shop.server");
        // The socket is opened only to get a free port and is closed by try-with-resources before
        // the steps run, so nothing listens there.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            System.setProperty("shop.server", "http://127.0.0.1:" + closed.getLocalPort());
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        try {
            steps.run();
        } finally {
            // Restored in finally, so a failing assertion in the steps still leaves the shared
            // server address in place for the next test.
            System.setProperty("shop.server", base);
        }
    }

    /** Runs the steps with shop.server pointed at a server of this machine that answers every call 200 with this body, then restores it. */
    public static void withAnswers(String body, Runnable steps) {
        // Cleared at the start and not at the end, so the tests can read this run's paths after
        // the steps return.
        answered.clear();
        String base = System.getProperty("shop.server");
        com.sun.net.httpserver.HttpServer answering;
        try {
            answering = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        byte[] b = body.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // One context at "/" catches every path; each request's path is recorded before it is
        // answered.
        answering.createContext("/", ex -> {
            answered.add(ex.getRequestURI().getPath());
            // A length of -1 tells HttpServer that no body follows, so an empty body gets a bare
            // 200; otherwise the exact byte count is sent.
            ex.sendResponseHeaders(200, b.length > 0 ? b.length : -1);
            ex.getResponseBody().write(b);
            ex.close();
        });
        answering.start();
        // The port is read only after start, since port 0 asked the system to choose one.
        System.setProperty("shop.server", "http://127.0.0.1:" + answering.getAddress().getPort());
        try {
            steps.run();
        } finally {
            System.setProperty("shop.server", base);
            // stop(0) ends the server at once, without waiting for exchanges still open.
            answering.stop(0);
        }
    }
}
