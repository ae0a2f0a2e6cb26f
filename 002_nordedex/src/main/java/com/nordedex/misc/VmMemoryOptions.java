package com.nordedex.misc;

import com.nordedex.geneious.common.privateapi.ListSearch;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.annotation.Nullable;

/**
 * Utilities for analysing and editing lists of java VM options with respect to memory.
 */
public class VmMemoryOptions {

    public static final int MIN_SAFE_HEAP_MB = 300;
    private static final int BYTES_PER_MB = 1024 * 1024;
    public static final String CMS_GC_FLAG = "-XX:+UseConcMarkSweepGC";
    private static final int MAX_MEMORY_REDUCTION_MB = 10;

    public static List<String> adjustMaxMemoryArgs(List<String> commandLine, boolean is64Bit) {
        List<String> newCommandLine = new ArrayList<String>(commandLine);
        int maxMemMB;
        int softMaxMB;

        String mem = VmMemoryOptions.findMaxMemoryArg(newCommandLine);
        if (mem != null) {
            maxMemMB = parseMemoryArgToMB(mem);
            if(is64Bit) {
                maxMemMB = softMaxMB = maxMemMB;
            } else {
                Long systemMemory = null;
                try {
                    systemMemory = Utils.getSystemMemory();
                } catch (Utils.CantGetSystemMemoryException e1) {
                    // ignore
                }
                if (maxMemMB == 0 && systemMemory != null) {
                    maxMemMB = softMaxMB = getLargestSafeMemory();
                } else {
                    softMaxMB = maxMemMB;
                }
            }
        } else {
            Logs.warning("No max memory vm options are found!");
            return newCommandLine;
        }

        if (maxMemMB > 0) {
            int recommendedMaxMemory = softMaxMB;
            newCommandLine = MaxMemoryChanger.withMaxMemory(recommendedMaxMemory, newCommandLine);
        }
        return newCommandLine;
    }

    public static int getLargestSafeMemory() {
        try {
            final long physicalMemory = Utils.getSystemMemory() / BYTES_PER_MB;

            int ramMB = physicalMemory > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) physicalMemory;
            return calculateSafeMemory(ramMB);

        } catch (Utils.CantGetSystemMemoryException e) {
            Logs.warning("Could not get largest safe amount of memory to try using!");
            return 0;
        }
    }

    /**
     * Returns the amount of memory to use, leaving the rest for the operating system.
     * @param ramMB ram in MB
     * @return the amount of memory to use, leaving the rest for the operating system.
     */
    private static int calculateSafeMemory(int ramMB) {
        if (ramMB < 1000) {
            return ramMB /2;
        } else {
            int minus = Math.min(2000, ramMB / 4);
            if (ramMB > 50000) {
                minus = 3000;
            }
            return ramMB - minus;
        }
    }

    /**
     * Finds an iterator positioned just after the max memory argument in the list, or null if there is no max memory argument.
     */
    @Nullable
    static ListIterator<String> findMaxMemoryIterator(List<String> commandLine) {
        return ListSearch.findFirst(commandLine, mem -> isMaxMemoryArg(mem));
    }

    /**
      * Finds the max memory argument in the list.
      * @return the max memory arg or null if none.
     */
    @Nullable
    public static String findMaxMemoryArg(List<String> commandLine) {
        final ListIterator<String> argIterator = findMaxMemoryIterator(commandLine);
        return argIterator == null ? null : argIterator.previous();
    }


    public static boolean isMaxMemoryArg(@Nullable String mem) {
        return mem != null && mem.startsWith("-Xmx");
    }

    public static boolean isMinMemoryArg(@Nullable String arg) {
        return arg != null && arg.startsWith("-Xms");

    }

    public static String maxMemoryArg(int maxMemoryMB) {
        return "-Xmx" + maxMemoryMB + "M";
    }

    /**
     * @param arg the full memory string including initial value and the letter denoting the unit
     * @return The amount of memory in MB specified by the argument...
     */
    public static int parseMemoryArgToMB(String arg) {

        if (!isMaxMemoryArg(arg) && !isMinMemoryArg(arg)) {
            throw new IllegalArgumentException("Not a min or max memory string: " + arg);
        }
        return Integer.parseInt(arg.substring("-Xmx".length(), arg.length() - 1))
                * (arg.endsWith("G") || arg.endsWith("g") ? 1024 : 1);
    }

    @Nullable
    public static Integer findMaxMemoryMB(Iterable<String> commandLine) {
        for (String arg : commandLine) {
            if (isMaxMemoryArg(arg)) {
                return parseMemoryArgToMB(arg);
            }
        }
        return null;
    }

    public static int recommendedMaxMemory(int maxMemoryMB) {
        int result = maxMemoryMB / 2;
        if(result < 2000) {
            result = 2000;
        }
        if(result > 64000) {
            result = 64000;
        }
        if(result > maxMemoryMB) {
            result = maxMemoryMB;
        }
        return result;
    }

    @Nullable
    public static Integer findMinMemoryMB(Iterable<String> commandLine) {
        for(String arg : commandLine) {
            if(isMinMemoryArg(arg)) {
                return parseMemoryArgToMB(arg);
            }
        }
        return null;
    }

    /**
     * Returns a copy of the <code>commandLine</code> with the -Xmx argument reduced by 10M.
     * @return a copy of the <code>commandLine</code> with the -Xmx argument smaller.  null if there is no -Xmx
     * argument or the reduced value would be below MIN_SAFE_HEAP_MB
     */
    @Nullable
    public static List<String> reduceMaxMemory(List<String> commandLine) {
        String maxMemArg = findMaxMemoryArg(commandLine);
        if(maxMemArg == null) {
            return null;
        }

        int maxMemory = parseMemoryArgToMB(maxMemArg);
        int reducedMaxMemoryMB = maxMemory - MAX_MEMORY_REDUCTION_MB;
        return reducedMaxMemoryMB < MIN_SAFE_HEAP_MB ? null : MaxMemoryChanger.withMaxMemory(reducedMaxMemoryMB, commandLine);
    }

    /**
     * Read max memory current configured for this JVM.
     */

    public static int getJvmMaxMemoryMB() {
        return (int)(Runtime.getRuntime().maxMemory()/BYTES_PER_MB);
    }

    public static int getSystemMemoryMB() {
        try {
            return (int) (Utils.getSystemMemory() / BYTES_PER_MB);
        } catch (Utils.CantGetSystemMemoryException e) {
            return -1;
        }
    }
}
