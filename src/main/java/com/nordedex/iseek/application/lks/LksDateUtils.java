package com.nordedex.iseek.application.lks;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * Dates as the licence key server writes them: ISO 8601 with the offset, e.g. "2030-01-31T23:59:59+13:00".
 */
public final class LksDateUtils {
    private LksDateUtils() {
    }

    /**
     * @return the date in the server's form; null for none
     */
    public static String format(OffsetDateTime date) {
        return date == null ? null : DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(date);
    }

    /**
     * @return the date; null for none, or for text that is not a date
     */
    public static OffsetDateTime parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return OffsetDateTime.parse(text.trim(), DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
