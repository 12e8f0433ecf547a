/*
 * Two sorted maps keyed by integer start position: one maps to page indexes, the other to Language
 * values.
 */
package app.bookreader;

import java.util.TreeMap;

import epub.nav.Language;

public final class PageMap {

    public final TreeMap<Integer, Integer> pageIndexes = new TreeMap<>();

    public final TreeMap<Integer, Language> pageViews = new TreeMap<>();

    public int findPosition(int pageIndex) {
        // Linear scan in ascending key order, so the smallest start position mapped to the page
        // wins; 1 is returned when none maps to it.
        for (int startPosition : pageIndexes.keySet()) {
            Integer index = pageIndexes.get(startPosition);
            if (index != null && index == pageIndex) {
                return startPosition;
            }
        }
        return 1;
    }
}
