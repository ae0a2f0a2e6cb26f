package com.nordedex.utilities;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;

/**
 * Memory helpers beyond the heap figures of {@link Runtime}: the class metadata space (Metaspace, called
 * PermGen on old JVMs) and asking the JVM to free memory.
 */
public final class MemoryUtilities {

    private MemoryUtilities() {
    }

    /**
     * Asks the JVM to collect garbage now, e.g. before loading large documents.
     */
    public static void freeMemory() {
        System.gc();
    }

    /**
     * @return the maximum size of the class metadata space in bytes; its committed size when it has no limit;
     * 0 if the JVM doesn't report one
     */
    public static long getMaxPermGen() {
        MemoryUsage usage = classMetadataUsage();
        if (usage == null) {
            return 0;
        }
        return usage.getMax() >= 0 ? usage.getMax() : usage.getCommitted();
    }

    /**
     * @return the bytes used in the class metadata space, or 0 if the JVM doesn't report it
     */
    public static long getUsedPermGen() {
        MemoryUsage usage = classMetadataUsage();
        return usage == null ? 0 : usage.getUsed();
    }

    private static MemoryUsage classMetadataUsage() {
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            String name = pool.getName();
            if (name.equals("Metaspace") || name.contains("Perm Gen")) {
                return pool.getUsage();
            }
        }
        return null;
    }
}
