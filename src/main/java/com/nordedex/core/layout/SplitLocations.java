package com.nordedex.core.layout;

/**
 * Names the places a viewers panel can take in a split layout, so settings can be kept per place.
 */
public final class SplitLocations {

    private SplitLocations() {
    }

    /**
     * @param splitDepth how deeply the panel's split is nested (1 for a split of the whole area)
     * @param splitIndex which panel of its split it is (1 for the first)
     * @return a key that differs for every depth and index, for storing settings of the panel at that place
     */
    public static String toKey(int splitDepth, int splitIndex) {
        return "split" + splitDepth + "." + splitIndex;
    }
}
