package com.nordedex.geneious.publicapi.databaseservice;

/**
 * The option choosing between a text search and a sequence similarity search.
 */
public class TextOrSimilaritySearchOption extends ExtendedSearchOption {
    private static final String LABEL = "Search for:";

    /**
     * @param code the key the option's value is passed under
     */
    public TextOrSimilaritySearchOption(String code) {
        super(code, LABEL);
    }
}
