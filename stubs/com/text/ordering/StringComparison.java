// Stand-in for com.text.ordering.StringComparison, a small string ordering library (not served by Maven Central
// or Debian under this package; the program also names it com.text.compare and com.util.strings, and those
// callers are pointed here). Written from this program's callers only.
package com.text.ordering;

import com.natural.sort.NaturalOrderComparator;

import java.text.Collator;

/**
 * Orders names for display: in natural order, so "a2" comes before "a10" (see {@link NaturalOrderComparator}).
 */
public final class StringComparison {

    private StringComparison() {
    }

    /**
     * Compares in natural order, ignoring case.
     */
    public static int compare(String s1, String s2) {
        return compare(s1, s2, false, null, false);
    }

    /**
     * @param reverse       true for descending order
     * @param collator      compares the text; null to compare it ignoring case
     * @param numbersAsText true to compare digits as text too, false to compare runs of digits as numbers
     */
    public static int compare(String s1, String s2, boolean reverse, Collator collator, boolean numbersAsText) {
        int result;
        if (numbersAsText) {
            result = collator == null ? s1.compareToIgnoreCase(s2) : collator.compare(s1, s2);
        } else {
            result = NaturalOrderComparator.withCollator(collator).compare(s1, s2);
        }
        return reverse ? -result : result;
    }
}
