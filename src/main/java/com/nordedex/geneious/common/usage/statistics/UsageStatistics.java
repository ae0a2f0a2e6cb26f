package com.nordedex.geneious.common.usage.statistics;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;

import org.jdom.Element;

/**
 * Records measurements (window and display sizes, database sizes...) in the usage log.
 */
public final class UsageStatistics {

    private UsageStatistics() {
    }

    /**
     * @param name  the name of the measurement followed by "=", e.g. "displayDimensionXml="
     * @param value the measurement
     */
    public static void record(String name, Element value) {
        UsageTrackingConstants.log(name + StringUtilities.formatElement(value));
    }
}
