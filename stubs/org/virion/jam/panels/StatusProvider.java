// Stand-in for org.virion.jam.panels.StatusProvider from JAM, the Swing application framework
// (not served by Maven Central or Debian under this package). Written from this program's callers only.
package org.virion.jam.panels;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Something with a status (0 idle, 1 working, 128 cancelled) and a status message, which a status bar shows.
 * While another provider is added as an override, that provider's status is the one shown and reported,
 * and the status bar's button goes to it; when it is removed, this provider's own status applies again.
 */
public interface StatusProvider {

    void addStatusListener(StatusListener listener);

    /**
     * Sets this provider's own status and tells the listeners, unless an override is being shown instead.
     */
    void fireStatusChanged(int status, String statusText);

    /**
     * @return the status of the newest override, or this provider's own status if it has none
     */
    int getStatus();

    /**
     * @return the status message of the newest override, or this provider's own message if it has none
     */
    String getStatusText();

    void addOverrideProvider(StatusProvider provider);

    void removeOverrideProvider(StatusProvider provider);

    /**
     * The button of the status bar showing this provider was pressed (it stops what is being worked on).
     */
    void statusButtonPressed();

    /**
     * The plain provider: keeps a status and passes the button on to the newest override.
     */
    class Helper implements StatusProvider {
        private final List<StatusListener> listeners = new CopyOnWriteArrayList<>();
        private final List<StatusProvider> overrides = new CopyOnWriteArrayList<>();
        private volatile int status = 0;
        private volatile String statusText = "";

        @Override
        public void addStatusListener(StatusListener listener) {
            listeners.add(listener);
        }

        @Override
        public void fireStatusChanged(int status, String statusText) {
            this.status = status;
            this.statusText = statusText;
            if (getActiveOverride() == null) {
                tellListeners(status, statusText);
            }
        }

        @Override
        public int getStatus() {
            StatusProvider override = getActiveOverride();
            return override == null ? status : override.getStatus();
        }

        @Override
        public String getStatusText() {
            StatusProvider override = getActiveOverride();
            return override == null ? statusText : override.getStatusText();
        }

        @Override
        public void addOverrideProvider(final StatusProvider provider) {
            overrides.add(provider);
            provider.addStatusListener(new StatusListener() {
                public void statusChanged(int status, String statusText) {
                    if (getActiveOverride() == provider) {
                        tellListeners(status, statusText);
                    }
                }
            });
        }

        @Override
        public void removeOverrideProvider(StatusProvider provider) {
            overrides.remove(provider);
        }

        @Override
        public void statusButtonPressed() {
            StatusProvider override = getActiveOverride();
            if (override != null) {
                override.statusButtonPressed();
            }
            // without an override there is no task here for the button to stop
        }

        private StatusProvider getActiveOverride() {
            StatusProvider newest = null;
            for (StatusProvider override : overrides) {
                newest = override;
            }
            return newest;
        }

        private void tellListeners(int status, String statusText) {
            for (StatusListener listener : listeners) {
                listener.statusChanged(status, statusText);
            }
        }
    }
}
