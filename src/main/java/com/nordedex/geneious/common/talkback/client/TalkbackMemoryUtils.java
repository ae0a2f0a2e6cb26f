package com.nordedex.geneious.common.talkback.client;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.lang.management.MemoryUsage;

/**
 * Describes memory use in reports.
 */
public final class TalkbackMemoryUtils {

    private static final long MEGABYTE = 1024 * 1024;

    private TalkbackMemoryUtils() {
    }

    /**
     * @return e.g. "Used 312 MB of 4,096 MB (512 MB allocated)"; the maximum is left out when there is none
     */
    public static String format(MemoryUsage usage) {
        String text = "Used " + megabytes(usage.getUsed());
        if (usage.getMax() >= 0) {
            text += " of " + megabytes(usage.getMax());
        }
        return text + " (" + megabytes(usage.getCommitted()) + " allocated)";
    }

    private static String megabytes(long bytes) {
        return StringUtilities.commaFormat(bytes / MEGABYTE) + " MB";
    }
}
