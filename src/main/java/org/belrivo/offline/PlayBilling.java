/*
 * Wraps one shared Google Play BillingClient for one-time offline-download products and reports
 * every outcome to weakly held listeners on the main thread. Calls that need a connection go
 * through ready, which queues them until setup finishes. details and launch start a purchase,
 * while onPurchasesUpdated and restore pass each purchase to verify. verify filters and
 * deduplicates purchases and checks their account identifier against a hash of the signed-in uid.
 * It then asks the server to confirm on the single worker thread, and restore relies on that
 * thread's queue order.
 */
package org.belrivo.offline;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONObject;

final class PlayBilling implements PurchasesUpdatedListener {
    /**
     * product is empty for events not tied to one product, such as connection failures or
     * cancellations; status is either one of the strings passed to emit or the server's status.
     */
    interface Listener { void result(String product, String status, String message); }
    private static PlayBilling instance;
    private final Context context;
    private final BillingClient client;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Single thread, so verification requests run one at a time in submission order; restore
     * depends on that order.
     */
    private final java.util.concurrent.ExecutorService work = java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * Actions queued by ready until the current connection attempt reports its setup result.
     */
    private final List<Runnable> waiting = new ArrayList<>();
    /**
     * Purchase tokens being verified right now; guarded by its own lock because entries are added
     * by the caller of verify and removed on the worker thread.
     */
    private final Set<String> verifying = new HashSet<>();
    /**
     * Weak references, so a listener that never calls remove can still be collected; cleared
     * entries are pruned by remove and emit.
     */
    private final List<WeakReference<Listener>> observers = new ArrayList<>();
    /**
     * True while one startConnection is in flight, so later ready calls only queue.
     */
    private boolean connecting = false;
    /**
     * Wall-clock millis of the last restore that got past the sign-in check, used to throttle
     * restores without a callback.
     */
    private long lastRestore = 0;

    static synchronized PlayBilling get(Context context) {
        if (instance == null) instance = new PlayBilling(context.getApplicationContext());
        return instance;
    }

    private PlayBilling(Context context) {
        this.context = context;
        client = BillingClient.newBuilder(context).setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .enableAutoServiceReconnection().build();
    }

    void observe(Listener listener) { observers.add(new WeakReference<>(listener)); }
    void remove(Listener listener) {
        observers.removeIf(reference -> reference.get() == null || reference.get() == listener);
    }

    /**
     * Delivery always happens on the main thread, so listeners can touch views; the iterator lets
     * cleared references be dropped during the same pass.
     */
    private void emit(String product, String status, String message) {
        main.post(() -> {
            for (java.util.Iterator<WeakReference<Listener>> it = observers.iterator(); it.hasNext();) {
                Listener listener = it.next().get();
                if (listener == null) it.remove();
                else listener.result(product, status, message);
            }
        });
    }

    /**
     * Runs action at once when connected; otherwise queues it and starts at most one connection,
     * so three calls made during setup share one startConnection and all run when it succeeds.
     */
    private void ready(Runnable action) {
        if (client.isReady()) { action.run(); return; }
        waiting.add(action);
        if (connecting) return;
        connecting = true;
        client.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult billing) {
                connecting = false;
                // The queue is copied and cleared before running, so an action that calls ready
                // again is queued fresh instead of being run or dropped with this batch.
                final List<Runnable> pending = new ArrayList<>(waiting);
                waiting.clear();
                if (billing.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Runnable next : pending) next.run();
                } else {
                    // On a failed setup the queued actions are discarded, not retried.
                    emit("", "error", "Google Play est indisponible. Vérifie que le Play Store est à jour, puis réessaie sans repayer.");
                }
            }
            // Queued actions are kept here; the next ready call starts a new connection and runs
            // them along with its own.
            @Override public void onBillingServiceDisconnected() { connecting = false; }
        });
    }

    /**
     * Looks up one in-app product and hands its details to consumer on the main thread; consumer
     * is never called on failure, which is reported through emit instead.
     */
    void details(String product, Consumer<ProductDetails> consumer) {
        ready(() -> {
            QueryProductDetailsParams query = QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(
                QueryProductDetailsParams.Product.newBuilder().setProductId(product)
                    .setProductType(BillingClient.ProductType.INAPP).build())).build();
            client.queryProductDetailsAsync(query, (billing, list) -> main.post(() -> {
                if (billing.getResponseCode() == BillingClient.BillingResponseCode.OK && !list.getProductDetailsList().isEmpty()) {
                    ProductDetails details = list.getProductDetailsList().get(0);
                    // Guards against a response describing a different product than the one
                    // requested.
                    if (!product.equals(details.getProductId())) {
                        emit(product, "error", "Produit indisponible."); return;
                    }
                    consumer.accept(details);
                }
                else emit(product, "error", "Ce téléchargement n’est pas encore disponible à l’achat sur Google Play.");
            }));
        });
    }

    /**
     * Does not wait through ready: if the client is not connected it reports an error at once. An
     * OK result emits nothing here; the outcome arrives later through onPurchasesUpdated.
     */
    void launch(Activity activity, ProductDetails details, String account) {
        if (!client.isReady()) { emit(details.getProductId(), "error", "Connexion Google Play interrompue. Réessaie."); return; }
        List<ProductDetails.OneTimePurchaseOfferDetails> offers = details.getOneTimePurchaseOfferDetailsList();
        if (offers == null || offers.isEmpty()) { emit(details.getProductId(), "error", "Aucune offre disponible."); return; }
        // Only the first one-time offer is used.
        BillingFlowParams.ProductDetailsParams product = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(details).setOfferToken(offers.get(0).getOfferToken()).build();
        // The account string is attached to the purchase so verify can later compare it with the
        // hash of the signed-in uid.
        BillingFlowParams params = BillingFlowParams.newBuilder().setObfuscatedAccountId(account)
            .setProductDetailsParamsList(Collections.singletonList(product)).build();
        BillingResult result = client.launchBillingFlow(activity, params);
        // An already owned product is restored instead, and listeners get restored after the
        // verifications queued by that restore have run.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) restore(() -> emit(details.getProductId(), "restored", "Vérification de l’achat existant terminée."));
        else if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) emit(details.getProductId(), "error", "Le paiement n’a pas été ouvert. Réessaie sans repayer.");
    }

    /**
     * Product is unknown for cancellations and errors, so those are emitted with an empty product.
     */
    @Override public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) verify(purchase);
        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            emit("", "cancelled", "Achat annulé.");
        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Passing null makes this restore subject to the 30-second throttle.
            restore(null);
        } else {
            emit("", "error", "Paiement non confirmé. Utilise « Restaurer mes achats » avant de réessayer.");
        }
    }

    /**
     * Re-reads all owned in-app purchases and verifies each. A non-null done runs immediately when
     * nobody is signed in, otherwise on the main thread after the query, but never when the
     * connection or the query fails.
     */
    void restore(Runnable done) {
        if (!new Session(context).signedIn()) {
            if (done != null) done.run();
            return;
        }
        // Only calls without done are throttled: with lastRestore at 100000 ms, a call at 120000
        // returns (20000 < 30000) while one at 131000 proceeds.
        if (done == null && System.currentTimeMillis() - lastRestore < 30_000) return;
        // The timestamp is taken before connecting, so a failed attempt still counts toward the
        // throttle.
        lastRestore = System.currentTimeMillis();
        ready(() -> {
            QueryPurchasesParams query = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
            client.queryPurchasesAsync(query, (result, purchases) -> {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    emit("", "error", "Restauration Google Play indisponible. Réessaie sans repayer.");
                    return;
                }
                for (Purchase purchase : purchases) verify(purchase);
                // Going through the single worker means done is posted only after the verify tasks
                // queued by the loop above have finished, so their events reach the main thread
                // first.
                if (done != null) work.execute(() -> main.post(done));
            });
        });
    }

    /**
     * Returns the lowercase hex SHA-256 of a fixed prefix plus uid: 32 bytes become 64 characters,
     * and masking with 255 turns a byte of -1 into ff.
     */
    private static String account(String uid) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = digest.digest(("org.belrivo.app:" + uid).getBytes(StandardCharsets.UTF_8));
        StringBuilder value = new StringBuilder();
        for (byte next : bytes) value.append(String.format(Locale.ROOT, "%02x", next & 255));
        return value.toString();
    }

    /**
     * Only single-product purchases whose id has one of the two offline prefixes are handled, and
     * others are skipped silently. Pending purchases are reported but not sent, and only PURCHASED
     * ones go on to server verification.
     */
    private void verify(Purchase purchase) {
        if (purchase.getProducts().size() != 1) return;
        final String product = purchase.getProducts().get(0);
        if (!product.startsWith("magazine_offline_") && !product.startsWith("podcast_offline_")) return;
        final String token;
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            emit(product, "pending", "Paiement en attente de validation par Google Play. Aucun téléchargement débloqué pour le moment.");
            return;
        }
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) return;
        token = purchase.getPurchaseToken();
        // A token already in the set is being verified, so a restore overlapping a purchase
        // callback sends it only once.
        synchronized (verifying) {
            if (!verifying.add(token)) return;
        }
        work.execute(() -> {
            try {
                Session session = new Session(context);
                String uid = session.uid();
                // An empty uid means no signed-in account; the purchase stays unverified and no
                // event is sent.
                if (uid.isEmpty()) return;
                AccountIdentifiers identifiers = purchase.getAccountIdentifiers();
                // A missing identifier counts as a mismatch, so only purchases made with this
                // account's hash at launch are sent.
                if (identifiers == null || !account(uid).equals(identifiers.getObfuscatedAccountId())) {
                    emit(product, "other-account", "Cet achat est associé à un autre compte AURORA. Reconnecte-toi au compte utilisé lors du paiement.");
                    return;
                }
                session.ensure();
                // The uid is read again after ensure, so if the signed-in account changed
                // meanwhile the purchase is not sent for the new one.
                if (!uid.equals(session.uid())) return;
                JSONObject response = session.json("https://shop.example/api/google-play/verify", "POST",
                    new JSONObject().put("productId", product).put("purchaseToken", token).toString(), true);
                // The server's status is passed through unchanged as the event status; only paid
                // gets the confirmation text.
                emit(product, response.optString("status"), response.optString("status").equals("paid")
                    ? "Achat confirmé et associé à ton compte." : "Le paiement n’est pas encore confirmé.");
            } catch (Exception exception) {
                // Any failure, whether hashing, the session or the request, becomes an error the
                // user can retry through restore.
                emit(product, "error", "Ton achat doit encore être vérifié. Réessaie avec Internet via « Restaurer mes achats », sans repayer.");
            } finally {
                // Removed in every case so a later restore can try the same token again.
                synchronized (verifying) { verifying.remove(token); }
            }
        });
    }
}
