/*
 * Decides which links of the school site may be downloaded as course documents.
 */
package org.belrivo.offline;

import android.net.Uri;

final class SchoolCourseRules {
    // Only an https URL on the origin's own host, with no user info, is a course document.
    static boolean documentUrl(String origin, String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        return "https".equals(uri.getScheme()) && uri.getUserInfo() == null
                && Uri.parse(origin).getHost().equals(uri.getHost());
    }
}
