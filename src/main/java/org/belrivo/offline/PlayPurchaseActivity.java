/*
 * Screen that sells or restores one offline download, identified by kind and id from the intent.
 * load asks the server to prepare the purchase. A paid answer closes the screen with RESULT_OK;
 * otherwise it shows a restore button and, when purchases are available, consent and buy controls
 * built from the Play product details. PlayBilling events come back through result, which reloads
 * after paid or restored so the server decides again.
 */
package org.belrivo.offline;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.Toast;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

import org.json.JSONObject;

public final class PlayPurchaseActivity extends AppActivity implements PlayBilling.Listener {
    private String kind;
    private String id;
    private String title;
    private String product = "";
    private String account = "";
    private PlayBilling billing;
    private ProductDetails details;
    private boolean checking = false;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        current = "play-purchase";
        kind = getIntent().getStringExtra("kind");
        id = getIntent().getStringExtra("id");
        title = getIntent().getStringExtra("title");
        // Closes at once unless signed in with an id and a kind of magazine or podcast.
        if (!session.signedIn() || id == null || (!"magazine".equals(kind) && !"podcast".equals(kind))) {
            finish(); return;
        }
        billing = PlayBilling.get(this);
        // Paired with remove in onDestroy.
        billing.observe(this);
        screen("Téléchargement hors ligne");
        body.addView(paragraph("Vérification de ton accès…"));
        load();
    }

    private void load() {
        // checking stops a second prepare request from starting while one is running; it is reset
        // on completion, in error, and by the restore button.
        if (checking || isFinishing() || isDestroyed()) return;
        checking = true;
        // One-element array lets the request lambda hand its response to the completion lambda.
        final JSONObject[] result = new JSONObject[1];
        async("Vérification du téléchargement…", () -> {
            result[0] = api("/api/google-play/prepare?kind=" + kind + "&id=" + java.net.URLEncoder.encode(id, "UTF-8"), "GET", null);
        }, () -> {
            checking = false;
            JSONObject response = result[0];
            // Kept in fields: result filters events by product, and account is passed to launch.
            product = response.optString("productId");
            account = response.optString("accountId");
            if (response.optString("status").equals("paid")) {
                complete();
                return;
            }
            screen("Téléchargement hors ligne");
            body.addView(text(title == null ? "Mon contenu" : title, 22));
            body.addView(paragraph("Un achat personnel pour ce contenu. Tu peux le télécharger à nouveau avec le même compte AURORA, sans repayer. Ton accès de lecture AURORA PRESSE reste nécessaire."));
            // Clears checking before reloading so the reload is not skipped.
            body.addView(button("Restaurer mes achats Google Play", () -> billing.restore(() -> { checking = false; load(); })));
            if (!response.optBoolean("available")) {
                body.addView(paragraph("Les nouveaux achats Google Play ne sont pas encore disponibles. Les accès inclus et les achats existants restent utilisables."));
                return;
            }
            // The buy controls appear only once Play returns details for the product id the server
            // gave.
            billing.details(product, detail -> {
                if (isFinishing() || isDestroyed()) return;
                details = detail;
                List<ProductDetails.OneTimePurchaseOfferDetails> offers = detail.getOneTimePurchaseOfferDetailsList();
                if (offers == null || offers.isEmpty()) return;
                ProductDetails.OneTimePurchaseOfferDetails offer = offers.get(0);
                // Only euro prices are checked: 990000 micros (0.99) hides the buy button, exactly
                // 1000000 passes, and any other currency is not checked.
                if ("EUR".equals(offer.getPriceCurrencyCode()) && offer.getPriceAmountMicros() != 1_000_000) {
                    body.addView(paragraph("Le tarif de ce téléchargement doit être vérifié. Aucun paiement n’est lancé."));
                    return;
                }
                CheckBox consent = new CheckBox(this);
                consent.setTextColor(fg());
                consent.setButtonTintList(ColorStateList.valueOf(accent()));
                consent.setMinHeight(dp(48)); consent.setPadding(dp(4), dp(8), dp(8), dp(8));
                consent.setText("J’accepte les conditions de vente et demande la fourniture immédiate du téléchargement numérique, avec renonciation au droit de rétractation dès sa fourniture.");
                body.addView(consent);
                body.addView(button("Lire les conditions de vente", () -> web("Conditions de vente", "/conditions-de-vente")));
                body.addView(button("Acheter · " + offer.getFormattedPrice(), () -> {
                    // launch runs only with the consent box ticked; details is read from the field
                    // set above.
                    if (!consent.isChecked()) { Toast.makeText(this, "Accepte les conditions pour continuer", Toast.LENGTH_SHORT).show(); return; }
                    billing.launch(this, details, account);
                }));
            });
        });
    }

    /**
     * Also resets checking, otherwise the retry button's load would return at once.
     */
    @Override protected void error(Exception exception) {
        checking = false; super.error(exception);
        if (body != null) body.addView(button("Réessayer la vérification", this::load));
    }
    private void complete() { setResult(RESULT_OK, new Intent().putExtra("kind", kind).putExtra("id", id)); finish(); }

    @Override public void result(String result, String status, String message) {
        // Events for another product are ignored; an empty product marks an event not tied to one
        // product and is always handled.
        if (isFinishing() || isDestroyed() || (!result.isEmpty() && !result.equals(product))) return;
        if (status.equals("other-account")) {
            new AlertDialog.Builder(this).setTitle("Compte de l’achat").setMessage(message)
                .setPositiveButton("Fermer", (dialog, choice) -> finish()).show();
        } else if (status.equals("paid") || status.equals("restored")) load();
        else { this.message.setText(message); if (status.equals("error")) Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }
    }
    /**
     * Looks for purchases completed elsewhere; the null callback keeps this under PlayBilling's
     * 30-second throttle.
     */
    @Override protected void onResume() { super.onResume(); if (billing != null) billing.restore(null); }
    @Override protected void onDestroy() { if (billing != null) billing.remove(this); super.onDestroy(); }
    @Override protected void back() { finish(); }
}
