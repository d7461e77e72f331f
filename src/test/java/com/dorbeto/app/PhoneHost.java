/*
 * Runs the app as an interactive emulated phone inside one Robolectric test method. The run loop
 * polls a queue that a daemon thread fills from standard input, and after each poll and each
 * command it calls step. step advances the main looper by the real time elapsed since the shared
 * clock value, starts or prints the intents the app asked for, unwinds finished activities on the
 * stack, applies requested orientations and prints new toasts and speech. Touches are injected
 * through UiAutomation, and screenshots compose every visible window into one PNG. The loop ends
 * once the activity stack is empty, either because the app finished everything or because a quit
 * command tore the stack down.
 */
package com.dorbeto.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowUiAutomation;
import org.robolectric.util.ReflectionHelpers;

/**
 * Not a test: the phone that runs the app (stubs/phone.sh starts it through JUnit's runner).
 * It sets the server setting to -Dbase, starts the manifest's launcher activity, keeps the main
 * looper in step with real time, starts the activities the app starts, prints what goes to other
 * apps, toasts and speech, and reads commands from standard input: tap X Y, swipe X1 Y1 X2 Y2,
 * type TEXT, erase, back, wait MS, shot FILE, quit. -Dthai=missing leaves out the Thai voice.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class PhoneHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The activity stack; the top entry is the foreground activity, and the run loop ends when the
     * stack is empty.
     */
    final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Trimmed command lines, filled by the reader thread and drained by the run loop.
     */
    final LinkedBlockingQueue<String> input = new LinkedBlockingQueue<>();
    /**
     * The System.nanoTime value up to which the main looper has been advanced.
     */
    long clock;
    /**
     * How many toasts and spoken texts have been printed, so each one is printed only once.
     */
    int toasts = 0, spoken = 0;
    TextToSpeech tts;

    @Test public void run() throws Exception {
        ShadowChoreographer.setPaused(true);   // frames follow the clock this host advances
        // The Thai locale is reported as available unless -Dthai=missing is given.
        if (!"missing".equals(System.getProperty("thai"))) ShadowTextToSpeech.addLanguageAvailability(new Locale("th", "TH"));
        U.setBase(app, System.getProperty("base"));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first activity that answers the launcher intent in this package is the one that
        // starts.
        ResolveInfo main = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        start(launch.setClassName(app, main.activityInfo.name));
        // One frame delay is run before the clock starts, so the launcher draws before real-time
        // stepping begins.
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());   // its first frame
        clock = System.nanoTime();   // the phone's time starts once the launcher is up
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) input.add(line.trim());
            } catch (Exception ignored) { }
            // End of input or a read error queues quit, so the host shuts down instead of waiting
            // forever.
            input.add("quit");
        });
        // As a daemon, the thread blocked on reading standard input does not keep the JVM alive
        // after the loop ends.
        reader.setDaemon(true);
        reader.start();
        while (!stack.isEmpty()) {
            // The 15 ms poll timeout means step runs about every 15 ms even when no command
            // arrives, keeping animations and timers moving.
            String cmd = input.poll(15, TimeUnit.MILLISECONDS);
            step();
            if (cmd == null || cmd.isEmpty()) continue;
            String[] w = cmd.split(" ", 2);
            switch (w[0]) {
                // "tap X Y" becomes "X Y X Y" with no moves, so down and up land on the same
                // point.
                case "tap": touch(w[1] + " " + w[1], 0); break;
                case "swipe": touch(w[1], 10); break;
                // A bare "type" has no second word, so it appends an empty string.
                case "type": { EditText f = field(); if (f != null) f.append(w.length > 1 ? w[1] : ""); break; }
                case "erase": { EditText f = field(); if (f != null) f.getText().clear(); break; }
                case "back": back(); break;
                // The wait keeps stepping every 15 ms until the time has passed, so the app runs
                // during the wait.
                case "wait": for (long end = System.currentTimeMillis() + Long.parseLong(w[1]); System.currentTimeMillis() < end; ) { Thread.sleep(15); step(); } break;
                case "shot": shot(w[1]); break;
                // Tearing down every activity empties the stack, which ends the loop.
                case "quit": while (!stack.isEmpty()) stack.pop().pause().stop().destroy(); break;
                default: System.out.println("unknown command: " + cmd);
            }
            step();
        }
        System.out.flush();
    }

    /** One turn of the phone: the looper catches up with real time, then what the app asked for. */
    void step() {
        long t = System.nanoTime();
        // The looper advances by exactly the real time elapsed, so delayed posts and frames fire
        // at their real-time moments.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(t - clock));
        clock = t;
        // Intents for this package become activities on the stack; every other intent is only
        // printed.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && app.getPackageName().equals(i.getComponent().getPackageName())) start(i);
            else System.out.println("opens: " + describe(i));
        }
        // The loop walks a copy because finished controllers are removed from the stack during it.
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            if (!c.get().isFinishing()) continue;
            boolean top = c == stack.peek();
            stack.remove(c);
            (top ? c.pause().stop() : c).destroy();
            // The activity that becomes top is restarted, resumed and marked top-resumed, as when
            // returning to it.
            if (top && !stack.isEmpty()) stack.peek().restart().resume().topActivityResumed(true);
        }
        if (!stack.isEmpty()) rotate(stack.peek());
        speech();
        List<Toast> shown = shadowOf(app).getShownToasts();
        // Toasts past the printed count are new; their text is read through reflection from the
        // shadow's "text" field.
        for (; toasts < shown.size(); toasts++) {
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
        }
        System.out.flush();
    }

    void start(Intent i) {
        try {
            Class<? extends Activity> cls = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> below = stack.peek();
            // The old top pauses before the new activity is set up and stops after it, matching
            // the platform's order for a new activity.
            if (below != null) below.pause();
            stack.push(Robolectric.buildActivity(cls, i).setup());
            if (below != null) below.stop();
        } catch (ClassNotFoundException e) { throw new RuntimeException(e); }
    }

    /** An orientation the activity requests is applied as a configuration change. */
    void rotate(ActivityController<? extends Activity> c) {
        // Only the landscape and portrait requests, with their sensor variants, cause a change;
        // any other request returns without one.
        int want = c.get().getRequestedOrientation();
        boolean land = want == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || want == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        boolean port = want == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || want == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        int now = app.getResources().getConfiguration().orientation;
        // Adding "+land" or "+port" changes only the orientation of the current qualifiers, and
        // the activity then gets the new configuration.
        if (land && now != Configuration.ORIENTATION_LANDSCAPE) RuntimeEnvironment.setQualifiers("+land");
        else if (port && now != Configuration.ORIENTATION_PORTRAIT) RuntimeEnvironment.setQualifiers("+port");
        else return;
        c.configurationChange(app.getResources().getConfiguration());
    }

    /** The phone's text-to-speech engine: it initialises each new TextToSpeech and says its text. */
    void speech() {
        TextToSpeech last = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // A new engine is detected by identity; its spoken count restarts at 0, and the host calls
        // onInit with SUCCESS itself.
        if (last != null && last != tts) {
            tts = last;
            spoken = 0;
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
        if (tts == null) return;
        List<String> said = shadowOf(tts).getSpokenTextList();
        for (; spoken < said.size(); spoken++) System.out.println("says: " + said.get(spoken));
    }

    Dialog topDialog() {
        List<Dialog> all = ShadowDialog.getShownDialogs();
        // Searches from the newest shown dialog backwards and returns the first that is still
        // showing.
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).isShowing()) return all.get(i);
        return null;
    }

    /** A finger on the top window: down at X1 Y1, MOVES moves 30 ms apart, up at X2 Y2. */
    void touch(String line, int moves) throws InterruptedException {
        // Expects four numbers; a tap's duplicated pair meets this.
        String[] p = line.trim().split("\\s+");
        float x1 = Float.parseFloat(p[0]), y1 = Float.parseFloat(p[1]), x2 = Float.parseFloat(p[2]), y2 = Float.parseFloat(p[3]);
        // One down time is shared by every event of the gesture.
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= moves + 1; i++) {
            // Index 0 is DOWN, index moves + 1 is UP, and the ones in between are MOVE.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i > moves ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // The position fraction i / moves is capped at 1, so UP lands on X2 Y2; with 10 moves,
            // index 5 is halfway, and with 0 moves every event sits at X2 Y2.
            float f = moves == 0 ? 1 : Math.min(1f, (float) i / moves);
            MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x1 + (x2 - x1) * f, y1 + (y2 - y1) * f, 0);
            ShadowUiAutomation.injectInputEvent(e);
            e.recycle();
            if (moves > 0) Thread.sleep(30);
            // Stepping after each event lets the app handle it before the next one is injected.
            step();
        }
    }

    /** The text field with the focus, in the top dialog or else the top activity. */
    EditText field() {
        Dialog d = topDialog();
        // A showing dialog takes precedence over the activity for focus.
        View f = d != null ? d.getCurrentFocus() : stack.peek().get().getCurrentFocus();
        if (f instanceof EditText) return (EditText) f;
        System.out.println("no text field has the focus");
        return null;
    }

    void back() {
        Dialog d = topDialog();
        // Back goes to the top dialog when one is showing, otherwise to the top activity.
        if (d != null) d.onBackPressed();
        else stack.peek().get().onBackPressed();
    }

    /** A PNG of the whole screen, dialogs included: UiAutomation.takeScreenshot's composition of
     *  the windows, through its own helpers, without the Java 21 call it makes there. */
    void shot(String file) throws Exception {
        android.graphics.Point size = new android.graphics.Point();
        org.robolectric.shadows.ShadowDisplay.getDefaultDisplay().getRealSize(size);
        Bitmap screen = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(screen);
        Class<?> rootClass = Class.forName(ShadowUiAutomation.class.getName() + "$Root");
        java.util.function.Predicate<Object> visible = ReflectionHelpers.getStaticField(ShadowUiAutomation.class, "IS_VISIBLE");
        // Drawn in reverse of the order getViewRoots returns, so each window is painted over the
        // ones drawn before it.
        List<Object> roots = new ArrayList<>(ReflectionHelpers.<List<Object>>callStaticMethod(ShadowUiAutomation.class, "getViewRoots"));
        java.util.Collections.reverse(roots);
        for (Object r : roots) {
            if (!visible.test(r)) continue;
            View v = ReflectionHelpers.callInstanceMethod(r, "getRootView");
            // Windows with zero width or height are skipped because a bitmap cannot be created
            // with a zero size.
            if (v.getWidth() <= 0 || v.getHeight() <= 0) continue;
            Bitmap window = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            ReflectionHelpers.callStaticMethod(ShadowUiAutomation.class, "drawIntoBitmap",
                    ReflectionHelpers.ClassParameter.from(Bitmap.class, window), ReflectionHelpers.ClassParameter.from(rootClass, r));
            // Each window bitmap is placed at its location on screen.
            android.graphics.Point at = ReflectionHelpers.getField(r, "locationOnScreen");
            canvas.drawBitmap(window, at.x, at.y, null);
        }
        // PNG is lossless, so the quality argument of 100 has no effect.
        try (FileOutputStream o = new FileOutputStream(file)) { screen.compress(Bitmap.CompressFormat.PNG, 100, o); }
        System.out.println("shot: " + file);
    }

    /**
     * Prints the action, data, package, type and extras; an extra that is itself an Intent, such
     * as a chooser's EXTRA_INTENT, is described recursively inside brackets.
     */
    static String describe(Intent i) {
        StringBuilder s = new StringBuilder(String.valueOf(i.getAction())).append(' ').append(i.getData());
        if (i.getPackage() != null) s.append(" package=").append(i.getPackage());
        if (i.getType() != null) s.append(" type=").append(i.getType());
        Bundle x = i.getExtras();
        s.append(" {");
        if (x != null) for (String k : x.keySet()) {
            Object v = x.get(k);
            s.append(k).append('=').append(v instanceof Intent ? "[" + describe((Intent) v) + "]" : v).append("; ");
        }
        return s.append('}').toString();
    }
}
