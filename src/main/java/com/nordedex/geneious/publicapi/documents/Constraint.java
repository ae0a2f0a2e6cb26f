package com.nordedex.geneious.publicapi.documents;

import java.util.Collection;

/**
 * A rule that the values of a note field must obey, described in words for the user.
 */
public class Constraint {
    private final String description;

    /**
     * @param description the rule in words, e.g. "Must be at least 0"
     */
    public Constraint(String description) {
        this.description = description;
    }

    /**
     * @param constraints some constraints
     * @return the constraints' descriptions, one a line
     */
    public static String constraintsToString(Collection<? extends Constraint> constraints) {
        StringBuilder text = new StringBuilder();
        for (Constraint constraint : constraints) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(constraint);
        }
        return text.toString();
    }

    @Override
    public String toString() {
        return description;
    }
}
