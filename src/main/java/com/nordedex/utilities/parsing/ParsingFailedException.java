package com.nordedex.utilities.parsing;

/**
 * Text could not be parsed; the message says why, for the user.
 */
public class ParsingFailedException extends Exception {

    /**
     * The message is shown to the user, so it should say what was wrong in the text.
     */
    public ParsingFailedException(String message) {
        super(message);
    }
}
