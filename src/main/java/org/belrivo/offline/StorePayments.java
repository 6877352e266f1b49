/*
 * Starts a purchase by opening PlayPurchaseActivity with the kind, lesson id and title, so its
 * result returns to the caller under the given request code; sync restores purchases through
 * PlayBilling and ignores runtime failures.
 */
package org.belrivo.offline;

import android.app.Activity;
import android.content.Intent;

final class StorePayments {
    static void start(Activity activity, String kind, String lessonId, String title, int request) {
        activity.startActivityForResult(new Intent(activity, PlayPurchaseActivity.class)
                .putExtra("kind", kind).putExtra("id", lessonId).putExtra("title", title), request);
    }
    static void sync(Activity activity) { try { PlayBilling.get(activity).restore(null); } catch (RuntimeException ignored) {} }
}
