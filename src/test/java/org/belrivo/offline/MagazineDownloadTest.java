package org.belrivo.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.belrivo.stubs.AssociationServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MagazineDownloadTest {
    static final String ISSUE_3 = "0d1e2f30-0000-4000-8000-000000000003";

    /** The download screen of a library card, as MainActivity opens it. */
    static MagazineDownloadActivity fromLibrary(String title, String label) {
        MainActivity library = Host.launch(MainActivity.class, MainActivityTest.launcher());
        Host.await(library, title);
        Host.click(library, label);
        return Host.launch(MagazineDownloadActivity.class, shadowOf(library).getNextStartedActivity());
    }

    /** The store screen that the caller asked for under the request code. */
    static Intent storeRequest(Activity caller, int code) {
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(code, request.requestCode);
        assertEquals(PlayPurchaseActivity.class.getName(), request.intent.getComponent().getClassName());
        return request.intent;
    }

    /** Hands the store screen's OK result back to its caller once it has closed. */
    static void returnResult(Activity caller, Intent request, PlayPurchaseActivity store) {
        Host.until(store::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(store).getResultCode());
        shadowOf(caller).receiveResult(request, Activity.RESULT_OK, shadowOf(store).getResultIntent());
    }

    static void paidThenRead(MagazineDownloadActivity download, Intent request, PlayPurchaseActivity store) {
        returnResult(download, request, store);
        Host.await(download, "Lire hors ligne");
        Host.click(download, "Lire hors ligne");
        assertEquals(ReaderActivity.class.getName(), shadowOf(download).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void anIncludedDownloadPassesTheStoreAndOpensOffline() throws Exception {
        Host.start(true);
        Host.signIn(Host.INCLUDED);
        MagazineDownloadActivity download = fromLibrary("Les voix du quartier", "Télécharger hors ligne · inclus");
        assertTrue(Host.shows(download, "Téléchargement et lecture hors ligne inclus avec ton compte."));
        Host.click(download, "Télécharger · inclus");
        Intent request = storeRequest(download, 48);
        paidThenRead(download, request, Host.launch(PlayPurchaseActivity.class, request));
        assertTrue(Host.shows(download, "Ce magazine est disponible hors ligne."));
    }

    @Test public void anUnpaidIssueNeedsConsentIsCancelledThenRestoresAPaidPurchase() throws Exception {
        Host.start(true);
        Session session = Host.signIn(Host.BUYER);
        MagazineDownloadActivity download = fromLibrary("Les voix du quartier", "Télécharger hors ligne · 1 €");
        Host.click(download, "Télécharger · 1 €");
        Intent request = storeRequest(download, 48);
        PlayPurchaseActivity store = Host.launch(PlayPurchaseActivity.class, request);
        Host.await(store, "Acheter · 1,00 €");
        assertTrue(Host.shows(store, "Restaurer mes achats Google Play"));
        Host.click(store, "Acheter · 1,00 €");
        assertEquals("Accepte les conditions pour continuer", ShadowToast.getTextOfLatestToast());
        ((CheckBox) Host.find(store, "J’accepte les conditions de vente")).setChecked(true);
        Host.click(store, "Acheter · 1,00 €");
        Host.await(store, "Achat annulé.");
        assertFalse(store.isFinishing());
        assertFalse(new Library(Host.context(), session).file(new Book(new org.json.JSONObject().put("id", ISSUE_3))).exists());

        Host.click(store, "Lire les conditions de vente");
        Intent terms = shadowOf(store).getNextStartedActivity();
        assertEquals(WebContentActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals("/conditions-de-vente", terms.getStringExtra("path"));

        AssociationServer.playPurchase("token-achat-3");
        BillingClient.OWNED.add(new Purchase("magazine_offline_" + ISSUE_3.replace('-', '_'), "token-achat-3",
            Purchase.PurchaseState.PURCHASED, AssociationServer.playAccount("member-marc")));
        Host.click(store, "Restaurer mes achats Google Play");
        paidThenRead(download, request, store);
    }

    @Test public void aPurchaseOfAnotherAccountIsNamedAsSuch() throws Exception {
        Host.start(true);
        Host.signIn(Host.BUYER);
        MagazineDownloadActivity download = fromLibrary("Les voix du quartier", "Télécharger hors ligne · 1 €");
        Host.click(download, "Télécharger · 1 €");
        PlayPurchaseActivity store = Host.launch(PlayPurchaseActivity.class, storeRequest(download, 48));
        Host.await(store, "Acheter · 1,00 €");
        AssociationServer.playPurchase("token-ines");
        BillingClient.OWNED.add(new Purchase("magazine_offline_" + ISSUE_3.replace('-', '_'), "token-ines",
            Purchase.PurchaseState.PURCHASED, AssociationServer.playAccount("member-ines")));
        Host.click(store, "Restaurer mes achats Google Play");
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Compte de l’achat", String.valueOf(shadowOf(dialog).getTitle()));
    }

    @Test public void theServerRefusesTheFileToAnAccountThatHasNotPaid() throws Exception {
        Host.start(true);
        Session session = Host.signIn(Host.BUYER);
        MagazineDownloadActivity download = fromLibrary("Les voix du quartier", "Télécharger hors ligne · 1 €");
        Host.click(download, "Télécharger · 1 €");
        shadowOf(download).receiveResult(storeRequest(download, 48), Activity.RESULT_OK, new Intent());
        Host.until(() -> MainActivityTest.dialogMessage().equals("Ce compte n’a pas accès à ce titre. Vérifie les droits sur le site."));
        assertFalse(new Library(Host.context(), session).file(new Book(new org.json.JSONObject().put("id", ISSUE_3))).exists());
    }
}
