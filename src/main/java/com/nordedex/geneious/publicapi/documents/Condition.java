package com.nordedex.geneious.publicapi.documents;

/**
 * How a search term compares a document field's value with the values the user entered.
 */
public enum Condition {
    /** the field's text contains the entered text, ignoring case */
    CONTAINS("contains", 1);

    /** the condition as shown to the user */
    public final String name;
    private final int numberOfArgs;

    Condition(String name, int numberOfArgs) {
        this.name = name;
        this.numberOfArgs = numberOfArgs;
    }

    /**
     * @return how many values the user enters for this condition
     */
    public int numberOfArgs() {
        return numberOfArgs;
    }

    /**
     * @param fieldValue a document's value for the field searched; may be null
     * @param values     the values entered for the condition
     * @return true if fieldValue satisfies this condition
     */
    public boolean matches(Object fieldValue, Object[] values) {
        if (fieldValue == null || values == null || values.length < numberOfArgs) {
            return false;
        }
        switch (this) {
            case CONTAINS:
                return values[0] != null && fieldValue.toString().toLowerCase().contains(values[0].toString().toLowerCase());
            default:
                throw new IllegalStateException("Unknown condition " + this);
        }
    }
}
