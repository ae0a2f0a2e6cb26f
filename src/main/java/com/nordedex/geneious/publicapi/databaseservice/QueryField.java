package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;

/**
 * A field a database can be searched on, with the conditions it supports for that field.
 */
public final class QueryField {
    public final DocumentField field;
    public final Condition[] conditions;

    public QueryField(DocumentField field, Condition[] conditions) {
        this.field = field;
        this.conditions = conditions;
    }
}
