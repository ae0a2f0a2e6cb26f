package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;

/**
 * A query for documents whose value for a field satisfies a condition.
 */
public interface AdvancedSearchQueryTerm extends Query {
    /**
     * @return the field compared, or {@link DocumentField#ALL} for any field
     */
    DocumentField getField();

    Condition getCondition();

    /**
     * @return the values the field is compared with
     */
    Object[] getValues();
}
