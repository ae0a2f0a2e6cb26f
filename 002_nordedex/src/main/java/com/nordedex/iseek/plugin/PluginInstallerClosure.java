/*
 * Installs one plugin file behind a delay dialog, then tells the user how it went. run picks a
 * parent component and an install folder, and InstallPluginRunnable fills an AtomicReference with
 * the install result. That result is read once DelayDialog.executeTask returns, and then the
 * dialog wording is built from its flags.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;

/**
* Installs a plugin file behind a delay dialog and reports the outcome to the user.
*/
class PluginInstallerClosure implements Runnable {
final File val$file;
final JComponent val$parent;

PluginInstallerClosure(File file, JComponent jComponent) {
this.val$file = file;
this.val$parent = jComponent;
}
@Override
public void run() {
PluginInstaller.logger.fine(this.val$file.getName());
JComponent jComponent = this.val$parent;
// Without a parent, dialogs attach to the main frame's root pane.
if (this.val$parent == null) {
jComponent = GuiUtilities.getMainFrame().getRootPane();
}
File file = PluginInstaller.getInstallFolder();
// A null install folder ends the run with no dialog.
if (file == null) {
return;
}
AtomicReference<PluginInstaller.InstallResult> result = new AtomicReference();
DelayDialog.executeTask(jComponent, new InstallPluginRunnable(this, result, file), "Installing Plugin...", true);
// The result is dereferenced without a null check, so the task must have set it before executeTask
// returns.
PluginInstaller.InstallResult installResult = (PluginInstaller.InstallResult)result.get();
if (!installResult.succeeded) {
// A result whose message is "Canceled" counts as a user cancel and shows nothing.
if (!"Canceled".equals(installResult.message)) {
// Details are shown behind a Technical details toggle; without them, a plain error dialog is
// shown.
if (installResult.details != null) {
Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Error Installing Plugin", null, Dialogs.DialogIcon.INFORMATION);
dialogOptions.setMoreOptionsButtonText("Technical details", "Hide details");
Dialogs.showMoreOptionsDialog(dialogOptions, installResult.message, installResult.details);
} else {
Dialogs.showMessageDialog(installResult.message, "Error Installing Plugin", jComponent, Dialogs.DialogIcon.ERROR);
}
}
} else {
boolean bl = false;
String string = installResult.fromCollection ? "The plugins were installed" : "The plugin was installed";
String string2 = "" + string + " successfully.";
if (installResult.restartRequired) {
string2 = string2 + " " + ProductName.getProductName() + " needs to be restarted to complete the installation.";
bl = true;
}
if (installResult.message != null) {
// A problem message replaces the whole text, which drops any restart note, and it forces a dialog.
string2 = string + ", but the following problem needs correcting:\n\n" + installResult.message;
bl = true;
}
// A cloud plugin that needs no restart and has no problem finishes silently.
if (!bl && PluginInstaller.isCloudPlugin(this.val$file)) {
return;
}
// When the result has notes, they get their own dialog in place of the plain success message.
if (installResult.notes == null) {
Dialogs.showMessageDialog(string2, "Success", jComponent, Dialogs.DialogIcon.INFORMATION);
} else {
PluginInstaller.showNotesDialog(installResult, string2, jComponent);
}
}
}
}
