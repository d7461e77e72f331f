/*
 * Draws one of six simple icons into the largest centered square of the view, working in 100×100
 * box units so every shape and stroke scales with the view's size. Each onDraw resets the shared
 * Paint, strokes a gradient circle when ring is true, then picks the shape by idx. Home sets
 * ringColors or foregroundColor right after construction and before adding the view to the layout.
 */
package com.dorbeto.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

// IconView — line icons drawn on Canvas in a 100×100 box.
// idx: 0 LIVE TV(tv with antenna) 1 DAILY(calendar) 2 VIP(crown) 3 TWO DAYS(stack)
// 4 email(envelope) 5 WhatsApp(speech bubble). ring=true → gradient ring, icon in
// ringColors[0]. ring=false → bold icon in foregroundColor (icons in buttons).
public class IconView extends View {
    /**
     * idx chooses the shape in onDraw, and ring chooses whether the icon color comes from
     * ringColors[0] or from foregroundColor.
     */
    int idx; boolean ring;
    int foregroundColor = 0xFFFFFFFF;
    /**
     * Must hold at least two colors when ring is true, because onDraw reads indexes 0 and 1.
     */
    int[] ringColors = {U.GOLD_LIGHT, U.ORANGE};     // set per tile
    /**
     * One Paint is reused for every draw, which is why onDraw resets its shader, style and cap
     * each time.
     */
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    public IconView(Context c, int idx, boolean ring) { super(c); this.idx = idx; this.ring = ring; }

    @Override protected void onDraw(Canvas cv) {
        float w = getWidth(), h = getHeight(), d = Math.min(w, h);
        // Example: a 120×80 view gives d = 80, a shift of 20 px to the right and a scale of 0.8,
        // so box point (50,50) lands at the view's center (60,40).
        cv.translate((w - d) / 2f, (h - d) / 2f); cv.scale(d / 100f, d / 100f);
        int col = ring ? ringColors[0] : foregroundColor;
        // Resetting is needed because earlier branches leave the Paint in FILL style or with a
        // wider stroke.
        p.setShader(null); p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.ROUND);
        if (ring) {
            p.setStrokeWidth(4f);
            p.setShader(new LinearGradient(0,0,100,100, ringColors[0], ringColors[1], Shader.TileMode.CLAMP));
            // Radius 46 with a 4-unit stroke reaches 48 units from the center, inside the 100-unit
            // box. Clearing the shader lets the icon below use a solid color.
            cv.drawCircle(50,50,46,p); p.setShader(null);
        }
        // Stroke widths are in box units, so a 5-unit line is 3.1 dp thick on a 62 dp tile icon.
        p.setColor(col); p.setStrokeWidth(5f);
        if (idx == 0) {                              // tv with antenna
            cv.drawRoundRect(new RectF(26,36,74,68), 6,6, p);
            cv.drawLine(40,28, 50,36, p); cv.drawLine(60,28, 50,36, p);
            p.setStyle(Paint.Style.FILL); cv.drawCircle(50,52, 4f, p);
        } else if (idx == 1) {                       // calendar
            cv.drawRoundRect(new RectF(27,32,73,72), 6,6, p);
            cv.drawLine(27,45, 73,45, p); cv.drawLine(38,27, 38,37, p); cv.drawLine(62,27, 62,37, p);
            p.setStyle(Paint.Style.FILL); cv.drawCircle(40,56,3f,p); cv.drawCircle(50,56,3f,p); cv.drawCircle(60,56,3f,p);
        } else if (idx == 2) {                       // crown (filled)
            p.setStyle(Paint.Style.FILL);
            Path tp = new Path(); tp.moveTo(28,66); tp.lineTo(24,36); tp.lineTo(39,49); tp.lineTo(50,30); tp.lineTo(61,49); tp.lineTo(76,36); tp.lineTo(72,66); tp.close();
            cv.drawPath(tp, p);
        } else if (idx == 3) {                       // stack of ovals
            cv.drawOval(new RectF(30,52,70,68), p); cv.drawOval(new RectF(30,40,70,56), p); cv.drawOval(new RectF(30,28,70,44), p);
        } else if (idx == 4) {                       // envelope
            cv.drawRoundRect(new RectF(24,32,76,68), 6,6, p);
            Path pe = new Path(); pe.moveTo(26,36); pe.lineTo(50,54); pe.lineTo(74,36); cv.drawPath(pe, p);
        } else {                                     // speech bubble
            // Any idx other than 0 to 4 reaches this branch, so an unknown index draws the speech
            // bubble.
            p.setStrokeWidth(7f);
            cv.drawCircle(50,48, 31, p);
            p.setStyle(Paint.Style.FILL);
            Path tail = new Path(); tail.moveTo(20,84); tail.lineTo(27,60); tail.lineTo(44,76); tail.close(); cv.drawPath(tail, p);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(8f);                       // handset
            Path hp = new Path(); hp.moveTo(39,36); hp.quadTo(38,58, 62,63); cv.drawPath(hp, p);
            p.setStyle(Paint.Style.FILL); cv.drawCircle(39,36, 5.5f, p); cv.drawCircle(62,63, 5.5f, p);
        }
    }
}
