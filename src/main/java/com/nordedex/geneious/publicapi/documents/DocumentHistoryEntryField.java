package com.nordedex.geneious.publicapi.documents;

/**
 * One labelled value in a {@link DocumentHistoryEntry}.
 */
public interface DocumentHistoryEntryField {
    /**
     * @return the code identifying what this field records
     */
    String getFieldCode();

    /**
     * @return the label shown before the value
     */
    String getFieldName();

    String getFieldValue();
}
