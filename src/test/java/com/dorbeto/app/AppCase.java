package com.dorbeto.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Base of the tests: the site on 127.0.0.1, answering each API path with what the test handed it
 * ({} when nothing), the app's server setting pointed at it, and helpers to wait and find views.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
abstract class AppCase {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, String[]> replies = new HashMap<>();          // path -> {status, body}
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());   // "path?query body"
    HttpServer server;
    String base;

    @Before public void startSite() throws Exception {
        ShadowChoreographer.setPaused(true);   // frames follow the clock the test advances (see BUILD-NOTES)
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath().replace("/api/V1/", "");
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(path + "?" + ex.getRequestURI().getRawQuery() + (body.isEmpty() ? "" : " " + body));
            String[] r = replies.getOrDefault(path, new String[]{"200", "{}"});
            if (r[0].equals("drop")) {           // no answer at all, r[1] times
                if (Integer.parseInt(r[1]) <= 1) replies.remove(path); else r[1] = String.valueOf(Integer.parseInt(r[1]) - 1);
                ex.close();
                return;
            }
            byte[] b = r[1].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(Integer.parseInt(r[0]), b.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(b); }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        U.setBase(app, base);
        U.offset = 0; U.offRtt = Long.MAX_VALUE / 4; U.offAt = 0; U.lastScan = 0; U.open = null;
        U.playUrl = "";
    }

    @After public void stopSite() { server.stop(0); }

    void reply(String path, String json) { replies.put(path, new String[]{"200", json}); }

    int count(String path) {
        synchronized (requests) { return (int) requests.stream().filter(r -> r.startsWith(path + "?")).count(); }
    }

    String last(String path) {
        synchronized (requests) {
            for (int i = requests.size() - 1; i >= 0; i--) if (requests.get(i).startsWith(path + "?")) return requests.get(i);
        }
        return null;
    }

    /** Runs the main looper, a frame (16 ms of its clock) at a time, until the condition holds:
     *  for replies from U's threads. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** The view whose text is exactly t, searched from v down. */
    static TextView text(View v, String t) {
        if (v instanceof TextView && t.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView f = text(((ViewGroup) v).getChildAt(i), t);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Taps the text t as a user does: its nearest clickable view, itself or an ancestor. */
    static void click(View root, String t) {
        View v = text(root, t);
        if (v == null) fail("no view shows " + t);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    static <T extends View> List<T> all(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }
}
