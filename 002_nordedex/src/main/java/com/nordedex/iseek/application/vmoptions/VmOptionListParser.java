/*
 * Splits a text of JVM options into a list of option strings. parseList alternates between an
 * OptionParser, which reads one hyphen-led option with an optional quoted tail, and the separator
 * parser passed to the constructor, such as the shared space or newline parser. Both rely on the
 * stream's mark, commit and reset calls. A position is marked before a tentative read and
 * committed once the read is kept. It is reset when the last character read belongs to the next
 * token.
 */
package com.nordedex.iseek.application.vmoptions;

import com.nordedex.utilities.parsing.ParsingFailedException;
import com.nordedex.utilities.parsing.SyntaxException;
import com.nordedex.utilities.parsing.parsers.TokenParser;
import com.nordedex.utilities.parsing.implementations.ParseStream;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class VmOptionListParser implements TokenParser<List<String>> {
    /**
     * The separator parser. It must consume exactly one separator or throw, since parseList uses
     * it both to demand one separator between options and, in skipWhitespace, to swallow runs of
     * them.
     */
    private TokenParser<String> elementParser;

    public VmOptionListParser(TokenParser<String> elementParser) {
        this.elementParser = elementParser;
    }

    /**
     * Leading separators are skipped first. Each pass then reads an option and, unless the stream
     * has ended, one required separator plus any extra ones. With spaceSeparatorParser, "  -Xmx2g
     * -Dp=\"a b\"" gives [-Xmx2g, -Dp="a b"], and empty or separator-only input gives an empty
     * list. Text after an option that is not a separator, as in -a"b"c, makes the separator parser
     * throw.
     */
    public List<String> parseList(ParseStream stream) throws ParsingFailedException {
        List<String> vmOptions = new ArrayList<>();

        skipWhitespace(stream);
        while(stream.peek() != null) {
            vmOptions.add(new OptionParser().parseVmOption(stream));

            // A trailing option with no separator after it ends the list here rather than failing
            // on the missing separator.
            if(stream.peek() == null) {
                break;
            }
            elementParser.parse(stream);

            skipWhitespace(stream);
        }

        return vmOptions;
    }

    /**
     * Each separator is read between a mark and a commit. The first failed read resets to the last
     * mark, so the character that was not a separator is left for the option parser, and the
     * exception is absorbed.
     */
    private void skipWhitespace(ParseStream stream) {
        try {
            while(stream.peek() != null) {
                stream.mark();

                elementParser.parse(stream);

                stream.commit();
            }
        } catch(ParsingFailedException e) {
            stream.reset();
        }
    }

    @Override
    public List<String> parse(ParseStream stream) throws ParsingFailedException {
        return parseList(stream);
    }

    /**
     * Accepts "\n" or "\r\n" and returns what it read. A lone "\r" followed by anything else is
     * rejected.
     */
    public static TokenParser<String> newlineSeparatorParser = new TokenParser<String>() {
        public String parseSeparator(ParseStream stream) throws ParsingFailedException {
            final StringBuilder token = new StringBuilder();

            int next = stream.read();
            if(next == '\r') {
                token.append((char) next);
                next = stream.read();
            }
            if(next == -1) {
                throw new SyntaxException("Premature end of stream before separator was read", stream.getPosition());
            } else if(next == '\n') {
                token.append((char) next);
                return token.toString();
            }

            throw new SyntaxException("No separator found", stream.getPosition());
        }

        @Override
        public String parse(ParseStream stream) throws ParsingFailedException {
            return parseSeparator(stream);
        }
    };

    /**
     * Accepts exactly one space character; tabs and other whitespace are rejected.
     */
    public static TokenParser<String> spaceSeparatorParser = new TokenParser<String>() {
        public String parseSeparator(ParseStream stream) throws ParsingFailedException {
            final StringBuilder token = new StringBuilder();

            int next = stream.read();
            if(next == -1) {
                throw new SyntaxException("Premature end of stream before separator was read", stream.getPosition());
            } else if(next == ' ') {
                token.append((char) next);
                return token.toString();
            }

            throw new SyntaxException("No separator found", stream.getPosition());
        }

        @Override
        public String parse(ParseStream stream) throws ParsingFailedException {
            return parseSeparator(stream);
        }
    };

    public static class OptionParser implements TokenParser<String> {
        /**
         * Characters allowed in the unquoted part of an option are letters, digits and _ . = : - /
         * + \. A space or any other character ends the unquoted part.
         */
        private static final Pattern optionPattern = Pattern.compile("[a-zA-Z0-9]|_|\\.|=|:|-|/|\\+|\\\\");

        /**
         * After the leading hyphen, characters are taken while they match optionPattern. Each is
         * committed and followed by a new mark, so the mark always sits just before the character
         * that stopped the loop.
         */
        public String parseVmOption(ParseStream stream) throws ParsingFailedException {
            StringBuilder option = new StringBuilder();
            int next = stream.read();

            if(next != '-') {
                throw new SyntaxException("VM option didn't start with a hyphen (-)", stream.getPosition() - 1);
            }

            option.append('-');
            stream.mark();

            // Try to read the first part of the option...
            while((next = stream.read()) != -1 && optionPattern.matcher("" + (char)next).matches()) {
                option.append((char)next);
                stream.commit();
                stream.mark();
            }

            // Only a double quote may continue an option after its unquoted run, and the quoted
            // part is appended with both quotes kept, as in -Dp="C:\dir x". Any other stopping
            // character, such as the space after -Xmx2g, is rewound by reset so the separator
            // parser can read it.
            if(next == '"') {
                // Start of a quoted string
                stream.commit();
                option.append('"');
                option.append(parseQuotedValue(stream));
            } else {
                // No quoted part. Must be finished now.
                stream.reset();
            }

            return option.toString();
        }

        /**
         * Reads up to and including the closing quote, which it appends. A backslash and the
         * character after it are copied as they are, so \" does not end the value. End of stream
         * inside the quotes, or right after a backslash, raises a SyntaxException.
         */
        private String parseQuotedValue(ParseStream stream) throws SyntaxException {
            StringBuilder quotedValue = new StringBuilder();
            int next = stream.read();

            while(next != '"') {
                if(next == -1) {
                    throw new SyntaxException("quoted part of VM option terminated early", stream.getPosition());
                } else if (next == '\\') {
                    // Handle escape character '\'
                    quotedValue.append((char) next);

                    int escapedChar = stream.read();

                    if(escapedChar == -1) {
                        throw new SyntaxException("incomplete escape character sequence", stream.getPosition());
                    }
                    quotedValue.append((char) escapedChar);

                    next = stream.read();
                    continue;
                }

                quotedValue.append((char) next);

                next = stream.read();
            }

            quotedValue.append('"');
            return quotedValue.toString();
        }

        @Override
        public String parse(ParseStream stream) throws ParsingFailedException {
            return parseVmOption(stream);
        }
    }
}
