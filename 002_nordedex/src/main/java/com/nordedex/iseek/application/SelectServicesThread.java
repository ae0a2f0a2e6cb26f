/*
 * Selects a list of service nodes in the frame's service tree from a background thread. It first
 * waits until the tree exists, then tries the selection on the Swing thread up to 30 times. A
 * success flag is shared between this thread and the selection task. The callback runs on the
 * Swing thread after a successful selection, or runs here after failure when the caller asked for
 * that.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.services.GeneiousServiceNode;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

class SelectServicesThread
        extends Thread {
    final List services;
    final Runnable runAfterServiceSelected;
    final boolean runRunnableIfCouldntSelectService;
    final ISeekFrame frame;

    SelectServicesThread(ISeekFrame iSeekFrame, String threadName, List list, Runnable runnable, boolean runIfNotSelected) {
        super(threadName);
        this.frame = iSeekFrame;
        this.services = list;
        this.runAfterServiceSelected = runnable;
        this.runRunnableIfCouldntSelectService = runIfNotSelected;
    }

    @Override
    public void run() {
        // The first element is read unchecked, so the list must not be empty. Nodes are compared
        // by reference.
        if (this.frame.overrideSelectedService == this.services.get(0)) {
            this.frame.overrideSelectedService = null;
        }
        // Polls in 200 ms steps, with no limit, until the frame builds its service tree.
        while (this.frame.serviceTree == null) {
            ThreadUtilities.sleep(200L);
        }
        final AtomicBoolean atomicBoolean = new AtomicBoolean();
        Runnable selectTask = new Runnable() {
            @Override
            public void run() {
                // Selection works on the services inside the nodes. The callback runs only after a
                // successful selection and before the flag is set.
                ArrayList arrayList = new ArrayList();
                for (GeneiousServiceNode serviceNode : (List<GeneiousServiceNode>) services) {
                    arrayList.add(serviceNode.getService());
                }
                boolean selected = frame.serviceTree.selectServices(arrayList);
                if (selected && runAfterServiceSelected != null) {
                    runAfterServiceSelected.run();
                }
                atomicBoolean.set(selected);
            }
        };
        // try the selection on the swing thread up to 30 times
        int n = 0;
        // The first attempt runs at once and each later one after 100 ms, so 30 attempts span
        // about 2.9 s of sleeping.
        do {
            if (n != 0) {
                ThreadUtilities.sleep(100L);
            }
            ThreadUtilities.invokeNowOrWait(selectTask);
        } while (!atomicBoolean.get() && ++n < 30);
        if (!atomicBoolean.get()) {
            // After failure the callback runs here, on this background thread rather than the
            // Swing thread.
            if (this.runRunnableIfCouldntSelectService) {
                this.runAfterServiceSelected.run();
            }
            Logs.warning("Failed to select service " + ((GeneiousServiceNode)this.services.get(0)).getName2());
        }
    }
}
