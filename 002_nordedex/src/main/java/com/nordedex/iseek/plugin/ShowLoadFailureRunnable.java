/*
 * Shows a non-modal information dialog that explains why a plugin failed to load, with a short
 * message and a details section that can be expanded and names the plugin file. When a different
 * application version is needed, the title is "Incompatible Plugin" and the message gets advice to
 * reinstall; otherwise the title is "Invalid Plugin". An uninstall button appears only when
 * showUninstallOption is set, and it reads the exception back from this runnable.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.Logs;

import javax.swing.JComponent;

class ShowLoadFailureRunnable implements Runnable {
    final LoadPlugins.FailedToLoadPluginException exception;
    final boolean showUninstallOption;

    ShowLoadFailureRunnable(LoadPlugins.FailedToLoadPluginException exception, boolean showUninstallOption) {
        this.exception = exception;
        this.showUninstallOption = showUninstallOption;
    }

    public void run() {
        String message = exception.getMessage();
        if(exception.requiresDifferentVersionOfGeneious()) {
            message += " Try uninstalling the plugin and then installing the latest version from the Tools -> Plugins window.";
        }

        String details = exception.details;
        // Missing details fall back to a fixed sentence, so the details section is never empty.
        if(details == null) {
            details = "No further information available";
        }

        String fullDetails = "Plugin: " + exception.pluginJarFileOrFolder.getName() + "\n\n" + details;

        UninstallPluginAction uninstall = new UninstallPluginAction(this, "Uninstall Plugin");
        Dialogs.DialogAction[] actions = new Dialogs.DialogAction[] {Dialogs.OK, uninstall};
        String title = exception.requiresDifferentVersionOfGeneious() ? "Incompatible Plugin" : "Invalid Plugin";
        Logs.info(title + ": " + message);
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(showUninstallOption ? actions : Dialogs.OK_ONLY, title, null, Dialogs.DialogIcon.INFORMATION);

        JComponent messageComponent = Dialogs.createTextComponentForDialog(message, true, options);
        JComponent detailsComponent = Dialogs.createTextComponentForDialog(fullDetails, true, options);
        // A non-modal dialog does not block input to the application's other windows while it is
        // open.
        options.setModal(false);
        options.setMoreOptionsButtonText("Technical Details", "Hide Details");

        Dialogs.showMoreOptionsDialog(options, messageComponent, detailsComponent);
    }
}
