/*
 * Records any uncaught exception to crash.txt in the app's files directory, then shows it on a
 * later launch. install wraps the default handler once per process; the new handler writes the app
 * version, Android release, device model and stack trace, then passes the exception to the
 * previous handler. showIfAny reads up to 6000 bytes, deletes the file and shows the text in a
 * dialog.
 */
package com.dorbeto.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * ดักแครช: ถ้าแอปปิดเอง เก็บเหตุผลลงไฟล์ crash.txt แล้ว showIfAny
 * นำไปแสดงในครั้งถัดไป
 */
public class CrashLog {

    /**
     * Static flag, so repeated install calls add only one handler per process.
     */
    static boolean installed;

    public static void install(Context context) {
        if (installed) return;
        installed = true;
        // The handler keeps the application context rather than the caller's.
        final Context app = context.getApplicationContext();
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // Any failure while writing is swallowed, so the earlier handler still runs.
                try {
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    String version;
                    try {
                        version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
                    } catch (Throwable ignore) {
                        version = "?";
                    }
                    String report = "App v" + version + " | Android " + Build.VERSION.RELEASE
                            + " | " + Build.MODEL + "\n" + sw;
                    // Each crash overwrites the file, so only the latest report is kept.
                    FileOutputStream fos = new FileOutputStream(new File(app.getFilesDir(), "crash.txt"));
                    fos.write(report.getBytes("UTF-8"));
                    fos.close();
                } catch (Throwable ignored) {
                }
                if (prev != null) prev.uncaughtException(t, e);
            }
        });
    }

    /** ถ้ามี crash ค้างอยู่ ให้แสดงเป็น dialog แล้วลบไฟล์ทิ้ง */
    public static void showIfAny(Activity activity) {
        try {
            File f = new File(activity.getFilesDir(), "crash.txt");
            if (!f.exists()) return;
            // Reads at most 6000 bytes; a longer report is cut off.
            byte[] bytes = new byte[(int) Math.min(f.length(), 6000)];
            FileInputStream fis = new FileInputStream(f);
            // A single read; n bounds the decoded text.
            int n = fis.read(bytes);
            fis.close();
            // The file is deleted before the dialog is shown, so a report appears at most once.
            f.delete();
            // Empty files are skipped, and nothing is shown if the activity is finishing.
            if (n > 0 && !activity.isFinishing()) {
                new AlertDialog.Builder(activity)
                        .setTitle("The app closed last time")
                        .setMessage("Please send a screenshot of this to the developer:\n\n"
                                + new String(bytes, 0, n, "UTF-8"))
                        .setPositiveButton("OK", null)
                        .show();
            }
        } catch (Throwable ignore) {
        }
    }
}
