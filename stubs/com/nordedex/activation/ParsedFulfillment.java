// Stand-in for com.nordedex.activation.ParsedFulfillment, part of the FlexNet trusted-storage activation library that
// the program ships with its FlexNet client (not served by Maven Central or Debian). No FlexNet activation service is
// here: this stand-in activates nothing and can't read any fulfilment (every record is refused). Written from this
// program's callers only.
package com.nordedex.activation;

import java.text.ParseException;

/**
 * A fulfilment record of trusted storage.
 */
public final class ParsedFulfillment {
    /** The signature of the licensed feature the fulfilment holds. */
    public final String signature;

    /**
     * Reads a fulfilment record. Always refused: there is no trusted storage here.
     *
     * @throws ParseException always
     */
    public ParsedFulfillment(String record) throws ParseException {
        throw new ParseException("FlexNet trusted storage is not available to read fulfilment records", 0);
    }
}
