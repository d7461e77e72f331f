/*
 * Base view for boards that are drawn in a fixed design space of DW by DH and scaled uniformly to
 * the real view. onMeasure picks a size that keeps the DW:DH ratio. onDraw scales the canvas by
 * width/DW and then calls the subclass's drawBoard, so subclasses always draw in design
 * coordinates. All drawing helpers share the one Paint p and reset the state they need before each
 * draw. The animation helpers (bezier, dailyReelPos, reelText, coinCountdown, digit) are pure
 * functions of the elapsed time the caller passes in.
 */
package com.dorbeto.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.View;

/**
 * ฐานสำหรับ "แผงจอ" ทุกชนิด: วาดด้วยพิกัดฉบับอ้างอิง (DW x DH) แล้วสเกลตามขนาดจริงของ view
 * โดยคงอัตราส่วนเดิม พอดีความกว้าง แล้วสูงตามสัดส่วน แต่ถ้า parent จำกัดความสูงไว้
 * จะย่อทั้งแผงลงให้พอดีความสูงนั้น
 */
abstract class BoardBase extends View {
    /**
     * Shared by every helper; each helper sets shader, style, colour and text settings first,
     * because the previous helper leaves its own settings behind.
     */
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /** เวลา (ms) ของแอนิเมชัน; เริ่มต้นที่ -1 */
    long el = -1L;

    /**
     * Design width and height; onMeasure and onDraw divide by these, so both must be non-zero.
     */
    float DW;
    float DH;

    BoardBase(Context context, float designWidth, float designHeight) {
        super(context);
        this.DW = designWidth;
        this.DH = designHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is taken from the spec size whatever its mode, and the height is derived from
        // it.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // ความสูงตามสัดส่วนความกว้าง
        int height = (int) (width * DH / DW);
        // ถ้า parent จำกัดความสูงไว้น้อยกว่านั้น ให้ใช้ความสูงนั้นแล้วคำนวณความกว้างตามสัดส่วน
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED
                && MeasureSpec.getSize(heightMeasureSpec) > 0
                && height > MeasureSpec.getSize(heightMeasureSpec)) {
            // Example with design 400x300: width 1080 gives height 810; if the parent caps the
            // height at 600, height becomes 600 and width 600*400/300 = 800.
            height = MeasureSpec.getSize(heightMeasureSpec);
            width = (int) (height * DW / DH);
        }
        // The measured width may end up smaller than the parent's width; onDraw reads getWidth, so
        // the scale follows the reduced width.
        setMeasuredDimension(width, height);
    }

    /**
     * Loaded together by tf; tfNumber is filled here but tf never returns it.
     */
    Typeface tfRegular;
    Typeface tfBold;
    Typeface tfNumber;

    /** โหลดฟอนต์แบบ lazy ครั้งเดียว แล้วคืนตัวหนาหรือตัวปกติ */
    Typeface tf(boolean bold) {
        // tfBold alone serves as the flag that all three faces are loaded.
        if (tfBold == null) {
            tfRegular = Fonts.regular(getContext());
            tfBold = Fonts.bold(getContext());
            tfNumber = Fonts.number(getContext());
        }
        return bold ? tfBold : tfRegular;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Skips drawing before layout, which also avoids a zero scale.
        if (getWidth() <= 0) return;
        // สเกล x/y ด้วยอัตราเดียวกันจากความกว้าง เพื่อคงอัตราส่วนแผงเดิม
        float scale = getWidth() / DW;
        // One factor for both axes keeps the ratio: width 800 over design width 400 gives 2, and
        // 300*2 = 600 fits the capped height.
        canvas.scale(scale, scale);
        drawBoard(canvas);
    }

    /** วาดเนื้อหาเฉพาะของแต่ละแผง (พิกัดฐาน = ขนาดฉบับอ้างอิง) */
    abstract void drawBoard(Canvas canvas);

    /**
     * Static, so it is shared by every board instance and keyed by resource id; entries are never
     * removed here.
     */
    static final SparseArray<Bitmap> CACHE = new SparseArray<>();

    /** โหลดรูปจาก resource แล้วเก็บแคชไว้ — ใช้ inScaled=false ให้ได้ความละเอียดเต็ม */
    Bitmap bmp(int res) {
        // A failed decode is not cached, so the same id is decoded again on the next call.
        Bitmap bmp = CACHE.get(res);
        if (bmp != null) return bmp;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inScaled = false; // อย่าให้ระบบย่อ/ขยายตาม density
            bmp = BitmapFactory.decodeResource(getResources(), res, o);
        } catch (Throwable e) {
            // Catching Throwable also covers OutOfMemoryError; callers get null, and pic then
            // draws nothing.
            bmp = null; // อ่านไม่ได้ -> ไม่พัง วาดข้ามไป
        }
        if (bmp != null) CACHE.put(res, bmp);
        return bmp;
    }

    /** วาดรูปยืดเต็มกรอบ dst */
    void pic(Canvas c, Bitmap bmp, RectF dst) {
        if (bmp == null) return;
        // A null source rectangle takes the whole bitmap and stretches it to dst without keeping
        // its aspect ratio.
        c.drawBitmap(bmp, null, dst, p);
    }

    /** วาดข้อความด้วยฟอนต์ของแอป */
    void text(Canvas c, String s, float x, float baselineY, float sizePx,
              int color, Paint.Align align, boolean bold) {
        p.setShader(null);
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        p.setTextSize(sizePx);
        p.setTextAlign(align);
        p.setTypeface(tf(bold));
        c.drawText(s, x, baselineY, p);
    }

    // ===========================================================
    // รีลตัวเลข (เลขเดียว) และเส้นโค้งที่ใช้คำนวณการหมุน
    // ===========================================================

    private static final int N_SPIN = 10;
    /**
     * Extra full turns (of N_SPIN digits each) added to every reel before it settles.
     */
    private static final int EXTRA_REV_SPIN = 4;

    /** cubic bezier แบบ CSS: หา t จากค่า x ด้วย bisection แล้วคืนค่า y */
    static double bezier(double x1, double y1, double x2, double y2, double t) {
        // The endpoints are clamped so the curve always starts at 0 and ends at 1.
        if (t <= 0) return 0;
        if (t >= 1) return 1;
        double lo = 0, hi = 1, m = t;
        // Forty halvings narrow the parameter to within 2^-40; this relies on x rising steadily in
        // m, which holds when x1 and x2 are in 0..1.
        for (int i = 0; i < 40; i++) {
            m = (lo + hi) / 2;
            double mt = 1 - m;
            double x = 3 * mt * mt * m * x1 + 3 * mt * m * m * x2 + m * m * m;
            if (x < t) lo = m; else hi = m;
        }
        double mt = 1 - m;
        // y is evaluated at the found parameter; with y2 above 1, as in coinCountdown's 1.2, the
        // result can overshoot past 1 before the end.
        return 3 * mt * mt * m * y1 + 3 * mt * m * m * y2 + m * m * m;
    }

    /** ตำแหน่งรีล (ค่าสะสม) ที่ elapsedMs; หมุนแบบ ease-out แล้วหยุดที่ digit เมื่อครบเวลาของรีล turn */
    static double dailyReelPos(int digit, int turn, long elapsedMs) {
        // Later reels spin longer: turn 0 lasts 4500 ms and turn 2 lasts 5500 ms.
        long spinMs = 4500L + turn * 500L;
        if (elapsedMs <= 0) return 0;
        // At the end it returns the bare digit rather than the accumulated distance; both are the
        // same modulo 10, so the displayed reel does not jump.
        if (elapsedMs >= spinMs) return digit;
        double t = (double) elapsedMs / spinMs;
        // Cubic ease-out over a total distance of 10*(turn+4)+digit. For example, digit 7 at turn
        // 1 covers 57 units; at t=0.5 the position is 57*0.875 = 49.875, so the reel shows 9
        // rolling into 0.
        return (N_SPIN * (turn + EXTRA_REV_SPIN) + digit) * (1.0 - Math.pow(1.0 - t, 3.0));
    }

    /** วาดเลขสองตัวติดกันของรีลตามตำแหน่ง pos ซ้อนหลายชั้นสี ตัดกรอบที่ clip */
    void reelText(Canvas c, RectF clip, double pos, float cx, float baseY, float spacing,
                  float fontSize, int[] colors, float[] yOff, Typeface tf) {
        // Wraps any position into 0..10, including negative ones: -2.5 becomes 7.5.
        double mod = ((pos % N_SPIN) + N_SPIN) % N_SPIN;
        int baseIdx = (int) Math.floor(mod);
        float frac = (float) (mod - baseIdx);
        c.save();
        c.clipRect(clip);
        // Draws the current digit and the next one. With frac 0.875 and spacing 100, the current
        // digit sits at baseY-87.5 and the next at baseY+12.5, so the next digit rises into view
        // as frac grows.
        for (int k = 0; k < 2; k++) {
            String ch = String.valueOf((baseIdx + k) % N_SPIN);
            float y = baseY + ((k - frac) * spacing);
            // Each colour is a layer drawn at its own yOff offset, so yOff must be at least as
            // long as colors.
            for (int i = 0; i < colors.length; i++) {
                p.setShader(null);
                p.setStyle(Paint.Style.FILL);
                p.setColor(colors[i]);
                p.setTextSize(fontSize);
                p.setTextAlign(Paint.Align.CENTER);
                p.setTypeface(tf);
                c.drawText(ch, cx, y + yOff[i], p);
            }
        }
        c.restore();
    }

    /** วาดข้อความจัดกลาง พร้อมเงาเลื่อนลง shadowDY (ไม่วาดเงาถ้า shadowColor เป็น 0) */
    void ctr(Canvas canvas, String text, float x, float y, float size,
             int color, Typeface typeface, float letterSpacing,
             int shadowColor, float shadowDY) {
        p.setShader(null);
        p.setStyle(Paint.Style.FILL);
        p.setTypeface(typeface);
        p.setTextSize(size);
        p.setTextAlign(Paint.Align.CENTER);
        p.setLetterSpacing(letterSpacing);
        // A shadowColor of 0 skips the shadow pass entirely.
        if (shadowColor != 0) {
            p.setColor(shadowColor);
            canvas.drawText(text, x, y + shadowDY, p);
        }
        p.setColor(color);
        canvas.drawText(text, x, y, p);
        // Reset because the other helpers never set letter spacing and would otherwise inherit
        // this value.
        p.setLetterSpacing(0f);
    }

    /**
     * หน้านับถอยหลังก่อนออกผล: พื้นหลังไล่สี, หัวข้อ, เหรียญกลางพร้อมวงโคจรหมุน,
     * ตัวเลขวินาทีที่เหลือแบบเด้ง และข้อความด้านล่าง
     */
    void coinCountdown(Canvas c, float w, float h, String label, long elapsedMs, long totalMs) {
        Context ctx = getContext();
        // The layout is expressed in fractions of h and in k units, so it stays the same at any
        // board size.
        float k = h / 100f; // หน่วยสเกล = 1% ของความสูง
        // พื้นหลัง
        p.setStyle(Paint.Style.FILL);
        float cx = w / 2f, mY = h * 0.45f;
        // The radius equals the distance from the gradient centre (cx, 0.45h) to a bottom corner,
        // so the gradient reaches every corner.
        float radius = (float) Math.hypot(cx, 0.55f * h);
        p.setShader(new RadialGradient(cx, mY, radius,
                new int[]{0xEB3C080C, 0xF8080203, 0xF8080203},
                new float[]{0f, 0.7f, 1f}, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, w, h, p);
        p.setShader(null);
        // หัวข้อ
        float tSize = 5.2f * k;
        ctr(c, label, cx, 0.192f * h + tSize * .36f, tSize,
                0xFFFFD978, Fonts.bold(ctx),
                0.18f, 0xFF7A4A00, 0.53f * k);
        // เหรียญ: เงา, ขอบทอง, ขอบเข้ม, หน้าเหรียญไล่สี
        float ringD = Math.min(46f * k, 34f * w / 100f);
        // The coin's diameter is the smaller of 46% of the height and 34% of the width; its top
        // edge sits at 28.3% of the height.
        float rc = 0.283f * h + ringD / 2;
        p.setStyle(Paint.Style.FILL);
        p.setColor(0x66000000);
        // The shadow disc is shifted down 2k and is larger than the gold rim, so it shows below
        // the coin.
        c.drawCircle(cx, rc + 2f * k, ringD / 2 + 1.6f * k + 1.2f * k, p);
        p.setColor(0xFFFFD978);
        c.drawCircle(cx, rc, ringD / 2 + 1.6f * k, p);
        p.setColor(0xFF3A1D00);
        c.drawCircle(cx, rc, ringD / 2 + 0.9f * k, p);
        // The face gradient's centre is shifted up and left of the coin centre, with a radius
        // beyond the coin's radius.
        p.setShader(new RadialGradient(cx - 0.3f * (ringD / 2), rc - 0.44f * (ringD / 2),
                (ringD / 2) * 1.55f,
                new int[]{0xFFFFF3C4, 0xFFF4BD3C, 0xFFB8780C, 0xFF6A3E00},
                new float[]{0f, 0.38f, 0.72f, 1f}, Shader.TileMode.CLAMP));
        c.drawCircle(cx, rc, ringD / 2, p);
        p.setShader(null);
        // วงโคจรจาง + ส่วนโค้ง 90 องศาที่หมุนครบรอบทุก 1000ms
        float orbitR = ringD / 2 + 3.2f * k;
        float orbitStroke = 0.7f * k;
        float arcR = orbitR - orbitStroke / 2;
        RectF arcOval = new RectF(cx - arcR, rc - arcR, cx + arcR, rc + arcR);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(orbitStroke);
        p.setColor(0x38FFD978);
        c.drawCircle(cx, rc, arcR, p);
        p.setColor(0xFFFFD978);
        // One full turn per second; max clamps negative elapsed values, since Java's % keeps the
        // sign.
        float spinFrac = (Math.max(0L, elapsedMs) % 1000L) / 1000f;
        c.drawArc(arcOval, -135f + spinFrac * 360f, 90f, false, p);
        p.setStyle(Paint.Style.FILL);
        // ตัวเลขวินาทีที่เหลือ: ช่วงแรกของแต่ละวินาทีเด้งจากใหญ่ลงมาพร้อมค่อยๆ ชัดขึ้น
        // จากนั้นค่อยๆ กลับสู่ขนาดปกติ
        long secondsLeft = Math.max(1L, (long) Math.ceil((totalMs - elapsedMs) / 1000.0));
        // t reaches 1 at 900 ms into each second and holds there for the last 100 ms. Seconds left
        // example: total 5000 and elapsed 1200 gives ceil(3.8) = 4; the value never drops below 1.
        float t = Math.min(1f, (Math.max(0L, elapsedMs) % 1000L) / 900f);
        float scale;
        float alpha;
        // The first 35% is the pop: scale goes from 1.55 toward 0.94 and alpha from 0.2 to 1. An
        // overshoot in pt pushes the scale below 0.94, and min caps alpha. The rest eases the
        // scale from 0.94 to 1.
        if (t < 0.35f) {
            float pt = (float) bezier(0.2, 0.9, 0.3, 1.2, t / 0.35);
            scale = 1.55f + (0.94f - 1.55f) * pt;
            alpha = 0.2f + 0.8f * Math.min(1f, pt);
        } else {
            float pt = (float) bezier(0.2, 0.9, 0.3, 1.2, (t - 0.35) / 0.65);
            scale = 0.94f + 0.06f * pt;
            alpha = 1f;
        }
        float tex = Math.min(30f * k, 22f * w / 100f);
        c.save();
        // Scales around the coin centre so the number stays centred while it pops.
        c.scale(scale, scale, cx, rc);
        // Alpha goes into the top byte of the text colour; the white shadow's alpha peaks at 140.
        int aClr = Math.round(alpha * 255);
        ctr(c, String.valueOf(secondsLeft), cx, rc + tex * .36f, tex,
                (aClr << 24) | 0x3A1500, Fonts.number(ctx),
                0f, (Math.round(alpha * 140) << 24) | 0xFFFFFF, 0.4f * k);
        c.restore();
        // ข้อความด้านล่าง
        float sub = 3.6f * k;
        // Passing 0 as shadowColor draws the subtitle without a shadow.
        ctr(c, "ผลรางวัลกำลังจะออก · RESULT STARTS IN",
                cx, 0.823f * h + sub * .36f, sub, 0xEBFFFFFF,
                Fonts.w700(ctx),
                0.12f, 0, 0f);
    }

    /**
     * ตัวเลขหลักที่ index ของ target ระหว่างแอนิเมชัน:
     *   - seed < 0 : คืนเลขจริง
     *   - elapsed < 0 : คืนสตริงว่าง
     *   - elapsed >= start + stagger*(index+1) : หลักนี้หยุดแล้ว คืนเลขจริง
     *   - นอกนั้น : เลขสุ่มเทียม 0..9 จากการผสมบิตของ seed/80 กับ index
     */
    static String digit(String target, int index, long elapsed, long start, long stagger, long seed) {
        // A negative seed turns the animation off and shows the target at once; an index past the
        // end of the target gives an empty string.
        if (seed < 0) { return index < target.length() ? String.valueOf(target.charAt(index)) : ""; }
        if (elapsed < 0) return "";
        // Digits settle from left to right: with start 1000 and stagger 200, index 0 settles at
        // 1200 and index 2 at 1600.
        if (elapsed >= start + stagger * (index + 1)) {
            return index < target.length() ? String.valueOf(target.charAt(index)) : "";
        }
        // The integer division by 80 means every seed in a block of 80 (for example 160 to 239)
        // gives the same scrambled digit.
        long x = seed / 80L * 0x9E3779B97F4A7C15L + (index + 1L) * 0xC2B2AE3D27D4EB4FL;
        x = (x ^ (x >>> 31)) * 0xBF58476D1CE4E5B9L;
        // The unsigned shift clears the sign bit, so x % 10 lies in 0..9.
        x = (x ^ (x >>> 29)) >>> 1; // ไม่ติดลบ แล้ว mod 10 -> 0..9
        return String.valueOf(x % 10);
    }
}
