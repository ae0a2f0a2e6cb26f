/*
 * Holds the network log's settings as stored options: three on/off flags that the log panel offers
 * as menu checkboxes, a visibility flag the panel updates each time it is shown or hidden, and a
 * hidden divider size. Values are restored when an instance is built and saved again after any
 * change.
 */
package com.nordedex.iseek.application.networklog;

import com.nordedex.geneious.publicapi.plugin.Options;

public class NetworkLogOptions extends Options {
    private final BooleanOption recordWebsocketEvents = addBooleanOption("Cloud.debugWebsocketOption", "Record Websocket Events", false);
    private final BooleanOption networkLogVisible = addBooleanOption("Cloud.networkLogVisible", "Network Log is Visible", false);
    private final BooleanOption enableAutoScroll = addBooleanOption("Cloud.enableAutoScroll", "Enable AutoScroll", true);
    private final BooleanOption recordPeriodicPolling = addBooleanOption("Cloud.recordPeriodicPollingRequests", "Record Periodic Events", true);
    private final DoubleOption dividerLocation = addDoubleOption("dividerSplitPaneLocation", "Network Log Size", 0.5);

    public NetworkLogOptions() {
        dividerLocation.setHidden(true);
        // Stored values are loaded before the change listener is attached, so restoring them does
        // not start a save straight away.
        restorePreferences();
        // After this, every option change (a menu checkbox toggle, or the panel being shown or
        // hidden) writes the preferences back.
        addChangeListener(() -> savePreferences());
    }

    public boolean getRecordWebsocketEvents() {
        return recordWebsocketEvents.getValue();
    }

    public BooleanOption getRecordWebsocketEventsOption() {
        return recordWebsocketEvents;
    }

    public BooleanOption getEnableAutoScrollOption() {
        return enableAutoScroll;
    }

    public BooleanOption getRecordPeriodicPollingOption() {
        return recordPeriodicPolling;
    }

    public DoubleOption getDividerLocationOption() {
        return dividerLocation;
    }

    public void setNetworkLogVisible(boolean visible) {
        networkLogVisible.setValue(visible);
    }

    public boolean getNetworkLogVisible() {
        return networkLogVisible.getValue();
    }
}
