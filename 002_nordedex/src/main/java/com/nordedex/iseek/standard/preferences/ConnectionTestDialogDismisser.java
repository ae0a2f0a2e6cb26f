/*
 * Hides and disposes the DelayDialog held in a ProxyConnectionTestTask's dialogRef, once that
 * task's connection attempt has ended.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.components.DelayDialog;

class ConnectionTestDialogDismisser implements Runnable {
        final ProxyConnectionTestTask task;

        ConnectionTestDialogDismisser(ProxyConnectionTestTask task) {
            this.task = task;
        }

        /**
         * dialogRef must already hold a DelayDialog; a null reference throws NullPointerException
         * here.
         */
        public void run() {
            ((DelayDialog)task.dialogRef.get()).setVisible(false);
            ((DelayDialog)task.dialogRef.get()).dispose();
        }
    }
