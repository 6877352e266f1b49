/*
 * Shows a page of the school site in a WebView that stays on https pages of the ORIGIN host, hands
 * other https links to outside apps and blocks everything else. The guestbook path gets a
 * full-height view and a photo picker: onShowFileChooser keeps the WebView's callback in
 * photoCallback and launches the system document picker, and onActivityResult checks the picked
 * URIs before answering that callback. Other paths load in a fixed-height view after
 * session.ensure has run. Each stored callback is answered once, with null on cancel, error,
 * replacement or destroy.
 */
package org.belrivo.offline;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;

public final class WebContentActivity extends AppActivity {
    private static final String ORIGIN = "https://school.example";
    /**
     * Request code that ties the picker launch to its result.
     */
    private static final int GUESTBOOK_PHOTOS = 71;
    private WebView view;
    /**
     * Pending WebView file-chooser callback; non-null only while a picker is open, and cleared
     * before it is answered.
     */
    private ValueCallback<Uri[]> photoCallback;
    /**
     * Selects between the broad school file types and images; onShowFileChooser resets it to false
     * before each launch, so both the picker and the result check use the image list.
     */
    private boolean schoolResourceChooser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = "web";
        String title = getIntent().getStringExtra("title");
        String path = getIntent().getStringExtra("path");
        super.screen(title);
        // Only site-relative paths are accepted: null, relative or '//'-prefixed values close the
        // screen before any WebView exists, so view stays null, which back and onDestroy check
        // for.
        if (path == null || !path.startsWith("/") || path.startsWith("//")) { finish(); return; }
        view = new WebView(this);
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setDomStorageEnabled(true);
        // File and content access start off; only the guestbook turns content access back on.
        view.getSettings().setAllowFileAccess(false);
        view.getSettings().setAllowContentAccess(false);
        view.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        view.setDownloadListener(this::onDownloadRequested);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView web, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures show the offline message; failed subresources are
                // ignored.
                if (request.isForMainFrame()) message.setText("Internet est nécessaire pour cet espace.");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView web, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Returning false keeps https navigation to the origin host inside the WebView.
                if ("https".equals(uri.getScheme()) && Uri.parse(ORIGIN).getHost().equals(uri.getHost())) return false;
                // Other https links open in an outside app, and launch failures are ignored;
                // non-https URLs fall through to true and are never loaded.
                if ("https".equals(uri.getScheme())) try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (Exception ignored) {}
                return true;
            }
        });
        if (path.equals("/livre-d-or")) {
            fileChooser();
            // Replaces root's second child with the WebView at height 0 and weight 1 so it fills
            // the remaining space, so root must already have a child at index 1.
            root.removeViewAt(1);
            root.addView(view, 1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            view.loadUrl(ORIGIN + path);
        } else {
            // Other pages sit in body at a fixed 650dp height and load in async's follow-up, after
            // session.ensure, once the account's cookie is handed to the WebView for ORIGIN.
            body.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(650)));
            async("Ouverture de ton espace…", () -> session.ensure(),
                () -> CookieManager.getInstance().setCookie(ORIGIN, session.cookie, accepted -> loadAfterSession(path, accepted)));
        }
    }

    private void fileChooser() {
        // Turned on only here, for the content URIs the picker returns.
        view.getSettings().setAllowContentAccess(true);
        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView web, ValueCallback<Uri[]> callback, FileChooserParams parameters) {
                Uri page = Uri.parse(web.getUrl() == null ? "" : web.getUrl());
                // Returning false tells the WebView that no chooser was shown, so only the https
                // guestbook page on the origin host can open one.
                if (!"https".equals(page.getScheme())
                        || !Uri.parse(ORIGIN).getHost().equals(page.getHost())
                        || !"/livre-d-or".equals(page.getPath())) {
                    return false;
                }
                schoolResourceChooser = false;
                // A callback still pending is answered with null first, so every callback the
                // WebView hands over gets exactly one answer.
                if (photoCallback != null) photoCallback.onReceiveValue(null);
                photoCallback = callback;
                Intent chooser = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                chooser.addCategory(Intent.CATEGORY_OPENABLE);
                chooser.setType(schoolResourceChooser ? "*/*" : "image/*");
                chooser.putExtra(Intent.EXTRA_MIME_TYPES, schoolResourceChooser ? schoolFileTypes()
                        : new String[]{"image/jpeg", "image/png", "image/webp"});
                chooser.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                try {
                    startActivityForResult(chooser, GUESTBOOK_PHOTOS);
                } catch (ActivityNotFoundException exception) {
                    // Cleared and cancelled at once, because no result will ever arrive for it.
                    photoCallback = null;
                    callback.onReceiveValue(null);
                    error(new Exception("Aucun sélecteur de photos disponible sur ce téléphone."));
                }
                return true;
            }
        });
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ignores other requests and results that arrive with no pending callback.
        if (request != GUESTBOOK_PHOTOS || photoCallback == null) return;
        ValueCallback<Uri[]> callback = photoCallback;
        // Cleared before any return below, so the callback is answered exactly once on every path.
        photoCallback = null;
        if (result != RESULT_OK || data == null) { callback.onReceiveValue(null); return; }
        ArrayList<Uri> values = new ArrayList<>();
        // Multiple selections arrive as clip data; a single pick comes only through getData.
        if (data.getClipData() != null) {
            for (int index = 0; index < data.getClipData().getItemCount(); index++) values.add(data.getClipData().getItemAt(index).getUri());
        } else if (data.getData() != null) {
            values.add(data.getData());
        }
        // More than three items rejects the whole selection; e.g. four photos answer null and show
        // an error.
        if (values.size() > 3) { callback.onReceiveValue(null); error(new Exception("Choisis au maximum 3 photos.")); return; }
        try {
            for (Uri value : values) {
                String type = getContentResolver().getType(value);
                // Each URI must use the content scheme and, while schoolResourceChooser is false,
                // resolve to JPEG, PNG or WebP; a null type also fails.
                if (!"content".equals(value.getScheme()) || (schoolResourceChooser ? !Arrays.asList(schoolFileTypes()).contains(type)
                        : !"image/jpeg".equals(type) && !"image/png".equals(type) && !"image/webp".equals(type))) {
                    throw new Exception("Choisis des photos JPEG, PNG ou WebP.");
                }
            }
        } catch (Exception exception) { callback.onReceiveValue(null); error(exception); return; }
        // An empty pick is answered with null, the same as a cancel.
        callback.onReceiveValue(values.isEmpty() ? null : values.toArray(new Uri[0]));
    }

    private void onDownloadRequested(String url, String userAgent, String disposition, String mime, long contentLength) {
        // SchoolCourseRules.documentUrl decides whether the URL may be downloaded for this origin;
        // a refused URL only shows an error.
        if (!SchoolCourseRules.documentUrl(ORIGIN, url)) { error(new Exception("Ce document ne peut pas être téléchargé depuis cet espace.")); return; }
        openDocument(url);
    }

    private void loadAfterSession(String path, Boolean unused) { view.loadUrl(ORIGIN + path); }

    @Override
    protected void back() { if (view != null && view.canGoBack()) view.goBack(); else finish(); }

    @Override
    protected void onDestroy() {
        // A pending picker callback is answered with null before the WebView is destroyed.
        if (photoCallback != null) { photoCallback.onReceiveValue(null); photoCallback = null; }
        if (view != null) view.destroy();
        super.onDestroy();
    }

    private static String[] schoolFileTypes() {
        // Returns a new array on each call, covering PDF, JPEG, PNG and the Open XML
        // word-processing, spreadsheet and presentation types.
        return new String[]{
                "application/pdf", "image/jpeg", "image/png",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "application/vnd.openxmlformats-officedocument.presentationml.presentation"
        };
    }

    private void openDocument(String url) {
        // Passes the URL to SchoolDocumentActivity as its url extra.
        startActivity(new Intent(this, SchoolDocumentActivity.class).putExtra("url", url));
    }
}
