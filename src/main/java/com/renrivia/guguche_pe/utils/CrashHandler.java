/*
 * A single process-wide instance becomes the default uncaught-exception handler in init. init has
 * to run before any crash reaches it, because uncaughtException uses the context init stores. On a
 * crash it logs the exception, writes the trace under the app's internal files folder, and then
 * passes control to the handler that was the default before init.
 */
package com.renrivia.guguche_pe.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Catches uncaught exceptions, writes each stack trace to files/crash/crash-<time>.log, then hands
 * the exception on to the handler that was installed before, so the app still stops.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    private static final CrashHandler INSTANCE = new CrashHandler();
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // The application context lives as long as the process, unlike an activity that might be
        // passed in.
        this.context = context.getApplicationContext();
        // Stops a second init from recording this handler as its own predecessor, which would make
        // uncaughtException call itself without end.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "uncaught exception in " + thread.getName(), ex);
        File dir = new File(context.getFilesDir(), "crash");
        dir.mkdirs();
        // try-with-resources closes the writer even if printing fails, and a write failure is only
        // logged, so the previous handler still runs.
        try (PrintWriter writer = new PrintWriter(new FileWriter(new File(dir, "crash-" + System.currentTimeMillis() + ".log")))) {
            ex.printStackTrace(writer);
        } catch (Exception e) {
            Log.e(TAG, "could not save the crash log", e);
        }
        // With no earlier handler recorded, the exception goes no further than this log.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
