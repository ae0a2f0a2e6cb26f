package com.nordedex.utilities.parsing.parsers;

import com.nordedex.utilities.parsing.ParsingFailedException;
import com.nordedex.utilities.parsing.implementations.ParseStream;

/**
 * Reads one token (or a structure of tokens) from a stream.
 *
 * @param <T> what the token is parsed into
 */
public interface TokenParser<T> {

    /**
     * Reads the token from the stream's position, leaving the position after it.
     *
     * @throws ParsingFailedException if the input there is not such a token
     */
    T parse(ParseStream stream) throws ParsingFailedException;
}
