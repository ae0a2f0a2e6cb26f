package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;

/**
 * A number of bytes (e.g. a document's size) that shows as a size in B, KB, MB... wherever it is displayed.
 */
public class LongDisplayedAsBytes extends ExtendableLong {

    public LongDisplayedAsBytes(long bytes) {
        super(bytes);
    }

    @Override
    public String toString() {
        return StringUtilities.bytesToString(longValue());
    }
}
