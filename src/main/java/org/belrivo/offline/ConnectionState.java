/*
 * Tracks whether the default network currently offers validated internet access, and runs the
 * supplied callback on the main thread whenever that answer flips. The constructor takes a first
 * reading through online() and then registers a default-network callback. Every system event goes
 * through update(), which posts a fresh check to the main looper, so the connected field is only
 * read and written there. The owner must call close() to unregister the callback and drop checks
 * that are already queued.
 */
package org.belrivo.offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

final class ConnectionState implements AutoCloseable {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ConnectivityManager manager;
    private final Runnable changed;
    private boolean registered;
    private boolean closed;
    private boolean connected;

    private final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
        // All three events trigger the same full check of the active network instead of trusting
        // the event's own arguments, so the order of lost and available events does not matter.
        @Override public void onAvailable(Network network) { update(); }
        @Override public void onLost(Network network) { update(); }
        @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) { update(); }
    };

    ConnectionState(Context context, Runnable changed) {
        manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.changed = changed;
        connected = online(context);
        if (manager != null) {
            manager.registerDefaultNetworkCallback(callback);
            registered = true;
        }
    }

    /**
     * A network counts as online only when it declares internet capability and has also been
     * validated, so a network that claims internet but has not passed validation reads as offline.
     */
    static boolean online(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = manager == null ? null : manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    private void update() {
        main.post(() -> {
            // This test drops checks that were queued before close() ran but had not yet executed.
            if (closed) return;
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
            boolean now = capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            // The callback runs only on a transition, so repeated capability events with an
            // unchanged outcome stay silent.
            if (now != connected) {
                connected = now;
                changed.run();
            }
        });
    }

    @Override public void close() {
        closed = true;
        if (registered) {
            manager.unregisterNetworkCallback(callback);
            registered = false;
        }
        // A null token clears every runnable this handler still has queued, which removes any
        // pending check posted by update().
        main.removeCallbacksAndMessages(null);
    }
}
