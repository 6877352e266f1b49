/*
 * Plays the host's part for the tests: starts the stand-in server with fresh data, reports the
 * network, waits for background work, and finds what a user would see or touch on a screen.
 */
package org.belrivo.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.belrivo.stubs.AssociationServer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

final class Host {
    static final String INCLUDED = "ines@belrivo.example", BUYER = "marc@belrivo.example", EMPTY = "lea@belrivo.example";

    static Context context() { return RuntimeEnvironment.getApplication(); }

    /** Fresh server data, no Play purchase and a new billing client, online or not. */
    static void start(boolean online) throws Exception {
        AssociationServer.start();
        BillingClient.OWNED.clear();
        ReflectionHelpers.setStaticField(PlayBilling.class, "instance", null);
        ConnectivityManager manager = context().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    static String password(String email) {
        return email.equals(INCLUDED) ? "lire-hors-ligne" : email.equals(BUYER) ? "un-euro-le-numero" : "pas-encore-membre";
    }

    static Session signIn(String email) throws Exception {
        Session session = new Session(context());
        session.login(email, password(email));
        return session;
    }

    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until the condition holds, while background threads work. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Condition never met");
            try { Thread.sleep(20); } catch (InterruptedException exception) { throw new AssertionError(exception); }
        }
    }

    static List<TextView> texts(View view) {
        List<TextView> found = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) found.add((TextView) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return found;
    }

    /** The first shown text or button of the screen that contains value, or null. */
    static TextView find(Activity activity, String value) {
        for (TextView view : texts(activity.getWindow().getDecorView())) if (view.getText().toString().contains(value)) return view;
        return null;
    }

    static boolean shows(Activity activity, String value) { return find(activity, value) != null; }

    static void click(Activity activity, String label) {
        TextView view = find(activity, label);
        if (view == null) throw new AssertionError("No \"" + label + "\" on screen");
        // A card's title is clicked through the card that holds it.
        View target = view;
        while (!target.hasOnClickListeners() && target.getParent() instanceof View) target = (View) target.getParent();
        target.performClick();
        idle();
    }

    /** Waits until the screen shows value. */
    static void await(Activity activity, String value) { until(() -> shows(activity, value)); }
}
