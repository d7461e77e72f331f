/*
 * Tests the splash screen and the home screen against the local test site. Most tests build Home
 * and wait for its first appConfig request, then tap labelled views or dialog buttons and check
 * started intents, toasts, dialogs, stored preferences and the requests the site logged. Others
 * swap the server setting in U to addresses that do not answer, to reach the retry and
 * address-editor paths, or write a crash report through CrashLog before opening Home. Since
 * AppCase resets U's static fields and the reply map for every test, each test sets up only what
 * it checks.
 */
package com.dorbeto.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppCase {

    /**
     * Waiting for the first appConfig request means each test starts after the config load is
     * under way.
     */
    Home home() {
        Home h = Robolectric.buildActivity(Home.class).setup().get();
        until(() -> count("appConfig") > 0);
        return h;
    }


    @Test public void splashOpensHomeAfter1100msAndFinishes() {
        Splash s = Robolectric.buildActivity(Splash.class).setup().get();
        // After 1099 ms nothing has started yet; one more millisecond reaches the 1100 ms delay,
        // and Home starts while the splash finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1099));
        assertNull(shadowOf(s).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Home.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        assertTrue(s.isFinishing());
    }

    @Test public void tilesOpenTheirScreens() {
        Home h = home();
        // Each row gives a label, the expected activity and its mode extra; LIVE TV expects no
        // mode, so null.
        String[][] tiles = {{"LIVE TV", TvActivity.class.getName(), null}, {"DAILY DRAW", HistoryActivity.class.getName(), "daily"},
                {"SUPER FRIDAY", HistoryActivity.class.getName(), "friday"}, {"2 DAYS", HistoryActivity.class.getName(), "two"}};
        for (String[] t : tiles) {
            click(h.getWindow().getDecorView(), t[0]);
            Intent i = shadowOf(h).getNextStartedActivity();
            assertEquals(t[1], i.getComponent().getClassName());
            assertEquals(t[2], i.getStringExtra("mode"));
        }
    }

    @Test public void configKeepsNumberLinksAndNonEmptyNotice() {
        // The notice has surrounding spaces, which are trimmed before it is stored.
        reply("appConfig", "{\"whatsapp_number\":\"66812345678\",\"play_url\":\"https://play.example/a\",\"apk_url\":\"https://x/a.apk\",\"notice\":\" Hello \"}");
        Home h = home();
        until(() -> app.getSharedPreferences("app", 0).getString("notice", "").equals("Hello"));
        // The number is stored in the "app" preferences under "wa", and the two links go into U's
        // static fields.
        assertEquals("66812345678", app.getSharedPreferences("app", 0).getString("wa", ""));
        assertEquals("https://play.example/a", U.playUrl);
        assertEquals("https://x/a.apk", U.apkUrl);
        // a reply without number or notice keeps both; not again within 10 s of the last load
        reply("appConfig", "{\"notice\":\"\"}");
        // A second Home makes the second config request; pause and resume right after it must not
        // load again.
        ActivityController<Home> c = Robolectric.buildActivity(Home.class).setup();
        until(() -> count("appConfig") == 2);
        c.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, count("appConfig"));
        // Moving the last-load time back by 10,001 ms puts it just past the 10 s window, so the
        // next resume loads a third time.
        c.get().cfgT -= 10_001;
        c.pause().resume();
        until(() -> count("appConfig") == 3);
        // That third reply carries neither number nor notice, yet both the number and the stored
        // "Hello" remain.
        assertEquals("66812345678", c.get().waNumber);
        assertEquals("Hello", app.getSharedPreferences("app", 0).getString("notice", ""));
    }

    @Test public void failedConfigOffersRetryThatLoadsAgain() {
        U.setBase(app, "http://[::1]:1");          // not a LAN address, nothing listens there
        ActivityController<Home> turned = Robolectric.buildActivity(Home.class).setup();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        turned.pause().stop().destroy();           // turned with the dialog up: the new screen gets its own
        // Clears the recorded dialogs, so the next wait only sees the dialog of the new screen.
        ShadowAlertDialog.reset();
        Home h = Robolectric.buildActivity(Home.class).setup().get();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No connection", shadowOf(d).getTitle().toString());
        // Before Retry the site gets a reply and the base points back at it, so the retry's load
        // succeeds and sets the number.
        reply("appConfig", "{\"whatsapp_number\":\"6611\"}");
        U.setBase(app, base);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> "6611".equals(h.waNumber));
    }

    @Test public void failedConfigInDevModeOpensTheAddressEditor() {
        U.setBase(app, "http://127.0.0.1:1");
        U.lastScan = System.currentTimeMillis();   // a scan just ran: only the base is probed again
        Robolectric.buildActivity(Home.class).setup();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // In that case the failure opens the address editor, titled "Cannot reach the server",
        // rather than the retry dialog.
        assertEquals("Cannot reach the server", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test public void whatsAppOpensTheNumberOrSaysItIsMissing() {
        Home h = home();
        click(h.getWindow().getDecorView(), "WhatsApp Contact");
        // With no number loaded, the tap only shows a toast and starts nothing.
        assertEquals("WhatsApp number not available", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(h).getNextStartedActivity());
        h.waNumber = "66812345678";
        click(h.getWindow().getDecorView(), "WhatsApp Contact");
        Intent i = shadowOf(h).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // With a number, the tap opens a web link built from it.
        assertEquals("https://wa.me/66812345678", i.getDataString());
    }

    @Test public void contactFormPostsFieldsAndToastsTheReply() {
        Home h = home();
        // Rows hold status, body and expected toast: success, an error message shown as-is, 429
        // mapped to a wait message, an error message of 120 characters replaced by a generic one,
        // and a non-JSON 500 whose toast only has to start with "Could not send: ".
        String[][] cases = {
                {"200", "{\"resp\":\"success\",\"msg\":\"Thanks\"}", "Message sent"},
                {"200", "{\"resp\":\"error\",\"msg\":\"Please fill in your email\"}", "Please fill in your email"},
                {"429", "{\"message\":\"Too Many Attempts.\"}", "Please try again in a minute"},
                {"200", "{\"resp\":\"error\",\"msg\":\"" + "x".repeat(120) + "\"}", "Could not send. Please try again."},
                {"500", "not json", null}};
        for (String[] c : cases) {
            replies.put("contact", new String[]{c[0], c[1]});
            click(h.getWindow().getDecorView(), "Email Us");
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Contact us", shadowOf(d).getTitle().toString());
            java.util.List<EditText> f = all(d.getWindow().getDecorView(), EditText.class, new ArrayList<>());
            // The four fields are filled in dialog order: name, email, phone, message.
            f.get(0).setText("Som Chai"); f.get(1).setText("som@example.org"); f.get(2).setText("0812"); f.get(3).setText("Hi & bye");
            int before = ShadowToast.shownToastCount();
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Waiting on the toast count is used because the reply arrives on another thread.
            until(() -> ShadowToast.shownToastCount() > before);
            if (c[2] != null) assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            else assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not send: "));
        }
        // The body is form-encoded: the space becomes +, @ becomes %40 and & becomes %26; the last
        // request is checked because every round posts the same values.
        String post = last("contact");
        for (String field : new String[]{"name=Som+Chai", "email=som%40example.org", "phone=0812", "content=Hi+%26+bye"}) {
            assertTrue(post, post.contains(field));
        }
    }

    @Test public void privacyPolicyOpensTheSitePage() {
        Home h = home();
        click(h.getWindow().getDecorView(), "Privacy Policy");
        Intent i = shadowOf(h).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(base + "/privacy-policy", i.getDataString());
    }

    @Test public void crashIsWrittenAndShownOnceOnTheNextHome() throws Exception {
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        // A no-op default handler is installed first so the handler CrashLog installs sits on top
        // of something harmless, and the previous one is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        // Resetting the flag lets install run again in this test.
        CrashLog.installed = false;
        try {
            CrashLog.install(app);
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("first"));
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("second boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(prev);
        }
        File f = new File(app.getFilesDir(), "crash.txt");
        String report = new String(Files.readAllBytes(f.toPath()), "UTF-8");
        assertTrue(report.startsWith("App v2.8 | Android "));
        assertTrue(report.contains("second boom"));
        // Only the latest crash is kept: "second boom" replaces "first".
        assertFalse(report.contains("first"));
        home();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The app closed last time", shadowOf(d).getTitle().toString());
        assertTrue(shadowOf(d).getMessage().toString().contains("second boom"));
        // The first Home after a crash shows the report in a dialog and deletes the file, so the
        // second Home shows no dialog.
        assertFalse(f.exists());
        ShadowAlertDialog.reset();
        home();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void gearSavesAddressAndProbesIt() {
        reply("appConfig", "{\"whatsapp_number\":\"1\"}");
        Home h = home();
        click(h.getWindow().getDecorView(), "⚙");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Server address", shadowOf(d).getTitle().toString());
        EditText in = all(d.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0);
        assertEquals(base, in.getText().toString());
        // The address is typed without a scheme and with a trailing slash.
        in.setText(base.substring(7) + "/");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Connected: " + base, ShadowToast.getTextOfLatestToast());
        assertEquals(base + "/", app.getSharedPreferences("app", 0).getString("base", ""));
        // nothing answers: the probe says so
        click(h.getWindow().getDecorView(), "⚙");
        d = ShadowAlertDialog.getLatestAlertDialog();
        all(d.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText("127.0.0.1:1");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("No answer from http://127.0.0.1:1", ShadowToast.getTextOfLatestToast());
        // Search Wi-Fi on a phone with no Wi-Fi address finds nothing and reopens the editor
        click(h.getWindow().getDecorView(), "⚙");
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button runs the local-network search; Robolectric gives no Wi-Fi address, so
        // the search finds nothing.
        editor.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        until(() -> ShadowToast.shownToastCount() == 3);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Site not found."));
        // A new editor titled "Cannot reach the server" replaces the one the test tapped.
        assertNotSame(editor, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Cannot reach the server", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test public void releaseBuildOnTheSiteShowsNoGear() {
        // [::1] on the site's own port answers, yet it does not count as development mode, so the
        // gear never appears.
        U.setBase(app, "http://[::1]:" + server.getAddress().getPort());
        Home h = Robolectric.buildActivity(Home.class).setup().get();
        assertNull(text(h.getWindow().getDecorView(), "⚙"));
        assertFalse(U.devMode(app));
    }
}
