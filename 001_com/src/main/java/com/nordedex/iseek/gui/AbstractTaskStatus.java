/*
 * Ties a task's lifecycle to a status display by registering an override provider on the given
 * StatusProvider whose status button cancels the task. The reporting methods fire status changes
 * through that override. fail, cancel and succeed each fire a final status and then call finish,
 * which unregisters the override and passes the outcome to the subclass's onFinish.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.utilities.Logs;

import org.virion.jam.panels.StatusProvider;

public abstract class AbstractTaskStatus implements com.nordedex.core.task.TaskStatusHandler {
    StatusProvider statusProvider;
    StatusProvider overrideProvider;
    boolean finished = false;

    public AbstractTaskStatus(StatusProvider statusProvider) {

        overrideProvider = new StatusProvider.Helper() {
            public void statusButtonPressed() {
                Logs.fine("statusbuttonpressed");
                AbstractTaskStatus.this.cancel();
            }
        };

        // A null provider is accepted; the override is still built above, so the fire calls below
        // need no null check.
        if(statusProvider != null) {
            statusProvider.addOverrideProvider(overrideProvider);
        }
        this.statusProvider = statusProvider;
    }

    public void finish(boolean success) {
        // Guards against repeated calls, so a cancel after success neither removes the override
        // twice nor runs onFinish again.
        if(finished) return;
        finished = true;
        if(statusProvider != null) {
            statusProvider.removeOverrideProvider(overrideProvider);
        }
        onFinish(success);
    }

    public abstract void onFinish(boolean success);

    public void showBusy() {
        overrideProvider.fireStatusChanged(1, "");
    }

    public void fail(String failureMessage) {
        overrideProvider.fireStatusChanged(0, failureMessage);
        finish(false);

    }

    public void cancel() {
        overrideProvider.fireStatusChanged(128, "");
        finish(false);
    }

    public void succeed(String successMessage) {
        overrideProvider.fireStatusChanged(0, successMessage);
        finish(true);
    }

    public void showBusyMessage(String message) {
        overrideProvider.fireStatusChanged(1, message);
    }
}
