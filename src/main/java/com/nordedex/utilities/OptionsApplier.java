package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.Map;

/**
 * Sets option values given as text by name (from the command line or an import setting), on the Swing thread
 * as options may have components.
 */
public final class OptionsApplier {

    private OptionsApplier() {
    }

    /**
     * Sets each named option that the options have to its value; names they don't have are skipped (the same
     * values may be meant for several sets of options).
     *
     * @param options the options, or null if there are none
     * @throws IllegalArgumentException if a value is not valid for its option
     */
    public static void apply(Options options, Map<String, String> values) {
        if (values == null || values.isEmpty()) {
            return;
        }
        if (options == null) {
            Logs.warning("No options to set " + values.keySet() + " on");
            return;
        }
        ThreadUtilities.invokeNowOrWait(() -> {
            for (Map.Entry<String, String> value : values.entrySet()) {
                if (options.getOption(value.getKey()) == null) {
                    Logs.info("No option called " + value.getKey() + " in " + options.getClass().getName());
                    continue;
                }
                try {
                    options.setStringValue(value.getKey(), value.getValue());
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException("Invalid value '" + value.getValue() + "' for the option " + value.getKey() + ": " + e.getMessage(), e);
                }
            }
        });
    }
}
