/*
 * Screen that shows lottery results for one of three modes (daily, Super Friday, or every-15-days)
 * and lets the user share or save each result. onCreate builds the layout and calls start(), which
 * picks the first date. Daily mode uses today's Bangkok date; the other modes fetch a list of draw
 * dates. The date button opens pickDate(), which sets selected and calls load(), and render()
 * turns each response into board views through addCard(). Each card's share button renders the
 * board to a bitmap, then offers image-plus-text, image-only, text-only or gallery-save actions.
 */
package com.dorbeto.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class HistoryActivity extends Activity {
    /**
     * mode is "daily", "friday", or anything else, which every branch treats as the two-days game.
     * dates holds the server's draw dates in the order received, without duplicates. selected is
     * the date currently queried: "yyyy-MM-dd" in daily mode, otherwise a string taken from dates.
     * It stays empty when no draws exist, which disables pickDate.
     */
    String mode="daily"; ArrayList<String> dates=new ArrayList<String>(); String selected=""; TextView dateBtn; LinearLayout list;
    Bitmap pendingSave; // picture waiting for the storage permission
    /**
     * A missing "mode" extra falls back to daily, so every later mode.equals check has a non-null
     * value.
     */
    @Override protected void onCreate(Bundle b){super.onCreate(b);CrashLog.install(this);mode=getIntent().getStringExtra("mode");if(mode==null)mode="daily";
        // The ScrollView gets height 0 with weight 1, so it fills whatever space the top bar
        // leaves.
        LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackground(U.warm());root.addView(U.topBar(this,true));ScrollView sv=new ScrollView(this);LinearLayout body=new LinearLayout(this);body.setOrientation(LinearLayout.VERTICAL);body.setPadding(U.dp(this,12),U.dp(this,12),U.dp(this,12),U.dp(this,30));sv.addView(body);root.addView(sv,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        TextView title=new TextView(this);title.setText(mode.equals("daily")?"Daily • Thai Lottery":(mode.equals("friday")?"Super Friday • ซูเปอร์ฟรายเดย์":"2 Days • หวย 2 วัน"));title.setTextColor(U.INK);title.setTextSize(21);title.setTypeface(Fonts.bold(this));title.setGravity(Gravity.CENTER);
        TextView hint=new TextView(this);hint.setText(mode.equals("daily")?"Daily Results • ผลหวยรายวัน":(mode.equals("friday")?"Pick a day · all draws for that day show below":"Every 15 days (period 1–15 & 16–end of month)"));hint.setTextColor(U.MUTED);hint.setTextSize(12);hint.setTypeface(Fonts.regular(this));hint.setGravity(Gravity.CENTER);
        LinearLayout dateCard=new LinearLayout(this);dateCard.setOrientation(LinearLayout.VERTICAL);dateCard.setBackground(U.round(0xffffffff,14,this));dateCard.setElevation(U.dp(this,3));dateCard.setPadding(U.dp(this,14),U.dp(this,10),U.dp(this,14),U.dp(this,12));
        TextView dlab=new TextView(this);dlab.setText("Draw Date • วันที่ออกรางวัล");dlab.setTextColor(U.MUTED);dlab.setTextSize(12);dlab.setGravity(Gravity.CENTER);dateCard.addView(dlab,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        // The button shows "Loading" until start() replaces it with a date, "No draws yet" or "No
        // connection".
        dateBtn=new TextView(this);dateBtn.setTextColor(U.INK);dateBtn.setTextSize(16);dateBtn.setGravity(Gravity.CENTER);dateBtn.setTypeface(Fonts.bold(this));GradientDrawable db=new GradientDrawable();db.setColor(0xffffffff);db.setCornerRadius(U.dp(this,10));db.setStroke(U.dp(this,2),U.ORANGE);dateBtn.setBackground(db);dateBtn.setPadding(U.dp(this,12),U.dp(this,10),U.dp(this,12),U.dp(this,10));dateBtn.setText("Loading");dateBtn.setOnClickListener(new View.OnClickListener(){public void onClick(View v){pickDate();}});LinearLayout.LayoutParams dbp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);dbp.topMargin=U.dp(this,6);dateCard.addView(dateBtn,dbp);
        LinearLayout.LayoutParams dcp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);dcp.topMargin=U.dp(this,2);body.addView(dateCard,dcp);
        LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);tp.topMargin=U.dp(this,14);body.addView(title,tp);body.addView(hint,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        // The results container must exist before start(), because render() and load() clear and
        // fill it.
        list=new LinearLayout(this);list.setOrientation(LinearLayout.VERTICAL);body.addView(list,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));setContentView(root);U.edge(this,U.CREAM,true);start();}
    /**
     * In daily mode this formats today's date in the Bangkok zone with ENGLISH digits, so the
     * query string never carries locale digits. It then loads that date. For other modes one
     * request returns both the date list and the latest results, so its response goes straight to
     * render() without a second load(). Duplicate dates are dropped, and the first entry becomes
     * selected.
     */
    void start(){ if(mode.equals("daily")){ Calendar c=Calendar.getInstance(TimeZone.getTimeZone("Asia/Bangkok")); selected=String.format(Locale.ENGLISH,"%04d-%02d-%02d",c.get(Calendar.YEAR),c.get(Calendar.MONTH)+1,c.get(Calendar.DAY_OF_MONTH)); dateBtn.setText(selected); load(); return;} U.get(this,mode.equals("friday")?"fridayResults":"twoDaysResults",new U.CB(){public void ok(JSONObject r){JSONArray ds=r.optJSONArray("dates");dates.clear();if(ds!=null)for(int i=0;i<ds.length();i++){String d=ds.optString(i);if(!dates.contains(d))dates.add(d);} if(dates.size()>0)selected=dates.get(0);dateBtn.setText(selected.length()>0?selected:"No draws yet"); render(r);} public void fail(String e){ failed(); }});}
    // request failed: show the connection dialog, retrying with start()
    void failed(){ if(!U.alive(this))return; dateBtn.setText("No connection"); U.connectDialog(this, new Runnable(){public void run(){ start(); }}); }
    /**
     * In daily mode the "yyyy-MM-dd" string is split back into parts for DatePickerDialog. The
     * month is lowered by one because the picker counts months from 0, and raised again in the
     * callback. For other modes, a list dialog offers only dates the server returned. Nothing
     * happens when that list is empty.
     */
    void pickDate(){ if(!U.alive(this)||selected.length()==0)return; if(mode.equals("daily")){ String[] p=selected.split("-"); if(p.length<3)return; new DatePickerDialog(this,new DatePickerDialog.OnDateSetListener(){public void onDateSet(android.widget.DatePicker view,int y,int m,int d){selected=String.format(Locale.ENGLISH,"%04d-%02d-%02d",y,m+1,d);dateBtn.setText(selected);load();}},Integer.parseInt(p[0]),Integer.parseInt(p[1])-1,Integer.parseInt(p[2])).show();return;} if(dates.size()==0)return; final String[] items=dates.toArray(new String[0]); new AlertDialog.Builder(this).setTitle("Draw Date").setItems(items,new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){selected=items[w];dateBtn.setText(selected);load();}}).show(); }
    /**
     * A spinner fills the list until render() clears it. Daily queries send page=0 and the date;
     * the other modes query their endpoint with q set to the chosen date.
     */
    void load(){list.removeAllViews();ProgressBar p=new ProgressBar(this);list.addView(p);U.get(this,mode.equals("daily")?("dailyResults?page=0&date="+selected):((mode.equals("friday")?"fridayResults":"twoDaysResults")+"?q="+selected),new U.CB(){public void ok(JSONObject r){render(r);} public void fail(String e){list.removeAllViews(); failed();}});}
    /**
     * Daily rows are sorted newest first by comparing raw_date strings, which works while they
     * share one fixed-width layout. A raw_date of at least 19 characters, shaped "YYYY-MM-DD
     * HH:MM:SS", gives the header "DD / MM / YYYY" and time "HH:MM:SS". Shorter values fall back
     * to the date and time fields. Friday responses may carry a draws array of several boards.
     * Without one, a single msg object is read, and a blank First_Prize counts as no result.
     * Friday boards take at most three second prizes; two-days cards take all of them.
     */
    void render(JSONObject r){ if(!U.alive(this))return; list.removeAllViews(); if(mode.equals("daily")){JSONArray res=r.optJSONArray("resp");if(res==null||res.length()==0){empty();return;} final ArrayList<JSONObject> rows=new ArrayList<JSONObject>(); for(int i=0;i<res.length();i++)if(res.optJSONObject(i)!=null)rows.add(res.optJSONObject(i)); Collections.sort(rows,new Comparator<JSONObject>(){public int compare(JSONObject a,JSONObject b){return b.optString("raw_date").compareTo(a.optString("raw_date"));}}); for(JSONObject j:rows){ DailyBoard d=new DailyBoard(this); String[] v=new String[6]; v[0]=j.optString("gold_winner");v[1]=j.optString("silver_winner_1");v[2]=j.optString("silver_winner_2");v[3]=j.optString("silver_winner_3");v[4]=j.optString("silver_winner_4");v[5]=j.optString("silver_winner_5"); String raw=j.optString("raw_date"); String hdrDate,hdrTime; if(raw.length()>=19){hdrDate=raw.substring(8,10)+" / "+raw.substring(5,7)+" / "+raw.substring(0,4);hdrTime=raw.substring(11,19);} else {hdrDate=j.optString("date");hdrTime=j.optString("time");} d.setStatic(v,hdrDate,hdrTime);String pd=j.optString("prize_date",selected);String[] dp=pd.split("-");if(dp.length==3)pd=dp[2]+"/"+dp[1]+"/"+dp[0];addCard(d,shareText("Daily · Thai Lottery",pd,raw.length()>=16?raw.substring(11,16):to24(j.optString("time")),v));}return;} JSONArray fd=null;if(mode.equals("friday"))fd=r.optJSONArray("draws"); if(fd==null){JSONObject t=r.optJSONObject("msg"); if(t==null||t.optString("First_Prize").trim().length()==0){empty();return;} JSONArray sec=t.optJSONArray("Seconds"); if(mode.equals("friday")){String[] nf={t.optString("First_Prize"),"","",""};for(int s=0;sec!=null&&s<3&&s<sec.length();s++)nf[s+1]=sec.optString(s);FridayBoard d=new FridayBoard(this);d.setStatic(nf,selected,"")
                                            ;addCard(d,shareText("Super Friday · ซูเปอร์ฟรายเดย์",selected,"",new String[]{nf[0],join(nf,1)}));}else{String[] se=new String[sec==null?0:sec.length()];for(int s=0;s<se.length;s++)se[s]=sec.optString(s);TwoDaysCard tc=new TwoDaysCard(this);tc.set(t.optString("First_Prize"),se,selected);addCard(tc,shareText("2 Days · หวย 2 วัน",selected,t.optString("Time",""),new String[]{t.optString("First_Prize"),join(se,0)}));}return;} if(fd.length()==0){empty();return;} for(int i=0;i<fd.length();i++){JSONObject f=fd.optJSONObject(i);if(f==null)continue;JSONArray s=f.optJSONArray("seconds");String[] nf={f.optString("first_prize"),"","",""};for(int k=0;s!=null&&k<3&&k<s.length();k++)nf[k+1]=s.optString(k);FridayBoard d=new FridayBoard(this);String drawTime=f.optString("time");d.setStatic(nf,selected,drawTime);addCard(d,shareText("Super Friday · ซูเปอร์ฟรายเดย์",selected,drawTime,new String[]{nf[0],join(nf,1)}));}}
    /**
     * Shown whenever the response has no rows or no first prize, so the list never stays blank
     * after loading.
     */
    void empty(){TextView t=new TextView(this);t.setText("No results for this date");t.setTextColor(U.MUTED);t.setPadding(0,U.dp(this,20),0,0);list.addView(t);}
    // Prize captions for the share text.
    static final String[] PRIZE={"🏆 1st Prize","🥈 2nd Prize","🥉 3rd Prize","4️⃣ 4th Prize","5️⃣ 5th Prize","6️⃣ 6th Prize"};
    /**
     * Blank and null entries are skipped, so separators never double. For {"123","","45"},
     * starting at 1 gives "45", and starting at 0 gives "123, 45".
     */
    static String join(String[] a,int from){StringBuilder sb=new StringBuilder();for(int i=from;i<a.length;i++){String x=a[i];if(x==null||x.trim().length()==0)continue;if(sb.length()>0)sb.append(", ");sb.append(a[i].trim());}return sb.toString();}
    /**
     * Turns a 12-hour time such as "08:30 PM" into "20:30". Any failure, including a null input
     * whose trim throws, returns the input unchanged or "" for null.
     */
    static String to24(String t){try{SimpleDateFormat in=new SimpleDateFormat("hh:mm a",Locale.ENGLISH);return new SimpleDateFormat("HH:mm",Locale.ENGLISH).format(in.parse(t.trim()));}catch(Throwable x){return t==null?"":t;}}
    // Share message: header with the date, "Draw (time):", then one line per
    // non-empty prize so the recipient can read every number without the picture.
    String shareText(String game,String day,String tm,String[] numbers){
        // The header always names the game, and the date in brackets is added only when day is
        // non-empty.
        StringBuilder sb=new StringBuilder();sb.append("🟢 ").append(game).append(" Official Results");
        if(day.length()>0)sb.append(" (").append(day).append(")");
        sb.append("\n⏰ Draw");
        if(tm!=null&&tm.length()>0)sb.append(" (").append(tm).append(")");
        sb.append(":");
        for(int i=0;i<numbers.length;i++){
            if(numbers[i]==null||numbers[i].trim().length()==0)continue;
            // Indexes past the caption table get a generic numbered label. For example, index 6
            // becomes "Prize 7".
            sb.append("\n").append(i<PRIZE.length?PRIZE[i]:("🏅 Prize "+(i+1))).append(": ").append(numbers[i].trim());
        }
        // Every share text ends with the link lines, the same ones the picture-only option sends
        // alone.
        sb.append("\n").append(linkText());return sb.toString();}
    // The site line, plus the Play Store line when a Play URL is set.
    String linkText(){String s="📺 Watch Live & Full Draw History: "+U.base(this);if(U.playUrl.length()>0)s=s+"\n📲 Get the app on Google Play: "+U.playUrl;return s;}
    /**
     * Each board is followed by its own share button. The button captures that board view and its
     * prepared text, so sharing always renders the card the user tapped.
     */
    void addCard(final View board,final String waText){ LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);p.topMargin=U.dp(this,14);list.addView(board,p); TextView sb=new TextView(this);sb.setText("✆  Share Result");sb.setTextColor(0xffffffff);sb.setTextSize(16);sb.setTypeface(Fonts.bold(this));sb.setGravity(Gravity.CENTER);GradientDrawable g=new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{U.GREEN,U.GREEN_DEEP});g.setCornerRadius(U.dp(this,14));sb.setBackground(g);sb.setOnClickListener(new View.OnClickListener(){public void onClick(View v){share(board,waText);}});LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(MATCH_PARENT,U.dp(this,50));sp.topMargin=U.dp(this,10);list.addView(sb,sp); }
    /**
     * The board is drawn at up to twice its size, capped so the picture is about 1440 pixels wide,
     * plus a scaled 12dp margin. A 1080-pixel-wide view gives s≈1.33 and width 1440+2p. A
     * 600-pixel-wide view hits the cap of 2, giving 1200+2p. A view not yet laid out (zero size)
     * returns null, and share then does nothing.
     */
    Bitmap render(View v){ int w=v.getWidth(),h=v.getHeight(); if(w<=0||h<=0)return null; float s=Math.min(2f,1440f/w);int p=(int)(U.dp(this,12)*s);Bitmap bmp=Bitmap.createBitmap((int)(w*s)+p*2,(int)(h*s)+p*2,Bitmap.Config.ARGB_8888); bmp.eraseColor(v instanceof FridayBoard?0xff03061c:U.WARM);Canvas c=new Canvas(bmp);c.translate(p,p);c.scale(s,s);v.draw(c);return bmp; }
    /**
     * Files in the cache share folder older than one hour (3600000 ms) are deleted before each
     * write, so repeated shares do not pile up. A timestamped name keeps new files from
     * overwriting one still being read. The returned content URI depends on a FileProvider
     * registered under the package name plus ".fileprovider".
     */
    Uri saveCache(Bitmap bmp)throws Exception{ File dir=new File(getCacheDir(),"share");dir.mkdirs(); File[] old=dir.listFiles();if(old!=null)for(File o:old)if(System.currentTimeMillis()-o.lastModified()>3600000L)o.delete();File f=new File(dir,"thai-result-"+System.currentTimeMillis()+".png"); FileOutputStream o=new FileOutputStream(f);bmp.compress(Bitmap.CompressFormat.PNG,100,o);o.close();return FileProvider.getUriForFile(this,getPackageName()+".fileprovider",f); }
    /**
     * A single colour gives a flat fill. Two or more give a left-to-right gradient.
     */
    TextView btn(String t,int[] cols,int tc){TextView b=new TextView(this);b.setText(t);b.setTextColor(tc);b.setTextSize(14);b.setTypeface(Fonts.bold(this));b.setGravity(Gravity.CENTER);b.setPadding(U.dp(this,8),0,U.dp(this,8),0);GradientDrawable g=cols.length>1?new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,cols):new GradientDrawable();if(cols.length==1)g.setColor(cols[0]);g.setCornerRadius(U.dp(this,10));b.setBackground(g);return b;}
    /**
     * Rendering errors are reported in a toast instead of escaping the click handler. The one
     * bitmap made here is reused by every dialog option.
     */
    void share(View v,final String waText){ final Bitmap bmp;try{bmp=render(v);}catch(Throwable th){Toast.makeText(this,"Share failed: "+th.getMessage(),Toast.LENGTH_LONG).show();return;} if(bmp==null)return;
        // Options dialog: picture + full result text, picture only (with link),
        // text only, or save picture to the gallery.
        final LinearLayout wrap=new LinearLayout(this);wrap.setOrientation(LinearLayout.VERTICAL);wrap.setPadding(U.dp(this,14),U.dp(this,14),U.dp(this,14),U.dp(this,10));wrap.setBackground(U.round(0xffffffff,18,this));
        // adjustViewBounds with FIT_CENTER lets the preview keep the bitmap's proportions at full
        // dialog width.
        ImageView iv=new ImageView(this);iv.setImageBitmap(bmp);iv.setAdjustViewBounds(true);iv.setScaleType(ImageView.ScaleType.FIT_CENTER);LinearLayout.LayoutParams ip=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);ip.bottomMargin=U.dp(this,12);wrap.addView(iv,ip);
        final Dialog dlg=new Dialog(this);dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        TextView waBtn=btn("✆  Share to WhatsApp · picture + result",new int[]{U.GREEN,U.GREEN_DEEP},0xffffffff);wrap.addView(waBtn,new LinearLayout.LayoutParams(MATCH_PARENT,U.dp(this,48)));
        LinearLayout row=new LinearLayout(this);TextView picBtn=btn("▣  Picture only",new int[]{0xff1b2a4e,U.NAVY},0xffffffff);TextView txtBtn=btn("≡  Text only",new int[]{0xff1b2a4e,U.NAVY},0xffffffff);row.addView(picBtn,half(true));row.addView(txtBtn,half(false));wrap.addView(row,rowLp());
        LinearLayout sub=new LinearLayout(this);TextView saveBtn=btn("Save picture",new int[]{U.ORANGE,0xffffb54a},U.INK);TextView cl=btn("Close",new int[]{0xffeeeeee},U.INK);sub.addView(saveBtn,half(true));sub.addView(cl,half(false));wrap.addView(sub,rowLp());
        TextView note=new TextView(this);note.setText("Sends the result picture with all prize numbers and the site link. Pick your WhatsApp chats or groups next.");note.setTextColor(U.MUTED);note.setTextSize(11);note.setGravity(Gravity.CENTER);note.setPadding(0,U.dp(this,8),0,0);wrap.addView(note);
        // The transparent window background lets the rounded white wrap show its corners. The
        // width is set to 92% of the screen, and the ScrollView keeps all buttons reachable on
        // short screens.
        ScrollView sc=new ScrollView(this);sc.addView(wrap);dlg.setContentView(sc);if(dlg.getWindow()!=null){dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));dlg.getWindow().setLayout((int)(getResources().getDisplayMetrics().widthPixels*0.92f),WRAP_CONTENT);}
        // Each action dismisses the dialog first, so the dialog is gone before the share screen
        // starts.
        waBtn.setOnClickListener(new View.OnClickListener(){public void onClick(View v){dlg.dismiss();send(bmp,waText,true);}});
        picBtn.setOnClickListener(new View.OnClickListener(){public void onClick(View v){dlg.dismiss();send(bmp,linkText(),false);}});
        txtBtn.setOnClickListener(new View.OnClickListener(){public void onClick(View v){dlg.dismiss();sendText(waText);}});
        saveBtn.setOnClickListener(new View.OnClickListener(){public void onClick(View v){dlg.dismiss();savePicture(bmp);}});
        // Any failure to show the dialog is swallowed, so the share tap just has no effect.
        cl.setOnClickListener(new View.OnClickListener(){public void onClick(View v){dlg.dismiss();}});try{dlg.show();}catch(Throwable ignored){}}
    /**
     * Two children with weight 1 and width 0 split a row equally, with a 5dp gap on each side of
     * the middle.
     */
    LinearLayout.LayoutParams half(boolean first){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,U.dp(this,46),1);if(first)p.rightMargin=U.dp(this,5);else p.leftMargin=U.dp(this,5);return p;}
    LinearLayout.LayoutParams rowLp(){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);p.topMargin=U.dp(this,10);return p;}
    /**
     * The clip data and read-grant flag let the receiving app open the cached content URI. When
     * preferred, each listed messaging package is tried in turn. An uninstalled one throws
     * ActivityNotFoundException and the next is tried, and the first that starts ends the method.
     * If none starts, a toast explains and the general chooser opens. The image-only option passes
     * the link text, so it never reaches the null check.
     */
    void send(Bitmap bmp,String text,boolean preferWhatsApp){try{Uri u=saveCache(bmp);Intent i=new Intent(Intent.ACTION_SEND);i.setType("image/png");i.putExtra(Intent.EXTRA_STREAM,u);if(text!=null)i.putExtra(Intent.EXTRA_TEXT,text);i.setClipData(android.content.ClipData.newRawUri("",u));i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);if(preferWhatsApp){String[] pkgs={"com.whatsapp","com.whatsapp.w4b"};for(String pk:pkgs){try{Intent wa=new Intent(i);wa.setPackage(pk);startActivity(wa);return;}catch(ActivityNotFoundException ignore){}} Toast.makeText(this,"WhatsApp is not installed – choose an app",Toast.LENGTH_SHORT).show();}startActivity(Intent.createChooser(i,"Share Result"));}catch(Throwable e){Toast.makeText(this,"Share failed: "+e.getMessage(),Toast.LENGTH_LONG).show();}}
    // "Text only" shortcut: the full result as plain text without a picture.
    void sendText(String text){try{Intent i=new Intent(Intent.ACTION_SEND);i.setType("text/plain");i.putExtra(Intent.EXTRA_TEXT,text);startActivity(Intent.createChooser(i,"Share Result"));}catch(Throwable e){Toast.makeText(this,"Share failed: "+e.getMessage(),Toast.LENGTH_LONG).show();}}
    // Save the result picture to the public gallery (Pictures/Daily Thai Live TV):
    // MediaStore on Android 10+, a file plus media scan below that; Android 6-9
    // asks for the storage permission first.
    void savePicture(Bitmap bmp){if(Build.VERSION.SDK_INT<29&&Build.VERSION.SDK_INT>=23&&checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED){pendingSave=bmp;requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},7);return;}
        // On API 29 and later the file is inserted through MediaStore under a relative Pictures
        // path, and no permission check is needed. A null insert URI is turned into an exception
        // so the error toast appears. Older versions write straight to the public Pictures folder
        // and broadcast a media scan so the gallery lists the file.
        try{String fname="thai-result-"+System.currentTimeMillis()+".png";if(Build.VERSION.SDK_INT>=29){ContentValues cv=new ContentValues();cv.put(MediaStore.MediaColumns.DISPLAY_NAME,fname);cv.put(MediaStore.MediaColumns.MIME_TYPE,"image/png");cv.put(MediaStore.MediaColumns.RELATIVE_PATH,Environment.DIRECTORY_PICTURES+"/Daily Thai Live TV");Uri u=getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,cv);if(u==null)throw new Exception("gallery not available");OutputStream o=getContentResolver().openOutputStream(u);bmp.compress(Bitmap.CompressFormat.PNG,100,o);o.close();}else{File dir=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),"Daily Thai Live TV");dir.mkdirs();File f=new File(dir,fname);FileOutputStream o=new FileOutputStream(f);bmp.compress(Bitmap.CompressFormat.PNG,100,o);o.close();sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.fromFile(f)));}
            // Success and failure both report through a toast, and the message text is shown to
            // the user.
            Toast.makeText(this,"Picture saved to Gallery (Pictures/Daily Thai Live TV)",Toast.LENGTH_LONG).show();}catch(Throwable e){Toast.makeText(this,"Could not save: "+e.getMessage(),Toast.LENGTH_LONG).show();}}
    /**
     * The held bitmap is cleared before retrying, so a second callback cannot save it twice. After
     * a grant, savePicture runs again and now passes its permission check. A denial or empty
     * result array shows a toast instead. The request code must match the one used in savePicture.
     */
    @Override public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){super.onRequestPermissionsResult(requestCode,permissions,grantResults);if(requestCode==7&&pendingSave!=null){Bitmap b=pendingSave;pendingSave=null;if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED)savePicture(b);else Toast.makeText(this,"Storage permission is needed to save the picture",Toast.LENGTH_LONG).show();}}
}
