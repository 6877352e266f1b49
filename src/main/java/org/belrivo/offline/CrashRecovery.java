/*
 * Saves a short text report of an uncaught exception in the "recovery" shared preferences and
 * marks it pending, so a later launch can read it back. install() wraps whatever default handler
 * was already set: it records first, then delegates to that handler, or kills the process when
 * there was none. pending(), report() and acknowledge() read the flag and the report and clear the
 * flag. clearFixedFailure() acknowledges a stored report on its own when
 * RecoveryRules.fixedSchedulerFailure accepts it.
 */
package org.belrivo.offline;

import android.content.Context;
import android.os.Build;

/** Keeps a short report of uncaught crashes so a later launch can show it. */
final class CrashRecovery {
    private static boolean installed;

    static synchronized void install(Context context) {
        // The static guard turns repeated calls into no-ops, so the handler is never wrapped
        // around itself.
        if (installed) return;
        installed = true;
        Context app = context.getApplicationContext();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            record(app, throwable);
            if (previous != null) previous.uncaughtException(thread, throwable);
            else android.os.Process.killProcess(android.os.Process.myPid());
        });
    }

    static void record(Context context, Throwable throwable) {
        try {
            StringBuilder report = new StringBuilder("Android ").append(Build.VERSION.SDK_INT).append(" · 0.3.20").append('\n');
            Throwable current = throwable;
            // Walks at most five throwables down the cause chain and keeps at most 16 frames of
            // each, which bounds the report's size.
            for (int depth = 0; current != null && depth < 5; current = current.getCause(), depth++) {
                report.append(current.getClass().getName()).append('\n');
                StackTraceElement[] frames = current.getStackTrace();
                for (int index = 0; index < Math.min(frames.length, 16); index++) {
                    report.append("  ").append(frames[index]).append('\n');
                }
            }
            // commit() writes synchronously, which matters here because the process ends right
            // after the handler returns.
            context.getSharedPreferences("recovery", Context.MODE_PRIVATE).edit()
                    .putBoolean("pending", true)
                    .putString("report", report.toString())
                    .commit();
        } catch (Throwable ignored) {
            // Recovery itself must never throw.
        }
    }

    static void clearFixedFailure(Context context) {
        String report = report(context);
        if (pending(context) && RecoveryRules.fixedSchedulerFailure(report)) acknowledge(context);
    }
    static boolean pending(Context context) {
        return context.getSharedPreferences("recovery", Context.MODE_PRIVATE).getBoolean("pending", false);
    }
    static void acknowledge(Context context) {
        context.getSharedPreferences("recovery", Context.MODE_PRIVATE).edit().putBoolean("pending", false).commit();
    }
    static String report(Context context) {
        // When nothing was ever recorded, a fixed French placeholder text is returned instead of
        // null.
        return context.getSharedPreferences("recovery", Context.MODE_PRIVATE).getString("report", "Aucun diagnostic enregistré.");
    }
}
