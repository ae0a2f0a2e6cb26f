package com.nordedex.fileimportexport.genbank;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Writes annotations as features of the GenBank flat file format: the feature key (the annotation's type) and
 * location on the first line, then one line per qualifier, each line at most 79 characters wide.
 */
public final class GenBankAnnotationUtilities {
    private static final String FEATURE_INDENT = "     ";
    private static final String QUALIFIER_INDENT = "                     ";
    private static final int LINE_WIDTH = 79;
    private static final String LABEL_QUALIFIER = "label";

    private GenBankAnnotationUtilities() {
    }

    /**
     * @return the annotation as a GenBank feature, or null if it has no intervals (so no location)
     */
    @Nullable
    public static String convertAnnotation(SequenceAnnotation annotation) {
        List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
        if (intervals.isEmpty()) {
            return null;
        }
        String key = annotation.getType() == null || annotation.getType().trim().isEmpty()
                ? "misc_feature" : annotation.getType().trim().replace(' ', '_');
        StringBuilder feature = new StringBuilder();
        String keyColumn = FEATURE_INDENT + key;
        String firstLinePrefix = keyColumn.length() < QUALIFIER_INDENT.length()
                ? keyColumn + QUALIFIER_INDENT.substring(keyColumn.length()) : keyColumn + " ";
        appendWrapped(feature, firstLinePrefix, location(intervals), ',');

        Map<String, String> qualifiers = annotation.getQualifiers();
        String name = annotation.getName();
        if (name != null && !name.isEmpty() && !qualifiers.containsKey(LABEL_QUALIFIER)) {
            appendWrapped(feature, QUALIFIER_INDENT, qualifier(LABEL_QUALIFIER, name), ' ');
        }
        for (Map.Entry<String, String> entry : qualifiers.entrySet()) {
            appendWrapped(feature, QUALIFIER_INDENT, qualifier(entry.getKey(), entry.getValue()), ' ');
        }
        return feature.toString();
    }

    /**
     * @return the GenBank location of the intervals, e.g. "complement(join(1..20,30..>45))"
     */
    static String location(List<SequenceAnnotationInterval> intervals) {
        List<SequenceAnnotationInterval> sorted = new ArrayList<>(intervals);
        sorted.sort((a, b) -> Integer.compare(a.getMinimumIndex(), b.getMinimumIndex()));
        boolean allReversed = sorted.stream().allMatch(i -> i.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft);
        List<String> parts = new ArrayList<>();
        for (SequenceAnnotationInterval interval : sorted) {
            String range = range(interval);
            boolean reversed = interval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft;
            parts.add(reversed && !allReversed ? "complement(" + range + ")" : range);
        }
        String location = parts.size() == 1 ? parts.get(0) : "join(" + String.join(",", parts) + ")";
        return allReversed ? "complement(" + location + ")" : location;
    }

    private static String range(SequenceAnnotationInterval interval) {
        String from = (interval.isTruncatedLeft() ? "<" : "") + interval.getMinimumIndex();
        String to = (interval.isTruncatedRight() ? ">" : "") + interval.getMaximumIndex();
        if (interval.getMinimumIndex() == interval.getMaximumIndex() && !interval.isTruncatedLeft() && !interval.isTruncatedRight()) {
            return from;
        }
        return from + ".." + to;
    }

    private static String qualifier(String name, String value) {
        String qualifierName = name.trim().replace(' ', '_');
        if (value == null || value.isEmpty()) {
            return "/" + qualifierName;
        }
        return "/" + qualifierName + "=\"" + value.replace("\"", "\"\"").replaceAll("\\s+", " ") + "\"";
    }

    /**
     * Appends text on lines starting with the prefix (the first) or the qualifier indent (the rest), breaking lines
     * after the break character where possible.
     */
    private static void appendWrapped(StringBuilder out, String firstPrefix, String text, char breakAfter) {
        String prefix = firstPrefix;
        String rest = text;
        while (true) {
            int available = Math.max(1, LINE_WIDTH - prefix.length());
            if (rest.length() <= available) {
                out.append(prefix).append(rest).append('\n');
                return;
            }
            int cut = rest.lastIndexOf(breakAfter, available - 1) + 1;
            if (cut <= 0) {
                cut = available;
            }
            out.append(prefix).append(rest.substring(0, cut).stripTrailing()).append('\n');
            rest = breakAfter == ' ' ? rest.substring(cut).stripLeading() : rest.substring(cut);
            prefix = QUALIFIER_INDENT;
            if (rest.isEmpty()) {
                return;
            }
        }
    }
}
