/*
 * Draws a 1280x720 lottery board with one six-digit first prize and three six-digit second prizes,
 * either as a fixed result or as a timed live draw. setStatic and setLive store the four numbers,
 * the date and time text and el, then invalidate so drawBoard repaints. In live mode drawBoard
 * works out from el which of four slots is rolling (a 10 s countdown, then 19 s per slot) and how
 * far into it the draw is. It spins six reels toward that slot's digits and fills each side-panel
 * pill once its number is placed. The helpers share one Paint whose shader, style and letter
 * spacing carry over between calls, so each draw sets what it needs first.
 */
package com.dorbeto.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import androidx.core.graphics.PathParser;

/** Friday: 1st prize (6 digit) + 3x 2nd-prize (6 digit). Sequential reveal first->2nd->2nd->2nd. */
class FridayBoard extends BoardBase {
    /**
     * Each entry is cleaned by six before drawing, so the empty defaults render as the zero
     * placeholder.
     */
    String[] v = {"", "", "", ""};   // v[0]=1st, [1..3]=2nd
    String dateT = "", timeT = "";
    Bitmap logo = bmp(R.drawable.w_logo);

    /**
     * Times are in the same units as el: CD is the countdown length, SLOT is the span given to
     * each prize, and PLACE is the offset within a slot at which that prize's number appears in
     * the side panel.
     */
    static final long CD = 10000, SLOT = 19000, PLACE = 17200;
    static final String EMPTY = "000000";
    /**
     * Indexed by the stage computed in drawBoard, which is 0 through 3.
     */
    static final String[] TAGS = {
        "FIRST PRIZE · รางวัลที่ 1", "SECOND PRIZE 1 · รางวัลที่ 2",
        "SECOND PRIZE 2 · รางวัลที่ 2", "SECOND PRIZE 3 · รางวัลที่ 2" };

    /**
     * Normalises input to exactly six digits by dropping every non-digit, keeping the first six
     * and left-padding with zeros. "12-34" becomes "001234", "1234567" becomes "123456", and null
     * becomes "000000".
     */
    static String six(String s){
        if(s==null) s=""; s=s.replaceAll("\\D+","");
        if(s.length()>6) s=s.substring(0,6);
        while(s.length()<6) s="0"+s; return s;
    }

    Path trophy, gift;
    FridayBoard(Context c){
        super(c,1280,720);
        // If either path string fails to parse, both icons are left null and icon silently skips
        // them.
        try{
            trophy = PathParser.createPathFromPathData(
                "M7 3h10v3h3a1 1 0 0 1 1 1c0 3.2-2 5.4-4.6 5.9A5.5 5.5 0 0 1 13 15.9V18h3v3H8v-3h3v-2.1a5.5 5.5 0 0 1-3.4-3C5 12.4 3 10.2 3 7a1 1 0 0 1 1-1h3V3zM4.1 8c.2 1.8 1.2 3 2.9 3.6V8H4.1zm15.8 0H17v3.6c1.7-.6 2.7-1.8 2.9-3.6z");
            gift = PathParser.createPathFromPathData(
                "M3 8h18v4H3zM4 13h7v8H4zM13 13h7v8h-7zM11 8h2v13h-2zM12 8C10 3 6 4 7 6.5 7.7 8 12 8 12 8zm0 0c2-5 6-4 5-1.5C16.3 8 12 8 12 8z");
        }catch(Throwable ig){ trophy=null; gift=null; }
    }

    void setStatic(String[] d, String dt, String tt){
        // el=-1 marks static mode, because drawBoard treats only el>=0 as live. The caller's array
        // is kept by reference, not copied.
        v=d; dateT=dt; timeT=(tt==null?"":tt); el=-1;
        invalidate();
    }
    void setLive(String[] d, long e, String dt, String tt){
        // tt is stored as given, and drawBoard calls timeT.length(), so it must not be null.
        v=d; el=e; dateT=dt; timeT=tt;
        invalidate();
    }
    // ----- วาดสีด้วย LinearGradient -----
    void grad(float y0,float y1,int[] colors,float[] stops){
        // The gradient runs vertically from y0 to y1 and clamps outside that range. Passing null
        // stops spreads the colours evenly.
        p.setShader(new LinearGradient(0,y0,0,y1,colors,stops,Shader.TileMode.CLAMP));
    }
    void solid(int c){ p.setShader(null); p.setStyle(Paint.Style.FILL); p.setColor(c); }

    void stroke(Canvas c,RectF r,float rad,int color,float w){
        p.setShader(null); p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(w); p.setColor(color);
        c.drawRoundRect(r,rad,rad,p); p.setStyle(Paint.Style.FILL);
    }
    /** วาดความหนาของการ์ดเป็นแผ่นเงาซ้อนกัน; offset คือระยะเลื่อนลงของแต่ละแผ่น */
    void depth(Canvas c,RectF r,float rad,int[] shade,float[] offset){
        // Layers are painted from the last index down to index 0, so the layer with the largest
        // offset ends up underneath. offset must be at least as long as shade.
        for(int i=shade.length-1;i>=0;i--){ solid(shade[i]); c.drawRoundRect(new RectF(r.left,r.top+offset[i],r.right,r.bottom+offset[i]),rad,rad,p); }
    }
    /** เงาเรืองแบบรัศมีรูปวงรี (sy/sx กำหนดการยุบแนวตั้ง) */
    void glow(Canvas c,float cx,float cy,float sx,float sy,int color){
        // Returning early also avoids a zero or negative vertical scale factor.
        if(sx<=0||sy<=0) return;
        // The circle of radius sx is squashed vertically by sy/sx about its centre, which gives an
        // ellipse with vertical radius sy. Masking the colour with 0x00FFFFFF keeps the hue but
        // fades alpha to zero at the rim.
        c.save(); c.scale(1f, sy/sx, cx, cy);
        p.setShader(new RadialGradient(cx,cy,sx,color,color&0x00FFFFFF,Shader.TileMode.CLAMP));
        p.setStyle(Paint.Style.FILL); c.drawCircle(cx,cy,sx,p);
        c.restore(); p.setShader(null);
    }
    /** วงรีเติมสีไล่แบบรัศมี; cyFrac คือตำแหน่งจุดศูนย์กลางแนวตั้ง (สัดส่วนของความสูง) */
    void oval(Canvas c,RectF r,int[] stops,float[] pos,float cyFrac){
        float rx=r.width()/2, ry=r.height()/2;
        float ccx=r.centerX(), ccy=r.top+r.height()*cyFrac;
        c.save(); c.scale(1f, ry/rx, ccx, ccy);    // ย่อแกน Y เพื่อให้ RadialGradient เป็นวงรี
        // Making the gradient radius 5% larger than rx means the last stop colour lands just
        // outside the oval edge.
        p.setShader(new RadialGradient(ccx,ccy,rx*1.05f,stops,pos,Shader.TileMode.CLAMP));
        p.setStyle(Paint.Style.FILL);
        // The oval is stretched by rx/ry before the scale, so the scale maps it back onto r. For
        // the podium, ccy is 524+150*0.36=578 and t1 is 578-54*388/75, about 298.6. Scaled by
        // 75/388 this returns to 524.
        float t1=ccy-(ccy-r.top)*rx/ry, b1=ccy+(r.bottom-ccy)*rx/ry;
        c.drawOval(new RectF(r.left,t1,r.right,b1),p);
        c.restore(); p.setShader(null);
    }
    void ovalStroke(Canvas c,RectF r,int color,float w){
        p.setShader(null); p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(w); p.setColor(color);
        c.drawOval(r,p); p.setStyle(Paint.Style.FILL);
    }

    float tw(String s,float size,Typeface tf,float ls){
        p.setTypeface(tf); p.setTextSize(size); p.setLetterSpacing(ls);
        // Only the letter spacing is reset, so the typeface and size stay set until the next txt
        // call overrides them.
        float w=p.measureText(s); p.setLetterSpacing(0); return w;
    }
    void txt(Canvas c,String s,float x,float y,float size,int color,Typeface tf,float ls,Paint.Align a,int shadow){
        p.setShader(null); p.setStyle(Paint.Style.FILL);
        p.setTypeface(tf); p.setTextSize(size); p.setTextAlign(a); p.setLetterSpacing(ls);
        // The shadow copy sits 6% of the text size lower and is drawn first, so the main text
        // covers it.
        if(shadow!=0){ p.setColor(shadow); c.drawText(s,x,y+size*0.06f,p); }
        p.setColor(color); c.drawText(s,x,y,p); p.setLetterSpacing(0);
    }
    /** วาดไอคอนจาก path ขนาด 24 หน่วย พร้อมเงาเลื่อนลง 2px */
    void icon(Canvas c,Path path,float x,float y,float size,int color,int shadow){
        if(path==null) return;
        // Path data is authored in a 24-unit box and scaled by size/24, which is about 2.08 for
        // the 50 px trophy. The shadow is drawn 2 px lower before the coloured copy.
        c.save(); c.translate(x,y+2f); float k=size/24f; c.scale(k,k); solid(shadow); c.drawPath(path,p); c.restore();
        c.save(); c.translate(x,y); c.scale(size/24f,size/24f); solid(color); c.drawPath(path,p); c.restore();
    }

    /** แคปซูลตัวเลขรางวัลแบบ 3D ใช้ทั้งรางวัลที่ 1 และที่ 2; outlineHot => มีแสงเรืองรอบ */
    void pill(Canvas c,RectF r,String s,float numSize,boolean outlineHot){
        float radius=r.height()/2f;
        if(outlineHot) glow(c, r.centerX(), r.centerY(), r.width()*0.62f, r.height()*0.95f, 0xF2FFD250);
        // A dark copy offset 6 px down forms the capsule's visible thickness under the gradient
        // face.
        solid(0xFFA8731A); c.drawRoundRect(new RectF(r.left,r.top+6,r.right,r.bottom+6),radius,radius,p);
        grad(r.top,r.bottom, new int[]{0xFFFFFBE0,0xFFFFE27A,0xFFFFC83A,0xFFE2A021},
                new float[]{0f,0.38f,0.7f,1f});
        c.drawRoundRect(r,radius,radius,p); p.setShader(null);
        // A baseline 0.36 of the text size below centre places the digits roughly in the middle.
        // The 0.05 rightward shift is half of the 0.10 letter spacing.
        float base = r.centerY() + numSize*0.36f;
        txt(c, s, r.centerX()+numSize*0.05f, base, numSize, 0xFF1A0E00, Fonts.black(getContext()), 0.10f, Paint.Align.CENTER, 0);
    }

    @Override void drawBoard(Canvas c){
        tf(true);
        // el below zero is the static mode that setStatic sets.
        boolean live = el>=0;
        // ฉากหลัง
        p.setShader(new RadialGradient(384,302,1000,new int[]{0xFF172980,0xFF0A1346,0xFF03061C},new float[]{0f,0.44f,1f},Shader.TileMode.CLAMP));
        p.setStyle(Paint.Style.FILL); c.drawRect(0,0,1280,720,p); p.setShader(null);
        glow(c, 179, 317, 640, 324, 0x614678FF);
        glow(c, 1152, 86, 576, 288, 0x33FF9628);
        // Faint dots on a 19 px grid starting at 9 px cover the whole board.
        solid(0x4D5AA8FF); for(float y=9;y<720;y+=19) for(float x=9;x<1280;x+=19) c.drawCircle(x,y,1.4f,p);
        // พื้นที่ถ่ายทอดภายใน
        grad(490,720,new int[]{0x000E1D6C,0xD90E1D6C,0xFF02051A},
                new float[]{0f,0.45f,1f});
        c.drawRect(0,490,1280,720,p);
        for(int line=0; line<2; line++){
            float gy=line==0?688f:700f;
            p.setShader(new LinearGradient(0,0,1280,0,
                new int[]{0x003A7BFF,0xFF3A7BFF,0xFF8AD0FF,0xFF3A7BFF,0x003A7BFF},
                new float[]{0f,0.2f,0.5f,0.8f,1f},Shader.TileMode.CLAMP));
            // The alpha is restored to 255 right away because later draws reuse the same paint.
            p.setAlpha(line==0?255:153); c.drawRect(0,gy,1280,gy+4,p); p.setAlpha(255);
        }
        p.setShader(null);

        // Stage lighting
        c.save();
        // Clipping inside save/restore keeps the oversized stage ovals and rotated light bars
        // confined to the board, then removes the clip before later drawing.
        c.clipRect(0,0,1280,720);
        ovalStroke(c, new RectF(640,-430,1740,130), 0xFFFFA23A, 4);
        ovalStroke(c, new RectF(-360,-410,740,150), 0xFF4B8BFF, 3);
        for(int sweep=0; sweep<2; sweep++){
            c.save();
            float x=sweep==0?-80:-90, y=sweep==0?92:252, sw=sweep==0?560:520;
            // Each bar is rotated about its own centre: x+sw/2 horizontally and half the 7 px
            // height vertically.
            c.rotate(sweep==0?-22:18, x+sw/2f, y+3.5f);
            p.setShader(new LinearGradient(x,0,x+sw,0,
                sweep==0?new int[]{0x00FF3D5A,0xFFFF3D5A,0xFF7A5CFF,0x007A5CFF}
                       :new int[]{0x002F7BFF,0xFF2F7BFF,0xFF7AD0FF,0x007AD0FF},
                sweep==0?new float[]{0f,0.4f,0.8f,1f}:new float[]{0f,0.45f,0.80f,1f},Shader.TileMode.CLAMP));
            c.drawRoundRect(new RectF(x,y,x+sw,y+7),3.5f,3.5f,p); p.setShader(null); c.restore();
        }
        c.restore();
        // LED truss bulbs
        float[] bx = {112,372,630,890,1130};
        for(int i=0;i<bx.length;i++){
            // The +29 offset centres each bulb glow relative to the listed x positions.
            float cx=bx[i]+29;
            glow(c, cx, 15, 60, 22, 0xF2BEDCFF);
            glow(c, cx, 15, 29, 7, 0xFFFFFFFF);
        }

        RectF podium = new RectF(2,524,778,674);
        // Shadows run from 3 down to 1, so the farthest one (26 px down) is painted first and the
        // nearer ones overlap it.
        for(int shadow=3; shadow>=1; shadow--){
            int color=shadow==1?0xFF1A2590:shadow==2?0xFF0E1666:0xFF060A38;
            float yOff=shadow==1?8:shadow==2?16:26;
            solid(color);
            c.drawOval(new RectF(podium.left,podium.top+yOff,podium.right,podium.bottom+yOff),p);
        }
        glow(c, podium.centerX(), podium.centerY(), 440, 110, 0x99FF961E);
        oval(c, podium, new int[]{0xFF2C3F9C,0xFF0E1760,0xFF060B3A},
                new float[]{0f,0.60f,1f}, 0.36f);
        ovalStroke(c, podium, 0xFFFFB02E, 4); // ขอบเวที
        RectF ring = new RectF(84,552,696,658);
        solid(0xFF070C40); c.drawOval(new RectF(ring.left,ring.top+14,ring.right,ring.bottom+14),p);
        solid(0xFF0F1A70); c.drawOval(new RectF(ring.left,ring.top+7,ring.right,ring.bottom+7),p);
        oval(c, ring, new int[]{0xFF3F58D6,0xFF16217E,0xFF0A1050},
                new float[]{0f,0.64f,1f}, 0.36f);
        ovalStroke(c, ring, 0xFF8AAAFF, 3);

        RectF inner = new RectF(156,572,624,656);
        solid(0xFF5A3706); c.drawOval(new RectF(inner.left,inner.top+12,inner.right,inner.bottom+12),p);
        solid(0xFFA66A0C); c.drawOval(new RectF(inner.left,inner.top+6,inner.right,inner.bottom+6),p);
        glow(c, inner.centerX(), inner.centerY(), 300, 70, 0xFFFFB02E);
        oval(c, inner, new int[]{0xFFFFF7D0,0xFFFFC94A,0xFFD98A12},
                new float[]{0f,0.55f,1f}, 0.40f);
        ovalStroke(c, inner, 0xFFFFF0B0, 2);
        // Runner with logo
        glow(c, 390, 616, 154, 32, 0xE6FFEC96);
        // Seven ovals stepped 1.4 px apart, drawn from the lowest up, build the runner's thickness
        // below its face.
        for(int base=7; base>=1; base--){
            solid(0xFF8A5A0C); c.drawOval(new RectF(250,566+base*1.4f,530,650+base*1.4f),p);
        }
        oval(c, new RectF(250,566,530,650), new int[]{0xFFFFF3B0,0xFFFFC94A,0xFFD98A12},
                new float[]{0f,0.60f,1f}, 0.35f);
        pic(c,logo,new RectF(250,566,530,650));
        Typeface display=Fonts.black(getContext()), body=tfRegular, dateFont=Fonts.w700(getContext()), timeFont=tfBold;
        int[] slate={0xFF1A2278,0xFF0D1250,0xFF070A34};
        RectF tag = new RectF(40,28,524,100);
        depth(c,tag,12,new int[]{0xFF0A0F3A},new float[]{6});
        solid(U.GOLD); c.drawRoundRect(tag,12,12,p);
        RectF tagInner=new RectF(43,31,521,97);
        grad(tagInner.top,tagInner.bottom,new int[]{0xFFFFFFFF,0xFFDFE6FF},null);
        c.drawRoundRect(tagInner,9,9,p);
        // The red slanted block is clipped to the inner rounded rect so it follows the tag's
        // rounded right corners.
        c.save(); Path tagClip=new Path(); tagClip.addRoundRect(tagInner,9,9,Path.Direction.CW); c.clipPath(tagClip);
        Path checker=new Path(); checker.moveTo(395,31); checker.lineTo(521,31); checker.lineTo(521,97); checker.lineTo(375,97); checker.close();
        grad(31,97,new int[]{0xFFFF4A5E,0xFFC8142A,0xFF9E0C1B},new float[]{0f,0.55f,1f});
        c.drawPath(checker,p);
        c.restore();
        // logo badge
        solid(U.NAVY); c.drawCircle(80,64,28,p);
        pic(c,logo,new RectF(55,39,105,89));
        txt(c,"SUPER FRIDAY",117,76,34,0xFF0E1A5C,display,0.03f,Paint.Align.LEFT,0);
        solid(0xFFFFFFFF); c.drawCircle(417.5f,64,6.5f,p);
        txt(c,"LIVE",433,74.5f,29,0xFFFFFFFF,display,0.04f,Paint.Align.LEFT,0x735A000A);
        // Draw date marquee
        RectF dateBox = new RectF(546,28,966,100);
        glow(c, dateBox.centerX(), dateBox.centerY(), 260, 60, 0x99B06BFF);
        depth(c,dateBox,22,new int[]{0xFF150A42},new float[]{7});
        grad(dateBox.top,dateBox.bottom,slate,
            new float[]{0f,0.52f,1f});
        c.drawRoundRect(dateBox,22,22,p);
        stroke(c,dateBox,22,0xFFB06BFF,2);
        float dateW=tw(dateT,32,dateFont,0.02f);
        float timeW=timeT.length()>0?tw(timeT,32,timeFont,0.05f):0;
        float gap=timeT.length()>0?22:0;
        // The date, gap and time are centred as one group. With no time the gap is 0, so the date
        // alone is centred. For example, dateW 200 with timeW 100 gives sx = 756-161 = 595.
        float sx=dateBox.centerX()-(dateW+gap+timeW)/2f;
        txt(c,dateT,sx,75,32,0xFFFFFFFF,dateFont,0.02f,Paint.Align.LEFT,0);
        if(timeT.length()>0) txt(c,timeT,sx+dateW+gap,75,32,U.GOLD,timeFont,0.05f,Paint.Align.LEFT,0);

        // LIVE / RESULT pill
        RectF liveTag = new RectF(996,28,1240,100);
        glow(c, liveTag.centerX(), liveTag.centerY(), 170, 60, 0xBFFF3B4F);
        depth(c,liveTag,22,new int[]{0xFF5C0510},new float[]{7});
        grad(liveTag.top,liveTag.bottom,new int[]{0xFFFF5A6C,0xFFC8142A,0xFF8E0B1C},
            new float[]{0f,0.55f,1f});
        c.drawRoundRect(liveTag,22,22,p);
        stroke(c,liveTag,22,U.GOLD,2);
        String ltxt=live?"LIVE DRAW":"OFFICIAL RESULT";
        float lw=tw(ltxt,18,display,0.06f);
        // The dot spans about 11 px and the text starts 20 px after tx, so lw+20 is the group
        // width being centred.
        float tx=liveTag.centerX()-(lw+20)/2f;
        // In live mode the dot is on for 600 units of el and off for the next 600. In static mode
        // it stays on.
        if(!live || (el/600)%2==0){ solid(0xFFFFFFFF); c.drawCircle(tx+5.5f,64,5.5f,p); } // จุดกระพริบ
        txt(c,ltxt,tx+20,70,18,0xFFFFFFFF,display,0.06f,Paint.Align.LEFT,0);

        // STAGE INDEX
        String[] d=new String[4]; for(int i=0;i<4;i++) d[i]=six(v[i]);
        // drawBoard reads v[0..3], so v must hold at least four entries.
        int stage; long local;
        // A static board shows the first prize until the fourth number differs from the
        // placeholder, then shows the last second prize. A live board uses local=-1 for the
        // countdown. After that, el=40000 gives stage (30000/19000)=1 with local 11000. Past the
        // fourth slot the stage stays at 3 while local keeps growing.
        if(!live){ local=0; stage=EMPTY.equals(d[3])?0:3; }
        else if(el<CD){ local=-1; stage=0; } // phase ก่อนเริ่มยิง = ยังไม่มีคำตอบ
        else { stage=(int)Math.min(3,(el-CD)/SLOT); local=el-CD-stage*SLOT; }
        String cur=d[stage];

        RectF board = new RectF(40,146,740,464);
        glow(c, board.centerX(), board.centerY(), 520, 260, 0x993A7BFF);
        depth(c,board,30,new int[]{0xFF1C1A7A,0xFF100E56,0xFF070840,0xFF03041F},
            new float[]{9,18,27,36});
        grad(board.top,board.bottom,new int[]{0xFF101D6C,0xFF08104A,0xFF050A30},
            new float[]{0f,0.55f,1f});
        c.drawRoundRect(board,30,30,p);
        stroke(c,board,30,0xFF7A9BFF,3);
        stroke(c,new RectF(board.left+6.5f,board.top+6.5f,board.right-6.5f,board.bottom-6.5f),24,0xA66F8DFF,3); // มิติ 3D ของตู้กระจก
        Typeface digitFont=Fonts.bold(getContext());
        for(int reel=0;reel<6;reel++){
            float lx=65+reel*110f, rw=100;
            RectF r = new RectF(lx,189,lx+rw,421);
            // Reel stop times range from 0.58*7700=4466 for reel 0 to 7700 for reel 5, so the
            // reels stop left to right.
            double stop=0.58+reel*0.42/5.0; long st=(long)(stop*7700.0);
            // กรอบสว่างหลังหยุดหมุน และกะพริบอีกครั้งตามลำดับหลัก
            boolean locked=live&&local>=st+530
                &&(local<st+1230||(local>=reel*1400L+8600&&local<(reel+1)*1400L+8600));
            if(locked) glow(c,r.centerX(),r.centerY(),90,160,0xE6FFD250);
            depth(c,r,16,new int[]{0xFF04061E,0xFF02030F},new float[]{8,16});
            grad(r.top,r.bottom,new int[]{0xFF14206E,0xFF0B1450,0xFF070D3A},
                new float[]{0f,0.50f,1f});
            c.drawRoundRect(r,16,16,p);
            stroke(c,r,16,locked?U.GOLD:0xFFC3D2F7,locked?4:2);
            String shown;
            if(!live){
                shown=String.valueOf(cur.charAt(reel));
            }else if(local<0){
                shown="0";
            }else if(local<500){
                shown=String.valueOf((stage>0?d[stage-1]:EMPTY).charAt(reel));
            }else if(local>=st+530 && !EMPTY.equals(cur)){
                shown=String.valueOf(cur.charAt(reel));
            }else{
                shown=digit(cur,reel,0,0x1FFFFFFFFFFFFFFFL,0,el);
            }
            // This window runs 30 units past the point where the fixed digit takes over. During it
            // the reel is drawn by reelText and shown is cleared so the digit is not drawn twice.
            if(live && local>=500 && local<st+560){
                int from=0,to=0;
                if(stage>0&&Character.isDigit(d[stage-1].charAt(reel))) from=d[stage-1].charAt(reel)-'0';
                if(Character.isDigit(cur.charAt(reel))) to=cur.charAt(reel)-'0';
                // The curve input reaches 1 at local = st+530, which is when the reel counts as
                // stopped.
                double progress=bezier(0.42,0,0.12,1,(local-500.0)/(st+30.0));
                // The reel turns forward three full cycles plus the distance to the target digit.
                // From 7 to 2, (10+2-7)%10=5, so value runs from 7 to 42, which ends on 2 modulo
                // 10.
                double value=from+((10+to-from)%10+30)*progress;
                reelText(c,new RectF(r.left+2,r.top+2,r.right-2,r.bottom-2),value,
                    r.centerX(),r.centerY()+51,232,142,
                    new int[]{0xFF4A5AA0,0xFFC7D3F5,0xFFFFFFFF},
                    new float[]{4,2,0},digitFont);
                shown="";
            }
            // The three passes stack a 4 px and a 2 px offset shade under the white digit to give
            // it depth.
            if(shown.length()>0){
                txt(c,shown,r.centerX(),r.centerY()+51+4,142,0xFF4A5AA0,digitFont,
                    0,Paint.Align.CENTER,0);
                txt(c,shown,r.centerX(),r.centerY()+51+2,142,0xFFC7D3F5,digitFont,
                    0,Paint.Align.CENTER,0);
                txt(c,shown,r.centerX(),r.centerY()+51,142,0xFFFFFFFF,digitFont,
                    0,Paint.Align.CENTER,0);
            }
        }

        // แท็บรางวัล
        String prizeTag=TAGS[stage];
        float tabW=tw(prizeTag,16,display,0.10f)+56;
        // The tab is sized to its text plus 56 px of padding and centred on x=390, the middle of
        // the reel board.
        RectF tab = new RectF(390-tabW/2,125,390+tabW/2,165);
        depth(c,tab,20,new int[]{0xFF4A0710},new float[]{5});
        grad(tab.top,tab.bottom,new int[]{0xFFE32A3C,0xFF8C0C1A},null);
        c.drawRoundRect(tab,20,20,p);
        stroke(c,tab,20,U.GOLD,2);
        txt(c,prizeTag,tab.centerX(),151,16,0xFFFFFFFF,display,0.10f,Paint.Align.CENTER,0);

        RectF side = new RectF(764,146,1244,646);
        glow(c, side.centerX(), side.centerY(), 320, 330, 0x99FFAA28);
        depth(c,side,26,new int[]{0xFFA8731A,0xFF6A4309,0xFF3A2404},
            new float[]{8,16,24});
        grad(side.top,side.bottom,new int[]{0xFF0B1766,0xFF050B38},null);
        c.drawRoundRect(side,26,26,p);
        stroke(c,side,26,0xFFFFC94A,3);
        RectF hero = new RectF(774,156,1234,324);
        depth(c,hero,18,new int[]{0xFF4A0710,0xFF2A0408},new float[]{6,12});
        grad(hero.top,hero.bottom,new int[]{0xFFE0283A,0xFFA3111F,0xFF6A0A14},
            new float[]{0f,0.55f,1f});
        c.drawRoundRect(hero,18,18,p);
        stroke(c,hero,18,U.GOLD,2);
        icon(c,trophy,792,170,50,U.GOLD,0xFFA8731A);
        float headW=tw("FIRST PRIZE",27,display,0.10f);
        float thaiW=tw("รางวัลที่ 1",13,body,0.06f);
        float hx=hero.centerX()-(headW+12+thaiW)/2f;
        txt(c,"FIRST PRIZE",hx,212,27,0xFFFFFFFF,display,0.10f,Paint.Align.LEFT,0xFF5A0710);
        txt(c,"รางวัลที่ 1",hx+headW+12,212,13,0xE6FFFFFF,body,0.06f,Paint.Align.LEFT,0);
        boolean[] shown=new boolean[4], hit=new boolean[4];
        // แต่ละรางวัลแสดงผลเมื่อรอบของตัวเองหยุดครบ และเรืองแสงช่วงสั้น ๆ หลังจากนั้น
        for(int i=0;i<4;i++){
            // Prize i appears PLACE into its own slot, so the first prize shows at el=27200 and
            // the second-prize slots follow at 46200, 65200 and 84200. hit lasts 900 units after
            // that.
            long at=CD+i*SLOT+PLACE; shown[i]=!live||el>=at;
            hit[i]=live&&el>=at&&el<at+900;
        }
        pill(c,new RectF(792,230,1216,304),shown[0]?d[0]:EMPTY,56,hit[0]);
        for(int i=0;i<3;i++){
            float ry=336+i*104;
            RectF row = new RectF(774,ry,1234,ry+92);
            depth(c,row,16,new int[]{0xFF0B1A6E,0xFF07104A},new float[]{5,10});
            grad(row.top,row.bottom,new int[]{0xFF1F3BB4,0xFF12257C,0xFF0A1650},
                new float[]{0f,0.55f,1f});
            c.drawRoundRect(row,16,16,p);
            // A row gets the white outline while its own slot is rolling and its number has not
            // yet been placed.
            boolean active=live&&stage==i+1&&el>=CD&&local<PLACE;
            stroke(c,row,16,active?0xFFFFFFFF:0xFFFFC94A,active?3:2);
            icon(c,gift,790,ry+27,38,0xFFFF9F1A,0xFF8A4A00);
            txt(c,"รางวัลที่สอง "+(i+1),840,ry+52,17,0xFFFFFFFF,display,0.05f,Paint.Align.LEFT,0xFF06093A);
            pill(c,new RectF(990,ry+12,1220,ry+80),shown[i+1]?d[i+1]:EMPTY,45,hit[i+1]);
        }
        // The countdown is drawn last so it sits over the whole board during the countdown phase.
        if(live&&el<CD) coinCountdown(c,1280,720,"SUPER FRIDAY",el,CD);
    }
}
