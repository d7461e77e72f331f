package com.dorbeto.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.speech.tts.TextToSpeech;
import android.view.View;

import com.google.android.exoplayer2.Player;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

public class TvTest extends AppCase {
    static final String GOLD = "{\"gold_winner\":\"123456\",\"silver_winner_1\":\"200001\",\"silver_winner_2\":\"200002\","
            + "\"silver_winner_3\":\"200003\",\"silver_winner_4\":\"200004\",\"silver_winner_5\":\"200005\"}";

    ActivityController<TvActivity> screen() { return Robolectric.buildActivity(TvActivity.class).setup(); }

    /** The phone's TTS engine answers the app's TextToSpeech. */
    static void speechReady() {
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    static long nowS() { return U.now() / 1000; }

    @Test public void playlistSkipsLiveLoopParksAtTheLiveSpotThenFallsBack() {
        // Bangkok day at 400 s: 400000 % 150000 = 100000, past clip 0 (60 s): clip 1 at 40 s, +1.5 s lead
        U.offset = 400_000 - (System.currentTimeMillis() + 25_200_000) % 86_400_000;
        String v = base + "/live-video/";
        reply("liveTv", "{\"msg\":{\"data\":{\"videos\":[\"" + v + "a.mp4\",\"" + v + "live-loop.mp4\",\"" + v + "b.mp4\"],"
                + "\"durations_ms\":[60000,5000,90000],\"fallback\":\"" + base + "/f.mp4\"}}}");
        TvActivity tv = screen().get();
        until(() -> tv.player != null);
        assertEquals(2, tv.player.getMediaItemCount());
        assertEquals(v + "a.mp4", tv.player.getMediaItemAt(0).localConfiguration.uri.toString());
        assertEquals(v + "b.mp4", tv.player.getMediaItemAt(1).localConfiguration.uri.toString());
        assertArrayEquals(new long[]{60000, 90000}, tv.durHints);
        assertEquals(Player.REPEAT_MODE_ALL, tv.player.getRepeatMode());
        assertEquals(1, tv.player.getCurrentMediaItemIndex());
        assertEquals(41_500, tv.player.getCurrentPosition(), 1500);
        assertFalse(tv.player.getPlayWhenReady());
        // the clips don't play: first the direct host, then the fallback clip
        until(() -> tv.triedDirect);
        assertEquals(TvActivity.DIRECT + "a.mp4", tv.player.getMediaItemAt(0).localConfiguration.uri.toString());
        until(() -> tv.onFallback);
        assertEquals(1, tv.player.getMediaItemCount());
        assertEquals(base + "/f.mp4", tv.player.getMediaItemAt(0).localConfiguration.uri.toString());
    }

    @Test public void watchdogStartsTheFallbackWhenNoPlaylistCame() {
        TvActivity tv = screen().get();
        assertNull(tv.player);
        tv.openedAt -= 12_001;
        until(() -> tv.player != null);
        assertEquals(TvActivity.DIRECT + "mblank.mp4", tv.player.getMediaItemAt(0).localConfiguration.uri.toString());
        assertTrue(tv.videoFromNet);
    }

    @Test public void liveResultsShowTheirBoardForTheirWindowAndAreSpoken() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(new Locale("th", "TH"));
        long ts = nowS() - 20;
        reply("getLiveResult", "{\"new\":\"yes\",\"data\":" + GOLD + ",\"timestamp\":" + ts + ",\"next_ts\":0}");
        reply("getLiveFriday", "{\"new\":\"yes\",\"data\":{\"first_prize\":\"845120\",\"second_prize\":\"317462, 590834,126578\"},\"timestamp\":" + (ts + 40) + "}");
        TvActivity tv = screen().get();
        speechReady();
        until(() -> tv.mode == 1);
        assertEquals(View.VISIBLE, tv.daily.getVisibility());
        assertEquals(View.GONE, tv.friday.getVisibility());
        assertArrayEquals(new String[]{"123456", "200001", "200002", "200003", "200004", "200005"}, tv.daily.values);
        assertEquals(TvActivity.fmt(ts * 1000, "HH:mm:ss"), tv.daily.timeText);
        assertEquals(20_000, tv.daily.el, 2000);
        // the daily board leaves after 138 s; the Friday result, 40 s later and in its 106 s, shows next
        reply("getLiveResult", "{\"new\":\"no\"}");
        U.offset += ts * 1000 + TvActivity.DAILY_WIN + 500 - U.now();
        until(() -> tv.mode == 2);
        assertNull(tv.dData);
        assertArrayEquals(new String[]{"845120", "317462", "590834", "126578"}, tv.friday.v);
        // digit 0 of the first prize lands at 10000 + 7200 ms and is spoken once
        tv.dData = new JSONObject(GOLD);
        tv.dTs = nowS();
        U.offset += 17_250 - (U.now() - tv.dTs * 1000);
        int before = shadowOf(tv.tts).getSpokenTextList().size();
        tv.tickOnce();
        tv.tickOnce();
        assertEquals(before + 1, shadowOf(tv.tts).getSpokenTextList().size());
        assertEquals("หนึ่ง", shadowOf(tv.tts).getLastSpokenText());
    }

    @Test public void boardWindowsAndPrecedence() throws Exception {
        TvActivity tv = screen().get();
        JSONObject friday = new JSONObject("{\"first_prize\":\"1\",\"second_prize\":\"2,3\"}");
        tv.dData = new JSONObject(GOLD); tv.dTs = nowS() + 5;           // not yet
        tv.tickOnce();
        assertEquals(0, tv.mode);
        tv.dTs = nowS() - TvActivity.DAILY_WIN / 1000;                    // over
        tv.tickOnce();
        assertNull(tv.dData);
        tv.dNext = nowS() - 1;                                            // due, not in: the empty board
        tv.fData = friday; tv.fTs = nowS() - 1;
        tv.tickOnce();
        assertEquals(1, tv.mode);
        assertArrayEquals(new String[]{"", "", "", "", "", ""}, tv.daily.values);
        tv.dNext = nowS() - 21;
        tv.tickOnce();
        assertEquals(2, tv.mode);
        assertArrayEquals(new String[]{"1", "2", "3", ""}, tv.friday.v);
        tv.fTs = nowS() - TvActivity.FRI_WIN / 1000;
        tv.fNext = nowS() - 9;                                            // Friday due: its empty board
        tv.tickOnce();
        assertNull(tv.fData);
        assertEquals(2, tv.mode);
        tv.fNext = nowS() - 11;
        tv.tickOnce();
        assertEquals(0, tv.mode);
    }

    @Test public void burstPollsOnlyForTimesWithin15Minutes() {
        TvActivity tv = screen().get();
        for (long ts : new long[]{0, nowS() - 1, nowS() + 15 * 60 + 2}) tv.pollAt(ts);
        assertTrue(tv.pollTimers.isEmpty());
        long next = nowS() + 60;
        tv.pollAt(next);
        tv.pollAt(next);
        assertEquals(java.util.Set.of(next), tv.pollTimers);
    }

    @Test public void noticeShowsSavedOneAtOnceThenTheServersNew() {
        app.getSharedPreferences("app", 0).edit().putString("notice", "Saved notice").commit();
        reply("appConfig", "{\"notice\":\" \"}");
        TvActivity first = screen().get();
        assertEquals("Saved notice", first.marquee.getText().toString());
        until(() -> count("appConfig") == 1);
        reply("appConfig", "{\"notice\":\"Fresh notice\"}");
        TvActivity tv = screen().get();
        until(() -> "Fresh notice".contentEquals(tv.marquee.getText()));
        assertEquals("Fresh notice", app.getSharedPreferences("app", 0).getString("notice", ""));
        assertEquals("Saved notice", first.marquee.getText().toString());
        assertEquals(TvActivity.fmt(U.now(), "dd / MM / yyyy"), tv.clockDate.getText().toString());
        assertTrue(tv.clockTime.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
    }

    @Test public void fullScreenTurnsToVideoOnlyAndBackAndMuteToggles() {
        ActivityController<TvActivity> c = screen();
        TvActivity tv = c.get();
        tv.fsBtn.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, tv.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange(app.getResources().getConfiguration());
        assertSame(tv, c.get());                                   // handled, not recreated
        assertEquals(View.GONE, tv.top.getVisibility());
        assertEquals("✕", tv.fsBtn.getText().toString());
        tv.onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, tv.getRequestedOrientation());
        assertFalse(tv.isFinishing());
        RuntimeEnvironment.setQualifiers("+port");
        c.configurationChange(app.getResources().getConfiguration());
        assertEquals(View.VISIBLE, tv.top.getVisibility());
        assertEquals("⛶", tv.fsBtn.getText().toString());
        tv.muteBtn.performClick();
        assertEquals("🔇", tv.muteBtn.getText().toString());
        tv.muteBtn.performClick();
        assertEquals("🔊", tv.muteBtn.getText().toString());
        tv.onBackPressed();
        assertTrue(tv.isFinishing());
    }

    @Test public void youTubeStreamCoversTheVideoOnceShownAndLeavesWhenOff() {
        reply("getLiveResult", "{\"new\":\"no\",\"stream\":{\"on\":true,\"id\":\"abcdefghi-_\",\"since\":100}}");
        TvActivity tv = screen().get();
        until(() -> tv.ytView != null);
        assertEquals(View.VISIBLE, tv.ytBox.getVisibility());
        assertEquals(0f, tv.ytBox.getAlpha(), 0);
        tv.new YtBridge().shown("abcdefghi-_");
        until(() -> tv.ytShown && count("clientLog") == 1);
        assertEquals(1f, tv.ytBox.getAlpha(), 0);
        assertTrue(last("clientLog"), last("clientLog").contains("m=app+stream-shown+id%3Dabcdefghi-_+v"));
        reply("getLiveResult", "{\"new\":\"no\",\"stream\":{\"on\":false}}");
        until(() -> tv.ytView == null);
        assertEquals(View.GONE, tv.ytBox.getVisibility());
        assertFalse(tv.ytShown);
    }

    @Test public void streamIdsAndFailureBackoff() throws Exception {
        TvActivity tv = screen().get();
        tv.handleStream(new JSONObject("{\"on\":true,\"id\":\"short\",\"since\":1}"));
        assertEquals("", tv.ytId);
        tv.handleStream(new JSONObject("{\"on\":true,\"id\":\"abcdefghijk\",\"since\":1}"));
        android.webkit.WebView page = tv.ytView;
        assertEquals("abcdefghijk", tv.ytId);
        tv.handleStream(new JSONObject("{\"on\":true,\"id\":\"abcdefghijk\",\"since\":1}"));
        assertSame(page, tv.ytView);                                   // same stream: no reload
        long[] waits = {60, 120, 240, 480, 600, 600};
        for (long w : waits) {
            tv.ytFailUntil = 0;
            tv.handleStream(new JSONObject("{\"on\":true,\"id\":\"abcdefghijk\",\"since\":1}"));
            tv.streamFailed("abcdefghijk", false);
            assertEquals(w * 1000, tv.ytFailUntil - System.currentTimeMillis(), 500);
            assertNull(tv.ytView);
            tv.handleStream(new JSONObject("{\"on\":true,\"id\":\"abcdefghijk\",\"since\":1}"));
            assertNull(tv.ytView);                                     // dark until the backoff ends
        }
        tv.ytFailUntil = 0;
        tv.handleStream(new JSONObject("{\"on\":true,\"id\":\"abcdefghijk\",\"since\":1}"));
        tv.streamFailed("abcdefghijk", true);
        assertEquals(600_000, tv.ytFailUntil - System.currentTimeMillis(), 500);
        tv.handleStream(new JSONObject("{\"on\":true,\"id\":\"abcdefghijk\",\"since\":2}"));
        assertNotNull(tv.ytView);                                      // a new since is a new stream
        tv.streamFailed("zzzzzzzzzzz", true);
        assertNotNull(tv.ytView);
    }

    @Test public void missingThaiVoiceOffersTheInstallOnce() {
        TvActivity tv = screen().get();
        speechReady();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Thai voice missing", shadowOf(d).getTitle().toString());
        assertFalse(tv.ttsReady);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> !d.isShowing());
        assertEquals("android.speech.tts.engine.INSTALL_TTS_DATA", shadowOf(tv).getNextStartedActivity().getAction());
        ShadowAlertDialog.reset();
        screen();
        speechReady();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
