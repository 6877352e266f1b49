/*
 * Robolectric tests of WebContentActivity, which loads a school-site path in a WebView with the
 * session cookie, and of SchoolDocumentActivity. A download started from the page goes to
 * SchoolDocumentActivity only for an https URL on the school host with no user info; every other
 * URL gets a refusal dialog. The guestbook file chooser launches an image picker and hands the
 * chosen URIs to the page's callback only for at most three JPEG, PNG or WebP images. A course PDF
 * is fetched, opened in the reader and saved through ACTION_CREATE_DOCUMENT, while an image
 * document is shown in an ImageView.
 */
package org.belrivo.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SiteTest {
    /**
     * The path extra is appended to the school host.
     */
    static WebContentActivity page(String path) {
        return Host.launch(WebContentActivity.class, new Intent(Host.context(), WebContentActivity.class)
            .putExtra("title", "Mon espace").putExtra("path", path));
    }

    @Test public void aSitePageLoadsWithTheSessionAndDocumentLinksStayOnTheSchoolHost() throws Exception {
        Host.start(true);
        Session session = Host.signIn(Host.INCLUDED);
        WebContentActivity activity = page("/mes-cours");
        WebView view = (WebView) activity.body.getChildAt(0);
        // The load is awaited because the page URL is set asynchronously; the cookie is checked
        // afterwards.
        Host.until(() -> "https://school.example/mes-cours".equals(shadowOf(view).getLastLoadedUrl()));
        assertTrue(CookieManager.getInstance().getCookie("https://school.example").contains(session.cookie));

        shadowOf(view).getDownloadListener().onDownloadStart("https://school.example/documents/fiche-cours.pdf", "", "", "application/pdf", 100);
        Intent document = shadowOf(activity).getNextStartedActivity();
        assertEquals(SchoolDocumentActivity.class.getName(), document.getComponent().getClassName());
        assertEquals("https://school.example/documents/fiche-cours.pdf", document.getStringExtra("url"));
        // Four refused URLs: another host, plain http, user info before the school host, and the
        // school host used as user info before another host.
        for (String refused : new String[] {"https://ailleurs.example/fiche.pdf", "http://school.example/fiche.pdf",
                "https://eleve@school.example/fiche.pdf", "https://school.example@ailleurs.example/fiche.pdf"}) {
            // Dialogs are reset on each round, so dialogMessage reads the refusal for this URL and
            // no other.
            ShadowAlertDialog.reset();
            shadowOf(view).getDownloadListener().onDownloadStart(refused, "", "", "application/pdf", 100);
            assertEquals(refused, "Ce document ne peut pas être téléchargé depuis cet espace.", MainActivityTest.dialogMessage());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        // "//ailleurs.example" names another host, and the activity finishes instead of loading
        // it.
        assertTrue(page("//ailleurs.example").isFinishing());
    }

    /**
     * A one-slot array lets the callback lambda record its value. choose sets it to {Uri.EMPTY}
     * first, so a null afterwards proves the callback was called with null.
     */
    static final Uri[][] answer = new Uri[1][];

    static Intent choose(WebContentActivity activity, String... names) {
        WebView view = (WebView) activity.root.getChildAt(1);
        answer[0] = new Uri[] {Uri.EMPTY};
        ValueCallback<Uri[]> callback = value -> answer[0] = value;
        assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, callback, null));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://photos/" + names[0]));
        for (int i = 1; i < names.length; i++) clip.addItem(new ClipData.Item(Uri.parse("content://photos/" + names[i])));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, picked);
        return picker.intent;
    }

    @Test public void theGuestbookPickerTakesAtMostThreeImages() throws Exception {
        Host.start(true);
        // A content provider on authority "photos" reports the MIME type by suffix: .png gives
        // image/png, .jpg gives image/jpeg and anything else gives application/pdf. The activity's
        // type check can therefore be exercised without real files.
        ShadowContentResolver.registerProviderInternal("photos", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] columns, String where, String[] values, String order) { return null; }
            @Override public String getType(Uri uri) { return uri.getPath().endsWith(".png") ? "image/png" : uri.getPath().endsWith(".jpg") ? "image/jpeg" : "application/pdf"; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String where, String[] values) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        });
        WebContentActivity activity = page("/livre-d-or");
        assertEquals("https://school.example/livre-d-or", shadowOf((WebView) activity.root.getChildAt(1)).getLastLoadedUrl());
        // Two images are accepted, in the order picked.
        Intent picker = choose(activity, "a.jpg", "b.png");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        assertArrayEquals(new Uri[] {Uri.parse("content://photos/a.jpg"), Uri.parse("content://photos/b.png")}, answer[0]);
        // Four images make the callback receive null and explain the limit of three.
        choose(activity, "a.jpg", "b.jpg", "c.jpg", "d.jpg");
        assertNull(answer[0]);
        assertEquals("Choisis au maximum 3 photos.", MainActivityTest.dialogMessage());
        // A PDF among the choices also gives null, with the message about accepted formats.
        choose(activity, "a.jpg", "cours.pdf");
        assertNull(answer[0]);
        assertEquals("Choisis des photos JPEG, PNG ou WebP.", MainActivityTest.dialogMessage());
    }

    /**
     * The URL extra is always on the school host here; only the path varies.
     */
    static SchoolDocumentActivity course(String path) {
        return Host.launch(SchoolDocumentActivity.class, new Intent(Host.context(), SchoolDocumentActivity.class)
            .putExtra("url", "https://school.example" + path));
    }

    @Test public void aCourseDocumentDownloadsWithTheSessionShowsAndSavesACopy() throws Exception {
        Host.start(true);
        Host.signIn(Host.INCLUDED);
        SchoolDocumentActivity pdf = course("/documents/fiche-cours.pdf");
        // The displayed name, "fiche de cours.pdf", is awaited before any button is clicked, since
        // the buttons act on the fetched document.
        Host.await(pdf, "fiche de cours.pdf");
        Host.click(pdf, "Lire le PDF");
        assertEquals(ReaderActivity.class.getName(), shadowOf(pdf).getNextStartedActivity().getComponent().getClassName());

        Host.click(pdf, "Enregistrer le document");
        // Saving starts ACTION_CREATE_DOCUMENT with the displayed name as the suggested title.
        ShadowActivity.IntentForResult save = shadowOf(pdf).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        assertEquals("fiche de cours.pdf", save.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri target = Uri.parse("content://documents/fiche");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // The registered stream captures what the activity writes to the chosen URI. ISO-8859-1
        // maps each byte to one character, so the check for the PDF header "%PDF-" is byte-exact.
        shadowOf(pdf.getContentResolver()).registerOutputStream(target, copy);
        shadowOf(pdf).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(target));
        Host.await(pdf, "Ouvrir le document enregistré");
        assertTrue(Host.shows(pdf, "Document enregistré."));
        assertTrue(new String(copy.toByteArray(), "ISO-8859-1").startsWith("%PDF-"));

        // An image document shows an ImageView as the body's second child instead of the PDF
        // buttons.
        SchoolDocumentActivity image = course("/documents/schema.png");
        Host.await(image, "schema.png");
        assertTrue(image.body.getChildAt(1) instanceof ImageView);
    }
}
