package com.nordedex.iseek.plugin.wrapperplugins;

/**
 * One value a choice option of a wrapped program can take: the text put on the command line, the name the user sees
 * and an optional description.
 */
class PossibleValue {
    final String name;
    final String label;
    final String description;

    PossibleValue(String name, String label, String description) {
        this.name = name;
        this.label = label;
        this.description = description;
    }

    /**
     * @return the label, followed by the command line text when there is some, as shown in the list of values
     */
    @Override
    public String toString() {
        return name.isEmpty() ? label : label + " (" + name + ")";
    }
}
