/*
 * Lists the four kinds of global search result. Each kind supplies fallback icons for cells and
 * the string recorded in usage tracking, which equals the constant's name.
 */
package com.nordedex.iseek.application.globalSearch;

import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

/**
 * Represents the types of items the GlobalSearch can search for and match
 */
enum SearchResultItemType {
    WITHIN_DOCUMENT{
        @Override
        Icons getDefaultIcons() {
            return null;
        }

        @Override
        String getUsageTrackingValue() {
            return "WITHIN_DOCUMENT";
        }
    },

    DOCUMENT{
        @Override
        Icons getDefaultIcons() {
            return StandardIcons.document.getIcons();
        }

        @Override
        String getUsageTrackingValue() {
            return "DOCUMENT";
        }
    },

    FOLDER{
        @Override
        Icons getDefaultIcons() {
            return StandardIcons.folder.getIcons();
        }

        @Override
        String getUsageTrackingValue() {
            return "FOLDER";
        }
    },

    ACTION{
        @Override
        Icons getDefaultIcons() {
            return null;
        }

        @Override
        String getUsageTrackingValue() {
            return "ACTION";
        }
    };

    /**
     * Returns null for WITHIN_DOCUMENT and ACTION. SearchResultItemCell asks for these only when
     * the item lacks its own 24 px icon.
     */
    abstract Icons getDefaultIcons();

    /**
     * Written as the "resultItemType" attribute when a result cell's selection is logged.
     */
    abstract String getUsageTrackingValue();
}
