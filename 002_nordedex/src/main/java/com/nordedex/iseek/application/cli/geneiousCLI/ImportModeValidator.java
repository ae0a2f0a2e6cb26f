/*
 * Checks the --import-mode value during argument parsing, allowing exactly three names. Case and
 * surrounding whitespace are ignored. The static helpers test for two of these modes with the same
 * normalization.
 */
package com.nordedex.iseek.application.cli.geneiousCLI;

import com.beust.jcommander.IValueValidator;
import com.beust.jcommander.ParameterException;

public final class ImportModeValidator implements IValueValidator<String> {

    private static final String ONE_SEQUENCE_LIST = "one-sequence-list";
    private static final String SEQUENCE_LIST_PER_FILE = "sequence-list-per-file";
    private static final String SEPARATE_SEQUENCES = "separate-sequences";

    @Override
    public void validate(String name, String value) throws ParameterException {
        // Null or empty means the option was not given, so it is accepted.
        if(value == null || value.isEmpty()){
            return;
        }
        String normalizedValue = value.trim();
        // Example: " Separate-Sequences " is trimmed and then matches case-insensitively, while
        // "per-file" throws.
        boolean isValid = ONE_SEQUENCE_LIST.equalsIgnoreCase(normalizedValue)
                || SEQUENCE_LIST_PER_FILE.equalsIgnoreCase(normalizedValue)
                || SEPARATE_SEQUENCES.equalsIgnoreCase(normalizedValue);

        if(!isValid){
            String msg = String.format(
                    "Invalid value %s  for parameter %s,. Valid values are \"%s\",\"%s\",\"%s\"",
                    normalizedValue, name, ONE_SEQUENCE_LIST, SEQUENCE_LIST_PER_FILE, SEPARATE_SEQUENCES
            );
            throw new ParameterException(msg);
        }
    }

    /**
     * Returns false for null. There is no helper for one-sequence-list; callers treat any other
     * value as that mode.
     */
    public static boolean isSequenceListPerFile(String value){
        return value != null && SEQUENCE_LIST_PER_FILE.equalsIgnoreCase(value.trim());
    }

    public static boolean isSeparateSequences(String value){
        return value != null && SEPARATE_SEQUENCES.equalsIgnoreCase(value.trim());
    }

}
