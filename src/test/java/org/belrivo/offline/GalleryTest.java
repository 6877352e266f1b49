package org.belrivo.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    static String cookie() { return String.valueOf(CookieManager.getInstance().getCookie("https://portal.example")); }

    @Test public void theGalleryOpensItsSessionShowsTheCatalogAndRenewsEveryEightMinutes() throws Exception {
        Host.start(true);
        Host.signIn(Host.INCLUDED);
        GalleryActivity gallery = Host.launch(GalleryActivity.class, new Intent(Host.context(), GalleryActivity.class));
        WebView view = (WebView) gallery.root.getChildAt(2);
        Host.until(() -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(view).getLastLoadDataWithBaseURL();
        assertEquals("https://portal.example/mobile-gallery/", page.baseUrl);
        assertTrue(page.data.contains("fete-de-printemps.jpg"));
        assertTrue(page.data.contains("concert-ete.mp4"));
        String first = cookie();
        assertTrue(first, first.contains("ignis_events_gallery="));

        ShadowLooper.idleMainLooper(8, TimeUnit.MINUTES);
        Host.until(() -> !cookie().equals(first));
        assertNotEquals(first, cookie());
    }

    @Test public void anAccountWithoutGalleryRightsIsTold() throws Exception {
        Host.start(true);
        Host.signIn(Host.BUYER);
        Host.launch(GalleryActivity.class, new Intent(Host.context(), GalleryActivity.class));
        Host.until(() -> MainActivityTest.dialogMessage().equals("La galerie est réservée aux membres autorisés par l’association."));
    }
}
