/*
 * Builds the main screen in code: a top bar above a scrollable column that holds a 2×2 grid of
 * navigation tiles, a contact card and a footer. Tiles start other activities, and the three draw
 * tiles pass a mode extra. The contact card either opens a WhatsApp chat or shows a form whose
 * fields are posted under "contact". The WhatsApp number is shared state: onCreate reads it from
 * the "app" preferences, and loadConfig, run from onResume at most every ten seconds, replaces it
 * and writes it back. onResume and onPause start and stop a clock runnable that posts itself again
 * each second.
 */
package com.dorbeto.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

// ================= HOME =================
public class Home extends Activity {
    /**
     * Empty means no number is known, and the WhatsApp button then only shows a toast. It is set
     * in onCreate from the preferences and replaced on each successful config load.
     */
    String waNumber = "";

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        CrashLog.install(this);
        // Reading the cached number here lets the WhatsApp button work before loadConfig answers,
        // or when that call fails.
        waNumber = getSharedPreferences("app", MODE_PRIVATE).getString("wa", "");

        FrameLayout root = new FrameLayout(this);
        root.setBackground(U.warm());

        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        col.addView(U.topBar(this, false));

        ScrollView sc = new ScrollView(this);
        LinearLayout main = new LinearLayout(this); main.setOrientation(LinearLayout.VERTICAL);
        sc.addView(main);
        // Height 0 with weight 1 makes the scroll area take all the vertical space left under the
        // top bar, so only the content below the bar scrolls.
        col.addView(sc, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        LinearLayout pad = new LinearLayout(this); pad.setOrientation(LinearLayout.VERTICAL);
        pad.setPadding(U.dp(this, 14), U.dp(this, 16), U.dp(this, 14), U.dp(this, 20));
        main.addView(pad, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // hub — 2×2 tiles (icons drawn in code)
        String[] titles = {"LIVE TV", "DAILY DRAW", "SUPER FRIDAY", "2 DAYS"};
        String[] subtitles = {"Watch live", "Every day", "VIP Draw", "Every 15 days"};
        // Entries are matched by index with titles, subtitles, modes and rings, and the index is
        // also the IconView icon number.
        Class<?>[] targets = {TvActivity.class, HistoryActivity.class, HistoryActivity.class, HistoryActivity.class};
        String[] modes = {null, "daily", "friday", "two"};
        // ring gradient per tile; the icon itself is drawn in the first color
        int[][] rings = {
            {U.GOLD_LIGHT, U.ORANGE},   // LIVE TV
            {U.GOLD_LIGHT, U.ORANGE},   // DAILY DRAW
            {0xFFFF6A3D, 0xFFFFC83A},   // SUPER FRIDAY
            {0xFF5BE3A0, 0xFF12A66A}    // 2 DAYS
        };
        LinearLayout row = row();
        // When i reaches 2 the filled first row is added and a fresh one is started, so tiles 0
        // and 1 form the top row and tiles 2 and 3 the bottom row; the last row is added after the
        // loop. Each of the five arrays must hold at least four entries.
        for (int i = 0; i < 4; i++) { if (i == 2) { pad.addView(row); row = row(); } row.addView(tile(i, titles[i], subtitles[i], targets[i], modes[i], rings[i])); }
        pad.addView(row);

        // get-in-touch card
        LinearLayout gcard = new LinearLayout(this); gcard.setOrientation(LinearLayout.VERTICAL); gcard.setGravity(Gravity.CENTER_HORIZONTAL);
        gcard.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF0F2A1E, 0xFF0A1D15}));
        gcard.setPadding(U.dp(this, 20), U.dp(this, 26), U.dp(this, 20), U.dp(this, 26));
        TextView gh = new TextView(this); gh.setText("Get in Touch"); gh.setTextColor(0xFFFFFFFF); gh.setTextSize(30); gh.setTypeface(Fonts.bold(this)); gh.setGravity(Gravity.CENTER);
        gcard.addView(gh, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView gp = new TextView(this); gp.setText("Questions about draws, results, or the app? Message us — we reply fast."); gp.setTextColor(0xFFD9E6DD); gp.setTextSize(15); gp.setGravity(Gravity.CENTER);
        gp.setPadding(0, U.dp(this, 8), 0, U.dp(this, 18)); gcard.addView(gp, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        gcard.addView(wide("WhatsApp Contact", 5, new int[]{U.GREEN, U.GREEN_DEEP}, new View.OnClickListener() { public void onClick(View v) {
            // An empty number stops here with a toast, so no intent carrying a bare chat link is
            // started.
            if (waNumber.length() == 0) { Toast.makeText(Home.this, "WhatsApp number not available", Toast.LENGTH_SHORT).show(); return; }
            // Any exception from startActivity, such as no app that can handle the link, becomes a
            // toast instead of a crash.
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + waNumber))); } catch (Exception e) { Toast.makeText(Home.this, "Cannot open WhatsApp", Toast.LENGTH_SHORT).show(); }
        }}));
        // Icon 4 is the envelope drawing and icon 5 above is the speech bubble; wide tints each
        // one with the gradient's second color.
        gcard.addView(wide("Email Us", 4, new int[]{0xFF3B63C9, 0xFF1B2E63}, new View.OnClickListener() { public void onClick(View v) { contact(); } }));
        main.addView(gcard, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // footer
        LinearLayout foot = new LinearLayout(this); foot.setOrientation(LinearLayout.VERTICAL); foot.setGravity(Gravity.CENTER); foot.setBackgroundColor(U.CREAM); foot.setPadding(0, U.dp(this, 10), 0, U.dp(this, 10));
        TextView fb = new TextView(this); fb.setText("DAILY THAI LIVE TV"); fb.setTextColor(U.ORANGE_DEEP); fb.setTypeface(Fonts.bold(this)); fb.setLetterSpacing(.10f); fb.setTextSize(13); fb.setGravity(Gravity.CENTER); foot.addView(fb, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView fc = new TextView(this); fc.setText("All Rights Reserved — Copyright © 2026  ·  App v2.8"); fc.setTextColor(U.INK); fc.setTextSize(12); fc.setGravity(Gravity.CENTER); foot.addView(fc, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView fd = new TextView(this); fd.setText("Results information only. This app does not sell tickets and takes no bets or payments."); fd.setTextColor(U.MUTED); fd.setTextSize(11); fd.setGravity(Gravity.CENTER); fd.setPadding(U.dp(this, 16), U.dp(this, 6), U.dp(this, 16), 0); foot.addView(fd, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView priv = new TextView(this); priv.setText("Privacy Policy"); priv.setTextColor(U.ORANGE_DEEP); priv.setTextSize(13); priv.setGravity(Gravity.CENTER); priv.setPaintFlags(priv.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG); priv.setPadding(U.dp(this, 16), U.dp(this, 8), U.dp(this, 16), U.dp(this, 8));
        // The link is built by appending the path to U.base(Home.this), and a failure to start a
        // viewer shows a toast.
        priv.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(U.base(Home.this) + "/privacy-policy"))); } catch (Exception e) { Toast.makeText(Home.this, "Cannot open the browser", Toast.LENGTH_SHORT).show(); } } });
        foot.addView(priv, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        main.addView(foot, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        root.addView(col, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(root);
        U.edge(this, U.CREAM, true);
        CrashLog.showIfAny(this);   // if last run crashed, prompt to report it
    }

    // ===== home clock + config/connection check =====
    Runnable clock = new Runnable() {
        // Refreshes the date and time labels and posts itself again one second later while
        // clockRunning is true. If dateT is null it returns at once without posting again, so the
        // loop ends.
        @Override public void run() {
            if (dateT == null) return;
            long now = U.now();
            dateT.setText(TvActivity.fmt(now, "dd / MM / yyyy"));
            timeT.setText(TvActivity.fmt(now, "HH:mm:ss"));
            // Checking the flag here, and not only removing callbacks in onPause, stops a run
            // already in progress from scheduling another one after a pause.
            if (clockRunning) U.H.postDelayed(this, 1000);
        }
    };
    TextView dateT, timeT;
    /**
     * Set true in onResume and false in onPause; the clock schedules its next run only while this
     * is true.
     */
    boolean clockRunning = false;
    /**
     * Wall-clock time of the last config load started from onResume. Starting at 0 makes the first
     * resume always load.
     */
    long cfgT = 0;

    /**
     * Example of the throttle below: after a load started at time T, a resume at T+4 s skips the
     * load and a resume at T+12 s runs it again.
     */
    @Override protected void onResume() {
        super.onResume();
        // Posting clock starts the one-second loop, and onPause removes it again.
        clockRunning = true; U.H.post(clock);
        // check config (+ internet/server reachability) on resume, at most once every 10 seconds
        if (System.currentTimeMillis() - cfgT > 10000) { cfgT = System.currentTimeMillis(); loadConfig(); }
    }
    @Override protected void onPause() { super.onPause(); clockRunning = false; U.H.removeCallbacks(clock); }

    // load app config for the contact WhatsApp — this call is also the live "server
    // connection" check, so a failure shows the connection dialog
    void loadConfig() {
        // On success the callback updates the shared number, replaces U.playUrl and U.apkUrl, and
        // saves to preferences. On failure it hands U.connectDialog a runnable that calls
        // loadConfig again, so each failure can lead to another attempt.
        U.get(this, "appConfig", new U.CB() {
            public void ok(JSONObject j) {
                // keep the last-known WhatsApp number when the config has no value
                waNumber = j.optString("whatsapp_number", waNumber);
                // server-delivered links; the notice is cached only when non-empty
                U.playUrl = j.optString("play_url", "");
                // Both links are overwritten on every success, so a config without them resets any
                // earlier value to an empty string.
                U.apkUrl = j.optString("apk_url", "");
                // The number is written under the same "wa" key that onCreate reads, so the next
                // launch starts with it.
                SharedPreferences.Editor ed = getSharedPreferences("app", MODE_PRIVATE).edit()
                        .putString("wa", waNumber);
                String nt = j.optString("notice", "").trim();
                if (nt.length() > 0) ed.putString("notice", nt);
                // apply saves the edits in the background without blocking the UI thread.
                ed.apply();
            }
            // No dialog is requested unless U.alive(Home.this) holds.
            public void fail(String e) { if (U.alive(Home.this)) U.connectDialog(Home.this, new Runnable() { public void run() { loadConfig(); } }); }
        });
    }

    /**
     * Each row gets a 14 dp top margin, which also spaces the first row from the padding above it.
     */
    LinearLayout row() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); p.topMargin = U.dp(this, 14); l.setLayoutParams(p); return l; }

    /**
     * ic selects the IconView drawing, and a non-null mode is passed to target as the "mode"
     * extra.
     */
    View tile(int ic, String title, String sub, final Class<?> target, final String mode, int[] ring) {
        LinearLayout b = new LinearLayout(this); b.setOrientation(LinearLayout.VERTICAL); b.setGravity(Gravity.CENTER);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF1C1610, 0xFF100E0B, 0xFF0A0908});
        g.setCornerRadius(U.dp(this, 18)); g.setStroke(U.dp(this, 2), 0xFF7A4A14); g.setCornerRadius(U.dp(this, 22));
        b.setBackground(g); b.setElevation(U.dp(this, 4));
        // With ring=true, IconView draws the gradient ring and strokes the icon in ring[0].
        IconView icon = new IconView(this, ic, true); icon.ringColors = ring;
        b.addView(icon, new LinearLayout.LayoutParams(U.dp(this, 62), U.dp(this, 62)));
        TextView tv = new TextView(this); tv.setText(title); tv.setTextColor(0xFFFFFFFF); tv.setTextSize(14); tv.setTypeface(Fonts.bold(this)); tv.setPadding(0, U.dp(this, 10), 0, 0); tv.setGravity(Gravity.CENTER); b.addView(tv, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView stxt = new TextView(this); stxt.setText(sub); stxt.setTextColor(0xFFC9A45A); stxt.setTextSize(12); stxt.setGravity(Gravity.CENTER); b.addView(stxt, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // The listener captures target and mode when the tile is built; LIVE TV has a null mode,
        // so TvActivity starts without the extra.
        b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { Intent i = new Intent(Home.this, target); if (mode != null) i.putExtra("mode", mode); startActivity(i); } });
        // Width 0 with weight 1 splits each row evenly between its two tiles. Each tile is 150 dp
        // tall with 5 dp side margins, so 10 dp separates neighbouring tiles.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, U.dp(this, 150), 1); p.setMargins(U.dp(this, 5), 0, U.dp(this, 5), 0); b.setLayoutParams(p); return b;
    }

    // icon in a white circle badge on the left + text, on a per-button color gradient
    View wide(String text, int ic, int[] grad, View.OnClickListener cl) {
        LinearLayout b = new LinearLayout(this); b.setOrientation(LinearLayout.HORIZONTAL); b.setGravity(Gravity.CENTER);
        // grad must hold at least two colors, because it feeds this gradient and grad[1] tints the
        // icon below.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, grad); g.setCornerRadius(U.dp(this, 28));
        b.setBackground(g); b.setElevation(U.dp(this, 4));
        FrameLayout iconBg = new FrameLayout(this);                      // white circle badge
        GradientDrawable circle = new GradientDrawable(); circle.setShape(GradientDrawable.OVAL); circle.setColor(0xFFFFFFFF);
        iconBg.setBackground(circle);
        IconView v = new IconView(this, ic, false); v.foregroundColor = grad[1];   // icon in the button's deep color
        // A 5 dp inset inside the 38 dp badge leaves the icon a 28 dp square, so IconView scales
        // its 100-unit drawing to 0.28 dp per unit.
        FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT); ip.setMargins(U.dp(this, 5), U.dp(this, 5), U.dp(this, 5), U.dp(this, 5));
        iconBg.addView(v, ip);
        b.addView(iconBg, new LinearLayout.LayoutParams(U.dp(this, 38), U.dp(this, 38)));
        TextView tv = new TextView(this); tv.setText(text); tv.setTextColor(0xFFFFFFFF); tv.setTextSize(16); tv.setTypeface(Fonts.bold(this)); tv.setPadding(U.dp(this, 12), 0, 0, 0); b.addView(tv);
        b.setOnClickListener(cl);
        // Full width and 56 dp tall, with 12 dp below each button so stacked buttons keep a gap.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, U.dp(this, 56)); p.bottomMargin = U.dp(this, 12); b.setLayoutParams(p);
        return b;
    }

    /**
     * Shows a form dialog and, on Send, posts its four fields as "name", "email", "phone" and
     * "content" to "contact", then reports the result with a toast.
     */
    void contact() {
        // showing an AlertDialog needs a live Activity
        if (!U.alive(this)) return;
        LinearLayout form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL); form.setPadding(U.dp(this, 20), U.dp(this, 8), U.dp(this, 20), 0);
        final EditText name = new EditText(this); name.setHint("Name"); name.setSingleLine(true);
        final EditText email = new EditText(this); email.setHint("Email"); email.setSingleLine(true); email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        final EditText phone = new EditText(this); phone.setHint("Phone"); phone.setSingleLine(true); phone.setInputType(InputType.TYPE_CLASS_PHONE);
        // Unlike the other fields, the message is not single-line and shows at least three lines.
        final EditText msg = new EditText(this); msg.setHint("Message"); msg.setMinLines(3);
        // make every field focusable in touch mode and show the keyboard on focus
        for (EditText f : new EditText[]{name, email, phone, msg}) {
            f.setFocusable(true);
            f.setFocusableInTouchMode(true);
            f.setShowSoftInputOnFocus(true);
        }
        form.addView(name); form.addView(email); form.addView(phone); form.addView(msg);
        final AlertDialog d = new AlertDialog.Builder(this).setTitle("Contact us").setView(form)
            .setPositiveButton("Send", new DialogInterface.OnClickListener() { public void onClick(DialogInterface di, int w) {
                // Field values are read when Send is pressed, not when the dialog is built, and
                // empty fields are sent as empty strings.
                HashMap<String, String> p = new HashMap<String, String>();
                p.put("name", name.getText().toString()); p.put("email", email.getText().toString()); p.put("phone", phone.getText().toString()); p.put("content", msg.getText().toString());
                U.post(Home.this, "contact", p, new U.CB() {
                    public void ok(JSONObject j) {
                        // The reply comes in a callback, so nothing is shown unless
                        // U.alive(Home.this) holds at that point.
                        if (!U.alive(Home.this)) return;
                        boolean sent = "success".equals(j.optString("resp"));
                        String m = j.optString("msg", "");
                        // In a reply that is not a success, any "message" key replaces the server
                        // text with a retry hint.
                        if (!sent && j.has("message")) m = "Please try again in a minute";
                        // Example: resp "error" with msg "Invalid email" shows that text; an empty
                        // msg, or one of 120 or more characters, shows the generic text instead;
                        // resp "success" always shows "Message sent".
                        String text = sent ? "Message sent" : (m.length() > 0 && m.length() < 120) ? m : "Could not send. Please try again.";
                        Toast.makeText(Home.this, text, Toast.LENGTH_LONG).show();
                    }
                    // The error string from the callback is appended to the toast as it is.
                    public void fail(String e) { if (U.alive(Home.this)) Toast.makeText(Home.this, "Could not send: " + e, Toast.LENGTH_LONG).show(); }
                });
            }}).setNegativeButton("Cancel", null).create();
        // open the keyboard on the first field as soon as the dialog shows
        try {
            // Asking for a visible soft input state before show lets the keyboard open together
            // with the dialog.
            d.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            d.setOnShowListener(new DialogInterface.OnShowListener() {
                public void onShow(DialogInterface di) {
                    // Focus goes to the name field so the keyboard targets it; SHOW_IMPLICIT is
                    // only a request that the input method may ignore.
                    name.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) imm.showSoftInput(name, InputMethodManager.SHOW_IMPLICIT);
                }
            });
            // If any step above throws, the catch shows the dialog without the keyboard setup, and
            // a second failure is ignored.
            d.show();
        } catch (Throwable t) { try { d.show(); } catch (Throwable ignore) {} }
    }
}
