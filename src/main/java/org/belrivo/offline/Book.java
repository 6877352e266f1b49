/*
 * One magazine issue as Library.refresh writes it into the catalog cache; json gives back the same
 * keys, so a Book survives being passed as an Intent extra.
 */
package org.belrivo.offline;

import org.json.JSONException;
import org.json.JSONObject;

final class Book {
    final String id, title, author, issueNumber, credit, license, note;
    final boolean downloadIncluded, purchased;

    Book(JSONObject value) {
        id = value.optString("id");
        title = value.optString("title");
        author = value.optString("author");
        issueNumber = value.optString("issueNumber");
        credit = value.optString("credit");
        license = value.optString("license");
        note = value.optString("note");
        downloadIncluded = value.optBoolean("downloadIncluded");
        purchased = value.optBoolean("purchased");
    }

    JSONObject json() throws JSONException {
        return new JSONObject().put("id", id).put("title", title).put("author", author)
                .put("issueNumber", issueNumber).put("credit", credit).put("license", license).put("note", note)
                .put("downloadIncluded", downloadIncluded).put("purchased", purchased);
    }
}
