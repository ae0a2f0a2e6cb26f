// Stand-in for com.nordedex.activation.TrustedStorageOutputListener, part of the FlexNet trusted-storage activation
// library that the program ships with its FlexNet client (not served by Maven Central or Debian). No FlexNet activation
// service is here: this stand-in activates nothing and is never given any output (no trusted storage utility runs).
// Written from this program's callers only.
package com.nordedex.activation;

/**
 * Reads the listing of FlexNet trusted storage, one "name: value" entry at a time, and keeps the entries of the
 * fulfilments a subclass is interested in.
 */
public abstract class TrustedStorageOutputListener {
    private final boolean includeAll;

    /**
     * @param includeAll true to keep every fulfilment, false for only those {@link #inRelevantFulfillment} accepts
     */
    protected TrustedStorageOutputListener(boolean includeAll) {
        this.includeAll = includeAll;
    }

    /**
     * One line of the listing.
     */
    public static final class Entry {
        private final String name;
        private final String value;

        public Entry(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * @return true if the fulfilment that the entry belongs to is wanted
     */
    protected abstract boolean inRelevantFulfillment(Entry currentEntry);

    /**
     * @return true if the entry's fulfilment is kept
     */
    public boolean accept(Entry entry) {
        return includeAll || inRelevantFulfillment(entry);
    }
}
