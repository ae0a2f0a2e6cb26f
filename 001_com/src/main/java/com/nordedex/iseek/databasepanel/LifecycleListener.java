/*
 * Declares two no-argument callbacks, one for starting and one for stopping.
 */
package com.nordedex.iseek.databasepanel;

public interface LifecycleListener {
    void onStarted();
    void onStopped();
}
