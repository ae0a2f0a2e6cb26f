/*
 * Two license levels whose description and toString both come from
 * ProductName.getLicensedProductName(), so the two print the same text.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.common.ProductName;

enum Level {
    Standard(ProductName.getLicensedProductName()), Pro(ProductName.getLicensedProductName());

    private final String description;

    Level(String description) {
        this.description = description;
    }
    
    @Override
    public String toString() {
        return description;
    }
}
