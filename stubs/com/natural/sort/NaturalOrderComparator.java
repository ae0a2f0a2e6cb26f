// Stand-in for com.natural.sort.NaturalOrderComparator, a small natural-order string comparator library
// (not served by Maven Central or Debian under this package). Written from this program's callers only.
package com.natural.sort;

import java.text.Collator;
import java.util.Comparator;

/**
 * Compares strings the way people read them: runs of digits compare as numbers, so "a2" comes before "a10".
 * The text between the numbers compares with a collator, or without one, ignoring case. Where that finds two
 * strings equal ("a01" and "a1", or "A" and "a"), plain string order decides, so the order is total.
 * A missing (null) string, such as an empty table cell, comes first.
 */
public final class NaturalOrderComparator implements Comparator<String> {
    private static final NaturalOrderComparator IGNORING_CASE = new NaturalOrderComparator(null);

    private final Collator collator;

    private NaturalOrderComparator(Collator collator) {
        this.collator = collator;
    }

    /**
     * Compares in natural order, ignoring case in the text between numbers.
     */
    public static int compareNatural(String s1, String s2) {
        return IGNORING_CASE.compare(s1, s2);
    }

    /**
     * @param collator compares the text between numbers; null to compare it ignoring case
     * @return a comparator in natural order
     */
    public static Comparator<String> withCollator(Collator collator) {
        return collator == null ? IGNORING_CASE : new NaturalOrderComparator(collator);
    }

    @Override
    public int compare(String s1, String s2) {
        if (s1 == null || s2 == null) {
            return s1 == null ? (s2 == null ? 0 : -1) : 1;
        }
        int i = 0;
        int j = 0;
        while (i < s1.length() && j < s2.length()) {
            boolean number1 = isDigit(s1.charAt(i));
            boolean number2 = isDigit(s2.charAt(j));
            if (number1 != number2) {
                return number1 ? -1 : 1;
            }
            int end1 = endOfRun(s1, i, number1);
            int end2 = endOfRun(s2, j, number2);
            String run1 = s1.substring(i, end1);
            String run2 = s2.substring(j, end2);
            int result = number1 ? compareNumbers(run1, run2) : compareText(run1, run2);
            if (result != 0) {
                return result;
            }
            i = end1;
            j = end2;
        }
        if (i < s1.length()) {
            return 1;
        }
        if (j < s2.length()) {
            return -1;
        }
        return s1.compareTo(s2);
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static int endOfRun(String s, int start, boolean digits) {
        int end = start;
        while (end < s.length() && isDigit(s.charAt(end)) == digits) {
            end++;
        }
        return end;
    }

    private static int compareNumbers(String digits1, String digits2) {
        String n1 = stripLeadingZeros(digits1);
        String n2 = stripLeadingZeros(digits2);
        if (n1.length() != n2.length()) {
            return n1.length() < n2.length() ? -1 : 1;
        }
        return n1.compareTo(n2);
    }

    private static String stripLeadingZeros(String digits) {
        int start = 0;
        while (start < digits.length() - 1 && digits.charAt(start) == '0') {
            start++;
        }
        return digits.substring(start);
    }

    private int compareText(String text1, String text2) {
        return collator == null ? text1.compareToIgnoreCase(text2) : collator.compare(text1, text2);
    }
}
