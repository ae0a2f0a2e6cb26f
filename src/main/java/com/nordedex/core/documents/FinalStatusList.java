package com.nordedex.core.documents;

/**
 * A list that has a message to show once it has been filled.
 */
public interface FinalStatusList {
    /**
     * @return the message, or null to show the usual one
     */
    String getFinalStatus();

    /**
     * @return true to add the message to the usual one, false to show it instead
     */
    boolean getAppendFinalStatus();
}
