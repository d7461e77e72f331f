/*
 * Builds the splash screen entirely in code, with no layout XML. A centred vertical column holds a
 * ringed logo badge, a title, a subtitle and a spinner, set on a warm background with a thin
 * gradient stripe along the bottom. After 1100 ms a posted task opens Home and finishes this
 * activity.
 */
package com.dorbeto.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class Splash extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        CrashLog.install(this);
        FrameLayout root = new FrameLayout(this);
        root.setBackground(U.warm());

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        // The column is centred only horizontally, so each child's top margin sets where it sits
        // vertically.
        col.setGravity(Gravity.CENTER_HORIZONTAL);

        // Badge: cream circle with a coloured ring around the logo
        FrameLayout badge = new FrameLayout(this);
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(U.CREAM);
        ring.setStroke(U.dp(this, 3), U.ORANGE);
        badge.setBackground(ring);
        // The elevation shadow follows the oval outline of the ring background, so the shadow is
        // round like the badge.
        badge.setElevation(U.dp(this, 10));
        ImageView pic = new ImageView(this);
        pic.setImageResource(R.drawable.w_logo);
        // The logo fills the 170dp badge minus 14dp on each side, leaving 142dp.
        FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        int pad = U.dp(this, 14);
        pp.setMargins(pad, pad, pad, pad);
        badge.addView(pic, pp);
        // The width and height are both 170dp, so the oval background draws as a true circle.
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(U.dp(this, 170), U.dp(this, 170));
        // This 190dp margin is what pushes the whole stack down from the top of the screen.
        bp.topMargin = U.dp(this, 190);
        col.addView(badge, bp);

        TextView t = new TextView(this);
        t.setText("DAILY THAI LIVE TV");
        t.setTextSize(27);
        t.setTypeface(Fonts.title(this));
        t.setTextColor(0xFFE8931C);
        t.setShadowLayer(4, 2, 3, 0xFF5A3300);
        t.setGravity(Gravity.CENTER);
        t.setLetterSpacing(0.04f);
        // Full width with wrap-content height, so CENTER gravity centres the text across the
        // screen.
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        tp.topMargin = U.dp(this, 28);
        col.addView(t, tp);

        TextView sub = new TextView(this);
        sub.setText("Live Draw  •  Results  •  Super Friday");
        sub.setTextSize(13);
        sub.setTextColor(U.MUTED);
        sub.setGravity(Gravity.CENTER);
        sub.setLetterSpacing(0.08f);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        sp.topMargin = U.dp(this, 8);
        col.addView(sub, sp);

        ProgressBar spin = new ProgressBar(this);
        LinearLayout.LayoutParams spP = new LinearLayout.LayoutParams(U.dp(this, 34), U.dp(this, 34));
        spP.topMargin = U.dp(this, 36);
        col.addView(spin, spP);
        root.addView(col, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Thin gradient stripe at the bottom
        View rim = new View(this);
        // Three-stop horizontal gradient with the same colour at both ends and U.ORANGE in the
        // middle, so the stripe is symmetric.
        rim.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFFF9314B, U.ORANGE, 0xFFF9314B}));
        // Gravity.BOTTOM pins the 3dp stripe to the bottom edge. It is added after the column, so
        // it draws on top of it.
        root.addView(rim, new FrameLayout.LayoutParams(MATCH_PARENT, U.dp(this, 3), Gravity.BOTTOM));

        setContentView(root);
        U.edge(this, U.CREAM, true);
        U.H.postDelayed(new Runnable() { public void run() {
            // If U.alive(Splash.this) is false, the task returns without starting Home.
            if (!U.alive(Splash.this)) return;
            startActivity(new Intent(Splash.this, Home.class));
            // finish() removes the splash, so pressing Back from Home does not return to it.
            finish();
        }}, 1100);
    }
}
