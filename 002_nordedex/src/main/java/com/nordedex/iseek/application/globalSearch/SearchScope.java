package com.nordedex.iseek.application.globalSearch;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

/**
 * Options for where to search.
 * For example, if the user has selected a particular {@link com.nordedex.geneious.publicapi.databaseservice.DatabaseService
 * database} within the Document Navigator, then global search may search only that item.
 */
enum SearchScope {
    EVERYWHERE("Everywhere", "EVERYWHERE") {
        @Override
        public boolean isApplicable(GeneiousService selectedService) {
            return true;
        }
    },
    THIS_FOLDER("This folder", "THIS_FOLDER") {
        @Override
        public boolean isApplicable(GeneiousService selectedService) {
            return selectedService instanceof WritableDatabaseService;
        }
    };

    private final String friendlyName;
    private final String usageTrackingValue;

    SearchScope(String friendlyName, String usageTrackingValue) {
        this.friendlyName = friendlyName;
        this.usageTrackingValue = usageTrackingValue;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getUsageTrackingValue() {
        return usageTrackingValue;
    }

    public abstract boolean isApplicable(GeneiousService selectedService);

    public static SearchScope getDefaultValue(){
        return EVERYWHERE;
    }
}
