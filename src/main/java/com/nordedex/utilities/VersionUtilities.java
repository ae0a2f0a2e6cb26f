package com.nordedex.utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compares version strings such as "2025.1.2", "1.10" or "3.0-beta": number by number, a missing number
 * counting as 0; a version with a qualifier after its numbers (beta, SNAPSHOT...) comes before the same version
 * without one.
 */
public final class VersionUtilities {

    private static final Pattern VERSION = Pattern.compile("^\\s*(\\d+(?:\\.\\d+)*)(?:[-_ .]?([A-Za-z][A-Za-z0-9.\\-_ ]*))?\\s*$");

    private VersionUtilities() {
    }

    /**
     * @return true if the text is a version: numbers separated by dots, optionally followed by a qualifier
     */
    public static boolean isValidVersion(String version) {
        return version != null && VERSION.matcher(version).matches();
    }

    /**
     * @return a negative number, zero or a positive number as version1 is older than, the same as or newer than
     * version2; null or empty counts as the oldest version
     */
    public static int compare(String version1, String version2) {
        return compare(version1, version2, Integer.MAX_VALUE);
    }

    /**
     * Compares only the first two numbers (e.g. 2025.1 of 2025.1.2).
     */
    public static int compareIgnoringMinorVersionNumbers(String version1, String version2) {
        return compare(version1, version2, 2);
    }

    private static int compare(String version1, String version2, int numbersToCompare) {
        List<Integer> numbers1 = numbers(version1);
        List<Integer> numbers2 = numbers(version2);
        int count = Math.min(numbersToCompare, Math.max(numbers1.size(), numbers2.size()));
        for (int i = 0; i < count; i++) {
            int difference = Integer.compare(i < numbers1.size() ? numbers1.get(i) : 0, i < numbers2.size() ? numbers2.get(i) : 0);
            if (difference != 0) {
                return difference;
            }
        }
        if (numbersToCompare != Integer.MAX_VALUE) {
            return 0;
        }
        String qualifier1 = qualifier(version1);
        String qualifier2 = qualifier(version2);
        if (qualifier1.isEmpty() || qualifier2.isEmpty()) {
            return Boolean.compare(qualifier1.isEmpty(), qualifier2.isEmpty());
        }
        return qualifier1.compareToIgnoreCase(qualifier2);
    }

    private static List<Integer> numbers(String version) {
        List<Integer> numbers = new ArrayList<>();
        if (version == null) {
            return numbers;
        }
        Matcher matcher = Pattern.compile("^\\s*(\\d+(?:\\.\\d+)*)").matcher(version);
        if (matcher.find()) {
            for (String part : matcher.group(1).split("\\.")) {
                try {
                    numbers.add(Integer.parseInt(part));
                } catch (NumberFormatException e) {
                    numbers.add(Integer.MAX_VALUE);
                }
            }
        }
        return numbers;
    }

    private static String qualifier(String version) {
        if (version == null) {
            return "";
        }
        Matcher matcher = VERSION.matcher(version);
        if (matcher.matches()) {
            return matcher.group(2) == null ? "" : matcher.group(2).trim();
        }
        return version.replaceFirst("^\\s*[\\d.]*", "").trim();
    }
}
