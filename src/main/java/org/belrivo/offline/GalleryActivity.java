/*
 * Shows the events gallery in a locked-down WebView. openGallery first exchanges the session
 * bearer token for a gallery cookie with a POST. It may then fetch the photo and video catalog and
 * insert it into the bundled gallery.html template. When the background work completes, it
 * installs the cookie in the WebView CookieManager and loads the page only after the cookie is
 * accepted. Each accepted cookie schedules a renewal eight minutes later. loaded records whether
 * the page has been loaded; onResume forces a full refresh once loaded, and onPause and onDestroy
 * cancel a pending renewal.
 */
package org.belrivo.offline;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class GalleryActivity extends AppActivity {
    private WebView view;
    private boolean loaded;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The renewal passes force false, so after the page is loaded it only renews the cookie and
     * does not reload the page.
     */
    private final Runnable renewal = () -> openGallery(false);

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        current = "gallery";
        screen("Photos et vidéos des événements");
        view = new WebView(this);
        view.setBackgroundColor(bg());
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setDomStorageEnabled(true);
        view.getSettings().setAllowFileAccess(false);
        view.getSettings().setAllowContentAccess(false);
        view.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        view.setWebViewClient(new WebViewClient() {
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                message.setText("La galerie nécessite Internet. Reviens puis réessaie.");
            }
            // Only navigation within the site's own origin stays in the WebView.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true stops the WebView from loading any URL whose scheme and host
                // differ from the portal's https origin; the path and port are not compared.
                return !"https://portal.example".equals(request.getUrl().getScheme() + "://" + request.getUrl().getHost());
            }
        });
        // The view at index 1 of root is replaced by a refresh button, and the WebView goes at
        // index 2 with weight 1 so it fills the remaining height.
        root.removeViewAt(1);
        root.addView(button("Actualiser les photos et vidéos", () -> openGallery(true)), 1);
        root.addView(view, 2, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        openGallery();
    }

    private void openGallery() { openGallery(true); }

    private void openGallery(boolean force) {
        // A call made while busy is dropped, not queued.
        if (isFinishing() || isDestroyed() || busy) return;
        // The catalog is fetched on a forced refresh or before the first successful load;
        // otherwise only the cookie is renewed.
        final boolean fetchCatalog = force || !loaded;
        // Single-element arrays let the background lambda pass its results to the completion
        // lambda, because captured locals must be effectively final.
        final String[] cookie = {""};
        final String[] html = {""};
        async("Actualisation de la galerie…", () -> {
            session.ensure();
            HttpURLConnection exchange = session.connection("https://portal.example/api/events-gallery/session");
            try {
                exchange.setRequestMethod("POST");
                exchange.setRequestProperty("Authorization", "Bearer " + session.token);
                if (exchange.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("La galerie est réservée aux membres autorisés par l’association.");
                // A null header key is the status line. When several Set-Cookie values carry the
                // gallery cookie name, the last one wins.
                for (Map.Entry<String, List<String>> header : exchange.getHeaderFields().entrySet()) {
                    if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Set-Cookie")) continue;
                    for (String value : header.getValue()) if (value.startsWith("ignis_events_gallery=")) cookie[0] = value;
                }
                if (cookie[0].isEmpty()) throw new IOException("La session de la galerie n’a pas pu être ouverte.");
            } finally { exchange.disconnect(); }
            if (!fetchCatalog) return;
            HttpURLConnection catalog = session.connection("https://portal.example/api/events-gallery/catalog");
            try {
                catalog.setUseCaches(false);
                catalog.setRequestProperty("Authorization", "Bearer " + session.token);
                catalog.setRequestProperty("Cache-Control", "no-cache");
                if (catalog.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Impossible d’actualiser les photos. Vérifie ta connexion puis réessaie.");
                JSONObject json = new JSONObject(Session.read(catalog.getInputStream()));
                // If "photos" or "videos" is missing, JSONException is thrown and html is never
                // set.
                html[0] = Session.read(getAssets().open("gallery.html"))
                        .replace("__GALLERY_PHOTOS__", scriptJson(json.getJSONArray("photos").toString()))
                        .replace("__GALLERY_VIDEOS__", scriptJson(json.getJSONArray("videos").toString()));
            } finally { catalog.disconnect(); }
        }, () -> {
            CookieManager cookies = CookieManager.getInstance();
            cookies.setAcceptCookie(true);
            // The page is loaded only inside this callback, so its requests carry the gallery
            // cookie once it is stored.
            cookies.setCookie("https://portal.example", cookie[0], accepted -> {
                // The callback can arrive after the activity has been destroyed.
                if (isDestroyed()) return;
                if (!Boolean.TRUE.equals(accepted)) { message.setText("La session de la galerie n’a pas pu être ouverte."); return; }
                if (fetchCatalog) { view.loadDataWithBaseURL("https://portal.example/mobile-gallery/", html[0], "text/html", "UTF-8", null); loaded = true; }
                // Renew the gallery session every 8 minutes.
                handler.removeCallbacks(renewal);
                // Removing the callback first keeps at most one renewal pending.
                handler.postDelayed(renewal, 480000L);
            });
        });
    }

    // Escapes JSON so it can be embedded safely inside an HTML script block.
    private static String scriptJson(String value) {
        return value.replace("<", "\\u003c")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    /**
     * On the first resume after onCreate, loaded is still false, so only later resumes trigger a
     * forced refresh.
     */
    @Override protected void onResume() { super.onResume(); if (view != null) { view.onResume(); if (loaded) openGallery(true); } }
    @Override protected void onPause() { handler.removeCallbacks(renewal); if (view != null) view.onPause(); super.onPause(); }
    @Override protected void onDestroy() { handler.removeCallbacks(renewal); if (view != null) view.destroy(); super.onDestroy(); }
    @Override protected void back() { finish(); }
}
