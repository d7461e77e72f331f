/*
 * Drives the results screen in its daily, Friday and two-day modes against the local test site.
 * Each test queues a JSON reply, builds HistoryActivity with a "mode" extra, waits for board views
 * to appear under its list, then checks the request the screen sent, the parsed card fields and
 * what a later date pick requests. The share test walks the four buttons of the share dialog and
 * inspects the chooser intents and the cached picture. The last two tests call the screen's and
 * the boards' static helpers directly with chosen inputs.
 */
package com.dorbeto.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HistoryTest extends AppCase {
    /**
     * Two rows in oldest-first order, 10:00 then 16:30, so a newest-first listing shows the 16:30
     * row on top.
     */
    static final String ROWS = "{\"resp\":[" + row("2026-12-16 10:00:00", "111111") + "," + row("2026-12-16 16:30:00", "222222") + "]}";

    /**
     * Only raw_date and the gold number vary; the silver winners are fixed at 100001 to 100005,
     * and the date and time fields ("04:30 PM") disagree with a full raw_date ("16:30:00"), so a
     * test can tell which source a card used.
     */
    static String row(String raw, String gold) {
        return "{\"gold_winner\":\"" + gold + "\",\"silver_winner_1\":\"100001\",\"silver_winner_2\":\"100002\",\"silver_winner_3\":\"100003\","
                + "\"silver_winner_4\":\"100004\",\"silver_winner_5\":\"100005\",\"raw_date\":\"" + raw + "\",\"date\":\"16 / 12 / 2026\","
                + "\"time\":\"04:30 PM\",\"prize_date\":\"2026-12-16\"}";
    }

    /**
     * The mode extra picks the endpoint and the card type: "daily", "friday" or "two".
     */
    HistoryActivity history(String mode) {
        return Robolectric.buildActivity(HistoryActivity.class, new Intent(app, HistoryActivity.class).putExtra("mode", mode)).setup().get();
    }

    <T extends android.view.View> List<T> cards(HistoryActivity h, Class<T> type) { return all(h.list, type, new ArrayList<>()); }

    @Test public void dailyShowsTodaysRowsNewestFirstAndPicksAnotherDate() {
        reply("dailyResults", ROWS);
        HistoryActivity h = history("daily");
        until(() -> cards(h, DailyBoard.class).size() == 2);
        // The expected date is today formatted in Asia/Bangkok, so the check does not depend on
        // the host's own time zone.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Bangkok"));
        String today = f.format(new Date());
        // The first load asks for page 0 of that date with v=2.
        assertEquals("dailyResults?page=0&date=" + today + "&v=2", last("dailyResults"));
        assertEquals(today, h.dateBtn.getText().toString());
        // The first card holds the 16:30 row even though the reply listed it second.
        DailyBoard newest = cards(h, DailyBoard.class).get(0);
        assertEquals("222222", newest.values[0]);
        assertEquals("100005", newest.values[5]);
        assertEquals("16 / 12 / 2026", newest.dateText);
        // With a full raw_date the time comes from its time part, not from the "04:30 PM" field.
        assertEquals("16:30:00", newest.timeText);
        // An empty resp list is queued for the next load, which should produce the empty-state
        // text.
        reply("dailyResults", "{\"resp\":[]}");
        h.dateBtn.performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 0 gives January and the pick is requested as
        // 2026-01-05.
        d.updateDate(2026, 0, 5);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> text(h.list, "No results for this date") != null);
        assertEquals("dailyResults?page=0&date=2026-01-05&v=2", last("dailyResults"));
        assertEquals("2026-01-05", h.dateBtn.getText().toString());
    }

    @Test public void fridayFillsThePickerAndShowsEachDraw() {
        // The dates list repeats 2026-12-11; the first draw has four second prizes and the second
        // draw has only one.
        reply("fridayResults", "{\"dates\":[\"2026-12-11\",\"2026-12-04\",\"2026-12-11\"],\"draws\":["
                + "{\"first_prize\":\"845120\",\"seconds\":[\"317462\",\"590834\",\"126578\",\"999999\"],\"time\":\"20:00\"},"
                + "{\"first_prize\":\"209374\",\"seconds\":[\"664108\"],\"time\":\"21:30\"}]}");
        HistoryActivity h = history("friday");
        until(() -> cards(h, FridayBoard.class).size() == 2);
        // The first Friday load sends no date, only v=2.
        assertEquals("fridayResults?v=2", last("fridayResults"));
        // The date button shows the first date in the list.
        assertEquals("2026-12-11", h.dateBtn.getText().toString());
        FridayBoard first = cards(h, FridayBoard.class).get(0), second = cards(h, FridayBoard.class).get(1);
        // A board holds the first prize plus three second prizes, so the fourth, 999999, is
        // dropped.
        assertArrayEquals(new String[]{"845120", "317462", "590834", "126578"}, first.v);
        // Missing second prizes are padded with empty strings up to three.
        assertArrayEquals(new String[]{"209374", "664108", "", ""}, second.v);
        assertEquals("21:30", second.timeT);
        h.dateBtn.performClick();
        // The picker lists 2 dates, not 3, so the repeated 2026-12-11 appears once.
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Picking item 1, 2026-12-04, sends a second request with the date as q.
        until(() -> count("fridayResults") == 2);
        assertEquals("fridayResults?q=2026-12-04&v=2", last("fridayResults"));
    }

    @Test public void twoDaysShowsItsCardAndPicksADate() {
        // First_Prize is padded with spaces, and the keys here are capitalised, unlike the other
        // modes.
        reply("twoDaysResults", "{\"dates\":[\"2026-12-01\",\"2026-11-16\"],\"msg\":{\"First_Prize\":\" 624081 \",\"Seconds\":[\"35\",\"82\",\"17\"],\"Time\":\"15:30\"}}");
        HistoryActivity h = history("two");
        until(() -> cards(h, TwoDaysCard.class).size() == 1);
        TwoDaysCard c = cards(h, TwoDaysCard.class).get(0);
        // The spaces around the first prize are trimmed.
        assertEquals("624081", c.first);
        assertArrayEquals(new String[]{"35", "82", "17"}, c.sec);
        assertEquals("2026-12-01", c.dateT);
        // An empty msg object counts as no result for the chosen date.
        reply("twoDaysResults", "{\"dates\":[\"2026-12-01\",\"2026-11-16\"],\"msg\":{}}");
        h.dateBtn.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        until(() -> text(h.list, "No results for this date") != null);
        assertEquals("twoDaysResults?q=2026-11-16&v=2", last("twoDaysResults"));
    }

    @Test public void shareSendsPictureAndTextOrEitherOrSavesIt() {
        ComponentName chooser = new ComponentName("android", "ChooserActivity");
        // Registering a chooser activity with a default-category ACTION_CHOOSER filter lets
        // chooser intents resolve once activity checking is on.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chooser);
        IntentFilter choose = new IntentFilter(Intent.ACTION_CHOOSER);
        choose.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(chooser, choose);
        shadowOf(app).checkActivities(true);        // a phone without WhatsApp
        // Set so the expected share text ends with the app-store line.
        U.playUrl = "https://play.example/app";
        reply("dailyResults", ROWS);
        HistoryActivity h = history("daily");
        // Besides two cards, the test waits for a non-zero width, because the shared picture is
        // drawn from the laid-out board.
        until(() -> cards(h, DailyBoard.class).size() == 2 && cards(h, DailyBoard.class).get(0).getWidth() > 0);
        // Expected text: the date comes from raw_date with slashes, the draw time is 16:30 in
        // 24-hour form, prizes 2 to 6 are the silver winners, then the site link and the playUrl
        // line.
        String text = "🟢 Daily · Thai Lottery Official Results (16/12/2026)\n⏰ Draw (16:30):\n🏆 1st Prize: 222222\n"
                + "🥈 2nd Prize: 100001\n🥉 3rd Prize: 100002\n4️⃣ 4th Prize: 100003\n5️⃣ 5th Prize: 100004\n6️⃣ 6th Prize: 100005\n"
                + "📺 Watch Live & Full Draw History: " + base + "\n📲 Get the app on Google Play: https://play.example/app";
        String[] buttons = {"✆  Share to WhatsApp · picture + result", "▣  Picture only", "≡  Text only", "Save picture"};
        List<Intent> sent = new ArrayList<>();
        // Each round reopens the share dialog from the card's button and taps one option, which
        // must close the dialog.
        for (String b : buttons) {
            click(h.list, "✆  Share Result");
            Dialog d = ShadowDialog.getLatestDialog();
            click(d.getWindow().getDecorView(), b);
            assertFalse(d.isShowing());
            Intent i = shadowOf(h).getNextStartedActivity();
            // Save picture starts no activity, so only three intents are collected from four
            // buttons.
            if (i != null) sent.add(i);
        }
        assertTrue(ShadowToast.showedToast("WhatsApp is not installed – choose an app"));
        assertEquals("Picture saved to Gallery (Pictures/Daily Thai Live TV)", ShadowToast.getTextOfLatestToast());
        assertEquals(3, sent.size());
        // Every sent intent is a chooser wrapping the real ACTION_SEND in EXTRA_INTENT.
        Intent withText = sent.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, withText.getAction());
        assertEquals("image/png", withText.getType());
        assertEquals(text, withText.getStringExtra(Intent.EXTRA_TEXT));
        Uri picture = withText.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.dorbeto.app.fileprovider", picture.getAuthority());
        // The picture lives in the cache's share folder and must not be empty.
        assertTrue(new File(new File(app.getCacheDir(), "share"), picture.getLastPathSegment()).length() > 0);
        Intent pictureOnly = sent.get(1).getParcelableExtra(Intent.EXTRA_INTENT);
        // Picture only keeps just the text from the watch-live line onward.
        assertEquals(text.substring(text.indexOf("📺")), pictureOnly.getStringExtra(Intent.EXTRA_TEXT));
        Intent textOnly = sent.get(2).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", textOnly.getType());
        assertEquals(text, textOnly.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void shortRawDateFallsBackToDateAndTimeFields() {
        // A raw_date without a time part makes the card fall back to the separate date and time
        // fields.
        reply("dailyResults", "{\"resp\":[" + row("2026-12-16", "333333") + "]}");
        HistoryActivity h = history("daily");
        until(() -> cards(h, DailyBoard.class).size() == 1);
        DailyBoard d = cards(h, DailyBoard.class).get(0);
        assertEquals("16 / 12 / 2026", d.dateText);
        assertEquals("04:30 PM", d.timeText);
    }

    @Test public void shareTextRules() {
        HistoryActivity h = history("two");
        // Blank and null entries are skipped, values are trimmed and joined with ", "; a start of
        // 1 skips the first entry, so only "45" is left.
        assertEquals("123, 45", HistoryActivity.join(new String[]{"123", " ", null, " 45 "}, 0));
        assertEquals("45", HistoryActivity.join(new String[]{"123", "", "45"}, 1));
        // 12-hour times with AM or PM become 24-hour, 12:05 AM becomes 00:05, 24-hour input passes
        // through, and null gives "".
        assertEquals("20:30", HistoryActivity.to24("08:30 PM"));
        assertEquals("00:05", HistoryActivity.to24(" 12:05 AM "));
        assertEquals("20:30:00", HistoryActivity.to24("20:30:00"));
        assertEquals("", HistoryActivity.to24(null));
        // Empty date and time drop those parts from the heading and draw line, the empty second
        // value drops its 2nd-prize line, a seventh value gets a generic "Prize 7" label, and with
        // playUrl left empty there is no app-store line.
        String s = h.shareText("G", "", "", new String[]{"1", "", "3", "4", "5", "6", "7"});
        assertEquals("🟢 G Official Results\n⏰ Draw:\n🏆 1st Prize: 1\n🥉 3rd Prize: 3\n4️⃣ 4th Prize: 4\n5️⃣ 5th Prize: 5\n"
                + "6️⃣ 6th Prize: 6\n🏅 Prize 7: 7\n📺 Watch Live & Full Draw History: " + base, s);
    }

    @Test public void boardRules() {
        // Non-digits are dropped and the result is left-padded with zeros to six digits; longer
        // input keeps its first six digits and null gives six zeros.
        assertEquals("001234", FridayBoard.six("12-34"));
        assertEquals("123456", FridayBoard.six("1234567"));
        assertEquals("000000", FridayBoard.six(null));
        // digit: the real digit when static or stopped, blank before start or past the end, else 0..9
        assertEquals("7", BoardBase.digit("789", 0, 0, 0, 0, -1));
        assertEquals("", BoardBase.digit("789", 3, 0, 0, 0, -1));
        assertEquals("", BoardBase.digit("789", 0, -1, 0, 300, 5));
        assertEquals("9", BoardBase.digit("789", 2, 900, 0, 300, 5));
        // A spinning digit is random but stays the same for last arguments 160 and 239, so it must
        // not flicker between those two calls.
        String spinning = BoardBase.digit("789", 2, 899, 0, 300, 160);
        assertTrue(spinning.matches("[0-9]"));
        assertEquals(spinning, BoardBase.digit("789", 2, 899, 0, 300, 239));
        // reels spin 4500 ms plus 500 ms a turn, ease out, and stop on the digit
        assertEquals(0, BoardBase.dailyReelPos(7, 0, 0), 0);
        assertEquals(7, BoardBase.dailyReelPos(7, 0, 4500), 0);
        // Halfway through reel 0's 4500 ms span gives 47 × 0.875, and halfway through reel 1's
        // 5000 ms span gives 57 × 0.875, so the same eased fraction applies to a longer reel.
        assertEquals(47 * 0.875, BoardBase.dailyReelPos(7, 0, 2250), 1e-9);
        assertEquals(57 * 0.875, BoardBase.dailyReelPos(7, 1, 2500), 1e-9);
        // Input outside 0..1 clamps to 0 and 1.
        assertEquals(0, BoardBase.bezier(.2, .9, .3, 1.2, -1), 0);
        assertEquals(1, BoardBase.bezier(.2, .9, .3, 1.2, 2), 0);
        // Control points on the diagonal make the curve a straight line, so 0.3 maps to 0.3.
        assertEquals(0.3, BoardBase.bezier(1 / 3.0, 1 / 3.0, 2 / 3.0, 2 / 3.0, 0.3), 1e-6);
        // A second control y of 1.2 lets the curve overshoot past 1 before it settles.
        assertTrue(BoardBase.bezier(.2, .9, .3, 1.2, 0.6) > 1);
    }
}
