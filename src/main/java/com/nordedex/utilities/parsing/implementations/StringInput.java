package com.nordedex.utilities.parsing.implementations;

/**
 * A parse stream over a string.
 */
public class StringInput extends ParseStream {

    private final String text;

    public StringInput(String text) {
        this.text = text;
    }

    @Override
    protected int length() {
        return text.length();
    }

    @Override
    protected char charAt(int index) {
        return text.charAt(index);
    }
}
