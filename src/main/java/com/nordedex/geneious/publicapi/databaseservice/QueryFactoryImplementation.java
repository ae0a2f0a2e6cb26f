package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.core.documents.SearchQuery;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.FieldValueXml;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import org.jdom.Element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * @see Query.Factory
 */
public class QueryFactoryImplementation implements Query.Factory.Implementation {
    private static final String OPTIONS_ELEMENT_NAME = "extendedOptions";
    private static final String OPTION_ELEMENT_NAME = "option";
    private static final String CODE_ATTRIBUTE = "code";

    /**
     * Associates this implementation with the public API.
     */
    public static void setImplementation() {
        Query.Factory.setImplementation(new QueryFactoryImplementation());
    }

    @Override
    public Query createBrowseQuery() {
        return new BrowseQuery();
    }

    @Override
    public BasicSearchQuery createExtendedQuery(String searchText, Map<String, Object> extendedOptions) {
        return new TextQuery(searchText, extendedOptions);
    }

    @Override
    public AdvancedSearchQueryTerm createFieldQuery(DocumentField field, Condition condition, Object[] values, Map<String, Object> extendedOptions) {
        if (values.length < condition.numberOfArgs()) {
            throw new IllegalArgumentException("Condition " + condition.name + " needs " + condition.numberOfArgs() + " values but was given " + values.length);
        }
        return new FieldQuery(field, condition, values, extendedOptions);
    }

    /**
     * @param children  the queries combined
     * @param operator  AND for documents matching all of them, OR for documents matching any
     * @param extendedOptions values of the service's extended search options, by option code
     * @return the combined query
     */
    public static CompoundSearchQuery createCompoundQuery(List<? extends Query> children, CompoundSearchQuery.Operator operator, Map<String, Object> extendedOptions) {
        return new CompoundQuery(children, operator, extendedOptions);
    }

    /**
     * @param alphabet        the kind of residues of the sequence
     * @param sequence        the residues of the sequence that documents are compared with
     * @param extendedOptions values of the service's extended search options, by option code
     * @return the query for sequences similar to the sequence
     */
    public static SearchQuery.SimilarityQuery createSimilarityQuery(SequenceDocument.Alphabet alphabet, String sequence, Map<String, Object> extendedOptions) {
        return new SimilarityQuery(alphabet, sequence, extendedOptions);
    }

    /**
     * @return the document's name and the values of its displayable fields
     */
    private static List<Object> getSearchableValues(AnnotatedPluginDocument document) {
        List<Object> values = new ArrayList<Object>();
        values.add(document.getName());
        for (DocumentField field : document.getExtendedDisplayableFields()) {
            Object value = document.getFieldValue(field);
            if (value != null) {
                values.add(value);
            }
        }
        return values;
    }

    /**
     * The part every query has: the values of the service's extended search options.
     */
    private abstract static class AbstractQuery implements Query {
        private final Map<String, Object> extendedOptions = new LinkedHashMap<String, Object>();

        AbstractQuery(Map<String, Object> extendedOptions) {
            if (extendedOptions != null) {
                this.extendedOptions.putAll(extendedOptions);
            }
        }

        @Override
        public Object getExtendedOptionValue(String optionCode) {
            return extendedOptions.get(optionCode);
        }

        @Override
        public boolean isBrowse() {
            return false;
        }

        @Override
        public Element toXML() {
            Element root = new Element(ROOT_ELEMENT_NAME);
            Element optionsElement = new Element(OPTIONS_ELEMENT_NAME);
            for (Map.Entry<String, Object> option : extendedOptions.entrySet()) {
                if (option.getValue() == null) {
                    continue;
                }
                Element optionElement = FieldValueXml.valueToXML(OPTION_ELEMENT_NAME, storableValue(option.getValue()));
                optionElement.setAttribute(CODE_ATTRIBUTE, option.getKey());
                optionsElement.addContent(optionElement);
            }
            root.addContent(optionsElement);
            return root;
        }

        @Override
        public void fromXML(Element element) throws XMLSerializationException {
            extendedOptions.clear();
            Element optionsElement = element.getChild(OPTIONS_ELEMENT_NAME);
            if (optionsElement != null) {
                for (Object child : optionsElement.getChildren(OPTION_ELEMENT_NAME)) {
                    Element optionElement = (Element) child;
                    extendedOptions.put(optionElement.getAttributeValue(CODE_ATTRIBUTE), FieldValueXml.valueFromXML(optionElement));
                }
            }
        }
    }

    /**
     * @return value if it can be written to XML as it is, else its text
     */
    private static Object storableValue(Object value) {
        if (value instanceof String || value instanceof Boolean || value instanceof Integer || value instanceof Long
                || value instanceof Float || value instanceof Double || value instanceof Date) {
            return value;
        }
        return value.toString();
    }

    /**
     * Retrieves every document of a service: a basic search for no text.
     */
    private static class BrowseQuery extends AbstractQuery implements BasicSearchQuery {
        BrowseQuery() {
            super(null);
        }

        @Override
        public String getSearchText() {
            return "";
        }

        @Override
        public boolean isBrowse() {
            return true;
        }

        @Override
        public boolean matches(AnnotatedPluginDocument document) {
            return true;
        }

        @Override
        public String toString() {
            return "browse";
        }
    }

    /**
     * Documents containing every word of a text in their name or field values, ignoring case.
     */
    private static class TextQuery extends AbstractQuery implements BasicSearchQuery {
        private static final String TEXT_ELEMENT_NAME = "searchText";
        private String searchText;

        TextQuery() {
            super(null);
            searchText = "";
        }

        TextQuery(String searchText, Map<String, Object> extendedOptions) {
            super(extendedOptions);
            this.searchText = searchText != null ? searchText : "";
        }

        @Override
        public String getSearchText() {
            return searchText;
        }

        @Override
        public boolean matches(AnnotatedPluginDocument document) {
            String text = searchText.trim().toLowerCase();
            if (text.isEmpty()) {
                return true;
            }
            List<String> values = new ArrayList<String>();
            for (Object value : getSearchableValues(document)) {
                values.add(value.toString().toLowerCase());
            }
            for (String word : text.split("\\s+")) {
                boolean found = false;
                for (String value : values) {
                    if (value.contains(word)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public Element toXML() {
            Element root = super.toXML();
            root.addContent(new Element(TEXT_ELEMENT_NAME).setText(searchText));
            return root;
        }

        @Override
        public void fromXML(Element element) throws XMLSerializationException {
            super.fromXML(element);
            String text = element.getChildText(TEXT_ELEMENT_NAME);
            searchText = text != null ? text : "";
        }

        @Override
        public String toString() {
            return "\"" + searchText + "\"";
        }
    }

    /**
     * Documents whose value for a field (or any field) satisfies a condition.
     */
    private static class FieldQuery extends AbstractQuery implements SearchQuery.FieldQuery {
        private static final String FIELD_ELEMENT_NAME = "field";
        private static final String CONDITION_ELEMENT_NAME = "condition";
        private static final String VALUE_ELEMENT_NAME = "value";

        private DocumentField field;
        private Condition condition;
        private Object[] values;

        FieldQuery() {
            super(null);
        }

        FieldQuery(DocumentField field, Condition condition, Object[] values, Map<String, Object> extendedOptions) {
            super(extendedOptions);
            this.field = field;
            this.condition = condition;
            this.values = values.clone();
        }

        @Override
        public DocumentField getField() {
            return field;
        }

        @Override
        public Condition getCondition() {
            return condition;
        }

        @Override
        public Object[] getValues() {
            return values.clone();
        }

        @Override
        public boolean matches(AnnotatedPluginDocument document) {
            if (field.equals(DocumentField.ALL)) {
                for (Object value : getSearchableValues(document)) {
                    if (condition.matches(value, values)) {
                        return true;
                    }
                }
                return false;
            }
            Object value = field.equals(DocumentField.NAME_FIELD) ? document.getName() : document.getFieldValue(field);
            return condition.matches(value, values);
        }

        @Override
        public Element toXML() {
            Element root = super.toXML();
            Element fieldElement = new Element(FIELD_ELEMENT_NAME);
            FieldValueXml.fieldToXML(fieldElement, field);
            root.addContent(fieldElement);
            root.addContent(new Element(CONDITION_ELEMENT_NAME).setText(condition.name()));
            for (Object value : values) {
                root.addContent(FieldValueXml.valueToXML(VALUE_ELEMENT_NAME, storableValue(value)));
            }
            return root;
        }

        @Override
        public void fromXML(Element element) throws XMLSerializationException {
            super.fromXML(element);
            Element fieldElement = element.getChild(FIELD_ELEMENT_NAME);
            if (fieldElement == null) {
                throw new XMLSerializationException("Search term has no field");
            }
            field = FieldValueXml.fieldFromXML(fieldElement);
            String conditionName = element.getChildText(CONDITION_ELEMENT_NAME);
            try {
                condition = Condition.valueOf(conditionName);
            } catch (IllegalArgumentException | NullPointerException e) {
                throw new XMLSerializationException("Unknown search condition " + conditionName, e);
            }
            List<Object> readValues = new ArrayList<Object>();
            for (Object child : element.getChildren(VALUE_ELEMENT_NAME)) {
                readValues.add(FieldValueXml.valueFromXML((Element) child));
            }
            values = readValues.toArray();
        }

        @Override
        public String toString() {
            return field.getName() + " " + condition.name + " " + Collections.unmodifiableList(java.util.Arrays.asList(values));
        }
    }
    /**
     * Documents matching all (AND) or any (OR) of some queries.
     */
    private static class CompoundQuery extends AbstractQuery implements CompoundSearchQuery {
        private static final String CHILD_ELEMENT_NAME = "child";
        private static final String OPERATOR_ELEMENT_NAME = "operator";

        private final List<Query> children = new ArrayList<Query>();
        private Operator operator;

        CompoundQuery() {
            super(null);
        }

        CompoundQuery(List<? extends Query> children, Operator operator, Map<String, Object> extendedOptions) {
            super(extendedOptions);
            this.children.addAll(children);
            this.operator = operator;
        }

        @Override
        public List<? extends Query> getChildren() {
            return Collections.unmodifiableList(children);
        }

        @Override
        public Operator getOperator() {
            return operator;
        }

        @Override
        public boolean matches(AnnotatedPluginDocument document) {
            for (Query child : children) {
                if (child.matches(document) == (operator == Operator.OR)) {
                    return operator == Operator.OR;
                }
            }
            return operator == Operator.AND;
        }

        @Override
        public Element toXML() {
            Element root = super.toXML();
            root.addContent(new Element(OPERATOR_ELEMENT_NAME).setText(operator.name()));
            for (Query child : children) {
                root.addContent(XMLSerializer.classToXML(CHILD_ELEMENT_NAME, child));
            }
            return root;
        }

        @Override
        public void fromXML(Element element) throws XMLSerializationException {
            super.fromXML(element);
            String operatorName = element.getChildText(OPERATOR_ELEMENT_NAME);
            try {
                operator = Operator.valueOf(operatorName);
            } catch (IllegalArgumentException | NullPointerException e) {
                throw new XMLSerializationException("Unknown search operator " + operatorName, e);
            }
            children.clear();
            for (Object child : element.getChildren(CHILD_ELEMENT_NAME)) {
                children.add(XMLSerializer.classFromXML((Element) child, Query.class));
            }
        }

        @Override
        public String toString() {
            return operator + " " + children;
        }
    }

    /**
     * Sequences of the same alphabet as a sequence, to be ranked by their similarity to it.
     */
    private static class SimilarityQuery extends AbstractQuery implements SearchQuery.SimilarityQuery {
        private static final String ALPHABET_ELEMENT_NAME = "alphabet";
        private static final String SEQUENCE_ELEMENT_NAME = "sequence";

        private SequenceDocument.Alphabet alphabet;
        private String sequence;

        SimilarityQuery() {
            super(null);
        }

        SimilarityQuery(SequenceDocument.Alphabet alphabet, String sequence, Map<String, Object> extendedOptions) {
            super(extendedOptions);
            this.alphabet = alphabet;
            this.sequence = sequence;
        }

        @Override
        public SequenceDocument.Alphabet getAlphabet() {
            return alphabet;
        }

        @Override
        public Object[] getValues() {
            return new Object[]{sequence};
        }

        @Override
        public boolean matches(AnnotatedPluginDocument document) {
            Class<?> sequenceClass = alphabet == SequenceDocument.Alphabet.PROTEIN ? AminoAcidSequenceDocument.class : NucleotideSequenceDocument.class;
            return sequenceClass.isAssignableFrom(document.getDocumentClass());
        }

        @Override
        public Element toXML() {
            Element root = super.toXML();
            root.addContent(new Element(ALPHABET_ELEMENT_NAME).setText(alphabet.name()));
            root.addContent(new Element(SEQUENCE_ELEMENT_NAME).setText(sequence));
            return root;
        }

        @Override
        public void fromXML(Element element) throws XMLSerializationException {
            super.fromXML(element);
            String alphabetName = element.getChildText(ALPHABET_ELEMENT_NAME);
            try {
                alphabet = SequenceDocument.Alphabet.valueOf(alphabetName);
            } catch (IllegalArgumentException | NullPointerException e) {
                throw new XMLSerializationException("Unknown alphabet " + alphabetName, e);
            }
            sequence = element.getChildText(SEQUENCE_ELEMENT_NAME);
        }

        @Override
        public String toString() {
            return "similar to " + StringUtilities.trimToLength(sequence, 20, true);
        }
    }
}
