/*
 * Push hooks in which status returns an empty string, test runs Alerts.test and then always calls
 * success (never failure), and register and stop do nothing.
 */
package org.belrivo.offline;

import android.content.Context;

import java.util.function.Consumer;

final class SchoolPush {
    static String status(Context context) { return ""; }
    static void test(Context context, Runnable success, Consumer<Exception> failure) { Alerts.test(context); success.run(); }
    static void register(Context context) {}
    static void stop(Context context) {}
}
