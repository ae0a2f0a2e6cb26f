package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryFactoryImplementation;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/**
 * A query that compares documents with some values: a field query, or a similarity query. The queries are the
 * ones {@link Query.Factory} creates; {@link Factory} adds creating them from a {@link Field}, combining them and
 * similarity queries.
 */
public interface SearchQuery extends Query {
    /** stands for any field of a document */
    Field ANY_FIELD = new Field(DocumentField.ALL);

    /**
     * @return the values documents are compared with
     */
    Object[] getValues();

    /**
     * Documents whose value for a field (or any field) satisfies a condition.
     */
    interface FieldQuery extends SearchQuery, AdvancedSearchQueryTerm {
    }

    /**
     * Sequences of an alphabet, to be ranked by their similarity to a sequence, the only value.
     */
    interface SimilarityQuery extends SearchQuery {
        SequenceDocument.Alphabet getAlphabet();
    }

    /**
     * Creates queries: those of {@link Query.Factory} and more.
     */
    final class Factory extends Query.Factory {
        private Factory() {
        }

        /**
         * @param field the field to compare, or {@link SearchQuery#ANY_FIELD}
         * @return the query, with no extended options
         */
        public static FieldQuery createFieldQuery(Field field, Condition condition, Object[] values) {
            return createFieldQuery(field, condition, values, Collections.<String, Object>emptyMap());
        }

        /**
         * @param field           the field to compare, or {@link SearchQuery#ANY_FIELD}
         * @param extendedOptions values of the service's extended search options, by option code
         */
        public static FieldQuery createFieldQuery(Field field, Condition condition, Object[] values, Map<String, Object> extendedOptions) {
            return (FieldQuery) createFieldQuery(field.asDocumentField(), condition, values, extendedOptions);
        }

        /**
         * @return a query for documents matching all of the queries
         */
        public static CompoundSearchQuery createAndQuery(SearchQuery[] queries, Map<String, Object> extendedOptions) {
            return QueryFactoryImplementation.createCompoundQuery(Arrays.asList(queries), CompoundSearchQuery.Operator.AND, extendedOptions);
        }

        /**
         * @return a query for documents matching any of the queries
         */
        public static CompoundSearchQuery createOrQuery(SearchQuery[] queries, Map<String, Object> extendedOptions) {
            return QueryFactoryImplementation.createCompoundQuery(Arrays.asList(queries), CompoundSearchQuery.Operator.OR, extendedOptions);
        }

        /**
         * @param sequence the residues documents are compared with
         */
        public static SimilarityQuery createSimilarityQuery(SequenceDocument.Alphabet alphabet, String sequence, Map<String, Object> extendedOptions) {
            return QueryFactoryImplementation.createSimilarityQuery(alphabet, sequence, extendedOptions);
        }

        /**
         * @return the values of the first of the combined queries that compares with values; none if there is none
         */
        public static Object[] getValues(CompoundSearchQuery query) {
            for (Query child : query.getChildren()) {
                if (child instanceof SearchQuery) {
                    return ((SearchQuery) child).getValues();
                } else if (child instanceof CompoundSearchQuery) {
                    Object[] values = getValues((CompoundSearchQuery) child);
                    if (values.length > 0) {
                        return values;
                    }
                }
            }
            return new Object[0];
        }
    }
}
