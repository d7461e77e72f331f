/*
 * Draws a six-row, six-cell result board on a Canvas in one of two fixed-coordinate layouts,
 * chosen by the constructor flag: drawTv for the TV size and the rest of drawBoard for the phone
 * size. Callers push data through setStatic or setLive. Both store the row strings and footer
 * texts and call invalidate. The draw code then reads those fields together with el. A negative el
 * shows each value plainly. Otherwise el is offset by 16000 ms per row to time each row's spin,
 * settle, bounce and highlight phases.
 */
package com.dorbeto.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;

/** Daily Thai 6-digit result board, drawn for phone or fixed-size Android TV layout. */
class DailyBoard extends BoardBase {
    /**
     * Chosen in the constructor and tested first in drawBoard, so true routes every frame to
     * drawTv.
     */
    boolean tv;
    /**
     * Read by row index 0..5 in both layouts. A null entry is drawn as an empty string, and a
     * shorter string leaves its trailing cells blank when shown statically.
     */
    String[] values = {"", "", "", "", "", ""};
    String dateText = "";
    String timeText = "";

    Bitmap plateBitmap;
    Bitmap labelBitmap;
    Bitmap logoBitmap;
    Bitmap gtfBitmap;
    Bitmap boardBgBitmap;
    Typeface typeface700;
    Typeface typeface800;
    Typeface typeface900;

    /**
     * Row captions, indexed by row number and drawn left of each row's cells. Both layouts loop
     * over six rows, so six entries are required.
     */
    static final String[] LABELS = {
            "\u0E23\u0E32\u0E07\u0E27\u0E31\u0E25\u0E17\u0E35\u0E48 1",
            "\u0E23\u0E32\u0E07\u0E27\u0E31\u0E25\u0E17\u0E35\u0E48 2",
            "\u0E23\u0E32\u0E07\u0E27\u0E31\u0E25\u0E17\u0E35\u0E48 3",
            "\u0E23\u0E32\u0E07\u0E27\u0E31\u0E25\u0E17\u0E35\u0E48 4",
            "\u0E23\u0E32\u0E07\u0E27\u0E31\u0E25\u0E17\u0E35\u0E48 5",
            "\u0E23\u0E32\u0E07\u0E27\u0E31\u0E25\u0E17\u0E35\u0E48 6",
    };

    /**
     * Countdown length in ms. drawTv shows the countdown while 0 <= el < CD_MS and subtracts it
     * from el before timing the rows. countdown() counts whole seconds down from it.
     */
    static final long CD_MS = 10000;

    DailyBoard(Context c) {
        this(c, false);
    }

    DailyBoard(Context c, boolean tv) {
        // Sizes 503x283 and 329x335 match the hard-coded coordinates used by drawTv and the phone
        // branch of drawBoard respectively.
        super(c, tv ? 503f : 329f, tv ? 283f : 335f);
        this.tv = tv;
        plateBitmap = bmp(R.drawable.w_plate);
        labelBitmap = bmp(R.drawable.w_label_clear);
        logoBitmap = bmp(R.drawable.w_logo);
        gtfBitmap = bmp(R.drawable.gtf);
        boardBgBitmap = bmp(R.drawable.w_board_bg);
        typeface700 = Fonts.w700(c);
        typeface800 = Fonts.bold(c);
        typeface900 = Fonts.black(c);
    }

    void setStatic(String[] top6, String dateT, String timeT) {
        // el = -1 acts as the static marker: every el < 0 test below then takes the plain-value
        // branch.
        values = top6; dateText = dateT; timeText = timeT; el = -1; invalidate();
    }

    void setLive(String[] top6, long elMs, String dateT, String timeT) {
        values = top6; el = elMs; dateText = dateT; timeText = timeT; invalidate();
    }

    /**
     * Scales uniformly to fit inside r and centres the result. A 200x100 bitmap in a 30x30 box
     * gives scale min(0.15, 0.3) = 0.15, so it is drawn 30x15 at a vertical offset of 7.5. A null
     * bitmap draws nothing.
     */
    void fitPic(Canvas g, Bitmap bm, RectF r) {
        if (bm == null) return;
        float scale = Math.min(r.width() / bm.getWidth(), r.height() / bm.getHeight());
        float drawWidth = bm.getWidth() * scale;
        float drawHeight = bm.getHeight() * scale;
        pic(g, bm, new RectF(
                r.centerX() - drawWidth / 2f, r.centerY() - drawHeight / 2f,
                r.centerX() + drawWidth / 2f, r.centerY() + drawHeight / 2f));
    }

    /**
     * Clears the shader and forces fill so earlier gradient or stroke settings on p do not leak
     * into the text.
     */
    void label(Canvas g, String s, float x, float y, float size, int color, Typeface typeface,
               float letterSpacing, Paint.Align align) {
        p.setShader(null);
        p.setStyle(Paint.Style.FILL);
        p.setTypeface(typeface);
        p.setTextSize(size);
        p.setTextAlign(align);
        p.setLetterSpacing(letterSpacing);
        p.setColor(color);
        g.drawText(s, x, y, p);
        // Only letter spacing is reset afterwards; typeface, size, alignment and colour stay set
        // on p for the next caller.
        p.setLetterSpacing(0);
    }

    /**
     * Plain cell: NaN pos selects the text path, not the reel.
     */
    void cell(Canvas g, RectF r, String d, boolean yellow, float textSize, float cornerRadius) {
        cell(g, r, d, Double.NaN, yellow, textSize, cornerRadius);
    }

    /**
     * Not spinning, not settled, and bounce -1, which skips the scale animation.
     */
    void cell(Canvas g, RectF r, String d, double pos, boolean yellow, float textSize, float cornerRadius) {
        cell(g, r, d, pos, yellow, false, false, -1, textSize, cornerRadius);
    }

    /**
     * Paints one raised digit tile in layers: drop shadow, dark rim, lighter body, gradient face,
     * gloss band, then optional outline, the glyph and a spinning shade. A non-NaN pos draws the
     * reel through reelText; otherwise d is drawn as static text.
     */
    void cell(Canvas g, RectF r, String d, double pos, boolean yellow, boolean spinning,
              boolean settled, long bounceMs, float textSize, float cornerRadius) {
        // When d is null and there is no reel position, the cell is drawn blank instead of
        // attempting to draw null.
        String text = d == null && Double.isNaN(pos) ? "" : d;
        // Saved so the bounce scale is undone by restoreToCount at the end, whichever branches
        // ran.
        int save = g.save();
        if (bounceMs >= 0 && bounceMs < 340) {
            float bounceT = bounceMs / 340f;
            // The first 40% of the 340 ms (136 ms) eases the scale up toward 1.08, and the
            // remaining 204 ms eases it back toward 1.0, both around the cell centre.
            float scale = bounceT < 0.4f
                    ? (1f + 0.08f * (float) bezier(0.20, 0.80, 0.30, 1.00, bounceT / 0.4f))
                    : (1.08f - 0.08f * (float) bezier(0.20, 0.80, 0.30, 1.00, (bounceT - 0.4f) / 0.6f));
            g.scale(scale, scale, r.centerX(), r.centerY());
        }

        if (spinning) {
            p.setShader(null); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2f);
            p.setColor(0x59673AB7);
            RectF gr = new RectF(r.left - 1f, r.top - 1f, r.right + 1f, r.bottom + 1f);
            g.drawRoundRect(gr, cornerRadius + 1f, cornerRadius + 1f, p);
            p.setStyle(Paint.Style.FILL);
        }

        p.setShader(null); p.setStyle(Paint.Style.FILL);
        p.setColor(0x1F283246);
        // Shadow is inset 1 px on each side and shifted 4 px down, so it shows only below the
        // tile.
        g.drawRoundRect(new RectF(r.left + 1f, r.top + 4f, r.right - 1f, r.bottom + 4f), cornerRadius, cornerRadius, p);
        p.setColor(spinning ? 0xFF6A7384 : 0xFF8A93A1);
        g.drawRoundRect(r, cornerRadius, cornerRadius, p);
        p.setColor(spinning ? 0xFF7A8494 : 0xFF9AA3B0);
        // Body is 2 px shorter than the rim, leaving a darker 2 px strip along the bottom edge.
        RectF fr = new RectF(r.left, r.top, r.right, r.bottom - 2f);
        g.drawRoundRect(fr, cornerRadius, cornerRadius, p);

        // Face inset: 1.25 px on three sides and 3.25 px at the bottom, keeping the rim strip
        // visible. Text is centred on this rect.
        RectF hr = new RectF(r.left + 1.25f, r.top + 1.25f, r.right - 1.25f, r.bottom - 3.25f);
        p.setShader(new LinearGradient(hr.left, hr.top, hr.left + hr.width() * 0.26f, hr.bottom,
                new int[]{0xFFFFFFFF, 0xFFF3F5F8, 0xFFD7DCE6, 0xFFC0C7D2},
                new float[]{0f, 0.38f, 0.72f, 1f}, Shader.TileMode.CLAMP));
        g.drawRoundRect(hr, cornerRadius - 1f, cornerRadius - 1f, p);
        // Vertical fade from 70% white to transparent, spanning 10%–40% of the face height, drawn
        // as a band inset 12% from each side.
        p.setShader(new LinearGradient(0, hr.top + hr.height() * 0.10f,
                0, hr.top + hr.height() * 0.10f + hr.height() * 0.30f,
                0xB3FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
        g.drawRoundRect(new RectF(hr.left + hr.width() * 0.12f, hr.top + hr.height() * 0.10f,
                hr.right - hr.width() * 0.12f, hr.top + hr.height() * 0.10f + hr.height() * 0.30f), 4f, 4f, p);
        p.setShader(null);
        p.setColor(0xF2FFFFFF);
        g.drawRect(hr.left + 3f, hr.top, hr.right - 3f, hr.top + 1.2f, p);

        // Double outline: a wide translucent halo 1.5 px outside the tile, then a thin solid line
        // on its edge.
        if (yellow) {
            p.setStyle(Paint.Style.STROKE);
            p.setColor(0x66BA2F03); p.setStrokeWidth(4f);
            g.drawRoundRect(new RectF(r.left - 1.5f, r.top - 1.5f, r.right + 1.5f, r.bottom + 1.5f),
                    cornerRadius + 1f, cornerRadius + 1f, p);
            p.setColor(0xFFBA2F03); p.setStrokeWidth(1.6f);
            g.drawRoundRect(r, cornerRadius, cornerRadius, p);
            p.setStyle(Paint.Style.FILL);
        }

        // Blur applies only while the reel moves and has not yet settled; SDK 28 or later is
        // required before a mask filter is set.
        if (spinning && !settled && Build.VERSION.SDK_INT >= 28) p.setMaskFilter(new BlurMaskFilter(0.8f, BlurMaskFilter.Blur.NORMAL));
        if (!Double.isNaN(pos)) {
            // Baseline sits at 0.27 × textSize below the face centre. The first colour is drawn
            // 0.04 × textSize lower, matching the two-pass light-shadow text of the static branch.
            reelText(g, hr, pos, hr.centerX(), hr.centerY() + textSize * 0.27f, hr.height() * 1.05f, textSize,
                    new int[]{0xA6FFFFFF, 0xFF1A1F2A}, new float[]{0.04f * textSize, 0f}, typeface800);
        } else if (text != null && text.length() > 0) {
            label(g, text, hr.centerX(), hr.centerY() + textSize * 0.31f, textSize, 0xA6FFFFFF, typeface800, 0f, Paint.Align.CENTER);
            label(g, text, hr.centerX(), hr.centerY() + textSize * 0.27f, textSize, 0xFF1A1F2A, typeface800, 0f, Paint.Align.CENTER);
        }
        // Cleared before the shade overlay, so only the glyph is blurred.
        p.setMaskFilter(null);
        if (spinning) {
            g.save(); g.clipRect(hr); p.setStyle(Paint.Style.FILL);
            // Darkens the top and bottom 30% of the face while spinning; the clip keeps the shade
            // inside the face.
            p.setShader(new LinearGradient(0, hr.top, 0, hr.bottom,
                    new int[]{0x6B465064, 0x00465064, 0x00465064, 0x6B465064},
                    new float[]{0f, 0.3f, 0.7f, 1f}, Shader.TileMode.CLAMP));
            g.drawRect(hr, p); p.setShader(null); g.restore();
        }
        g.restoreToCount(save);
    }

    /**
     * Full-screen countdown frame. It shows whole seconds remaining, with a number that grows
     * slightly during each second.
     */
    void countdown(Canvas g, float w, float h, long elapsedMs) {
        p.setShader(null); p.setStyle(Paint.Style.FILL); p.setColor(U.NAVY_DARK); g.drawRect(0, 0, w, h, p);
        // Rounds up and never shows below 1. For example, 2500 ms gives ceil(7.5) = 8, 9999 ms
        // gives 1, and 10000 ms gives 0, clamped to 1.
        long n = Math.max(1, (long) Math.ceil((CD_MS - elapsedMs) / 1000.0));
        // The number grows from 0.8 to 1.0 of base size over the first 450 ms of each second, then
        // holds at full size.
        float pop = 0.8f + 0.20f * Math.min(1f, (elapsedMs % 1000) / 450f);
        float base = h * 0.20f;
        label(g, "RESULT STARTING", w / 2f, h * 0.40f, h * 0.045f, U.GOLD, typeface800, 0.16f, Paint.Align.CENTER);
        p.setTypeface(typeface900); p.setTextSize(base * pop); p.setTextAlign(Paint.Align.CENTER);
        // Dark copy drawn 4% of the text size lower acts as a shadow under the gradient-filled
        // copy.
        p.setColor(0xFF3A2200);
        g.drawText(String.valueOf(n), w / 2f, h * 0.62f + base * pop * 0.04f, p);
        p.setShader(new LinearGradient(0, h * 0.62f - base * pop * 0.75f, 0, h * 0.62f,
                new int[]{0xFFFFF7D1, U.GOLD, 0xFFE09A18}, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
        g.drawText(String.valueOf(n), w / 2f, h * 0.62f, p); p.setShader(null);
    }

    /**
     * Chooses a cell's static text, or returns null to ask for a reel. A negative el gives the
     * plain character, and a negative row value (row not started) gives "0". From 7200 ms on, the
     * final character is returned, but only when the value has six characters.
     */
    String liveDigit(String value, int digit, long row) {
        if (el < 0) return digit < value.length() ? String.valueOf(value.charAt(digit)) : "";
        if (row < 0) return "0";
        if (row >= 7200 && value.length() >= 6) return String.valueOf(value.charAt(digit));
        // Null while spinning, and also from 7200 on for short values. The latter case meets a NaN
        // livePos, so cell draws it blank.
        return null;
    }

    /**
     * Reel position is valid only during 0 <= row < 7200 of a live row; all other cases return
     * NaN, so cell falls back to liveDigit's text. A missing or non-digit character spins toward
     * 0.
     */
    double livePos(String value, int digit, long row) {
        if (el < 0 || row < 0 || row >= 7200) return Double.NaN;
        return dailyReelPos(digit < value.length() && Character.isDigit(value.charAt(digit)) ? value.charAt(digit) - '0' : 0, digit, row);
    }

    /**
     * TV layout in fixed 503x283 coordinates: header strip, then either the coin countdown or the
     * six rows.
     */
    void drawTv(Canvas g) {
        p.setShader(null); p.setStyle(Paint.Style.FILL); p.setColor(0xFFF5F5F5); g.drawRect(0, 0, 503, 283, p);

        // Clip keeps the plate, which bleeds 30 px past each side, inside the 55 px header.
        g.save(); g.clipRect(0, 0, 503, 55);
        pic(g, plateBitmap, new RectF(-30f, -2f, 533f, 58f));
        g.restore();
        fitPic(g, logoBitmap, new RectF(12f, 13f, 42f, 43f));
        fitPic(g, logoBitmap, new RectF(461f, 13f, 491f, 43f));
        fitPic(g, labelBitmap, new RectF(60f, 13f, 443f, 43f));
        pic(g, boardBgBitmap, new RectF(0f, 55f, 503f, 283f));

        // While counting down, the rows are not drawn at all.
        if (el >= 0 && el < CD_MS) {
            coinCountdown(g, 503f, 283f, "DAILY THAI LOTO", el, CD_MS);
            return;
        }

        for (int row = 0; row < 6; row++) {
            // Rows start 8 px below the header and step 35 px; six rows end at 55 + 8 + 5 × 35 +
            // 31 = 269.
            float y = 55f + 8f + row * 35f;
            // Row timeline: row 0 starts after the countdown, and each later row starts 16000 ms
            // after the previous one. For example, el = 43200 gives re = 1200 for row 2.
            long re = el < 0 ? 0 : el - CD_MS - row * 16000L;
            String value = values[row] != null ? values[row] : "";
            label(g, LABELS[row], 65.5f, y + 20.5f, 14f, 0xFF673AB7, typeface700, 0f, Paint.Align.CENTER);

            // Purple frame marks the row while its reels run, from 0 to 7000 ms.
            if (el >= 0 && re >= 0 && re < 7000) {
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2f); p.setColor(0x73673AB7);
                g.drawRoundRect(new RectF(125f, y - 1f, 492f, y + 32f), 6f, 6f, p);
                p.setStyle(Paint.Style.FILL);
            }

            for (int col = 0; col < 6; col++) {
                float x = 126f + col * 61f;
                // Each column's highlight lasts 1400 ms in turn from 7200. For example, re = 9000
                // gives (9000 - 7200) / 1400 = 1.28, so column 1 is highlighted.
                boolean yellow = el >= 0 && re >= 7200 + col * 1400L && re < 7200 + (col + 1) * 1400L;
                long spinStart = col * 500L;
                // All columns start spinning at re = 0 but stop 500 ms apart, at 4500, 5000 …
                // 7000.
                boolean spinning = el >= 0 && re >= 0 && re < spinStart + 4500L;
                // In the last 1500 ms of its spin, a column's glyph is drawn unblurred.
                boolean settled = spinning && re > spinStart + 3000L;
                // The bounce clock starts when the column stops; cell animates only its first 340
                // ms.
                long bounce = el >= 0 && re >= spinStart + 4500L ? re - (spinStart + 4500L) : -1;
                cell(g, new RectF(x, y, x + 58f, y + 31f), liveDigit(value, col, re), livePos(value, col, re),
                        yellow, spinning, settled, bounce, 19.6f, 5f);
            }

            // Gold flash around the row for 850 ms after the spins end.
            if (el >= 0 && re >= 7000 && re < 7850) {
                float t = (re - 7000) / 850f;
                // Alpha rises linearly to 1 over the first 35% (about 298 ms), then falls back to
                // 0.
                float alpha = t < 0.35f ? t / 0.35f : (1f - ((t - 0.35f) / 0.65f));
                RectF flash = new RectF(124f, y - 2f, 493f, y + 33f);
                p.setStyle(Paint.Style.STROKE); p.setShader(null); p.setStrokeWidth(9f);
                p.setColor(((int) (0x55 * alpha) << 24) | 0xFFC43C);
                g.drawRoundRect(new RectF(flash.left - 3f, flash.top - 3f, flash.right + 3f, flash.bottom + 3f), 12f, 12f, p);
                p.setStrokeWidth(3f); p.setColor(((int) (0xCC * alpha) << 24) | 0xFFC43C);
                g.drawRoundRect(flash, 10f, 10f, p); p.setStyle(Paint.Style.FILL);
            }
        }
    }

    /**
     * Phone layout in fixed 329x335 coordinates, clipped to a rounded outer card.
     */
    @Override void drawBoard(Canvas g) {
        if (tv) {
            drawTv(g);
            return;
        }
        float outerRadius = 12f;
        RectF outer = new RectF(1, 1, 328, 334);
        Path clip = new Path();
        clip.addRoundRect(outer, outerRadius, outerRadius, Path.Direction.CW);
        g.save(); g.clipPath(clip);

        p.setShader(new LinearGradient(0, 0, 0, 335, 0xFFFAF6EE, 0xFFF3EEE4, Shader.TileMode.CLAMP));
        p.setStyle(Paint.Style.FILL); g.drawRect(outer, p); p.setShader(null);

        // Header clip keeps the overscaled plate within the card's top 50 px.
        g.save(); g.clipRect(2, 2, 327, 50);
        pic(g, plateBitmap, new RectF(-17.5f, -0.9f, 346.5f, 52.9f));
        g.restore();
        fitPic(g, logoBitmap, new RectF(12f, 11f, 42f, 41f));
        fitPic(g, logoBitmap, new RectF(287f, 11f, 317f, 41f));
        fitPic(g, labelBitmap, new RectF(47f, 14.3f, 282f, 37.6f));

        p.setColor(0xFFF5F5F5); g.drawRect(2, 50, 327, 297, p);
        pic(g, boardBgBitmap, new RectF(2, 50, 327, 297));

        for (int row = 0; row < 6; row++) {
            float y = 58 + row * 39f;
            label(g, LABELS[row], 37f, y + 21f, 11f, 0xFF673AB7, typeface700, 0f, Paint.Align.CENTER);
            // Unlike the TV layout, no countdown offset is subtracted, so row 0 starts at el = 0.
            long re = el < 0 ? 0 : el - row * 16000L;
            String value = values[row] != null ? values[row] : "";

            // Row frame lasts until 7200 ms here, versus 7000 ms in the TV layout.
            if (el >= 0 && re >= 0 && re < 7200) {
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.5f); p.setColor(0xFF9575CD);
                g.drawRoundRect(new RectF(65, y - 3f, 323, y + 38f), 7f, 7f, p);
                p.setStyle(Paint.Style.FILL);
            }

            for (int col = 0; col < 6; col++) {
                // Cells are 39.2 px wide at a 42.2 px step, so the last cell ends at 69 + 5 × 42.2
                // + 39.2 = 319.2, inside the 323 px frame.
                float x = 69f + col * 42.2f;
                RectF cr = new RectF(x, y, x + 39.2f, y + 34f);
                p.setColor(0x1F283246);
                // Tile layers are drawn inline with the same colours and insets as cell(), but
                // with a fixed 6 px radius.
                g.drawRoundRect(new RectF(cr.left + 1f,cr.top + 4f,cr.right - 1f,cr.bottom + 4f),6f, 6f, p);
                p.setColor(0xFF8A93A1);
                g.drawRoundRect(cr, 6f, 6f, p);
                p.setColor(0xFF9AA3B0);
                g.drawRoundRect(new RectF(cr.left,cr.top,cr.right,cr.bottom - 2f),6f, 6f, p);

                RectF hr = new RectF(cr.left + 1.25f, cr.top + 1.25f, cr.right - 1.25f, cr.bottom - 3.25f);
                p.setShader(new LinearGradient(hr.left, hr.top, hr.left + hr.width() * 0.26f, hr.bottom,
                        new int[]{0xFFFFFFFF, 0xFFF3F5F8, 0xFFD7DCE6, 0xFFC0C7D2},
                        new float[]{0f, 0.38f, 0.72f, 1f}, Shader.TileMode.CLAMP));
                g.drawRoundRect(hr,5f, 5f, p);
                p.setShader(new LinearGradient(0, hr.top + hr.height() * 0.10f,
                        0, hr.top + hr.height() * 0.10f + hr.height() * 0.30f,
                        0xB3FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
                g.drawRoundRect(new RectF(hr.left + hr.width() * 0.12f, hr.top + hr.height() * 0.10f,
                        hr.right - hr.width() * 0.12f, hr.top + hr.height() * 0.10f + hr.height() * 0.30f), 4f, 4f, p);
                p.setShader(null);
                p.setColor(0xF2FFFFFF);
                g.drawRect(hr.left + 3f, hr.top, hr.right - 3f, hr.top + 1.2f, p);

                String dd;
                // Same choices as liveDigit, except that the spinning case asks digit() for a
                // string instead of drawing a reel.
                if (el < 0) dd = col < value.length() ? String.valueOf(value.charAt(col)) : "";
                else if (re < 0) dd = "0";
                else if (re >= 7200 && value.length() >= 6) dd = String.valueOf(value.charAt(col));
                else dd = digit(value, col, 0, 0x1FFFFFFFFFFFFFFFL, 0, el);

                // Same 1400 ms per-column highlight window as the TV layout.
                if (el >= 0 && re >= 7200 + col * 1400L && re < 7200 + (col + 1) * 1400L) {
                    p.setShader(null); p.setStyle(Paint.Style.STROKE); p.setColor(0x66BA2F03); p.setStrokeWidth(4f);
                    g.drawRoundRect(new RectF(cr.left - 1.5f, cr.top - 1.5f, cr.right + 1.5f, cr.bottom + 1.5f), 7f, 7f, p);
                    p.setColor(0xFFBA2F03); p.setStrokeWidth(1.6f);
                    g.drawRoundRect(cr, 6f, 6f, p); p.setStyle(Paint.Style.FILL);
                }
                if (dd.length() > 0) {
                    label(g, dd, hr.centerX(), hr.centerY() + 5.2f, 17f, 0xA6FFFFFF, typeface800, 0f, Paint.Align.CENTER);
                    label(g, dd, hr.centerX(), hr.centerY() + 4.6f, 17f, 0xFF1A1F2A, typeface800, 0f, Paint.Align.CENTER);
                }
            }
        }

        // Footer bar with a 2 px gold top strip, date on the left and time on the right.
        p.setColor(0xFF140A02);
        g.drawRect(2, 297, 327, 333, p);
        p.setColor(0xFFD4A017); g.drawRect(2, 297, 327, 299, p);
        label(g, dateText, 12f, 320.5f, 12f, U.GOLD, typeface800, 0.05f, Paint.Align.LEFT);
        label(g, timeText, 317f, 320.5f, 12f, U.GOLD, typeface800, 0.05f, Paint.Align.RIGHT);
        fitPic(g, gtfBitmap, new RectF(115f, 303f, 161f, 327f));
        // Text is stroked in dark blue with round joins, then filled in light blue at the same
        // spot, which leaves an outline.
        p.setTypeface(typeface900); p.setTextSize(15f); p.setTextAlign(Paint.Align.LEFT);
        p.setLetterSpacing(0.02f); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(3f);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setColor(0xFF0B2A6B); g.drawText("ACME", 165f, 321f, p);
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xFFA8CDF7); g.drawText("ACME", 165f, 321f, p); p.setLetterSpacing(0f);
        // Clip is removed before drawing the border, so the 2 px stroke is not half cut away by
        // the clip path.
        g.restore();
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2f); p.setColor(0xFFD4AF37);
        g.drawRoundRect(outer, outerRadius, outerRadius, p);
        p.setStyle(Paint.Style.FILL);
    }
}
