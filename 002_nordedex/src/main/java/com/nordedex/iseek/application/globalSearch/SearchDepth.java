package com.nordedex.iseek.application.globalSearch;

/**
 * Options for how deep Global Search searches different types of Documents.
 * For example, for some documents {@link #DEEP deep} searches would include document metadata and for others they may
 * include file contents
 */
enum SearchDepth {
    SHALLOW("Name", "SHALLOW"), DEEP("Any", "DEEP");

    private final String friendlyName;
    private final String usageTrackingValue;

    SearchDepth(String friendlyName, String usageTrackingValue) {
        this.friendlyName = friendlyName;
        this.usageTrackingValue = usageTrackingValue;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getUsageTrackingValue() {
        return usageTrackingValue;
    }

    public static SearchDepth getDefaultValue(){
        return SHALLOW;
    }
}
