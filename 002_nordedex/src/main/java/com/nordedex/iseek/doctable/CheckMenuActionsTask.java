/*
 * Runnable that asks the listener's document table to recheck its menu actions each time it runs.
 */
package com.nordedex.iseek.doctable;

class CheckMenuActionsTask implements Runnable {
    final ClipboardChangeListener listener;

    CheckMenuActionsTask(ClipboardChangeListener listener) {
        this.listener = listener;
    }

    public void run() {
        listener.documentTable.checkMenuActions();
    }
}
