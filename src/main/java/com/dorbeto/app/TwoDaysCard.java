package com.dorbeto.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

/**
 * Drawn in the 515 x 534 space passed to BoardBase. Frame and shadows reach y 527 at most.
 */
class TwoDaysCard extends BoardBase {
    String first = "", dateT = ""; String[] sec = new String[0];
    TwoDaysCard(Context c) { super(c, 515, 534); }
    /**
     * Null inputs become empty. Only the first prize is trimmed; the second-prize array is kept as
     * given.
     */
    void set(String f, String[] s, String d) { first = f == null ? "" : f.trim(); sec = s == null ? new String[0] : s; dateT = d == null ? "" : d; invalidate(); }

    static final int GOLD_B = 0xFFF5C518, GOLD_RING = 0xFFA77B0A, GOLD_DROP = 0xFF6B4A00;
    static final int[] BLUE = {0xFF2A55C8, 0xFF15358F, 0xFF081C63};
    static final float[] BLUE_POS = {0f, 0.46f, 1f};

    // Rounded box: optional drop shadow, optional outer ring, base fill, then a gradient inset by bw
    void box(Canvas c, float x, float y, float w, float h, float r, int[] grad, float[] pos, float bw, int base, int ring, float ringW, int shadow, float dy) {
        RectF br = new RectF(x - ringW, y - ringW, x + w + ringW, y + h + ringW);
        // The paint is shared, so a gradient left from an earlier call would tint the shadow and
        // ring.
        p.setShader(null); p.setStyle(Paint.Style.FILL);
        // Colour 0 means "none" for shadow and ring, so fully transparent black cannot be
        // requested.
        if (shadow != 0) {
            p.setColor(shadow);
            RectF sh = new RectF(br); sh.offset(0, dy); c.drawRoundRect(sh, r + ringW, r + ringW, p);
        }
        if (ring != 0) { p.setColor(ring); c.drawRoundRect(br, r + ringW, r + ringW, p); }
        RectF baseRect = new RectF(x, y, x + w, y + h);
        p.setColor(base); c.drawRoundRect(baseRect, r, r, p);
        // The gradient is inset by bw, so the base colour shows as a bw-wide border. The radius
        // shrinks by bw to stay concentric: r 33, bw 4 gives 29.
        RectF in = new RectF(x + bw, y + bw, x + w - bw, y + h - bw);
        // A null pos spreads the colours evenly.
        p.setShader(new LinearGradient(0, in.top, 0, in.bottom, grad, pos, Shader.TileMode.CLAMP));
        c.drawRoundRect(in, Math.max(0, r - bw), Math.max(0, r - bw), p);
        p.setShader(null);
    }
    // Text centred on (cx, cy), with an optional offset shadow copy drawn first
    void ctext(Canvas c, String s, float cx, float cy, float size, int color, Typeface tf, int shadow, float dy) {
        p.setShader(null); p.setStyle(Paint.Style.FILL);
        p.setTextSize(size); p.setTypeface(tf); p.setTextAlign(Paint.Align.CENTER);
        // ascent is negative. With ascent -40 and descent 10, the baseline is cy + 15, which
        // centres the glyphs on cy.
        Paint.FontMetrics fm = p.getFontMetrics(); float bl = cy - (fm.ascent + fm.descent) / 2f;
        // A shadow colour of 0 skips the shadow copy.
        if (shadow != 0) { p.setColor(shadow); c.drawText(s, cx, bl + dy, p); }
        p.setColor(color); c.drawText(s, cx, bl, p);
    }

    @Override void drawBoard(Canvas c) {
        Typeface bold = Fonts.bold(getContext()), w700 = Fonts.w700(getContext());
        // Horizontal middle of the 515-wide card.
        float cx = 257;
        // card outer frame
        box(c, 2, 2, 511, 518, 31, new int[]{0xFFFFFFFF, 0xFFF4F7FF}, null, 5, 0xFF1747B8, 0xFF0D2D7E, 1.8f, 0xFF0B2468, 5.2f);
        // title ribbon: blue gradient with gold rim
        box(c, 17, 15, 480, 66, 33, BLUE, BLUE_POS, 4, GOLD_B, GOLD_RING, 1.5f, GOLD_DROP, 5.2f);
        // "Thai GLO Result": "Thai GLO " upright, "Result" skewed, centred together
        p.setTextSize(44.3f); p.setTypeface(bold);
        float wGlo = p.measureText("Thai GLO "); p.setTextSkewX(-0.20f); float wRes = p.measureText("Result"); p.setTextSkewX(0f);
        // Left edge of the combined text. Each half is then centred on its own midpoint.
        float sx = cx - (wGlo + wRes) / 2f;
        ctext(c, "Thai GLO ", sx + wGlo / 2f, 48, 44.3f, 0xFFFFFFFF, bold, 0xFF040F3D, 2.6f);
        // ctext leaves skew alone, so this applies to "Result". Reset afterwards so later text
        // stays upright.
        p.setTextSkewX(-0.20f);
        ctext(c, "Result", sx + wGlo + wRes / 2f, 48, 44.3f, 0xFFFFD83A, bold, 0xFF8A5A00, 2.6f);
        p.setTextSkewX(0f);
        // Draw date pill
        box(c, 118, 89, 278, 40, 20, new int[]{0xFFFFFFFF, 0xFFE6EBF5}, null, 0, 0xFFFFFFFF, 0, 0, 0xFFC3CCE0, 2.1f);
        ctext(c, "Draw Date: " + dateT, cx, 109, 22.7f, 0xFF0F2468, w700, 0, 0);
        // first prize panel
        box(c, 17, 180, 480, 137, 31, BLUE, BLUE_POS, 4, GOLD_B, GOLD_RING, 1.5f, GOLD_DROP, 5.2f);
        // soft highlight across the top of the panel, then the first prize number
        p.setColor(0x22FFFFFF); c.drawRoundRect(new RectF(25, 188, 489, 236), 26, 26, p);
        ctext(c, first, cx, 252, 95.3f, 0xFFFFFFFF, bold, 0xFF040F3D, 5.2f);
        // first prize label: red gradient badge
        box(c, 154, 137, 206, 52, 26, new int[]{0xFFD83232, 0xFFA51818, 0xFF5E0707}, new float[]{0f, 0.48f, 1f}, 4, GOLD_B, GOLD_RING, 1.4f, GOLD_DROP, 4.1f);
        ctext(c, "รางวัลที่ 1", cx, 163, 31.9f, 0xFFFFFFFF, bold, 0xFF3A0404, 2.1f);
        // second prize label with count
        box(c, 100, 331, 316, 50, 25, BLUE, BLUE_POS, 4, GOLD_B, GOLD_RING, 1.4f, GOLD_DROP, 4.1f);
        // The count never shows fewer than 5. Three numbers still read "5".
        ctext(c, "รางวัลที่ 2 (" + Math.max(sec.length, 5) + " รางวัล)", cx + 1, 356, 28.8f, 0xFFFFFFFF, bold, 0xFF040F3D, 2.1f);
        // second prize tiles: three on the first row, two on the second
        float[][] pos = {{17, 390}, {180, 390}, {343, 390}, {99, 451}, {262, 451}};
        int cnt = Math.min(sec.length, 5);
        for (int i = 0; i < 5; i++) {
            String v = (i < cnt && sec[i] != null) ? sec[i].trim() : "";
            // Slots past cnt are skipped. Null or blank entries within cnt still draw an empty
            // tile.
            if (v.length() == 0 && i >= cnt) continue;
            float bx = pos[i][0], by = pos[i][1];
            box(c, bx, by, 155, 53, 15.5f, new int[]{0xFFFFFFFF, 0xFFF4F7FD, 0xFFE3E9F5}, new float[]{0f, 0.45f, 1f}, 4, 0xFF1D5FE0, 0xFF123C9C, 1.3f, 0xFF8398C9, 4.6f);
            ctext(c, v, bx + 155 / 2f, by + 53 / 2f, 31.4f, 0xFF0A0A0A, bold, 0xE6FFFFFF, 1.3f);
        }
    }
}
