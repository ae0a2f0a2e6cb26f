package com.nordedex.iseek.license;

import com.nordedex.geneious.common.ProductName;

/**
 * The vendor information the program gives the FlexNet client when it opens a licence source: whose licences it
 * asks for.
 */
final class GeneiousInfo {
    private final String vendorName = ProductName.getName();

    @Override
    public String toString() {
        return vendorName;
    }
}
