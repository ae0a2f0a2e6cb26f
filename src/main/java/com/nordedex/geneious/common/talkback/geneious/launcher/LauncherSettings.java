package com.nordedex.geneious.common.talkback.geneious.launcher;

import java.lang.management.ManagementFactory;

/**
 * How the launcher started this program's Java virtual machine.
 */
public final class LauncherSettings {

    private LauncherSettings() {
    }

    /**
     * @return the options the Java virtual machine was started with, separated by spaces, e.g. "-Xmx4g -ea"
     */
    public static String getVmOptions() {
        return String.join(" ", ManagementFactory.getRuntimeMXBean().getInputArguments());
    }
}
