package com.nordedex.options;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.swing.JTextField;

import org.jdom.Element;

/**
 * An option whose value is a list of tags. A tag is a label, optionally standing for a document (its URN). As
 * text the value is the tags' labels separated by commas.
 */
public class TagOption extends Options.Option<List<TagOption.TagValue>, JTextField> {
    private static final String SEPARATOR = ",";

    public TagOption(String name, String label) {
        // The default value is an empty list.
        super(name, label, Collections.emptyList());
    }

    protected TagOption(Element element) throws XMLSerializationException {
        super(element);
    }

    /**
     * Sets the tags (for example made from documents by a converter).
     */
    public void setTagValues(List<? extends TagValue> tagValues) {
        // The copy means later changes to the caller's list don't alter the option's value.
        setValue(new ArrayList<>(tagValues));
    }

    @Override
    public List<TagValue> getValueFromString(String valueAsString) {
        List<TagValue> tags = new ArrayList<>();
        if (valueAsString == null) {
            return tags;
        }
        // Labels are trimmed and blank ones are dropped, so "a, ,b" gives the tags a and b. Tags
        // read from text never have a URN.
        for (String label : valueAsString.split(SEPARATOR)) {
            if (!label.trim().isEmpty()) {
                tags.add(new TagValue(label.trim(), null));
            }
        }
        return tags;
    }

    @Override
    protected String valueToString(List<TagValue> value) {
        if (value == null) {
            return "";
        }
        // Labels are joined with ", ". A label that contains a comma is read back as two tags.
        return value.stream().map(TagValue::getLabel).collect(Collectors.joining(SEPARATOR + " "));
    }

    @Override
    public String getPossibleValues() {
        return "Labels separated by commas";
    }

    @Override
    protected JTextField createComponent() {
        JTextField field = new JTextField(20);
        // tags are taken from the text once editing is done, so that partly typed labels don't become tags
        field.addActionListener(e -> setValueFromText(field.getText()));
        field.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                setValueFromText(field.getText());
            }
        });
        return field;
    }

    private void setValueFromText(String text) {
        // Unchanged text keeps the current tags. This matters because parsing the text would drop
        // their URNs.
        if (!text.equals(valueToString(getValue()))) {
            setValueFromComponent(getValueFromString(text));
        }
    }

    @Override
    protected void setValueOnComponent(JTextField component, List<TagValue> value) {
        component.setText(valueToString(value));
    }

    /**
     * One tag: a label, and the URN of the document it stands for if it stands for one.
     */
    public static final class TagValue {
        private final String label;
        @Nullable
        private final URN urn;

        public TagValue(String label, @Nullable URN urn) {
            this.label = label;
            this.urn = urn;
        }

        public String getLabel() {
            return label;
        }

        @Nullable
        public URN getUrn() {
            return urn;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof TagValue)) {
                return false;
            }
            TagValue other = (TagValue) o;
            // The URN is part of equality, so one label standing for two different documents gives
            // two different tags.
            return label.equals(other.label) && Objects.equals(urn, other.urn);
        }

        @Override
        public int hashCode() {
            return Objects.hash(label, urn);
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
