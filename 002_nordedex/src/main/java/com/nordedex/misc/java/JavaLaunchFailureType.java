/*
 * Classifies a failed Java launch from one line of its output. Each constant supplies a fixed
 * pattern and builds its own exception carrying the process error code. A caller tests a line with
 * recognises and, on a match, turns that constant into an exception with getAsException.
 */
package com.nordedex.misc.java;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum JavaLaunchFailureType {
    CouldNotFindMainClass {
        @Override
        protected Pattern recognitionMatcher(String line) {
            return CLASS_NOT_FOUND_PATTERN;
        }

        @Override
        public JavaLaunchFailureException getAsException(int errorCode) {
            return new CouldNotFindMainClassException(errorCode);
        }
    },
    CouldNotReserveEnoughForObjectHeap {
        @Override
        protected Pattern recognitionMatcher(String line) {
            return COULD_NOT_RESERVE_ENOUGH_HEAP_SPACE_PATTERN;
        }

        @Override
        public JavaLaunchFailureException getAsException(int errorCode) {
            return new CouldNotReserveEnoughForObjectHeapException(errorCode);
        }
    },
    InvalidMaxHeapSize {
        @Override
        protected Pattern recognitionMatcher(String line) {
            return INVALID_MAX_HEAP_SIZE_PATTERN;
        }

        @Override
        public JavaLaunchFailureException getAsException(int errorCode) {
            return new InvalidMaxHeapSizeException(errorCode);
        }
    };

    /**
     * The .* allows any text between the two phrases, so "Could not reserve enough space for
     * 4096KB object heap" matches.
     */
    public static final Pattern COULD_NOT_RESERVE_ENOUGH_HEAP_SPACE_PATTERN = Pattern.compile("Could not reserve enough space.*object heap");
    /**
     * Quoting makes the dots literal, so the whole sentence must appear exactly.
     */
    public static final Pattern INVALID_MAX_HEAP_SIZE_PATTERN = Pattern.compile(Pattern.quote("The specified size exceeds the maximum representable size."));
    public static final Pattern CLASS_NOT_FOUND_PATTERN = Pattern.compile(Pattern.quote("java.lang.ClassNotFoundException"));

    /**
     * Every constant ignores the line and returns its static pattern.
     */
    protected abstract Pattern recognitionMatcher(String line);

    public abstract JavaLaunchFailureException getAsException(int errorCode);

    public boolean recognises(String line) {
        Pattern recognitionMatcher = recognitionMatcher(line);
        Matcher matcher = recognitionMatcher.matcher(line);
        // find searches for a substring rather than requiring a full-line match, so "Exception in
        // thread main java.lang.ClassNotFoundException: Foo" is recognised.
        return matcher.find();
    }
}
