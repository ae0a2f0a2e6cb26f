package com.nordedex.iseek.license;

import com.nordedex.geneious.common.DeveloperTools;

enum Level {
    Standard(DeveloperTools.description()), Pro(DeveloperTools.description());

    private final String description;

    Level(String description) {
        this.description = description;
    }
    
    @Override
    public String toString() {
        return description;
    }
}
