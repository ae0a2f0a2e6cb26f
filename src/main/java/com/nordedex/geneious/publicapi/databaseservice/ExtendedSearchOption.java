package com.nordedex.geneious.publicapi.databaseservice;

/**
 * A search setting a database offers besides the search terms (e.g. whether to search sub folders). Its value is
 * passed in a query under its code ({@link Query#getExtendedOptionValue(String)}).
 */
public class ExtendedSearchOption {
    private final String code;
    private final String label;

    /**
     * @param code  the key the option's value is passed under
     * @param label the label shown beside the option
     */
    public ExtendedSearchOption(String code, String label) {
        this.code = code;
        this.label = label;
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }
}
