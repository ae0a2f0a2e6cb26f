/*
 * Polls a SearchTask every 100 ms until its shared finished flag is set. When the result list
 * reports an interrupt request, it posts a canceled status with the result count, fires stopped
 * and sets finished itself.
 */
package com.nordedex.iseek.databasepanel;

class CancelWatcher implements Runnable {
    final SearchTask task;

    CancelWatcher(SearchTask task) {
        this.task = task;
    }

    public void run() {
        while(!(task.finished.get())) {
            if(task.results.isInterruptRequested()) {
                // For example, "Search canceled - Retrieved 5 results".
                task.owner.setStatus(0, task.verb + " canceled - Retrieved "+task.results.size()+" results");
                if(task.listenerList.get() != null) {
                    ((LifecycleListenerList) task.listenerList.get()).fireStopped();
                }
                task.finished.set(true);
                break;
            }
            // sleep for a bit so we don't eat up CPU
            try {
                Thread.sleep(100);
            } catch(InterruptedException e) {
                //ignore
            }
        }
    }
}
