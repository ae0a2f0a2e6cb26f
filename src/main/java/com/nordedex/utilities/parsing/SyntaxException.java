package com.nordedex.utilities.parsing;

/**
 * Parsing failed at a known position of the input.
 */
public class SyntaxException extends ParsingFailedException {

    private final int position;

    /**
     * @param position the index in the input (from 0) where the problem was found
     */
    public SyntaxException(String message, int position) {
        super(message + " at position " + position);
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
