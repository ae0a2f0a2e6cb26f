/*
 * Derives a class's package node path and tests whether a java.util.prefs node can be used,
 * treating any storage failure as a negative answer.
 */
package com.nordedex.iseek.license;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * A few common utilities for dealing with preferences.
 */
public class PreferencesUtils {
    public static String packageNodePath(Class c) {
        if (c.isArray())
            throw new IllegalArgumentException("Arrays have no associated preferences node.");
        String absolutePath = c.getName();
        // A class in the default package has no dot and maps to "/<unnamed>", while com.a.B maps
        // to "/com/a".
        int lastDot = absolutePath.lastIndexOf('.');
        if (lastDot < 0)
            return "/<unnamed>";
        String packageName = absolutePath.substring(0, lastDot);
        return "/" + packageName.replace('.', '/');
    }

    public static boolean isNodeUsable(Preferences settings, String nodeName) {
        // A node is usable if the store accepts writes, or otherwise if the node already exists to
        // be read.
        return isWritable(settings) || nodeExists(settings, nodeName);
    }

    public static boolean nodeExists(Preferences settings, String nodeName) {
        boolean exists;
        try {
            exists = settings.nodeExists(nodeName);
        } catch (BackingStoreException e) {
            exists = false;
        }
        return exists;
    }

    public static boolean isWritable(Preferences prefs) {
        boolean ok;
        try {
            String key = "geneiousTestWriteTo";
            // A probe key is written, read back, removed and flushed, and a failure at any step,
            // including the flush, counts as not writable.
            prefs.put(key, "true");
            ok =  "true".equals(prefs.get(key, "false"));
            prefs.remove(key);
            prefs.flush();
        } catch (Exception e) {
            ok = false;
        }
        return ok;
    }
}
