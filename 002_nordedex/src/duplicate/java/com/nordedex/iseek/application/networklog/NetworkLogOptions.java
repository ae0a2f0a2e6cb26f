/*
 * Holds the network log's user settings as options: five on/off flags plus a hidden divider
 * position that defaults to 0.5. The constructor adds every option, then calls restorePreferences
 * and registers savePreferences as a change listener. Callers read the flags through the option
 * objects, except the websocket flag and the visibility flag, which have plain boolean accessors.
 */
package com.nordedex.iseek.application.networklog;

import com.nordedex.geneious.publicapi.plugin.Options;

public class NetworkLogOptions extends Options {

    private final BooleanOption debugWebsocketOption;
    private final BooleanOption periodicPollingOption;
    private final BooleanOption startTimeOption;
    private final BooleanOption autoScrollOption;
    private final BooleanOption networkLogVisibleOption;
    private final DoubleOption dividerLocationOption;

    public NetworkLogOptions() {
        // The first argument of each call is the preference key the value is stored under.
        // Changing a key means values saved under the old key are no longer read back.
        debugWebsocketOption = addBooleanOption("Cloud.debugWebsocketOption", "Record Websocket Events", false);
        networkLogVisibleOption = addBooleanOption("Cloud.networkLogVisible", "Network Log is Visible", false);
        autoScrollOption = addBooleanOption("Cloud.enableAutoScroll", "Enable AutoScroll", true);
        periodicPollingOption = addBooleanOption("Cloud.recordPeriodicPollingRequests", "Record Periodic Events", true);
        startTimeOption = addBooleanOption("Cloud.showStartTimeColumn", "Show Start Time", false);

        this.dividerLocationOption = addDoubleOption("dividerSplitPaneLocation", "Network Log Size", 0.5d);
        dividerLocationOption.setHidden(true);

        // Restoring runs after all options exist, so each one can receive its stored value. The
        // save listener is added only afterwards, so the values set by restoring are made before
        // it exists and cannot trigger it.
        restorePreferences();
        addChangeListener(this::savePreferences);
    }

    public boolean isDebugWebsocket() {
        return debugWebsocketOption.getValue();
    }

    public BooleanOption getDebugWebsocketOption() {
        return debugWebsocketOption;
    }


    public BooleanOption getAutoScrollOption() {
        return autoScrollOption;
    }

    public BooleanOption getPeriodicPollingOption() {
        return periodicPollingOption;
    }

    public BooleanOption getStartTimeOption() {
        return startTimeOption;
    }

    public DoubleOption getDividerLocationOption() {
        return dividerLocationOption;
    }

    /**
     * Visibility is only reachable through this setter and getter. Setting it changes the option,
     * which fires the save listener registered in the constructor.
     */
    public void setNetworkLogVisible(boolean visible) {
        networkLogVisibleOption.setValue(visible);
    }

    public boolean isNetworkLogVisible() {
        return networkLogVisibleOption.getValue();
    }
}
