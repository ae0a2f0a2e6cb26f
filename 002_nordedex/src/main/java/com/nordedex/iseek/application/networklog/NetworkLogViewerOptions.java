/*
 * Holds the log viewer's settings: a wrap-logs flag, false by default, and a level combo box
 * offering three fixed levels, with LEVEL_INFO as the default.
 */
package com.nordedex.iseek.application.networklog;

import com.nordedex.geneious.publicapi.plugin.Options;

public class NetworkLogViewerOptions  extends Options {
    /**
     * Shared constants used as the level combo's choices; getSelectedLevel returns whichever one
     * is currently set.
     */
    public static final OptionValue LEVEL_WARNING = new OptionValue("warning", "Warning+");
    public static final OptionValue LEVEL_INFO = new OptionValue("info", "Info+");
    public static final OptionValue LEVEL_DEBUG = new OptionValue("debug", "Debug+");

    private final BooleanOption wrapLogsOption;
    private final ComboBoxOption<OptionValue> levelOption;

    public NetworkLogViewerOptions() {
        // The array order is the order in which the combo box lists the choices.
        OptionValue[] levelOptions = new OptionValue[]{LEVEL_WARNING, LEVEL_INFO, LEVEL_DEBUG};

        wrapLogsOption = addBooleanOption("wrapLogs", "Wrap Logs", false);
        levelOption = addComboBoxOption("level", "Logging Detail Level", levelOptions, LEVEL_INFO);
    }

    public BooleanOption getWrapLogsOption() {
        return wrapLogsOption;
    }

    public ComboBoxOption<OptionValue> getLevelOption() {
        return levelOption;
    }

    public OptionValue getSelectedLevel() {
        return levelOption.getValue();
    }
}
