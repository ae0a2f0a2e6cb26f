/*
 * Dialog button that uninstalls the plugin file or folder recorded in the load failure shown by
 * its ShowLoadFailureRunnable.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;

class UninstallPluginAction extends Dialogs.DialogAction {
    final ShowLoadFailureRunnable dialogRunnable;

    UninstallPluginAction(ShowLoadFailureRunnable dialogRunnable, String name) {
        super(name);
        this.dialogRunnable = dialogRunnable;
    }

    public boolean performed(GDialog gDialog) {
        // The path comes from the exception held by the runnable, so this action depends on the
        // runnable that built the dialog.
        PluginInstaller.uninstallFile(dialogRunnable.exception.pluginJarFileOrFolder);
        return true;
    }
}
