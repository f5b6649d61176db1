/*
 * Records uncaught exceptions to an app-private file and later offers to email them with device
 * and profile details. install puts an instance in front of the existing default handler. Each
 * crash renders its trace, appends it to the file, sets the CRASHED preference, then passes the
 * exception on. showCrashReport does nothing unless CRASHED is set; otherwise it builds the
 * report, deletes the file, shows a dialog and clears the flag.
 */
package com.dravoza.patronus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashReportHandler implements Thread.UncaughtExceptionHandler {

    private Context context;
    /**
     * Default handler at construction; every crash is handed on to it after saving.
     */
    private Thread.UncaughtExceptionHandler previousHandler;
    private static String stackTraceFile = "stacktrace.txt";

    private CrashReportHandler(Context context) {
        this.context = context;
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    protected static void install(Context context) {

        // The instanceof check stops repeated calls from stacking two instances, which would save
        // each trace twice.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReportHandler))
            Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(context));

    }

    public void uncaughtException(Thread thread, Throwable exception) {

        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        exception.printStackTrace(printWriter);

        // The extra newlines separate traces, since the file keeps appending across crashes.
        String stackTrace = stringWriter.toString() + "\n\n\n";
        printWriter.close();

        saveStackTrace(stackTrace);
        if (previousHandler != null)
            previousHandler.uncaughtException(thread, exception);
    }

    private void saveStackTrace(String stackTrace) {

        // MODE_APPEND keeps traces from earlier crashes that were never reported;
        // try-with-resources closes the stream even when writing fails.
        try (OutputStream outputStream = context.openFileOutput(stackTraceFile, Context.MODE_APPEND)) {

            outputStream.write(stackTrace.getBytes());
            outputStream.flush();

            // Set only after a successful write, so a failed write alone never causes a prompt.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Written at once: the previous handler then ends the process.
            preferences.edit().putBoolean("CRASHED", true).commit();

        } catch (IOException exception) {
            Log.w("ExceptionHandler", "Error writing to file!");
            exception.printStackTrace();
        }
    }


    protected static void showCrashReport(Context context) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        StringBuilder report = new StringBuilder();

        try {
            if (!preferences.getBoolean("CRASHED", false)) return;

            FileInputStream inputStream = context.openFileInput(stackTraceFile);

            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            PackageManager packageManager = context.getPackageManager();
            try {

                // If this lookup throws, none of the device or profile lines are added and the
                // report holds only traces.
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                report.append("Brand: ").append(Build.BRAND).append('\n');
                report.append("Manufacturer: ").append(Build.MANUFACTURER).append('\n');
                report.append("Model: ").append(Build.MODEL).append('\n');
                report.append("Version: ").append(packageInfo.versionName).append('\n');
                report.append("Android SDK: ").append(Build.VERSION.SDK_INT).append('\n');
                // Missing profile values become empty strings, giving lines like "Name: " with
                // nothing after.
                report.append("Name: ").append(preferences.getString("FULL_NAME", "")).append('\n');
                report.append("Email Id: ").append(preferences.getString("EMAIL_ID", "")).append('\n');
                report.append("Phone Number: ").append(preferences.getString("PHONE_NUMBER", "")).append("\n\n");

            } catch (Exception e) {
                Log.w("ExceptionHandler", "Error reading package info!");
                e.printStackTrace();
            }

            String line;
            try {
                // readLine strips line breaks, so each one is put back.
                while ((line = bufferedReader.readLine()) != null)
                    report.append(line).append('\n');
            } finally {
                inputStream.close();
            }

            // Reached only after a full read; if opening or reading throws, the file is kept.
            context.deleteFile(stackTraceFile);

        } catch (Exception e) {
            // Failures are only logged; the dialog below still appears with whatever report was
            // built before the failure.
            Log.w("ExceptionHandler", "Error reading from file!");
            e.printStackTrace();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        builder.setTitle(Html.fromHtml("<font color='#33B5E5'>Patronus had crashed!</font>"));
        builder.setMessage(Html.fromHtml("<font color='#33B5E5'>Send a bug report to help improve patronus.</font>"));
        builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent(Intent.ACTION_SENDTO);
                // The whole report, including name, email and phone, goes URL-encoded into the
                // mailto body for the user's chosen mail app.
                intent.setData(Uri.parse("mailto:" + Uri.encode("crash.reports@mailbox.example") + "?subject=" + Uri.encode("Bug report") + "&body=" + Uri.encode(report.toString())));
                context.startActivity(Intent.createChooser(intent, "Send mail using"));
            }
        });

        builder.setNegativeButton("Not now", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });

        builder.create().show();

        // Cleared after showing, whatever the user picks, so each saved batch of traces prompts
        // once.
        preferences.edit().putBoolean("CRASHED", false).apply();
    }
}
