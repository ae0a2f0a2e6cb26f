package com.nordedex.geneious.common.talkback.geneious;

import com.nordedex.geneious.common.talkback.shared.Field;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the user is working on, kept up to date by the program so that an error report tells what was selected
 * when the error happened.
 */
public enum TalkbackInfo {
    INSTANCE;

    private volatile String selectedDocumentsXml;

    /**
     * @param selectedDocumentsXml the documents selected now, as XML text; null or empty when none are
     */
    public void setSelectedDocumentsXml(String selectedDocumentsXml) {
        this.selectedDocumentsXml = selectedDocumentsXml;
    }

    /**
     * @return the fields this information adds to a report: the selected documents, if any were set
     */
    Map<Field, String> getFieldValues() {
        Map<Field, String> values = new LinkedHashMap<>();
        String documents = selectedDocumentsXml;
        if (documents != null && !documents.isEmpty()) {
            values.put(Field.SELECTED_DOCUMENTS, documents);
        }
        return values;
    }
}
