/*
 * Builds the live TV screen in code and runs three self-reposting Runnables while the activity is
 * started: poll every 3 s for results and the stream state, sync every 1 s for playback alignment,
 * clock and watchdog, and tick at 250 ms or 40 ms to choose what the video window shows. The video
 * is one looping ExoPlayer playlist whose position is tied to the time since Bangkok midnight, so
 * loadVideo feeds startVideo, and the player's READY callback drives syncLive and startIfReady.
 * Result boards take over the window while a result timestamp is recent, with Thai digit speech. A
 * WebView page can cover the player with a YouTube video, reporting back through YtBridge. The
 * fields mode, started, ytShown, seekStartedAt and lastSeekAt are shared by all of these paths and
 * decide which one may play, pause or seek.
 */
package com.dorbeto.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ui.PlayerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

// Live TV screen: looping video playlist, live result boards and an embedded YouTube rebroadcast.
public class TvActivity extends Activity {

    /**
     * Base for the rewritten clip URLs in switchDirect and for the mblank.mp4 fallback clip used
     * by loadVideo and watchdog.
     */
    static final String DIRECT = "https://streamsite.example/videos/";
    // how long a result board stays up after its timestamp (ms)
    static final long DAILY_WIN  = 138000L;
    /**
     * Same role as DAILY_WIN for the Friday board; tickOnce drops fData once a result's age
     * reaches this many ms.
     */
    static final long FRI_WIN    = 106000L;
    /**
     * speak indexes this with c - '0', so it must keep exactly ten entries in digit order 0 to 9.
     */
    static final String[] THAI_DIGITS = {"ศูนย์","หนึ่ง","สอง","สาม","สี่","ห้า","หก","เจ็ด","แปด","เก้า"};
    /**
     * Cache of one formatter per pattern string, only read and written inside the static
     * synchronized fmt, because a SimpleDateFormat instance must not be shared across threads
     * unguarded.
     */
    static final HashMap<String, SimpleDateFormat> FMT = new HashMap<>();

    /**
     * Default marquee text, used when no "notice" string has been saved in the "app" preferences
     * yet.
     */
    static final String TICKER = "\u0e22\u0e34\u0e19\u0e14\u0e35\u0e15\u0e49\u0e2d\u0e19\u0e23\u0e31\u0e1a\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e17\u0e38\u0e01\u0e17\u0e48\u0e32\u0e19\u0e17\u0e35\u0e48\u0e40\u0e02\u0e49\u0e32\u0e21\u0e32\u0e0a\u0e21\u0e0a\u0e48\u0e2d\u0e07\u0e19\u0e35\u0e49 \u0e43\u0e19\u0e40\u0e14\u0e25\u0e35\u0e48\u0e44\u0e17\u0e22\u0e44\u0e25\u0e1f\u0e4c\u0e17\u0e35\u0e27\u0e35 \u0e04\u0e38\u0e13\u0e08\u0e30\u0e44\u0e14\u0e49\u0e23\u0e31\u0e1a\u0e1c\u0e25\u0e01\u0e32\u0e23\u0e41\u0e02\u0e48\u0e07\u0e02\u0e31\u0e19\u0e1b\u0e23\u0e30\u0e08\u0e33\u0e27\u0e31\u0e19 \u0e1c\u0e25\u0e0b\u0e39\u0e40\u0e1b\u0e2d\u0e23\u0e4c\u0e1f\u0e23\u0e32\u0e22\u0e40\u0e14\u0e22\u0e4c \u0e41\u0e25\u0e30\u0e1c\u0e25\u0e44\u0e17\u0e22\u0e08\u0e35\u0e42\u0e2d \u0e41\u0e25\u0e49\u0e27\u0e08\u0e30\u0e23\u0e2d\u0e2d\u0e30\u0e44\u0e23\u0e2d\u0e22\u0e39\u0e48 \u0e23\u0e35\u0e1a\u0e14\u0e32\u0e27\u0e19\u0e4c\u0e42\u0e2b\u0e25\u0e14\u0e41\u0e2d\u0e1b\u0e19\u0e35\u0e49\u0e08\u0e32\u0e01 Play Store \u0e27\u0e31\u0e19\u0e19\u0e35\u0e49 \u0e41\u0e25\u0e49\u0e27\u0e23\u0e31\u0e1a\u0e0a\u0e21\u0e1c\u0e25\u0e01\u0e32\u0e23\u0e41\u0e02\u0e48\u0e07\u0e02\u0e31\u0e19\u0e2a\u0e14\u0e46 \u0e44\u0e14\u0e49\u0e40\u0e25\u0e22 \u0e01\u0e14\u0e44\u0e25\u0e04\u0e4c\u0e41\u0e25\u0e30\u0e41\u0e2a\u0e14\u0e07\u0e04\u0e27\u0e32\u0e21\u0e04\u0e34\u0e14\u0e40\u0e2b\u0e47\u0e19\u0e14\u0e49\u0e27\u0e22\u0e04\u0e30\u0e41\u0e19\u0e19\u0e2a\u0e35\u0e48\u0e14\u0e32\u0e27!";

    // ---- views --------------------------------------------------------
    LinearLayout col;                       // root column
    View top;                               // top bar (hidden in full screen)
    /**
     * Holds the idle wrapper and, above it, the status banner, so the banner stays visible
     * whatever the video window shows.
     */
    FrameLayout stage;
    LinearLayout shell;                     // rounded gold-trimmed frame around the video
    FrameLayout idle;                       // wraps the shell
    FrameLayout screen;                     // the 16:9 video window
    PlayerView pv;
    TextView liveBadge;
    /**
     * Bottom row under the video: date, marquee, time and the full-screen button, added in that
     * order from left to right.
     */
    LinearLayout strip;
    TextView clockDate, clockTime, marquee;
    LinearLayout loading;
    DailyBoard daily;
    FridayBoard friday;
    FrameLayout ytBox;                       // full-cover slot for the embedded YouTube page
    WebView ytView;
    TextView status;
    TextView fsBtn;                          // full screen toggle
    TextView muteBtn;                        // tap to mute/unmute live sound
    TextToSpeech tts;

    // ---- runtime state ------------------------------------------------
    ExoPlayer player;
    /**
     * Set only in the TTS onInit callback when the Thai locale is neither missing nor unsupported;
     * speak does nothing while it is false.
     */
    boolean ttsReady = false;
    /**
     * running is true between onStart and onStop; every Runnable and every pollAt burst checks it
     * and stops when it is false. gotAny records the first successful poll, which gotFail uses to
     * pick its message.
     */
    boolean running = false, gotAny = false, firstFrame = false;
    /**
     * Keys of the form session-board-digit, so each digit of each result is spoken at most once
     * even though tick runs many times inside its window.
     */
    HashSet<String> spoken = new HashSet<>();
    /**
     * 0 is the live video, 1 the daily board, 2 the Friday board; show() compares against this to
     * skip repeated calls.
     */
    int mode = -1;                           // -1 unknown so first update is never skipped
    /**
     * Time of the last successful poll; gotFail reports a lost connection only once this is more
     * than 9 s old.
     */
    long lastOk = 0;

    // live sync: the broadcast is one continuous program; seek to the spot "now"
    long lastSeekAt = 0, seekStartedAt = 0, openedAt = 0;
    /**
     * seekLead is the number of ms added to each hard seek target; lastTook is the latency of the
     * last completed seek and also scales the hard-seek threshold in syncLive.
     */
    double seekLead = 300, lastTook = 0;     // adaptive lead-time for slow networks
    /**
     * Single clip played when the playlist fails; loadVideo fills it from the server, and watchdog
     * may replace it.
     */
    String fallbackUrl = "";
    /**
     * started turns true only in startIfReady, after which the player may run. onFallback makes
     * the swap to fallbackUrl happen at most once.
     */
    boolean started = false, onFallback = false;
    /**
     * Time the player was built or its playlist replaced; watchdog measures its 10 s and 15 s
     * limits from here.
     */
    long playerAt = 0;
    /**
     * Hard seeks made before playback started; once two have completed, the READY callback starts
     * without another sync.
     */
    int initSeeks = 0;
    /**
     * triedDirect limits switchDirect to a single attempt. videoFromNet marks that watchdog has
     * already started the fallback clip itself.
     */
    boolean triedDirect = false, videoFromNet = false;
    String ytId = "";                        // current YouTube video being rebroadcast
    boolean ytShown = false;                 // true = the YouTube player covers the video
    JSONArray mainUrls = null;               // playlist the player was started with
    /**
     * Prevents a second liveTv request while one is outstanding, since poll calls loadVideo every
     * 3 s.
     */
    boolean videoLoading = false;
    long ytSince = 0;                        // YouTube start (unix s) for sync
    boolean userMuted = false;               // user's LIVE sound on/off choice
    // failure backoff so an unusable video can't hot-loop reloads
    String ytFailId = ""; long ytFailSince = 0, ytFailUntil = 0; int ytFailN = 0;
    /**
     * Parallel to the filtered playlist: durHints[k] is the length in ms of the k-th URL, and 0
     * means unknown.
     */
    long[] durHints = new long[0];           // per-clip durations for gap-free seeking

    /**
     * dTs and fTs are the timestamps of the current results, and dNext and fNext the next expected
     * ones, all in seconds; tickOnce multiplies them by 1000.
     */
    long dTs, fTs, dNext, fNext;
    /**
     * Latest result payloads; tickOnce sets them back to null once their display window has
     * passed.
     */
    JSONObject dData, fData;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        CrashLog.install(this);
        // Keeps the display on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Taken before any network call, so the watchdog's 12 s rule and sync's 8 s rule count
        // from screen creation.
        openedAt = System.currentTimeMillis();

        // ---- compose explicit views ----
        col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);   // content column
        col.setBackground(U.warm());
        top = U.topBar(this, true);
        col.addView(top);

        stage = new FrameLayout(this);
        // Height 0 with weight 1 lets the stage take all height left under the top bar.
        col.addView(stage, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        idle = new FrameLayout(this);                  // wraps the framed box
        shell = new LinearLayout(this); shell.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable shellBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[]{0xFF1C1610, 0xFF100E0B, 0xFF0A0908});
        shellBg.setCornerRadius(U.dp(this,12));
        shellBg.setStroke(U.dp(this,2), 0x80F99919);
        shell.setBackground(shellBg);
        shell.setPadding(U.dp(this,4),U.dp(this,4),U.dp(this,4),U.dp(this,4));

        // --- the video window ---
        screen = new FrameLayout(this);
        screen.setBackgroundColor(0xFF0A0703);
        pv = new PlayerView(this);
        // No on-screen controls; play, pause and seek come only from this class.
        pv.setUseController(false);
        // The shutter shown before the first frame uses the same colour as the window behind it.
        pv.setShutterBackgroundColor(0xFF0A0703);
        screen.addView(pv, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT, Gravity.CENTER));

        // Shown only in mode 0; show() hides it when a board is up.
        liveBadge = new TextView(this);
        liveBadge.setText("● LIVE"); liveBadge.setTextColor(0xFFFFFFFF);
        liveBadge.setTextSize(10); liveBadge.setTypeface(Fonts.bold(this));
        liveBadge.setPadding(U.dp(this,8),U.dp(this,2),U.dp(this,8),U.dp(this,2));
        liveBadge.setBackground(U.round(0xFFC62828, 10, this));
        FrameLayout.LayoutParams liveLp = new FrameLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT, Gravity.TOP|Gravity.START);
        liveLp.setMargins(U.dp(this,8), U.dp(this,8), 0, 0);
        screen.addView(liveBadge, liveLp);

        // Full-cover spinner, shown by showLoading and hidden when the player starts playing or a
        // board takes over.
        loading = new LinearLayout(this); loading.setOrientation(LinearLayout.VERTICAL);
        loading.setGravity(Gravity.CENTER); loading.setBackgroundColor(0xFF0A0703);
        ProgressBar pb = new ProgressBar(this);
        pb.setIndeterminateTintList(ColorStateList.valueOf(0xFFFFD27A));
        LinearLayout.LayoutParams pbp = new LinearLayout.LayoutParams(U.dp(this,44), U.dp(this,44));
        pbp.gravity = Gravity.CENTER_HORIZONTAL; loading.addView(pb, pbp);
        TextView ll = new TextView(this); ll.setText("Loading...");
        ll.setTextColor(0xFFE9C48A); ll.setTypeface(Fonts.bold(this)); ll.setTextSize(15);
        ll.setLetterSpacing(0.04f); ll.setGravity(Gravity.CENTER);
        ll.setPadding(0,U.dp(this,10),0,0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT); lp.gravity = Gravity.CENTER_HORIZONTAL;
        loading.addView(ll, lp);
        screen.addView(loading, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));

        shell.addView(screen, new LinearLayout.LayoutParams(MATCH_PARENT, U.dp(this,200))); // resized in applyLayout

        // --- info strip (date · scrolling notice · time — one line) ---
        strip = new LinearLayout(this); strip.setOrientation(LinearLayout.HORIZONTAL);
        strip.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable stripBg = new GradientDrawable(); stripBg.setColor(0xFF140A02);
        // The radii are pairs for the top-left, top-right, bottom-right and bottom-left corners,
        // so only the bottom two corners of the strip are rounded.
        float st = U.dp(this,10); stripBg.setCornerRadii(new float[]{0,0,0,0, st,st,st,st});
        strip.setBackground(stripBg);
        strip.setPadding(U.dp(this,8),0,U.dp(this,8),0);
        clockDate = stripText(U.GOLD);
        strip.addView(clockDate, new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT));
        marquee = new TextView(this);
        // Starts with the saved notice or TICKER, so text is visible before the config request
        // returns.
        marquee.setText(getSharedPreferences("app", MODE_PRIVATE).getString("notice", TICKER));
        // A blank notice from the config keeps the current text. A new one is saved under "notice"
        // for the next launch and shown straight away.
        U.get(this, "appConfig", new U.CB(){ @Override public void ok(JSONObject d){
            String nb = d.optString("notice","").trim();
            if (nb.length()==0 || !U.alive(TvActivity.this)) return;
            getSharedPreferences("app", MODE_PRIVATE).edit().putString("notice", nb).apply();
            if (!nb.contentEquals(marquee.getText())) marquee.setText(nb);
        } @Override public void fail(String e){} });
        marquee.setTextColor(0xFFFFFFFF); marquee.setTextSize(11); marquee.setTypeface(Fonts.w700(this));
        // A marquee scrolls only when it is single line, uses MARQUEE ellipsizing and is selected;
        // a repeat limit of -1 makes it scroll forever.
        marquee.setSingleLine(true); marquee.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        marquee.setMarqueeRepeatLimit(-1); marquee.setHorizontallyScrolling(true);
        marquee.setFocusable(true); marquee.setFocusableInTouchMode(true); marquee.setSelected(true);
        marquee.setBackgroundColor(0xFF0A0908);
        marquee.setPadding(U.dp(this,4),U.dp(this,2),U.dp(this,4),U.dp(this,2));
        // Width 0 with weight 1 gives the marquee all the space between the date and the time.
        LinearLayout.LayoutParams ml = new LinearLayout.LayoutParams(0,WRAP_CONTENT, 1); ml.setMargins(U.dp(this,8),0,U.dp(this,8),0);
        strip.addView(marquee, ml);
        clockTime = stripText(U.GOLD);
        strip.addView(clockTime, new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT));
        // The strip has a fixed 30 dp height under the video window.
        shell.addView(strip, new LinearLayout.LayoutParams(MATCH_PARENT, U.dp(this,30)));

        // Top gravity and wrap height hold only until applyLayout replaces these params for the
        // current orientation.
        idle.addView(shell, new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT, Gravity.TOP));
        stage.addView(idle, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));

        // the two takeover boards sit over the video window
        daily = new DailyBoard(this, true);
        // Insert indices set the stacking order. After pv, liveBadge and loading, daily goes in at
        // 1 and friday at 2, so both boards lie above the video but below the badge and the
        // spinner.
        screen.addView(daily, 1, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT, Gravity.CENTER));
        friday = new FridayBoard(this);
        screen.addView(friday, 2, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT, Gravity.CENTER));

        // --- tap-to-mute button ---
        muteBtn = new TextView(this); muteBtn.setTextColor(0xFFFFFFFF);
        muteBtn.setTextSize(11); muteBtn.setGravity(Gravity.CENTER); muteBtn.setIncludeFontPadding(false);
        // Flips the choice; applyMute then redraws the button and pushes the volume to both the
        // player and the YouTube page.
        muteBtn.setOnClickListener(v -> { userMuted = !userMuted; applyMute(); });
        FrameLayout.LayoutParams mlp = new FrameLayout.LayoutParams(U.dp(this,26), U.dp(this,26), Gravity.TOP|Gravity.END);
        mlp.setMargins(0, U.dp(this,5), U.dp(this,54), 0);
        screen.addView(muteBtn, mlp);
        // The first call only draws the button: the player and the WebView do not exist yet, so
        // the volume and script steps do nothing.
        applyMute();

        // --- full-cover slot for the embedded YouTube rebroadcast ---
        ytBox = new FrameLayout(this); ytBox.setBackgroundColor(0xFF000000);
        // Kept gone and fully transparent until the page reports that it is playing; streamShown
        // raises the alpha.
        ytBox.setVisibility(View.GONE); ytBox.setAlpha(0f);
        // Inserted at index 1, it sits right above pv and below the boards, badge, spinner and
        // mute button, so the boards and controls stay on top of the rebroadcast.
        screen.addView(ytBox, 1, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));

        status = new TextView(this); status.setTextColor(0xFFFFFFFF);
        status.setTypeface(Fonts.regular(this));
        status.setBackgroundColor(0xCC000000);
        status.setPadding(U.dp(this,10),U.dp(this,4),U.dp(this,10),U.dp(this,4));
        status.setVisibility(View.GONE);
        // Placed in stage, not in screen, so connection messages show over the video, the boards
        // and the YouTube cover alike.
        stage.addView(status, new FrameLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL));

        // full-screen toggle — small gold ⛶ in the bottom info strip
        fsBtn = new TextView(this); fsBtn.setText("⛶"); fsBtn.setTextColor(0xFFFFFFFF);
        fsBtn.setTextSize(22); fsBtn.setGravity(Gravity.CENTER);
        fsBtn.setBackground(U.round(0x88000000, 20, this));
        fsBtn.setContentDescription("Full screen");
        // Requests the opposite orientation only; the visible change to the layout comes from
        // applyLayout.
        fsBtn.setOnClickListener(v -> setFull(!isLand()));
        fsBtn.setTextSize(15);                          // small corner button in the strip
        fsBtn.setTextColor(U.GOLD);
        GradientDrawable fsb = new GradientDrawable(); fsb.setColor(0xFF2A1A08);
        fsb.setCornerRadius(U.dp(this,6)); fsb.setStroke(U.dp(this,1), 0x80FFD250);
        fsBtn.setBackground(fsb);
        LinearLayout.LayoutParams fsLp = new LinearLayout.LayoutParams(U.dp(this,30), U.dp(this,22));
        fsLp.setMargins(U.dp(this,8),0,0,0);
        strip.addView(fsBtn, fsLp);                    // right side of the date/notice bar

        // applyLayout casts the layout params of shell and screen, which exist only because the
        // addView calls above set them.
        setContentView(col);
        U.edge(this, U.CREAM, true);
        applyLayout();   // layout for the current rotation

        // mode is still -1, so this call is never skipped; the player does not exist yet, so only
        // the views are switched to live.
        show(0);
        // The spinner stays until the player starts playing or a board takes over.
        showLoading();

        // Thai voice reads the prize digits; warn once if no Thai voice is installed.
        tts = new TextToSpeech(this, new TextToSpeech.OnInitListener(){ @Override public void onInit(int s){
            // The tts null check covers a callback that arrives after onDestroy has shut down the
            // engine and cleared the field.
            if (s == TextToSpeech.SUCCESS && tts != null) {
                int r = tts.setLanguage(new Locale("th", "TH"));
                // Only missing data and an unsupported language count as failure; every other
                // result of setLanguage leaves speech enabled.
                ttsReady = !(r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED);
            }
            // The warning appears at most once per install: the flag is written before the dialog
            // is shown, so dismissing it never brings it back.
            if (!ttsReady && U.alive(TvActivity.this)
                && !getSharedPreferences("app", MODE_PRIVATE).getBoolean("ttsWarned", false)) {
                getSharedPreferences("app", MODE_PRIVATE).edit().putBoolean("ttsWarned", true).apply();
                new AlertDialog.Builder(TvActivity.this).setTitle("Thai voice missing")
                    .setMessage("Install a Thai text-to-speech voice so prize numbers can be spoken. "
                        + "Results still show without voice.")
                    .setPositiveButton("Install voice", (d, w) -> {
                        // Tries the TTS data install screen, then accessibility settings, and
                        // finally a toast; a step returns as soon as startActivity succeeds, and a
                        // throw, such as when no activity handles the intent, moves on to the next
                        // step.
                        try { startActivity(new Intent("android.speech.tts.engine.INSTALL_TTS_DATA")); return; }
                        catch (Throwable ig) {}
                        try { startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)); return; } catch (Throwable ig) {}
                        Toast.makeText(TvActivity.this, "Open Settings → System → Languages → Text-to-speech and install Thai.", Toast.LENGTH_LONG).show();
                    }).setNegativeButton("Later", null).show();
            }
        }});
        // The first playlist request; poll repeats it every 3 s until a player exists.
        loadVideo();
    }

    boolean isLand() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
    // Toggle full screen by rotating to landscape.
    void setFull(boolean full) {
        setRequestedOrientation(full
            ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    /**
     * Lays the screen out again for the new orientation without rebuilding any views.
     */
    @Override public void onConfigurationChanged(Configuration cfg) {
        super.onConfigurationChanged(cfg); applyLayout();
    }
    // Full screen = video only: no top bar, the video window fills the screen.
    void applyLayout() {
        boolean land = isLand();
        top.setVisibility(land ? View.GONE : View.VISIBLE);
        // Landscape hides the status and navigation bars in sticky immersive mode; portrait clears
        // every flag with 0.
        getWindow().getDecorView().setSystemUiVisibility(land
            ? (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
               | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
            : 0);
        U.edgeColor(this, land ? Color.BLACK : U.CREAM, !land);
        // Screen width in pixels, the base for the 16:9 height in portrait.
        int sw = getResources().getDisplayMetrics().widthPixels;
        int m = land ? 0 : U.dp(this, 12);
        FrameLayout.LayoutParams slp = (FrameLayout.LayoutParams) shell.getLayoutParams();
        slp.setMargins(m, m, m, m);
        slp.height = land ? MATCH_PARENT : WRAP_CONTENT; slp.gravity = land ? (Gravity.FILL) : Gravity.CENTER;
        shell.setLayoutParams(slp);
        // portrait: the video keeps 16:9 (height from width). landscape: fill the rest.
        LinearLayout.LayoutParams cp = (LinearLayout.LayoutParams) screen.getLayoutParams();
        if (land) { cp.height = 0; cp.weight = 1; }
        else { cp.height = (sw - 2 * m - U.dp(this, 8)) * 9 / 16; cp.weight = 0; }
        screen.setLayoutParams(cp);
        // In portrait the warm drawable on the next line replaces this plain colour.
        col.setBackgroundColor(land ? 0xFF000000 : Color.TRANSPARENT);
        if (!land) col.setBackground(U.warm());
        fsBtn.setText(land ? "✕" : "⛶");   // exit vs enter full screen
    }
    @Override public void onBackPressed() {
        if (isLand()) { setFull(false); return; }   // back returns to portrait first
        super.onBackPressed();
    }

    // Fetch the video playlist and per-clip durations, skipping live-loop clips.
    void loadVideo() {
        // A single player and a single request at a time; repeated calls from poll return here.
        if (player != null || videoLoading) return;
        videoLoading = true;
        U.get(this, "liveTv", new U.CB() {
            @Override public void ok(JSONObject obj) {
                videoLoading = false;
                try {
                    JSONObject d = obj.getJSONObject("msg").getJSONObject("data");
                    fallbackUrl = d.optString("fallback","");
                    // A fallback that is itself a live-loop clip is replaced with the mblank.mp4
                    // clip on the direct host.
                    if (fallbackUrl.contains("live-loop")) fallbackUrl = DIRECT + "mblank.mp4";
                    JSONArray videos = d.optJSONArray("videos");
                    JSONArray urls = new JSONArray();
                    JSONArray dur  = d.optJSONArray("durations_ms");
                    ArrayList<Long> keep = new ArrayList<>();
                    // Drops live-loop URLs and their durations together, so durHints stays aligned
                    // with urls. Example: videos [a, live-loop, b] and durations [1000, 2000,
                    // 3000] give urls [a, b] and durHints [1000, 3000]. A missing duration becomes
                    // 0.
                    if (videos != null) for (int i = 0; i < videos.length(); i++) {
                        if (!videos.optString(i).contains("live-loop")) {
                            urls.put(videos.optString(i));
                            keep.add(dur != null ? (long) dur.optDouble(i, 0) : 0);
                        }
                    }
                    durHints = new long[keep.size()];
                    for (int i = 0; i < durHints.length; i++) durHints[i] = keep.get(i);
                    // With every clip filtered out, only the fallback is played; durHints is then
                    // empty, so startVideo skips its initial seek.
                    if (urls.length() == 0) { urls = new JSONArray(); if (fallbackUrl.length() > 0) urls.put(fallbackUrl); }
                    if (urls.length() > 0) startVideo(urls);
                } catch (Exception e) { /* the poll loop retries */ }
            }
            // Clears the flag so the next poll can ask again.
            @Override public void fail(String e) { videoLoading = false; }
        });
    }

    // One looping playlist; buffers paused at the live spot until startIfReady().
    @SuppressWarnings("deprecation")
    void startVideo(JSONArray urls) {
        // Does nothing after the activity has gone or when a player already exists, so at most one
        // player is built.
        if (!U.alive(this) || player != null) return;
        try {
            // Lets the player try another decoder when the first one fails to initialise.
            DefaultRenderersFactory renderers = new DefaultRenderersFactory(this).setEnableDecoderFallback(true);
            DefaultLoadControl lc = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(/*min*/15000, /*max*/30000, /*initial*/1500, /*rebuffer*/3000).build();
            player = new ExoPlayer.Builder(this, renderers).setLoadControl(lc).build();
            pv.setPlayer(player);
            player.setVolume(userMuted ? 0f : 1f);
            // Kept so that switchDirect can rewrite these URLs later.
            mainUrls = urls;
            playerAt = System.currentTimeMillis(); initSeeks = 0;
            player.setRepeatMode(Player.REPEAT_MODE_ALL);    // loop the playlist
            for (int i = 0; i < urls.length(); i++) player.addMediaItem(MediaItem.fromUri(urls.getString(i)));
            player.addListener(new Player.Listener() {
                @Override public void onPlaybackStateChanged(int st) {
                    // Rebuffering in live mode brings the spinner back.
                    if (st == Player.STATE_BUFFERING && mode == 0) showLoading();
                    if (st == Player.STATE_READY) {
                        // seekLead follows measured seek times with weights 0.4 old and 0.6 new,
                        // clamped to 100..30000 ms. Example: lead 300 and a seek that took 1000 ms
                        // give 120 + 600 = 720.
                        if (seekStartedAt > 0) {                              // measure the real seek latency
                            lastTook = System.currentTimeMillis() - seekStartedAt;
                            seekLead = Math.max(100, Math.min(30000, seekLead * .4 + lastTook * .6));
                            seekStartedAt = 0;
                        }
                        // after two seek attempts, start without waiting for another
                        if (!started && initSeeks >= 2) { startIfReady(); return; }
                        // Forced when no seek has been made yet or playback has not started. If
                        // this seeks, hardSeek sets seekStartedAt, so the next line returns and
                        // the start waits for the READY after that seek.
                        syncLive(lastSeekAt == 0 || !started);
                        startIfReady();
                    }
                }
                // The spinner is hidden once playback really runs in live mode.
                @Override public void onIsPlayingChanged(boolean v) { if (v && mode == 0) loading.setVisibility(View.GONE); }
                // A first frame before startIfReady keeps the spinner up, since the player is
                // still paused off the live spot.
                @Override public void onRenderedFirstFrame() { firstFrame = true; if (mode==0 && started) loading.setVisibility(View.GONE); }
                @Override public void onPlayerError(PlaybackException e) {
                    // The first error tries the direct host once. When that was already tried or
                    // no URL changed, the playlist is swapped once for the fallback clip; a later
                    // error does nothing more.
                    if (triedDirect || !switchDirect()) {
                        if (!onFallback && fallbackUrl.length() > 0 && player != null) {
                            onFallback = true;
                            player.clearMediaItems(); player.addMediaItem(MediaItem.fromUri(fallbackUrl));
                            // Resetting lastSeekAt and started makes the next READY force a sync;
                            // syncLive reads durations from the player, so the durHints length no
                            // longer matters.
                            lastSeekAt = 0; started = false; player.prepare(); player.setPlayWhenReady(false);
                        }
                    }
                }
            });
            // Seek in playlist coordinates: the live moment is at `now` in the rotation.
            boolean durOk = durHints.length == urls.length() && durHints.length > 0;
            long cycle = 0; for (long dd : durHints) { if (dd <= 0) durOk = false; cycle += dd; }
            if (durOk) {
                // Example: durHints [60000, 120000] give a cycle of 180000. With sinceAnchor
                // 3700000 the remainder is 100000; clip 0 takes 60000, leaving 40000 in clip 1, so
                // the start is min(119800, 41500) = 41500.
                long rem = sinceAnchor() % cycle, start = 0;
                int idx = 0;
                while (idx < durHints.length - 1 && rem >= durHints[idx]) { rem -= durHints[idx]; idx++; }
                // Starts 1.5 s past the computed spot, but never later than 200 ms before the clip
                // ends.
                start = Math.min(Math.max(0, durHints[idx] - 200), rem + 1500);
                player.seekTo(idx, start); lastSeekAt = System.currentTimeMillis();
            }
            // Buffers from the chosen spot while staying paused; started stays false until
            // startIfReady.
            player.prepare();            // start buffering, but stay paused
            player.setPlayWhenReady(false);
        } catch (Throwable e) { /* the watchdog retries */ }
    }

    void watchdog() {
        // Only when no player exists, watchdog has not acted yet and the live view is up.
        if (player == null && !videoFromNet && mode == 0 && openedAt > 0) {
            // No playlist after ~12 s: play the fallback clip directly.
            if (System.currentTimeMillis() - openedAt > 12000) {
                videoFromNet = true; triedDirect = true;
                // A single positive hint matches the one-item list, so startVideo makes its
                // initial seek into this clip.
                durHints = new long[]{ 12000491 };
                fallbackUrl = DIRECT + "mblank.mp4";
                JSONArray l = new JSONArray(); l.put(DIRECT + "mblank.mp4");
                startVideo(l);
                return;
            }
        }
        // A player that is built but has not started in live mode.
        if (player != null && !started && mode == 0 && playerAt != 0) {
            long wait = System.currentTimeMillis() - playerAt;
            int st = player.getPlaybackState();
            // never wait forever for an exact spot — play near the target, then self-correct.
            if (wait > 10000 && st == Player.STATE_READY) { seekStartedAt = 0; startIfReady(); return; }
            // After 15 s without READY the direct host is tried, once.
            if (wait > 15000 && st != Player.STATE_READY && !triedDirect) switchDirect();
        }
    }

    // Rewrite "/live-video/" URLs to the direct video host and restart the playlist on them.
    boolean switchDirect() {
        // Set before the checks, so a call that changes nothing still counts as the one attempt.
        triedDirect = true;
        if (player == null || mainUrls == null) return false;
        JSONArray urls = new JSONArray();
        boolean changed = false;
        for (int i = 0; i < mainUrls.length(); i++) {
            String u = mainUrls.optString(i);
            int at = u.indexOf("/live-video/");
            // A URL with "/live-video/clip1.mp4" in its path becomes DIRECT + "clip1.mp4"; URLs
            // without that segment are kept unchanged.
            if (at >= 0) { u = DIRECT + u.substring(at + "/live-video/".length()); changed = true; }
            urls.put(u);
        }
        // No URL was rewritten, so false lets onPlayerError go on to the fallback clip.
        if (!changed) return false;
        try {
            // Stopping before clearing makes the replaced list load from scratch.
            player.stop();
            player.clearMediaItems();
            for (int i = 0; i < urls.length(); i++) player.addMediaItem(MediaItem.fromUri(urls.getString(i)));
            // Resetting these makes the new list go through the same start-up as a new player:
            // initial seek, READY, sync, start.
            started = false; initSeeks = 0; seekStartedAt = 0;
            playerAt = System.currentTimeMillis();
            boolean durOk = durHints.length == urls.length() && durHints.length > 0;
            long cycle = 0; for (long dd : durHints) { if (dd <= 0) durOk = false; cycle += dd; }
            if (durOk) {
                long rem = sinceAnchor() % cycle;
                int idx = 0;
                while (idx < durHints.length - 1 && rem >= durHints[idx]) { rem -= durHints[idx]; idx++; }
                // Same placement as in startVideo: 1.5 s past the spot, capped 200 ms before the
                // clip end.
                player.seekTo(idx, Math.min(Math.max(0, durHints[idx] - 200), rem + 1500));
                lastSeekAt = System.currentTimeMillis();
            } else {
                // Without usable hints, lastSeekAt 0 makes the first READY force a sync.
                lastSeekAt = 0;
            }
            player.prepare();
            player.setPlayWhenReady(false);
            return true;
        } catch (Throwable e) { return false; }
    }

    void showLoading() {
        // While the YouTube cover is up the spinner stays hidden, so it never appears over the
        // rebroadcast.
        if (!ytShown) loading.setVisibility(View.VISIBLE);
    }

    // Draw the mute button and apply the sound choice to both players.
    void applyMute() {
        if (muteBtn != null) {
            muteBtn.setText(userMuted ? "🔇" : "🔊");
            muteBtn.setContentDescription(userMuted ? "Unmute" : "Mute");
            GradientDrawable gbg = new GradientDrawable(); gbg.setShape(GradientDrawable.OVAL);
            gbg.setColor(userMuted ? 0xC70E0802 : 0xEBF99919);
            gbg.setStroke(U.dp(this, 1.5f), userMuted ? 0xBFFFD27A : 0xFFFFD27A);
            muteBtn.setBackground(gbg);
        }
        // The player volume follows the choice directly; the page gets the same choice through
        // ytQuiet.
        if (player != null) player.setVolume(userMuted ? 0f : 1f);
        ytQuiet(mode != 0);   // YouTube only has sound in the LIVE view
    }

    // -- embedded YouTube rebroadcast: started when the server names a video id -----
    void handleStream(JSONObject st) {
        // A missing stream object changes nothing; only an object with on false, or an invalid id,
        // turns the rebroadcast off.
        if (st == null || !U.alive(this)) return;
        boolean on = st.optBoolean("on");
        String id = on ? st.optString("id","") : "";
        // The id must be exactly 11 characters from letters, digits, '_' and '-'; anything else
        // counts as no stream, so no other character reaches the script text that ytPage builds.
        if (!id.matches("[A-Za-z0-9_-]{11}")) id = "";
        // The start time only matters with an id; without one it is 0 so it compares equal to a
        // stopped state.
        long since = id.isEmpty() ? 0 : st.optLong("since", 0);
        // a video that recently failed stays dark until its backoff expires
        if (!id.isEmpty() && id.equals(ytFailId) && since == ytFailSince
            && System.currentTimeMillis() < ytFailUntil) id = "";
        // Unchanged state is a no-op: the same id with the same since, or no id before and after.
        // Example: id X with since 100 twice returns here; since 200 restarts the page.
        if (id.equals(ytId) && (id.isEmpty() || since == ytSince)) { return; }
        // startStream reads ytSince, so it is set first.
        if (id.isEmpty()) stopStream(); else { ytSince = since; startStream(id); }
    }

    void clientLog(String m) {       // sent to the server log
        HashMap<String,String> p = new HashMap<>();
        // The message is sent as "app <text> v<Android release>".
        p.put("m", "app " + m + " v" + Build.VERSION.RELEASE);
        U.post(this, "clientLog", p, new U.CB(){
            @Override public void ok(JSONObject d){} @Override public void fail(String e){}
        });
    }

    // permanent=true hides the video for 10 minutes; other failures retry on exponential
    // backoff from 1 to 10 minutes.
    void streamFailed(String id, boolean permanent) {
        // Reports from a page that is no longer current are ignored.
        if (!id.equals(ytId)) return;
        // A new video or a new since value starts a new failure count.
        if (!id.equals(ytFailId) || ytSince != ytFailSince) { ytFailId = id; ytFailSince = ytSince; ytFailN = 0; }
        int n = ytFailN++;
        // Non-permanent waits: n = 0 gives 60 s, 1 gives 120 s, 2 gives 240 s, 3 gives 480 s, and
        // 4 or more gives 960 s capped to 600 s. Permanent failures wait 600 s at once.
        long wait = permanent ? 600_000 : Math.min(600_000, 60_000L << Math.min(4, n));
        ytFailUntil = System.currentTimeMillis() + wait;
        // handleStream keeps this id and since dark until ytFailUntil, then starts it again.
        stopStream();
    }

    void streamShown(String id) {
        // Ignores reports for an old id or after the view was destroyed.
        if (!id.equals(ytId) || ytView == null) return;
        clientLog("stream-shown id=" + id);
        // A successful show resets the failure count, so the next failure waits 60 s again.
        ytShown = true; ytFailN = 0;
        // The cover becomes visible only in live mode; show() sets the alpha again on each mode
        // change.
        ytBox.setAlpha(mode == 0 ? 1f : 0f);
        loading.setVisibility(View.GONE);
        if (player != null) player.setPlayWhenReady(false);   // the cover is up -> pause the own player
    }

    // Page hosting the YouTube iframe player: muted autoplay, seek sync to `since`, a loading
    // veil, and start/failure reports through the "Android" bridge.
    static String ytPage(String id, long since, long off, boolean quiet, boolean userMuted) {
        // The iframe is scaled to 118% with -9% offsets, cropping its edges. A VOD seeks to ((now
        // + off) / 1000 − since) mod duration, for example 100 s after since with 60 s duration
        // gives 40 s, and resyncs every 5 s when more than 2 s off. A live video jumps to the edge
        // when over 6 s behind. The page reports shown only after 4 s of play, rechecking every
        // 400 ms until PLAYING. It fails after 30 s with no start; error codes 2, 100, 101, 150
        // and 153 count as permanent.
        return "<!DOCTYPE html><html><head><meta name='viewport' content='width=device-width,initial-scale=1'>"
          + "<style>html,body{margin:0;height:100%;background:#000;overflow:hidden}"
          + "#f{position:absolute;left:-9%;top:-9%;width:118%;height:118%;pointer-events:none}"
          + "#f iframe{width:100%;height:100%;border:0;pointer-events:none}"
          + "#c{position:absolute;inset:0;background:#0a0703;color:#ffd27a;display:flex;flex-direction:column;"
          + "align-items:center;justify-content:center;gap:12px;font:600 15px sans-serif;letter-spacing:.04em;transition:opacity .4s}"
          + "#c.off{opacity:0}#c i{width:38px;height:38px;border-radius:50%;border:3px solid rgba(255,210,122,.25);"
          + "border-top-color:#ffd27a;animation:s .9s linear infinite}@keyframes s{to{transform:rotate(360deg)}}</style></head><body>"
          + "<div id='f'><div id='p'></div></div><div id='c' class='off'><i></i><div>Loading...</div></div>"
          + "<script>window.quiet=" + quiet + ";window.um=" + userMuted + ";var id='" + id + "',since=" + since + ",off=" + off
          + ",c=document.getElementById('c'),p=null,ever=false,shown=false,rt,bt,st,lb=null;"
          + "function cov(){if(shown)c.className='';}function rev(){c.className='off';}"
          + "function fail(perm,why){try{Android.failed(id,perm?1:0,String(why||''));}catch(e){}}"
          + "function live(){try{var d=p.getVideoData?p.getVideoData():null;return !!(d&&d.isLive);}catch(e){return false;}}"
          + "function sync(f){if(!p)return;try{var dur=p.getDuration(),cur=p.getCurrentTime();"
          // live streams: after a 3 s settle, jump to the live edge when more than 6 s behind
          + "if(live()){var n=Date.now()/1000;if(!lb){lb={w:n+3,c:null};return;}"
          + "if(lb.c===null){if(n>=lb.w)lb={w:n,c:cur};return;}"
          + "if((n-lb.w)-(cur-lb.c)>6){p.seekTo(1e9,true);lb={w:n+3,c:null};}return;}"
          + "if(!since||!(dur>0))return;var t=((Date.now()+off)/1000-since)%dur;if(t<0)t=0;"
          + "if(f||Math.abs(cur-t)>2)p.seekTo(t,true);}catch(x){}}"
          + "function vol(){try{if(window.quiet||window.um||!shown){p.mute();}else{p.unMute();p.setVolume(100);}}catch(x){}}"
          + "function show(){if(shown||!p)return;var ps=-1;try{ps=p.getPlayerState();}catch(x){}"
          // reveal only while PLAYING; otherwise check again in 400 ms
          + "if(ps!=1){clearTimeout(rt);rt=setTimeout(show,400);return;}"
          + "shown=true;rev();vol();try{Android.shown(id);}catch(e){}}"
          + "st=setTimeout(function(){if(!ever)fail(0,'no-start-30s');},30000);"
          + "function onYouTubeIframeAPIReady(){try{"
          + "p=new YT.Player('p',{host:'https://www.youtube-nocookie.com',videoId:id,playerVars:{autoplay:1,mute:1,"
          + "playsinline:1,controls:0,disablekb:1,rel:0,fs:0,iv_load_policy:3,cc_load_policy:0,modestbranding:1,"
          + "origin:'https://streamsite.example'},"
          + "events:{onReady:function(e){try{e.target.mute();e.target.playVideo();}catch(x){}},"
          + "onStateChange:function(e){var s=e.data;"
          + "if(s==1){clearTimeout(bt);clearTimeout(st);if(!ever){ever=true;sync(true);setInterval(function(){sync(false);},5000);rt=setTimeout(show,4000);}"
          + "else if(shown){clearTimeout(rt);rt=setTimeout(rev,300);}}"
          + "else if(s==3){clearTimeout(bt);bt=setTimeout(cov,1200);}"
          + "else if(s==2){cov();try{p.playVideo();}catch(x){}}"   // paused -> resume
          // ended: a live stream (or one without duration) counts as a failure; a VOD loops from 0
          + "else if(s==0){var dur=0;try{dur=p.getDuration();}catch(x){}"
          + "if(live()||!(dur>0)){cov();fail(0,'ended');}"
          + "else{try{p.seekTo(0,true);p.playVideo();}catch(x){}}}},"
          + "onError:function(e){var k=e&&e.data;cov();fail(k==2||k==100||k==101||k==150||k==153,'youtube-error-'+k);}}});"
          + "}catch(x){fail(0,'player-create');}}</script>"
          + "<script src='https://www.youtube.com/iframe_api' onerror=\"fail(0,'api-load')\"></script></body></html>";
    }

    @SuppressWarnings("deprecation")
    void startStream(String id) {
        // Tears down any previous page first, so at most one WebView exists and only this id's
        // reports match ytId.
        stopStream();
        ytId = id;
        try {
            WebView w = new WebView(this);
            WebSettings s = w.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            s.setMediaPlaybackRequiresUserGesture(false);            // muted autoplay
            s.setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36"
                + " (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36");
            w.setBackgroundColor(0xFF0A0703);
            w.setWebChromeClient(new WebChromeClient());
            w.setWebViewClient(new WebViewClient(){
                // Returning true blocks every navigation away from the loaded page.
                @Override public boolean shouldOverrideUrlLoading(WebView v, String url){ return true; }
                // the renderer died: handle it on the next main-loop turn so the app survives
                @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d){
                    U.H.post(new Runnable(){ @Override public void run(){
                        try {
                            if (v == ytView) { streamFailed(id, false); return; }   // current view died: back off and retry later
                            v.destroy();                                  // an old view died
                        } catch (Throwable ig) {}
                    }});
                    // Returning true tells the WebView the app handled the renderer's death, so
                    // the app process is not ended with it.
                    return true;
                }
            });
            // The name must stay "Android"; the page script calls Android.failed and
            // Android.shown.
            w.addJavascriptInterface(new YtBridge(), "Android");
            w.setOnTouchListener((vv, me) -> true);                       // not interactive
            w.setVerticalScrollBarEnabled(false); w.setHorizontalScrollBarEnabled(false);
            w.setFocusable(false);
            // base URL matches the embed origin param
            w.loadDataWithBaseURL("https://streamsite.example/",
                ytPage(id, ytSince, U.offset, mode != 0, userMuted),
                "text/html", "utf-8", null);
            // Assigned only after loading begins; if anything above throws, the catch clears it
            // and the video is backed off for 10 minutes.
            ytView = w;
            ytBox.removeAllViews();
            ytBox.addView(w, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            ytBox.setAlpha(0f);
            ytBox.setVisibility(View.VISIBLE);                            // alpha stays 0 until the page reports shown
        } catch (Throwable e) { ytView = null; streamFailed(id, true); }  // WebView unusable on this device
    }
    // YouTube only ever sounds in the LIVE view and when not muted
    void ytQuiet(final boolean q) {
        // Pushes both flags into the page; when sound is allowed and the video has been shown, the
        // script also resumes it and resyncs.
        WebView w = ytView; if (w == null) return;
        try { w.evaluateJavascript("window.quiet=" + q + ";window.um=" + userMuted
            + ";try{vol();if(!window.quiet&&shown){p.playVideo();sync(false);}}catch(e){}", null); }
        catch (Throwable ig) {}
    }

    void stopStream() {
        // wasShown is read before clearing, since the player resumes only when the cover was
        // actually up.
        boolean wasShown = ytShown; ytId = ""; ytShown = false;
        if (ytBox != null) { ytBox.setAlpha(0f); ytBox.setVisibility(View.GONE); ytBox.removeAllViews(); }
        WebView w = ytView; ytView = null;
        if (w != null) {
            // Stops loading, blanks the page and detaches the bridge before destroy, so the old
            // page cannot report after this point.
            try { w.stopLoading(); w.loadUrl("about:blank"); w.removeJavascriptInterface("Android"); w.destroy(); }
            catch (Throwable ig) {}
        }
        // rebroadcast off -> back to the own player
        if (wasShown && player != null && mode == 0) {
            // A player that had started resumes only while the activity is running; one that never
            // started gets its start check.
            if (started) player.setPlayWhenReady(running); else startIfReady();
            // lastSeekAt 0 with a forced sync puts the player back on the live spot after its
            // pause under the cover.
            lastSeekAt = 0; try { syncLive(true); } catch (Throwable ig) {}
            if (!player.isPlaying()) showLoading();
        }
    }

    // Start playback once the player is ready and no seek is in flight.
    void startIfReady() {
        // Starts at most once, and only in live mode.
        if (player == null || started || mode != 0) return;
        if (player.getPlaybackState() != Player.STATE_READY || seekStartedAt > 0) return;  // mid-seek
        // started turns true even under the YouTube cover, but the player stays paused until
        // stopStream resumes it.
        started = true; player.setPlayWhenReady(!ytShown);
    }

    // Keep the player on the live spot of the playlist: seek on big drift, otherwise nudge
    // the playback speed.
    void syncLive(boolean force) {
        // Nothing is adjusted while a board or the YouTube cover is up, because the player is
        // paused then.
        if (player == null || mode != 0 || ytShown) return;     // YouTube shows -> player parked
        int n = player.getMediaItemCount();
        if (n == 0) return;
        long[] playDurs = new long[n];
        Timeline tl = player.getCurrentTimeline();
        // The timeline must hold one window per media item before any durations can be trusted.
        if (tl.getWindowCount() != n) return;                    // playlist not prepared yet
        Timeline.Window w = new Timeline.Window();
        long sum = 0;
        for (int i = 0; i < n; i++) {
            tl.getWindow(i, w);
            long d = w.getDurationMs();
            // One unknown duration makes the cycle sum meaningless, so the sync is skipped this
            // time.
            if (d <= 0) return;                                  // duration not known yet
            playDurs[i] = d; sum += d;
        }
        // Uses the player's real durations, not durHints, so this also works for the fallback clip
        // and after a swap.
        long rem = sinceAnchor() % sum;
        int idx = 0;
        while (idx < n - 1 && rem >= playDurs[idx]) { rem -= playDurs[idx]; idx++; }
        long now = System.currentTimeMillis();
        long target = rem;
        int cur = player.getCurrentMediaItemIndex();
        // wrong clip: jump straight to the right one, unless the player is under 2.5 s (the least
        // hard-seek drift) across the boundary; the next sync finds both in the same clip
        if (idx != cur) {
            // Drift counted along the playlist, the shorter way round.
            long across = player.getCurrentPosition() - target;
            // Adds the lengths of clips before cur and subtracts those before idx. Example with
            // three 60000 ms clips: cur 0 at 59000 and idx 1 at 1000 give 58000 − 60000 = −2000,
            // within 2500, so no seek.
            for (int i = 0; i < n; i++) across += (i < cur ? playDurs[i] : 0) - (i < idx ? playDurs[i] : 0);
            // Wraps across the loop point. Example: cur 2 at 59000 and idx 0 at 500 give 178500,
            // which is over 90000, so the drift becomes −1500.
            if (across > sum / 2) across -= sum; else if (across < -sum / 2) across += sum;
            if (Math.abs(across) > 2500) hardSeek(idx, target, playDurs[idx]);
            return;
        }
        // Drift inside a clip is measured only in the READY state, when the position is settled.
        if (player.getPlaybackState() != Player.STATE_READY) return;
        long drift = player.getCurrentPosition() - target;
        long clip = playDurs[idx];
        // take the shorter way round the looping clip
        if (drift > clip / 2) drift -= clip;
        // Example: clip 60000, position 59500, target 200 gives drift 59300, which becomes −700,
        // so the player is 0.7 s behind.
        if (drift < -clip / 2) drift += clip;
        long dabs = Math.abs(drift);
        // A seek younger than 6 s is still settling, so only a forced call may seek again.
        boolean settled = now - lastSeekAt > 6000;
        // The threshold is 1.5 × the last seek time, bounded to 2500..8000 ms. Example: lastTook
        // 4000 gives a 6000 ms threshold.
        if (dabs > Math.max(2500.0, Math.min(8000.0, lastTook * 1.5)) && (force || settled)) { hardSeek(idx, target, clip); return; }
        // On a fast network, with seeks under 1 s, a forced call also seeks for any drift over 600
        // ms.
        if (force && dabs > 600 && lastTook < 1000 && settled) { hardSeek(idx, target, clip); return; }
        // small drift: slow down when ahead, speed up when behind
        float speed = 1f;
        // Example: 700 ms ahead gives 0.9; 700 ms behind gives 1.1; 3000 ms behind gives 1.2;
        // drift of 80 ms or less stays at 1.0.
        if (dabs > 80)
            speed = drift > 0 ? (dabs > 600 ? 0.9f : 0.96f)
                            : (dabs > 2500 ? 1.2f : dabs > 600 ? 1.1f : 1.04f);
        // Parameters are set only on change, avoiding a new setting every second.
        if (player.getPlaybackParameters().speed != speed)
            player.setPlaybackParameters(new PlaybackParameters(speed));
    }

    // Playlist anchor: milliseconds since Bangkok midnight.
    static long sinceAnchor() {
        // Takes U.now() as epoch ms, the same clock that fmt formats, adds 7 h and reduces modulo
        // one day. Example: 17:00 UTC gives 24:00, which becomes 0.
        return (U.now() + 25200_000) % 86400_000;  // UTC + 7h = Bangkok
    }

    // Seek to the spot plus the measured seek lead. lastSeekAt is set before the seek so
    // buffering callbacks can't stack seeks.
    void hardSeek(int idx, long target, long durMs) {
        // Example: target 40000 with lead 720 gives 40720; for a 40800 ms clip the cap of 40600
        // applies.
        long pos = target + (long) seekLead;
        // never request a spot within 200 ms of the clip end
        if (durMs > 0) { long maxPos = durMs - 200; if (pos > maxPos) pos = Math.max(0, maxPos); }
        lastSeekAt = System.currentTimeMillis();
        seekStartedAt = lastSeekAt;
        // Counted only before start; the READY callback stops syncing once two have completed.
        if (!started) initSeeks++;
        // Clears any speed nudge, so the measured seek time is not skewed by it.
        player.setPlaybackParameters(new PlaybackParameters(1f));
        player.seekTo(idx, pos);
    }

    @Override protected void onStart() {
        super.onStart(); running = true;
        // poll and tick run at once; sync waits 1 s.
        U.H.post(poll); U.H.post(tick);
        U.H.postDelayed(sync, 1000);
        try { updateClock(); } catch (Throwable ig) {}     // draw time immediately, not after 1 s
        if (marquee != null) marquee.setSelected(true);    // restart the scroll after resume
        if (ytView != null) try { ytView.onResume(); } catch (Throwable ig) {}
        if (player != null && mode == 0) {
            // The player resumes only if it had started and no YouTube cover is up.
            player.setPlayWhenReady(started && !ytShown);
            lastSeekAt = 0; try { syncLive(true); } catch (Throwable ig) {} // back on the live spot
        }
    }
    @Override protected void onStop() {
        super.onStop(); running = false;
        // Removing the pending Runnables stops the loops; pollAt's bursts stop themselves through
        // the running check.
        U.H.removeCallbacks(poll); U.H.removeCallbacks(tick);
        U.H.removeCallbacks(sync);
        // The player keeps its buffer but stops while the screen is hidden.
        if (player != null) player.setPlayWhenReady(false);
        if (ytView != null) try { ytView.onPause(); } catch (Throwable ig) {}
    }
    @Override protected void onDestroy() {
        super.onDestroy(); running = false;
        U.H.removeCallbacks(poll); U.H.removeCallbacks(tick);
        U.H.removeCallbacks(sync);
        // Released and cleared first, so the stopStream call below skips its player resume branch.
        if (player != null) { player.release(); player = null; }
        stopStream();
        // Shuts the engine down and clears ttsReady, so speak does nothing afterwards.
        if (tts != null) { try { tts.stop(); tts.shutdown(); } catch (Throwable ig) {} tts = null; ttsReady = false; }
    }

    // ---- polling ------------------------------------------------------
    // Quick bursts of polls right after each expected result time.
    final HashSet<Long> pollTimers = new HashSet<>();
    /**
     * ts is in seconds. Only a timestamp within the next 15 minutes that has not already been
     * scheduled gets a burst.
     */
    void pollAt(long ts) {
        if (ts <= 0 || pollTimers.contains(ts)) return;
        long wait = ts * 1000 - U.now();
        if (wait < 0 || wait > 15 * 60_000) return;
        // Once more than 50 are stored the set is emptied, after which a timestamp could be
        // scheduled again.
        if (pollTimers.size() > 50) pollTimers.clear();   // bound the growth
        pollTimers.add(ts);
        // Four extra polls land 30, 400, 1200 and 2500 ms after the expected time.
        for (long off : new long[]{30, 400, 1200, 2500}) {
            U.H.postDelayed(new Runnable() { @Override public void run() {
                if (running) pollOnce();
            }}, wait + off);
        }
    }
    /**
     * Reads the same two endpoints as poll, but neither schedules further bursts nor updates the
     * connection status.
     */
    void pollOnce() {
        U.get(this, "getLiveResult", new U.CB() {
            @Override public void ok(JSONObject o) {
                if ("yes".equals(o.optString("new")) && o.optJSONObject("data") != null) {
                    dData = o.optJSONObject("data"); dTs = o.optLong("timestamp");
                } handleStream(o.optJSONObject("stream"));
            }
            @Override public void fail(String e) {}
        });
        U.get(this, "getLiveFriday", new U.CB() {
            @Override public void ok(JSONObject o) {
                if ("yes".equals(o.optString("new")) && o.optJSONObject("data") != null) {
                    fData = o.optJSONObject("data"); fTs = o.optLong("timestamp");
                }
            }
            @Override public void fail(String e) {}
        });
    }
    Runnable poll = new Runnable() { @Override public void run() {
        if (!running) return;
        // Asks for the playlist again each cycle; loadVideo returns at once when a player exists
        // or a request is pending.
        loadVideo();                 // re-request until the playlist arrives
        U.get(TvActivity.this, "getLiveResult", new U.CB() {
            @Override public void ok(JSONObject o) {
                gotOk();
                if ("yes".equals(o.optString("new")) && o.optJSONObject("data") != null) {
                    dData = o.optJSONObject("data"); dTs = o.optLong("timestamp");
                }
                // A next_ts of 0 or one in the past is dropped by pollAt.
                dNext = o.optLong("next_ts", 0); pollAt(dNext);
                handleStream(o.optJSONObject("stream"));
            }
            @Override public void fail(String e) { gotFail(); }
        });
        U.get(TvActivity.this, "getLiveFriday", new U.CB() {
            @Override public void ok(JSONObject o) {
                gotOk();
                if ("yes".equals(o.optString("new")) && o.optJSONObject("data") != null) {
                    fData = o.optJSONObject("data"); fTs = o.optLong("timestamp");
                }
                fNext = o.optLong("next_ts", 0); pollAt(fNext);
            }
            @Override public void fail(String e) { gotFail(); }
        });
        // Reposts every 3 s no matter whether the requests succeed.
        U.H.postDelayed(this, 3000);
    }};
    // once a second: playback sync, clock, start fallback and watchdog
    Runnable sync = new Runnable() { @Override public void run() {
        if (!running) return;
        try { syncLive(false); } catch (Throwable ig) {}
        try { updateClock(); } catch (Throwable ig) {}
        // After 8 s, a ready player with no seek in flight is started even if the live-spot sync
        // has not finished.
        if (!started && player != null && System.currentTimeMillis() - openedAt > 8000
            && player.getPlaybackState() == Player.STATE_READY && seekStartedAt == 0) startIfReady();
        try { watchdog(); } catch (Throwable ig) {}
        U.H.postDelayed(this, 1000);
    }};
    /**
     * Any success hides the status banner.
     */
    void gotOk() { gotAny = true; lastOk = System.currentTimeMillis(); status.setVisibility(View.GONE);
        if (mode == 0 && (player == null || !player.isPlaying())) return;   // keep the spinner up while live video loads
        loading.setVisibility(View.GONE);
    }
    void gotFail() {
        // Before any success this shows the connecting hint. After one, a failure is shown only
        // once 9 s have passed without a success; the message stays until the next gotOk.
        if (!gotAny) { status.setText("Connecting… check Wi-Fi / server address"); status.setVisibility(View.VISIBLE); }
        else if (System.currentTimeMillis() - lastOk > 9000) {
            status.setText("Connection lost – retrying…"); status.setVisibility(View.VISIBLE);
        }
    }

    // ---- display ------------------------------------------------------
    @SuppressWarnings("deprecation")
    void show(int m) {
        int prev = mode;
        // Each mode change runs once; repeated ticks with the same mode return here.
        if (m == prev) return; mode = m;
        pv.setVisibility(m == 0 ? View.VISIBLE : View.INVISIBLE);     // keep last video frame beneath
        liveBadge.setVisibility(m == 0 ? View.VISIBLE : View.GONE);
        if (muteBtn != null) muteBtn.setVisibility(m == 0 ? View.VISIBLE : View.GONE);
        daily.setVisibility(m == 1 ? View.VISIBLE : View.GONE);
        friday.setVisibility(m == 2 ? View.VISIBLE : View.GONE);
        // The cover is visible only in live mode and only after the page reported that it plays.
        if (ytBox != null) ytBox.setAlpha(ytShown && m == 0 ? 1f : 0f);   // cover only within LIVE, and only when shown
        ytQuiet(m != 0);
        // The spinner is stacked above the boards in screen's child order, so it has to be hidden
        // for a board to be seen.
        if (m != 0) loading.setVisibility(View.GONE);              // result boards cover the spinner
        if (player != null) {
            // Plays only in live mode, after start, and without the cover.
            player.setPlayWhenReady(m == 0 && started && !ytShown);   // pause while results show
            if (m == 0 && !player.isPlaying()) showLoading();
            // Coming back from a board forces a resync, because the player stood still while the
            // playlist clock kept running.
            if (m == 0 && prev > 0) { lastSeekAt = 0; syncLive(true); }  // back from a board: resume on the live spot
        }
    }

    TextView stripText(int color) {
        TextView t = new TextView(this); t.setTextColor(color); t.setTextSize(11);
        t.setTypeface(Fonts.bold(this)); t.setSingleLine(true); return t;
    }
    /**
     * Both fields use the fmt clock, so they show Bangkok time.
     */
    void updateClock() {
        long now = U.now();
        clockDate.setText(fmt(now, "dd / MM / yyyy"));
        clockTime.setText(fmt(now, "HH:mm:ss"));
    }
    /**
     * The English locale keeps Latin digits and the Asia/Bangkok zone is fixed, whatever the
     * device settings are.
     */
    static synchronized String fmt(long ms, String pattern) {
        SimpleDateFormat f = FMT.get(pattern);
        if (f == null) { f = new SimpleDateFormat(pattern, Locale.ENGLISH);
            f.setTimeZone(TimeZone.getTimeZone("Asia/Bangkok")); FMT.put(pattern, f); }
        return f.format(new Date(ms));
    }

    /**
     * On success tickOnce reposts itself at its end; when it throws, the removal and the 500 ms
     * repost keep exactly one pending tick.
     */
    Runnable tick = new Runnable() { @Override public void run() {
        if (!running) return;
        try { tickOnce(); }
        catch (Throwable t) { U.H.removeCallbacks(tick);           // never kill the timer:
            U.H.postDelayed(tick, 500); }                          // self-heal after a throw
    }};
    /**
     * Priority order: daily result, pending daily board, Friday result, pending Friday board, and
     * otherwise the live video with mode 0.
     */
    void tickOnce() {
        long now = U.now();
        int m = 0;
        if (dData != null) {
            // Age in ms since the result time; a result stamped in the future gives a negative age
            // and is not shown yet.
            long age = now - dTs * 1000;
            if (age >= 0 && age < DAILY_WIN) {
                String[] w = {dData.optString("gold_winner"), dData.optString("silver_winner_1"),
                    dData.optString("silver_winner_2"), dData.optString("silver_winner_3"),
                    dData.optString("silver_winner_4"), dData.optString("silver_winner_5")};
                daily.setLive(w, age, fmt(dTs * 1000, "dd / MM / yyyy"), fmt(dTs * 1000, "HH:mm:ss"));
                // Board i, digit j is spoken once age − 10000 − i × 16000 reaches 7200 + j × 1400.
                // Example: the first digit of the gold number comes at age 17.2 s, the first digit
                // of the first silver at 33.2 s.
                for (int i = 0; i < 6; i++) speak("d" + dTs, i, w[i], age - 10000 - i * 16000, 7200);
                m = 1;
            } else if (age >= DAILY_WIN) dData = null;
        }
        // a result is due but has not arrived yet: show the empty board
        if (m == 0 && dData == null && dNext > 0) {
            long age = now - dNext * 1000;
            if (age >= 0 && age < 20_000) {
                daily.setLive(new String[]{"", "", "", "", "", ""}, age, fmt(dNext * 1000, "dd / MM / yyyy"), fmt(dNext * 1000, "HH:mm:ss"));
                m = 1;
            }
        }
        if (m == 0 && fData != null) {
            long age = now - fTs * 1000;
            if (age >= 0 && age < FRI_WIN) {
                // second_prize is comma separated; up to three entries fill slots 1 to 3, and
                // missing ones stay empty.
                String[] sec = fData.optString("second_prize").split(",");
                String[] nums = {fData.optString("first_prize").trim(), "", "", ""};
                for (int i = 0; i < 3 && i < sec.length; i++) nums[i + 1] = sec[i].trim();
                friday.setLive(nums, age, fmt(fTs * 1000, "dd/MM/yyyy"), fmt(fTs * 1000, "HH:mm"));
                // Prizes are spaced 19 s apart, with a lead of 8.6 s: the first prize starts
                // speaking at age 18.6 s.
                for (int i = 0; i < 4; i++) speak("f" + fTs, i, nums[i], age - 10000 - i * 19000, 8600);
                m = 2;
            } else if (age >= FRI_WIN) fData = null;
        }
        if (m == 0 && fData == null && fNext > 0) {
            long age = now - fNext * 1000;
            // The empty Friday board waits only 10 s.
            if (age >= 0 && age < 10_000) {
                friday.setLive(new String[]{"", "", "", ""}, age, fmt(fNext * 1000, "dd/MM/yyyy"), fmt(fNext * 1000, "HH:mm"));
                m = 2;
            }
        }
        show(m);
        // fast cadence while a board animates
        U.H.postDelayed(tick, m == 0 ? 250 : 40);
    }

    // ---- per-digit Thai voice (one digit every 1.4 s) ----------------------
    void speak(String sess, int idx, String n, long elapsed, long lead) {
        if (!ttsReady || tts == null || n == null) return;
        // At most six digits per number are spoken.
        for (int j = 0; j < n.length() && j < 6; j++) {
            long ds = j * 1400 + lead;
            // Digit j belongs to the half-second window starting at lead + j × 1400. Example: lead
            // 7200 and j = 2 give elapsed 10000 to 10499.
            if (elapsed < ds || elapsed >= ds + 500) continue;      // 500ms boundary window
            String key = sess + "-" + idx + "-" + j;
            // Several ticks fall inside one window; only the first one adds the key and goes on.
            if (!spoken.add(key)) continue;
            char c = n.charAt(j);
            if (c >= '0' && c <= '9') {
                // THAI_DIGITS is indexed by digit value. Non-digits are marked spoken but stay
                // silent.
                try { tts.speak(THAI_DIGITS[c - '0'], TextToSpeech.QUEUE_FLUSH, null, key); } catch (Throwable ig) {}
            }
        }
    }

    // JavaScript bridge for the embedded player page; calls are handed to the main thread.
    public class YtBridge {
        /**
         * The page passes 1 for a permanent failure and 0 for one that is retried after backoff.
         */
        @JavascriptInterface public void failed(final String id, final int permanent, final String why) {
            U.H.post(new Runnable(){ @Override public void run(){
                try { clientLog("stream-fail " + why + " id=" + id); } catch (Throwable ig) {}
                try { streamFailed(id, permanent == 1); } catch (Throwable ig) {}
            }});
        }
        /**
         * The id lets streamShown ignore a report from a page that has since been replaced.
         */
        @JavascriptInterface public void shown(final String id) {
            U.H.post(new Runnable(){ @Override public void run(){
                try { streamShown(id); } catch (Throwable ig) {}
            }});
        }
    }
}
