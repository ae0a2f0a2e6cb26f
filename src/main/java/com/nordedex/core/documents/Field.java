package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.Constraint;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * A field shown as a column of the document table or searched on: a {@link DocumentField}, or one field of a
 * {@link NoteType}. Two fields are equal if they have the same code.
 */
public class Field implements DocumentNoteField {
    private final DocumentField documentField;

    public Field(DocumentField documentField) {
        this.documentField = documentField;
    }

    /**
     * A field that is shown unless the user hides it and that the user doesn't edit.
     *
     * @param type the class of the values
     */
    public Field(String name, String description, String code, Class type) {
        this(new DocumentField(name, description, code, type, true, false));
    }

    /**
     * @return the codes of the fields, in order
     */
    public static List<String> getFieldCodes(List<Field> fields) {
        List<String> codes = new ArrayList<String>(fields.size());
        for (Field field : fields) {
            codes.add(field.getCode());
        }
        return codes;
    }

    public DocumentField asDocumentField() {
        return documentField;
    }

    @Override
    public String getCode() {
        return documentField.getCode();
    }

    public String getName() {
        return documentField.getName();
    }

    public String getDescription() {
        return documentField.getDescription();
    }

    /**
     * @return the class of the values
     */
    public Class getType() {
        return documentField.getValueType();
    }

    public boolean isVisibleByDefault() {
        return documentField.isDefaultVisible();
    }

    /**
     * @return true if the user may edit the values without being warned
     */
    public boolean isValueEditable() {
        return documentField.isEditable();
    }

    public boolean isValueNeverEditable() {
        return documentField.isNeverEditable();
    }

    public Geneious.MajorVersion getVersionIntroduced() {
        return documentField.getVersionIntroduced();
    }

    /**
     * @return true if the values are limited to {@link #getValueSet()}
     */
    public boolean isEnumeratedType() {
        return documentField.isEnumeratedField();
    }

    /**
     * @return the values allowed, or null if any value of the field's type is
     */
    public String[] getValueSet() {
        return documentField.getEnumerationValues();
    }

    /**
     * @return the rules a value must obey: being of the field's type, and one of the allowed values if the field
     * is enumerated
     */
    public Collection<Constraint> getConstraints() {
        List<Constraint> constraints = new ArrayList<Constraint>();
        constraints.add(new Constraint("Must be a " + getType().getSimpleName()));
        if (isEnumeratedType()) {
            constraints.add(new Constraint("Must be one of: " + String.join(", ", getValueSet())));
        }
        return constraints;
    }

    /**
     * @param value a value, not null
     * @return true if value obeys {@link #getConstraints()}
     */
    public boolean conformsToConstraints(Object value) {
        if (!getType().isInstance(value)) {
            return false;
        }
        return !isEnumeratedType() || Arrays.asList(getValueSet()).contains(value.toString());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Field && getCode().equals(((Field) o).getCode());
    }

    @Override
    public int hashCode() {
        return getCode().hashCode();
    }

    @Override
    public String toString() {
        return getName() + " (" + getCode() + ")";
    }
}
