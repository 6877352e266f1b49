/*
 * Validates a payment description passed in as a JSON string extra, shows the amount due, and
 * embeds the provider's hosted card form in a WebView keyed by the checkout id. The confirm button
 * calls the association server on a background step, choosing the route from the payment kind, and
 * stores the reply in result. A completion step then reads result and either finishes with
 * RESULT_OK on a "paid" status or asks the user to retry. If validation in onCreate fails, the
 * activity closes before any view is built.
 */
package org.belrivo.offline;

import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

public final class PaymentActivity extends AppActivity {
    private WebView view;
    private JSONObject payment;
    /**
     * Written by the background step of the confirm button and read by its completion step, so it
     * depends on async running them in that order.
     */
    private JSONObject result;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        screen("Paiement sécurisé");
        try {
            payment = new JSONObject(getIntent().getStringExtra("payment"));
            String id = payment.getString("checkoutId");
            String kind = payment.getString("kind");
            // The checkout id must be 10 to 100 letters, digits, underscores or hyphens, and kind
            // must be one of five values. A missing key makes getString throw, which lands in the
            // same catch and closes the activity.
            if (!id.matches("[A-Za-z0-9_-]{10,100}") || !Arrays.asList("membership","magazine","ticket","podcast-video","magazine-download").contains(kind)) throw new IOException();
            if (kind.equals("podcast-video") && !payment.optString("videoId").matches("[a-z0-9-]{1,80}")) throw new IOException();
            // issueId must be exactly 36 characters drawn from lowercase hex digits and hyphens.
            if (kind.equals("magazine-download") && !payment.optString("issueId").matches("[a-f0-9-]{36}")) throw new IOException();
        } catch (Exception error) { finish(); return; }

        body.addView(paragraph("Le paiement est traité par SumUp. Après le paiement, utilise le bouton Vérifier : l’activation dépend de la confirmation du serveur de l’association."));
        // firstPaymentCents takes priority over amountCents. Cents are divided by 100 and
        // formatted in the French locale, so 1250 shows as "12,50 €".
        if (payment.has("firstPaymentCents")) body.addView(paragraph("Première échéance : " + String.format(Locale.FRANCE, "%.2f €", payment.optLong("firstPaymentCents") / 100.0)));
        else if (payment.has("amountCents")) body.addView(paragraph("Montant : " + String.format(Locale.FRANCE, "%.2f €", payment.optLong("amountCents") / 100.0)));

        view = new WebView(this);
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setDomStorageEnabled(true);
        view.getSettings().setAllowFileAccess(false);
        view.getSettings().setAllowContentAccess(false);
        view.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // The embedded card form is allowed to set cookies from other origins inside this WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, true);
        view.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView web, WebResourceRequest request) {
                // Returning true cancels the navigation, so only https links load inside the view
                // and any other scheme is dropped.
                return !"https".equals(request.getUrl().getScheme());
            }
        });
        body.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(700)));

        String html = "<!doctype html><html lang='fr'><meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<style>body{margin:12px;font-family:sans-serif;background:white;color:#14283c}</style>"
                + "<div id='sumup-card'></div><p id='message'>Chargement du paiement…</p>"
                + "<script src='https://gateway.sumup.com/gateway/ecom/card/v2/sdk.js'></script>"
                + "<script>try{SumUpCard.mount({id:'sumup-card',checkoutId:" + JSONObject.quote(payment.optString("checkoutId"))
                + ",onResponse:function(type){document.getElementById('message').textContent=type==='success'?'Reviens au bouton Vérifier pour confirmer ton paiement.':'Suis les indications du formulaire sécurisé.';}});document.getElementById('message').textContent='';}"
                + "catch(e){document.getElementById('message').textContent='Chargement impossible. Vérifie Internet et réessaie.';}</script></html>";
        // Using the gateway origin as the base URL makes the inline page run as if served from
        // that https origin.
        view.loadDataWithBaseURL("https://gateway.sumup.com/", html, "text/html", "UTF-8", null);

        body.addView(button("Vérifier le paiement et activer mon accès", () -> async("Vérification auprès du serveur…", () -> {
            String kind = payment.optString("kind");
            JSONObject request = new JSONObject();
            String route;
            // PUT is the default; the ticket and membership branches switch to POST.
            String method = "PUT";
            if (kind.equals("podcast-video")) {
                route = "/api/podcast-videos/" + payment.getString("videoId") + "/purchase";
            } else if (kind.equals("magazine-download")) {
                route = "/api/magazines/" + payment.getString("issueId") + "/purchase";
            } else if (kind.equals("ticket")) {
                route = "/api/tickets/confirm";
                method = "POST";
                request.put("ticketCode", payment.getString("ticketCode"));
            } else if (kind.equals("magazine")) {
                route = "/api/magazines/subscription";
                request.put("subscriptionId", payment.getString("subscriptionId"));
            } else {
                route = "/api/membership/confirm";
                method = "POST";
                request.put("membershipId", payment.getString("membershipId"));
            }
            result = api(route, method, request);
            // For subscription, ticket and membership payments, a paid status writes an empty JSON
            // object to pending-payment.json in the session's library directory.
            if (!kind.equals("podcast-video") && !kind.equals("magazine-download") && result.optString("status").equals("paid")) Library.write(new File(new Library(this, session).dir(), "pending-payment.json"), "{}".getBytes("UTF-8"));
        }, () -> {
            if (result.optString("status").equals("paid")) { Toast.makeText(this, "Paiement confirmé. Actualise ton espace pour retrouver tes droits.", Toast.LENGTH_LONG).show(); setResult(RESULT_OK); finish(); }
            else message.setText("Paiement encore en vérification. Réessaie sans repayer.");
        })));
        body.addView(button("Revenir à mon espace", this::finish));
    }

    @Override
    protected void back() { finish(); }

    @Override
    protected void onDestroy() { if (view != null) view.destroy(); super.onDestroy(); }
}
