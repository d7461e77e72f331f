package com.dorbeto.app;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

public class RequestTest extends AppCase {

    /** Runs U.get or U.post and returns what reached the callback: the JSON, or "fail: error". */
    String call(String path, HashMap<String, String> form) {
        AtomicReference<String> got = new AtomicReference<>();
        U.CB cb = new U.CB() {
            public void ok(JSONObject j) { got.set(j.toString()); }
            public void fail(String e) { got.set("fail: " + e); }
        };
        if (form == null) U.get(app, path, cb); else U.post(app, path, form, cb);
        until(() -> got.get() != null);
        return got.get();
    }

    @Test public void lostLanRequestProbesAgainAndRetriesOnce() {
        replies.put("liveTv", new String[]{"drop", "2"});   // HttpURLConnection itself tries a GET twice
        reply("appConfig", "{\"whatsapp_number\":\"1\"}");
        U.lastScan = System.currentTimeMillis();   // within 20 s of a scan only the base is probed
        assertEquals("{}", call("liveTv", null));
        assertEquals(3, count("liveTv"));
        assertEquals(1, count("appConfig"));
        // replies carrying now_ms set the server clock offset
        long ahead = System.currentTimeMillis() + 3_600_000;
        reply("appConfig", "{\"now_ms\":" + ahead + "}");
        call("appConfig", null);
        assertEquals(3_600_000, U.offset, 1000);
        assertEquals(ahead, U.now(), 1000);
    }

    @Test public void urlGetsV2AfterQuestionMarkOrAmpersand() {
        call("dailyResults?page=0&date=2026-12-01", null);
        call("liveTv", null);
        assertEquals("dailyResults?page=0&date=2026-12-01&v=2", last("dailyResults"));
        assertEquals("liveTv?v=2", last("liveTv"));
    }

    @Test public void errorStatusWithJsonBodyStillReachesOk() {
        replies.put("contact", new String[]{"429", "{\"message\":\"slow down\"}"});
        HashMap<String, String> form = new HashMap<>();
        form.put("name", null);
        assertEquals("{\"message\":\"slow down\"}", call("contact", form));
        assertEquals("contact?v=2 name=", last("contact"));
        replies.put("contact", new String[]{"500", ""});
        assertTrue(call("contact", form).startsWith("fail: "));
    }

    @Test public void unreachableBaseFailsWithoutSearchingWhenNotLan() {
        U.setBase(app, "http://[::1]:1");
        assertEquals("fail: Cannot reach server (ConnectException)", call("appConfig", null));
        assertEquals(0, U.lastScan);
    }

    @Test public void oldClockSamplesGiveWayOnlyToBetterOnes() {
        reply("appConfig", "{\"now_ms\":" + (System.currentTimeMillis() + 5000) + "}");
        call("appConfig", null);
        long first = U.offset;
        U.offRtt = 0;                    // the kept sample had a perfect round trip
        reply("appConfig", "{\"now_ms\":" + (System.currentTimeMillis() + 90_000) + "}");
        call("appConfig", null);
        assertEquals(first, U.offset);
        U.offAt -= 61_000;               // a minute later any sample is taken
        call("appConfig", null);
        assertEquals(90_000, U.offset, 1000);
    }

    @Test public void baseAndLanRules() {
        app.getSharedPreferences("app", 0).edit().clear().commit();
        assertEquals(U.DEFAULT_URL, U.base(app));          // a release build
        assertFalse(U.devMode(app));
        U.setBase(app, "  192.168.1.9:8010// ");
        assertEquals("http://192.168.1.9:8010", U.base(app));
        assertTrue(U.devMode(app));
        U.setBase(app, "https://site.example/");
        assertEquals("https://site.example", U.base(app));
        String[] lan = {"http://10.0.0.2", "http://172.16.0.1:80", "http://172.31.9.9", "http://192.168.0.1", "http://127.0.0.1:8", "http://localhost:8010"};
        String[] wan = {"http://172.15.0.1", "http://172.32.0.1", "http://11.0.0.1", "https://site.example", "not a url"};
        for (String u : lan) assertTrue(u, U.isLan(u));
        for (String u : wan) assertFalse(u, U.isLan(u));
    }
}
