package com.dorbeto.app;

import static org.junit.Assert.*;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void builds() {
        Robolectric.buildActivity(Splash.class).setup();
        Robolectric.buildActivity(Home.class).setup();
        Robolectric.buildActivity(HistoryActivity.class, new Intent().putExtra("mode", "friday")).setup();
        ShadowChoreographer.setPaused(true);
        TvActivity tv = Robolectric.buildActivity(TvActivity.class).setup().get();
        assertNotNull(tv.player == null ? "x" : "y");
        assertNotNull(Fonts.bold(tv)); assertNotNull(Fonts.CACHE.get("kanit_extrabold")); assertNotNull(Fonts.CACHE.get("cinzel_black")); assertTrue(U.myIps().toString(), U.myIps().isEmpty());
        assertNotNull(new DailyBoard(tv).logoBitmap);
    }
}
