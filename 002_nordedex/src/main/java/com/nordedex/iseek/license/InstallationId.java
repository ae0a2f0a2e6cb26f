/*
 * Supplies a random per-installation id kept in Java Preferences, looking first in the system root
 * node and otherwise in the user node for the ProductName package. getInstanceId caches one
 * InstallationId per doNotCreate value, so the preference lookup runs once per flag value. A
 * missing id is generated into the system node only when doNotCreate is true and LicenseState
 * reports registration on the system; otherwise it is generated into the user node.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.common.ProductName;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.prefs.Preferences;

public class InstallationId {
    private String instanceId;
    private static Map<Boolean,InstallationId> instanceCache = new HashMap<>();

    public static String getInstanceId(boolean doNotCreate) {
        InstallationId thisInstance = instanceCache.get(doNotCreate);
        if (thisInstance == null) {
            thisInstance = new InstallationId(doNotCreate);
            instanceCache.put(doNotCreate, thisInstance);
        }

        return thisInstance.instanceId;
    }

    InstallationId(boolean doNotCreate) {
        // The system node is written only when both conditions hold.
        boolean setOnSystem = doNotCreate && LicenseState.isRegisteredOnSystem();
        initInstanceId(setOnSystem);
    }

    private final Random random = new Random();

    // Make this synchronized so that if a bunch of threads try to read the same value when it doesn't exist, only one
    // will generate and store it - otherwise two different values would be returned.
    private synchronized void initInstanceId(boolean setOnSystem) {
        String key = "inst";
        Preferences defaults = Preferences.systemRoot();
        String nodePath = PreferencesUtils.packageNodePath(ProductName.class);
        // A missing system node is treated as an empty id without being created, because calling
        // defaults.node(nodePath) would create it.
        if (PreferencesUtils.nodeExists(defaults, nodePath)) {
            instanceId = defaults.node(nodePath).get(key, "");
        } else {
            instanceId = "";
        }

        if (instanceId.equals("")) {
            if(setOnSystem) {
                // The id is the hex form of a random long, with no leading zeros, so it has at
                // most 16 digits. For example, 255 becomes "ff".
                instanceId = Long.toHexString(random.nextLong());
                defaults.node(nodePath).put(key, instanceId);
            } else {
                Preferences prefs = Preferences.userNodeForPackage(ProductName.class);
                // An id already present in the user node is reused before a new one is generated.
                instanceId = prefs.get(key, "");
                if (instanceId.equals("")) {
                    instanceId = Long.toHexString(random.nextLong());
                    prefs.put(key, instanceId);
                }
            }
        }

    }
}
