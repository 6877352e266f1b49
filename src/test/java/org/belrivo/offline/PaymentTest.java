/*
 * Robolectric test of PaymentActivity, which receives its checkout as a JSON string in the
 * "payment" extra. A checkout id like "court", or an unknown kind, closes the screen at once. A
 * membership stays open while AssociationServer reports it unpaid and writes nothing. Once
 * AssociationServer.markPaid has run, the next check finishes with RESULT_OK and leaves
 * pending-payment.json in the account's library directory.
 */
package org.belrivo.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

import org.belrivo.stubs.AssociationServer;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * Serializes the payment object into the "payment" extra, the activity's only input in these
     * tests.
     */
    static PaymentActivity pay(JSONObject payment) {
        return Host.launch(PaymentActivity.class, new Intent(Host.context(), PaymentActivity.class).putExtra("payment", payment.toString()));
    }

    @Test public void aMembershipIsCheckedUntilTheServerConfirmsIt() throws Exception {
        Host.start(true);
        Session session = Host.signIn(Host.INCLUDED);
        assertTrue(pay(new JSONObject().put("checkoutId", "court").put("kind", "membership")).isFinishing());
        assertTrue(pay(new JSONObject().put("checkoutId", "chk_1234567890").put("kind", "cadeau")).isFinishing());

        PaymentActivity payment = pay(new JSONObject().put("checkoutId", "chk_1234567890").put("kind", "membership")
            .put("membershipId", "adhesion-2026").put("amountCents", 1250));
        // amountCents 1250 is displayed as "12,50 €": cents divided by 100, with a comma as the
        // decimal separator.
        assertTrue(Host.shows(payment, "Montant : 12,50 €"));
        Host.click(payment, "Vérifier le paiement et activer mon accès");
        Host.await(payment, "Paiement encore en vérification. Réessaie sans repayer.");
        assertFalse(payment.isFinishing());
        // The marker sits in the signed-in account's library directory and must not exist while
        // the payment is unconfirmed.
        File marker = new File(new Library(Host.context(), session).dir(), "pending-payment.json");
        assertFalse(marker.exists());

        // The key is "membership:" followed by the membershipId sent in the extra. Marking it paid
        // changes the server's answer, so the same button now finishes the activity.
        AssociationServer.markPaid(Host.INCLUDED, "membership:adhesion-2026");
        Host.click(payment, "Vérifier le paiement et activer mon accès");
        Host.until(payment::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        assertTrue(marker.isFile());
    }
}
