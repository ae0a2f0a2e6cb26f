package com.nordedex.geneious.common.talkback.shared;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An error report: its fields, and the same as text, for sending or saving to a file.
 */
public final class TalkbackReport {

    /** The report's fields in the order they were given. */
    public final Map<Field, String> fields;
    /** The report as text: each field's identifier on a line, followed by its value. */
    public final String text;

    public TalkbackReport(Map<Field, String> fields) {
        this.fields = Collections.unmodifiableMap(new LinkedHashMap<>(fields));
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<Field, String> field : this.fields.entrySet()) {
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append(field.getKey().identifier()).append(":\n").append(field.getValue()).append('\n');
        }
        this.text = builder.toString();
    }
}
