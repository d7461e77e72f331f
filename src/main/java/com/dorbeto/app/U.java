/*
 * Gives the app's screens one place to call the JSON API and to recover when the server cannot be
 * reached. get and post hand off to req, which builds the URL from the saved or build-dependent
 * base and runs the request on a new thread. req updates the clock offset from now_ms, and on a
 * network failure against a LAN base, unless a POST body went out, it rescans the subnet through
 * findServer and retries once. It then delivers ok or fail on the main thread through H. The
 * dialogs let the user edit or rescan that base, sharing the open field so only one shows at a
 * time.
 */
package com.dorbeto.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Shared helpers: API requests, server discovery, recovery dialogs and common widgets. */
public class U {

    /** Default API base for release builds. */
    public static final String DEFAULT_URL = "https://site.example";
    /** Default API base for debuggable builds (a LAN server). */
    public static final String TEST_URL = "http://192.168.100.4:8010";
    /** Shared ARGB palette of the screens and boards; CREAM and WARM form the top bar gradient. */
    public static final int GOLD = 0xFFFFD250, GOLD_LIGHT = 0xFFFFE39A,
            ORANGE = 0xFFF99919, CREAM = 0xFFFFFDF8, WARM = 0xFFF4EBE0,
            NAVY = 0xFF14213D, NAVY_DARK = 0xFF0E1528, INK = 0xFF1A1408,
            MUTED = 0xFF6B5E45, GREEN = 0xFF25D366, GREEN_DEEP = 0xFF128C7E,
            ORANGE_DEEP = 0xFFC46A00;

    /**
     * Volatile so a write on one thread is seen by reads on another; neither field is read or
     * written in this file.
     */
    public static volatile String apkUrl = "";
    public static volatile String playUrl = "";

    /**
     * Main-looper handler: req, checkNow and search post their results through it so callbacks and
     * toasts run on the UI thread.
     */
    public static final Handler H = new Handler(Looper.getMainLooper());

    /**
     * req calls exactly one of these per request, always on the main thread; ok also receives a
     * parsed error body when the server answered with status 400 or above.
     */
    public interface CB { void fail(String error); void ok(JSONObject json); }

    /** Android 15+ draws edge to edge: pad the content view by the system bars
     *  and display cutout, and paint the area behind them. */
    public static void edge(Activity act, int color, boolean lightIcons) {
        // The whole body is wrapped so that any failure leaves the window as it was instead of
        // crashing the activity.
        try {
            // Below API 35 nothing is changed and the system keeps drawing its own bar
            // backgrounds.
            if (Build.VERSION.SDK_INT >= 35) {
                View content = act.findViewById(android.R.id.content);
                if (content != null) {
                    content.setBackgroundColor(color);
                    // The listener runs on every insets dispatch, so padding follows rotation and
                    // bar changes; the background colour fills the padded strips behind the bars.
                    ViewCompat.setOnApplyWindowInsetsListener(content,
                            new androidx.core.view.OnApplyWindowInsetsListener() {
                        @Override public WindowInsetsCompat onApplyWindowInsets(View v,
                                                                                WindowInsetsCompat insets) {
                            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                                    | WindowInsetsCompat.Type.displayCutout());
                            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                            // Returned unconsumed so child views still receive the same insets.
                            return insets;
                        }
                    });
                    barIcons(act, lightIcons);
                }
            }
        } catch (Throwable ignored) {}
    }

    /** Recolour the area behind the system bars set up by {@link #edge}. */
    public static void edgeColor(Activity act, int color, boolean lightIcons) {
        try {
            if (Build.VERSION.SDK_INT >= 35) {
                View content = act.findViewById(android.R.id.content);
                // Only the colour and icons change; the padding listener installed by edge stays
                // in place, so edge must run first for content to clear the bars.
                if (content != null) content.setBackgroundColor(color);
                barIcons(act, lightIcons);
            }
        } catch (Throwable ignored) {}
    }

    /** Light or dark status/navigation bar icons. */
    static void barIcons(Activity act, boolean light) {
        try {
            // The controller acts on the activity's window and decor view; passing true requests
            // the light-bar appearance, which draws dark icons for a light background.
            WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(act.getWindow(),
                    act.getWindow().getDecorView());
            controller.setAppearanceLightStatusBars(light);
            controller.setAppearanceLightNavigationBars(light);
        } catch (Throwable ignored) {}
    }

    /** Single source of truth for the API base, shared across activities.
     *  Debug builds default to the LAN test server; a saved override wins. */
    static boolean debuggable(android.content.Context c) {
        // Tests the FLAG_DEBUGGABLE bit; any failure counts as a release build, which selects
        // DEFAULT_URL in base.
        try { return (c.getApplicationInfo().flags &
                android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Throwable t) { return false; }
    }
    /**
     * Reads key "base" from the private "app" preferences; when unset, the build type picks
     * TEST_URL or DEFAULT_URL.
     */
    public static String base(android.content.Context c) {
        android.content.SharedPreferences p = c.getSharedPreferences("app", Context.MODE_PRIVATE);
        String b = p.getString("base", debuggable(c) ? TEST_URL : DEFAULT_URL);
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        return b;
    }
    public static void setBase(android.content.Context c, String url) {
        url = url.trim(); if (!url.startsWith("http")) url = "http://" + url;
        // apply writes asynchronously, but the in-memory preferences update at once, so the next
        // base call already sees the new value.
        c.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("base", url).apply();
    }

    /** Offset of the server clock (now_ms in API replies) from the device clock,
     *  taken from the best-RTT sample. */
    public static volatile long offset=0;
    /**
     * offRtt starts at a quarter of Long.MAX_VALUE so the first sample passes the rtt <= offRtt +
     * 40 test without the sum overflowing to a negative number.
     */
    static volatile long offAt=0, offRtt=Long.MAX_VALUE / 4;  // best sample so far
    /**
     * Device time corrected by the server offset; it equals the device clock until a reply
     * carrying now_ms has been seen.
     */
    public static long now(){ return System.currentTimeMillis()+offset; }

    /**
     * Converts density-independent pixels to pixels for the current display, truncating toward
     * zero.
     */
    public static int dp(Context c, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                c.getResources().getDisplayMetrics());
    }

    /**
     * A null form makes req send a GET.
     */
    public static void get(final Context ctx, final String path, final CB cb) {
        req(ctx, path, null, cb);
    }
    public static void post(final Context ctx, final String path,
                            final Map<String, String> form, final CB cb) {
        // A non-null form makes req send a URL-encoded POST body.
        req(ctx, path, form, cb);
    }

    /** Quick liveness probe: GET appConfig, require a reply containing whatsapp_number. */
    static boolean probe(String base, int timeoutMs) {
        java.net.HttpURLConnection c = null;
        try {
            // Uses the same endpoint and v=2 parameter as req, so a server that passes the probe
            // also answers normal requests.
            c = (java.net.HttpURLConnection)
                    new URL(base + "/api/V1/appConfig?v=2").openConnection();
            c.setConnectTimeout(timeoutMs);
            // Reading gets 1.5 s more than connecting, allowing for a slow first reply on a
            // reachable host.
            c.setReadTimeout(timeoutMs + 1500);
            c.setRequestProperty("Accept", "application/json");
            // Redirects, errors and any non-200 status count as no server.
            if (c.getResponseCode() != 200) return false;
            java.io.InputStream in = c.getInputStream();
            java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[2048]; int r;
            while ((r = in.read(b)) > 0 && bo.size() < 8192) bo.write(b, 0, r);
            in.close();
            // A plain substring test for the expected appConfig key, not a JSON parse; any
            // exception, including timeouts, yields false.
            return bo.toString("UTF-8").contains("whatsapp_number");
        } catch (Throwable t) { return false; }
        // Every way out closes the connection, so a scan leaves no socket open.
        finally { if (c != null) c.disconnect(); }
    }

    /** The device's own LAN IPv4 addresses (for hotspot/Wi-Fi search). */
    static java.util.List<String> myIps() {
        // Returns an empty list on any error, which makes findServer give up with null.
        java.util.List<String> out = new java.util.ArrayList<>();
        try {
            java.util.Enumeration<java.net.NetworkInterface> ifs =
                    java.net.NetworkInterface.getNetworkInterfaces();
            for (java.net.NetworkInterface ni : java.util.Collections.list(ifs)) {
                // Down and loopback interfaces are skipped because no other host can be reached
                // through them.
                if (!ni.isUp() || ni.isLoopback()) continue;
                // Only site-local IPv4 addresses are kept (10/8, 172.16/12, 192.168/16), since the
                // scan builds /24 ranges from dotted quads.
                for (java.net.InetAddress a : java.util.Collections.list(ni.getInetAddresses()))
                    if (a instanceof java.net.Inet4Address && a.isSiteLocalAddress())
                        out.add(a.getHostAddress());
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /** Find the laptop by probing likely hosts on the current subnet(s).
     *  Blocking — call from a background thread. Returns the working base URL
     *  and saves it, or null if not found. Within 20 s of the last scan only the
     *  current base is probed. */
    static final Object SCAN_LOCK = new Object();
    /**
     * Read and written inside findServer under SCAN_LOCK; callers outside the lock reset it to 0
     * to force a full scan.
     */
    static long lastScan = 0;
    public static String findServer(final android.content.Context ctx) {
        // Concurrent callers queue here, so a second caller waits for a running scan and then,
        // inside the 20 s window, only probes the freshly saved base.
        synchronized (SCAN_LOCK) {
            String currentBase = base(ctx);
            // Throttle: within 20 s of the last scan only the current base is probed, with a 1.5 s
            // timeout.
            if (System.currentTimeMillis() - lastScan < 20000) {
                return probe(currentBase, 1500) ? currentBase : null;
            }
            // Stamped before scanning, so a scan that finds nothing also throttles calls for the
            // next 20 s.
            lastScan = System.currentTimeMillis();
            int port = 8000;
            // URL.getPort returns -1 when the base has no explicit port; that, or a parse failure,
            // falls back to 8000.
            try { port = new java.net.URL(currentBase).getPort(); if (port <= 0) port = 8000; }
            catch (Throwable ignored) {}
            String preferred = "";
            try { preferred = new java.net.URL(currentBase).getHost(); } catch (Throwable ignored) {}
            java.util.LinkedHashSet<String> hosts = new java.util.LinkedHashSet<>();
            for (String my : myIps()) {
                String sub = my.substring(0, my.lastIndexOf('.') + 1);
                // The saved host goes first when it is on this subnet; the LinkedHashSet keeps
                // insertion order and drops duplicates, so each host is probed once, in the order
                // preferred, 2–20, 100–110, then the rest.
                if (preferred.startsWith(sub)) hosts.add(preferred);
                // Likely hosts first (2-20, 100-110), then the rest of the subnet.
                for (int i = 2; i <= 20; i++) hosts.add(sub + i);
                for (int i = 100; i <= 110; i++) hosts.add(sub + i);
                for (int i = 1; i <= 254; i++) hosts.add(sub + i);
                // The device's own address is removed so it is never probed.
                hosts.remove(my);
            }
            // No LAN IPv4 address means no subnet to scan.
            if (hosts.isEmpty()) return null;
            final java.util.concurrent.atomic.AtomicReference<String> found =
                    new java.util.concurrent.atomic.AtomicReference<>();
            java.util.concurrent.ExecutorService pool =
                    java.util.concurrent.Executors.newFixedThreadPool(48);
            for (final String h : hosts) {
                final int fp = port;
                pool.execute(new Runnable() { public void run() {
                    // Tasks still queued after a hit return at once instead of probing.
                    if (found.get() != null) return;
                    // Always plain http with the base's port, even if the saved base was https.
                    String u = "http://" + h + ":" + fp;
                    // compareAndSet keeps the first responder when several hosts answer.
                    if (probe(u, 700)) found.compareAndSet(null, u);
                } });
            }
            // shutdown lets queued probes run; after up to 25 s shutdownNow interrupts any still
            // running, and an interrupt of this thread just ends the wait early.
            pool.shutdown();
            try { pool.awaitTermination(25, java.util.concurrent.TimeUnit.SECONDS); }
            catch (InterruptedException ignored) {}
            pool.shutdownNow();
            String ok = found.get();
            if (ok != null) {
                // Saved under "base" directly, bypassing setBase, since the URL already has a
                // scheme; on null the saved base is left unchanged.
                ctx.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("base", ok).apply();
            }
            return ok;
        }
    }

    private static void req(final Context ctx, final String path,
                            final Map<String, String> form, final CB cb) {
        // Each request gets its own thread, so the blocking I/O and a possible subnet scan never
        // run on the caller's thread.
        new Thread(new Runnable() {
            @Override public void run() {
                JSONObject json = null;
                String err = null;
                // Up to 2 attempts: the saved base, then a rescanned one if a LAN base was unreachable.
                for (int attempt = 0; attempt < 2; attempt++) {
                    // The base is re-read each attempt so the retry uses what findServer saved;
                    // "list?x=1" gets "&v=2" and "list" gets "?v=2".
                    String url = base(ctx) + "/api/V1/" + path
                            + (path.indexOf('?') >= 0 ? "&" : "?") + "v=2";
                    // Set once a POST body is handed over: it may then reach the server.
                    boolean sent = false;
                    try {
                        // t0 is taken before connecting so the round trip covers connect, send and
                        // read.
                        long t0 = System.currentTimeMillis();
                        HttpURLConnection c = (HttpURLConnection)
                                new URL(url).openConnection();
                        c.setConnectTimeout(6000);
                        c.setReadTimeout(8000);
                        c.setRequestProperty("Accept", "application/json");
                        if (form != null) {
                            StringBuilder sb = new StringBuilder();
                            for (Map.Entry<String, String> e : form.entrySet()) {
                                if (sb.length() > 0) sb.append('&');
                                // Keys and values are form-encoded as UTF-8; a null value is sent
                                // as an empty string.
                                sb.append(java.net.URLEncoder.encode(e.getKey(), "UTF-8"))
                                  .append('=')
                                  .append(java.net.URLEncoder.encode(
                                          e.getValue() == null ? "" : e.getValue(), "UTF-8"));
                            }
                            // Setting POST and doOutput before getOutputStream; getResponseCode
                            // below then sends the request and waits for the reply.
                            c.setRequestMethod("POST");
                            c.setDoOutput(true);
                            OutputStream os = c.getOutputStream();
                            os.write(sb.toString().getBytes("UTF-8"));
                            os.close();
                            sent = true;
                        }
                        // For status 400 and above the error stream is read instead, so a JSON
                        // error body still reaches ok; a null error stream leaves the body empty,
                        // and parsing "" throws into the generic branch.
                        InputStream in = (c.getResponseCode() >= 400)
                                ? c.getErrorStream() : c.getInputStream();
                        ByteArrayOutputStream bo = new ByteArrayOutputStream();
                        byte[] buf = new byte[8192]; int len;
                        while (in != null && (len = in.read(buf)) > 0)
                            bo.write(buf, 0, len);
                        long t1 = System.currentTimeMillis();
                        json = new JSONObject(bo.toString("UTF-8"));
                        if (json.has("now_ms")) {
                            // Offset is server time minus the request midpoint: t0=1000, t1=1200,
                            // now_ms=5000 give offset 5000 - 1100 = 3900.
                            long srv = json.optLong("now_ms", 0), rtt = t1 - t0;
                            // Keep the offset from the lowest-RTT sample; take a new one
                            // after 60 s or if the device clock went back.
                            // Locked, so two replies at once can't mix their samples.
                            synchronized (U.class) {
                                if (srv > 0 && (rtt <= offRtt + 40 || t1 - offAt > 60000 || t1 < offAt)) {
                                    offset = srv - (t0 + t1) / 2; offRtt = rtt; offAt = t1;
                                }
                            }
                        }
                        // Clears an error left by a failed first attempt before leaving the loop.
                        err = null;
                        break;
                    } catch (java.io.IOException io) {
                        // IOException covers refused connections, timeouts and unknown hosts,
                        // which trigger the LAN search; other failures do not.
                        err = "Cannot reach server (" + io.getClass().getSimpleName() + ")";
                        // Network/server-down: if LAN and not yet rescanned, search. A POST that
                        // may have reached the server is not sent again.
                        if (attempt == 0 && !sent && isLan(base(ctx))) {
                            if (findServer(ctx) != null) continue; // retry new base
                        }
                        break;
                    } catch (Throwable t) {
                        // Parse and other errors are not retried; the exception message, or
                        // "null", becomes the error.
                        err = String.valueOf(t.getMessage());
                        break;
                    }
                }
                final JSONObject fj = json;
                // Falls back to "empty reply" if the loop ended with neither a reply nor an error.
                final String fe = (err == null && json == null) ? "empty reply" : err;
                H.post(new Runnable() {
                    @Override public void run() {
                        try {
                            // Exceptions thrown by the caller's callback are swallowed so they
                            // cannot crash the main thread.
                            if (fj != null) cb.ok(fj); else cb.fail(fe);
                        } catch (Throwable t) { /* never crash from UI callback */ }
                    }
                });
            }
        }).start();
    }

    /** Whether the URL's host is a private LAN or loopback address. */
    public static boolean isLan(String url) {
        try {
            String h = new java.net.URL(url).getHost();
            return h.matches("(10\\.|192\\.168\\.|172\\.(1[6-9]|2\\d|3[01])\\.|127\\.).*")
                    || h.equals("localhost");
        } catch (Throwable t) { return false; }
    }

    /** Developer tools (⚙ settings icon + server search): on for debuggable
     *  builds and whenever the saved base is a LAN address. */
    public static boolean devMode(android.content.Context c) {
        // A release build with a LAN base saved also counts as dev mode, so the settings icon and
        // server search stay reachable there.
        try {
            if ((c.getApplicationInfo().flags &
                    android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) return true;
        } catch (Throwable ignored) {}
        return isLan(base(c));
    }

    // ---- shared widgets ----

    /** Wordmark: a red "DAILY", a navy " THAI LIVE TV" and a red dot. The width is
     *  measured first and the text shrunk to fit the view. */
    public static class TitleView extends View {
        static final String DAILY_WORD = "DAILY";
        static final String THAI_WORD = " THAI LIVE TV";
        /**
         * Two text paints so the two words can differ in typeface, size and colour; the dot paint
         * is reused for both circles.
         */
        final Paint red = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        final Paint navy = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);

        public TitleView(Context context) {
            super(context);
            red.setTypeface(Fonts.blackItalic(context));
            red.setColor(0xFFD0021B);
            navy.setTypeface(Fonts.black(context));
            navy.setColor(0xFF0B2A6B);
            // Letter spacing is in ems, so it scales with the text size chosen in onDraw.
            red.setLetterSpacing(.03f);
            navy.setLetterSpacing(.03f);
            // The view draws its own text, so accessibility services need this description.
            setContentDescription("Daily Thai Live TV");
        }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            super.onMeasure(widthSpec, heightSpec);
            // Under wrap_content or unspecified height the view takes 40 dp; the width computed by
            // super is kept.
            if (MeasureSpec.getMode(heightSpec) != MeasureSpec.EXACTLY) {
                setMeasuredDimension(getMeasuredWidth(), dp(getContext(), 40));
            }
        }

        /**
         * Sets both text sizes and returns the total width; it must add up the same widths and
         * gaps that onDraw advances by, or centring goes off. At size 20 the gap is 6.6 and the
         * dot 15.6 wide.
         */
        float layout(float size) {
            red.setTextSize(size * 1.06f);
            navy.setTextSize(size);
            // Outer dot diameter is 2 × (0.22 + 0.17) × size, i.e. 0.78 × size.
            float dotDiameter = (size * .22f + size * .17f) * 2f;
            return red.measureText(DAILY_WORD)
                    + navy.measureText(THAI_WORD)
                    + size * .33f + dotDiameter;
        }

        @Override protected void onDraw(Canvas canvas) {
            float maxWidth = getWidth(), height = getHeight();
            // Skips drawing before the first layout pass, when the width is still 0.
            if (maxWidth <= 0) return;
            float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 19,
                    getResources().getDisplayMetrics());
            float minimumSize = dp(getContext(), 11);
            float width = layout(size);
            // Shrinks in proportion: a 400 px wordmark in a 300 px view uses 0.75 of the size, but
            // never below 11 dp, so at the floor it can still be wider than the view.
            if (width > maxWidth) {
                size = Math.max(minimumSize, size * maxWidth / width);
                width = layout(size);
            }
            // Centred when it fits; clamped to 0 when wider than the view.
            float x = Math.max(0, (maxWidth - width) / 2f);
            Paint.FontMetrics metrics = navy.getFontMetrics();
            // ascent is negative, so this puts the baseline where the navy text's glyph box is
            // vertically centred; both words share that baseline.
            float y = height / 2f - (metrics.ascent + metrics.descent) / 2f;
            canvas.drawText(DAILY_WORD, x, y, red);
            x += red.measureText(DAILY_WORD);
            canvas.drawText(THAI_WORD, x, y, navy);
            x += navy.measureText(THAI_WORD) + size * .33f;
            float dotRadius = size * .22f;
            float ringRadius = size * .17f;
            // Centre of the dot, one outer radius past the gap after the second word.
            float anchor = x + ringRadius + dotRadius;
            // A translucent halo of the dot colour is drawn first, then the solid dot on top.
            dot.setColor(0x2ED0021B);
            canvas.drawCircle(anchor, height / 2f, ringRadius + dotRadius, dot);
            dot.setColor(0xFFD0021B);
            canvas.drawCircle(anchor, height / 2f, dotRadius, dot);
        }
    }

    /** A top bar: the site logo and the wordmark, then a "‹ Back" button or,
     *  in dev mode, a ⚙ button that opens the server settings. */
    public static View topBar(final Activity act, boolean back) {
        // Vertical wrapper: the bar, then the accent line below it.
        android.widget.LinearLayout wrap = new android.widget.LinearLayout(act);
        wrap.setOrientation(android.widget.LinearLayout.VERTICAL);

        android.widget.LinearLayout bar = new android.widget.LinearLayout(act);
        bar.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{CREAM, WARM}));
        bar.setPadding(dp(act, 12), 0, dp(act, 12), 0);

        // The site logo first, then the wordmark filling the remaining width.
        ImageView logo = new ImageView(act);
        logo.setImageResource(R.drawable.w_logo);
        // Fixed 46 dp square for the logo.
        bar.addView(logo, new android.widget.LinearLayout.LayoutParams(
                dp(act, 46), dp(act, 46)));

        TitleView title = new TitleView(act);
        // Zero width with weight 1 and MATCH_PARENT height lets the wordmark take the space left
        // by the logo and the buttons; TitleView shrinks its text to fit.
        android.widget.LinearLayout.LayoutParams tp =
                new android.widget.LinearLayout.LayoutParams(0, MATCH_PARENT, 1f);
        tp.leftMargin = dp(act, 4);
        tp.rightMargin = dp(act, 4);
        bar.addView(title, tp);

        // Screens with a back button never show the gear; it opens the editor with no retry, so
        // saving there runs checkNow.
        if (!back && devMode(act)) {
            TextView gear = new TextView(act);
            gear.setText("⚙");
            gear.setTextColor(MUTED);
            gear.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            gear.setGravity(Gravity.CENTER);
            gear.setContentDescription("Server settings");
            gear.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { serverDialog(act, null, false); }
            });
            bar.addView(gear, new android.widget.LinearLayout.LayoutParams(
                    dp(act, 46), dp(act, 46)));
        }

        if (back) {
            // "‹ Back" at the end of the bar.
            TextView b = new TextView(act);
            b.setText("‹ Back");
            b.setTextColor(INK);
            b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            b.setTypeface(Fonts.bold(act));
            b.setPadding(dp(act, 12), dp(act, 8), dp(act, 4), dp(act, 8));
            b.setOnClickListener(new View.OnClickListener() {
                // Back just finishes the activity.
                @Override public void onClick(View v) { act.finish(); }
            });
            bar.addView(b);
        }
        // Full width, fixed 58 dp high.
        wrap.addView(bar, new android.widget.LinearLayout.LayoutParams(MATCH_PARENT, dp(act, 58)));

        // Thin gradient accent line under the bar separates it from page content.
        android.view.View accent = new android.view.View(act);
        accent.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFFF9314B, ORANGE, 0xFFF9314B}));
        // 2 dp tall, full width.
        wrap.addView(accent, new android.widget.LinearLayout.LayoutParams(MATCH_PARENT, dp(act, 2)));
        return wrap;
    }

    /** Warm vertical background for screens. */
    public static GradientDrawable warm() {
        // Returned new on each call, so callers can change it without affecting other screens.
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFFF6EEE2, 0xFFE9DCC6, 0xFFF1E6D3});
    }

    /**
     * The radius is given in dp and converted to pixels for this context.
     */
    public static GradientDrawable round(int color, float radiusDp, Context c) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(c, radiusDp));
        return g;
    }

    // ---- server / connection recovery (never leave the user stuck) ----

    /** Activity still alive? Guards against BadTokenException when a background
     *  scan finishes after the user left the screen. */
    public static boolean alive(android.app.Activity act) {
        // A null, finishing or destroyed activity has no window to show dialogs or toasts in.
        if (act == null || act.isFinishing()) return false;
        return !act.isDestroyed();
    }

    /**
     * The one recovery dialog on screen; both dialog builders check it so a second dialog is not
     * shown while one is up. One whose activity is gone (destroyed or turned) no longer counts.
     */
    static AlertDialog open;

    /** Recovery dialog. In dev mode it shows the server-address editor;
     *  otherwise it only offers Retry. failRetry re-runs the request. */
    public static void connectDialog(final android.app.Activity act, final Runnable failRetry) {
        // In dev mode the editor is used instead; serverDialog does its own alive and open checks.
        if (devMode(act)) { serverDialog(act, failRetry, true); return; }
        if (!alive(act)) return;
        // Never stack/leak dialogs on rapid repeated auto-fetch failures.
        if (open != null && open.isShowing() && alive(open.getOwnerActivity())) return;
        try {
            open = new AlertDialog.Builder(act)
                    .setTitle("No connection")
                    .setMessage("Please check your internet connection and try again.")
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            if (failRetry != null) failRetry.run();
                        }
                    })
                    .setNegativeButton("Close", null)
                    .create();
            open.setOwnerActivity(act);
            // show can throw if the window went away; open is then reset so later failures can
            // show a dialog.
            open.show();
        } catch (Throwable t) { open = null; /* never crash from a UI recovery hook */ }
    }

    /** Server address editor. Lets the user fix the address, re-scan the local
     *  subnet, retry, or cancel. failRetry re-runs the request that failed. */
    public static void serverDialog(final android.app.Activity act, final Runnable failRetry,
                                    boolean afterFail) {
        if (!alive(act)) return;
        // Never stack/leak dialogs on rapid repeated failures.
        if (open != null && open.isShowing() && alive(open.getOwnerActivity())) return;
        // Pre-filled with the current base so a small correction needs little typing.
        final EditText in = new EditText(act);
        in.setText(base(act));
        in.setSingleLine(true);
        in.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_URI);
        // Make sure the soft keyboard opens: force focus + explicit IME show.
        in.setFocusable(true);
        in.setFocusableInTouchMode(true);
        in.setShowSoftInputOnFocus(true);
        android.widget.LinearLayout box = new android.widget.LinearLayout(act);
        box.setPadding(dp(act, 20), dp(act, 4), dp(act, 20), 0);
        box.addView(in, new android.widget.LinearLayout.LayoutParams(
                MATCH_PARENT, WRAP_CONTENT));

        final AlertDialog d = new AlertDialog.Builder(act)
                .setTitle(afterFail ? "Cannot reach the server" : "Server address")
                .setMessage("Phone and laptop must be on the same Wi-Fi. " +
                        "Use the address START-SITE shows on the line \"Phone: http://…\", or tap Search Wi-Fi.")
                .setView(box)
                .setPositiveButton("Save & Retry", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dg, int w) {
                        String url = in.getText().toString();
                        // setBase adds a scheme if needed; resetting lastScan lets the next failed
                        // request run a full search instead of a single probe.
                        setBase(act, url);
                        lastScan = 0; // base changed → allow a fresh Wi-Fi search next
                        // With a pending request it is re-run; without one, checkNow probes the
                        // new base and toasts the result.
                        if (failRetry != null) failRetry.run();
                        else checkNow(act);
                    }
                })
                .setNeutralButton("Search Wi-Fi", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dg, int w) {
                        // Closing the dialog and searching runs the LAN scan with a progress
                        // dialog; a failed search reopens this editor.
                        search(act, failRetry);
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
        // Assigned before show, so the open-dialog check sees it; a throw in the block below
        // clears it again.
        open = d;
        d.setOwnerActivity(act);
        try {
            // Asks the window to show the keyboard; the show listener below also requests it once
            // the field has focus.
            d.getWindow().setSoftInputMode(
                    android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            // Explicitly open the keyboard once the dialog is on screen.
            d.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override public void onShow(DialogInterface dg) {
                    in.requestFocus();
                    android.view.inputmethod.InputMethodManager imm =
                            (android.view.inputmethod.InputMethodManager)
                                    act.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    // SHOW_IMPLICIT asks for the keyboard without forcing it; a null manager is
                    // skipped.
                    if (imm != null) imm.showSoftInput(in,
                            android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
                }
            });
            d.show();
        } catch (Throwable t) { open = null; /* never crash from a UI recovery hook */ }
    }

    /** Probe the current base and toast the result. */
    static void checkNow(final android.app.Activity act) {
        // The base is read on the calling thread before the probe thread starts, so the toast
        // names the address actually tested.
        final String b = base(act);
        new Thread(new Runnable() { public void run() {
            final boolean ok = probe(b, 3000);
            H.post(new Runnable() { public void run() {
                if (!alive(act)) return;
                // The alive check skips the toast if the user left the screen during the 3 s
                // probe.
                Toast.makeText(act, (ok ? "Connected: " : "No answer from ") + b,
                        Toast.LENGTH_LONG).show();
            }});
        }}).start();
    }

    /** Scan the LAN for a laptop hosting the site, save it if found, then retry. */
    static void search(final android.app.Activity act, final Runnable failRetry) {
        if (!alive(act)) return;
        // Not cancelable: the scan can take up to about 25 s and keeps running either way.
        final android.app.ProgressDialog p = new android.app.ProgressDialog(act);
        p.setMessage("Searching Wi-Fi for the site…");
        p.setCancelable(false);
        try { p.show(); } catch (Throwable ignored) {}
        new Thread(new Runnable() { public void run() {
            // Resetting the timestamp makes findServer scan the subnet instead of only probing the
            // saved base.
            lastScan = 0; // manual search always rescans (bypass 20s throttle)
            final String found = findServer(act);
            H.post(new Runnable() { public void run() {
                // Dismissed before the alive check, wrapped because the activity's window may
                // already be gone.
                try { p.dismiss(); } catch (Throwable ignored) {}
                if (!alive(act)) return;
                if (found != null) {
                    Toast.makeText(act, "Found: " + found, Toast.LENGTH_LONG).show();
                    // findServer has already saved the new base, so the retried request uses it.
                    if (failRetry != null) failRetry.run();
                } else {
                    Toast.makeText(act, "Site not found. Is START-SITE running and the phone on the same Wi-Fi?",
                            Toast.LENGTH_LONG).show();
                    // Give the user another chance instead of silently stranding them.
                    serverDialog(act, failRetry, true);
                }
            }});
        }}).start();
    }
}
