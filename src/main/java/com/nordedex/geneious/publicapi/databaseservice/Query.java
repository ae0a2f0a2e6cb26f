package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;

import java.util.Map;

/**
 * What to retrieve from a {@link DatabaseService}: everything (a browse), documents containing some text
 * ({@link BasicSearchQuery}), documents whose field satisfies a condition ({@link AdvancedSearchQueryTerm}), or a
 * combination of those ({@link CompoundSearchQuery}). Queries are created by {@link Factory}.
 */
public interface Query extends XMLSerializable {

    /**
     * @param optionCode the code of one of the service's extended search options
     * @return the value chosen for the option, or null if none was
     */
    Object getExtendedOptionValue(String optionCode);

    /**
     * @return true if this query retrieves all the documents of the service rather than searching
     */
    boolean isBrowse();

    /**
     * @param document a document
     * @return true if the document satisfies this query, judged by its field values
     */
    boolean matches(AnnotatedPluginDocument document);

    /**
     * Creates queries, through the implementation installed at start-up ({@link QueryFactoryImplementation}).
     */
    class Factory {
        private static volatile Implementation implementation;

        /**
         * For factories adding more kinds of queries ({@link com.nordedex.core.documents.SearchQuery.Factory}).
         */
        protected Factory() {
        }

        /**
         * Creates the queries.
         */
        public interface Implementation {
            Query createBrowseQuery();

            BasicSearchQuery createExtendedQuery(String searchText, Map<String, Object> extendedOptions);

            AdvancedSearchQueryTerm createFieldQuery(DocumentField field, Condition condition, Object[] values, Map<String, Object> extendedOptions);
        }

        public static void setImplementation(Implementation newImplementation) {
            implementation = newImplementation;
        }

        private static Implementation getImplementation() {
            Implementation result = implementation;
            if (result == null) {
                throw new IllegalStateException("Query.Factory has no implementation: QueryFactoryImplementation.setImplementation() has not been called");
            }
            return result;
        }

        /**
         * @return a query retrieving all the documents of a service
         */
        public static Query createBrowseQuery() {
            return getImplementation().createBrowseQuery();
        }

        /**
         * @param searchText      the text to find in any field; empty to match every document
         * @param extendedOptions values of the service's extended search options, by option code
         * @return the query
         */
        public static BasicSearchQuery createExtendedQuery(String searchText, Map<String, Object> extendedOptions) {
            return getImplementation().createExtendedQuery(searchText, extendedOptions);
        }

        /**
         * @param field     the field to compare, or {@link DocumentField#ALL} for any field
         * @param condition how to compare it
         * @param values    the values to compare with, {@link Condition#numberOfArgs()} of them
         * @return the query, with no extended options
         */
        public static AdvancedSearchQueryTerm createFieldQuery(DocumentField field, Condition condition, Object... values) {
            return createFieldQuery(field, condition, values, java.util.Collections.<String, Object>emptyMap());
        }

        /**
         * @param field           the field to compare, or {@link DocumentField#ALL} for any field
         * @param condition       how to compare it
         * @param values          the values to compare with, {@link Condition#numberOfArgs()} of them
         * @param extendedOptions values of the service's extended search options, by option code
         * @return the query
         */
        public static AdvancedSearchQueryTerm createFieldQuery(DocumentField field, Condition condition, Object[] values, Map<String, Object> extendedOptions) {
            return getImplementation().createFieldQuery(field, condition, values, extendedOptions);
        }
    }
}
