package org.belrivo.offline;

import java.util.HashSet;
import java.util.Set;

final class ContentAlertRules {
    // Entries of current that are not in previous; none at all when the flag is off.
    static Set<String> added(Set<String> previous, Set<String> current, boolean acknowledged) {
        // Works on a copy, so neither caller's set is changed, even when the result is emptied.
        Set<String> fresh = new HashSet<>(current);
        if (!acknowledged) { fresh.clear(); return fresh; }
        fresh.removeAll(previous);
        return fresh;
    }
}
