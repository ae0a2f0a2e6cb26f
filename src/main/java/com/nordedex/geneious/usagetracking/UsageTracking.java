package com.nordedex.geneious.usagetracking;

import com.nordedex.geneious.common.usage.logging.UsageLogManager;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import org.jdom.Element;

import java.util.function.Supplier;

/**
 * Connects usage tracking to the program at start-up.
 */
public final class UsageTracking {

    private UsageTracking() {
    }

    /**
     * @param usageData gives the facts about this installation (system, Java, memory...) that start every usage log
     *                  file, asked for each time a file is started
     */
    public static void register(Supplier<Element> usageData) {
        UsageLogManager.setFileHeader(() -> "usageDataXml=" + StringUtilities.formatElement(usageData.get()));
    }
}
