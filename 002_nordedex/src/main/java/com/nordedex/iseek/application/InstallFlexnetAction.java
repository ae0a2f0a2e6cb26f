/*
 * Installs the FLEXnet licensing service and reports whether it is present. The Help-menu action
 * runs installFlexnetForAllOperatingSystems on a background thread, which takes a per-OS route: a
 * Mac service installer, a Windows service install, or a dialog showing a Linux user the shell
 * command to run. When that finishes, the thread maps the outcome to a FlexNetInstalled value and
 * passes it to an optional FinishedListener. checkAndInstallFlexNet detects current and legacy
 * installs and, unless silent, offers an install or upgrade through showInstallFlexnetDialog. That
 * dialog starts this same action and polls until the listener has delivered a result.
 */
package com.nordedex.iseek.application;

import com.nordedex.activation.MacLicenseService;
import com.nordedex.activation.WindowsLicenseService;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.license.LicenseDialogs;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import jebl.util.ProgressListener;

/**
 * Action to trigger the installation of the Flexnet Licensing service.
 */
public class InstallFlexnetAction extends GeneiousAction {

    /**
     * Outcomes passed to FinishedListener and returned by checkAndInstallFlexNet. CantTell means
     * the presence check itself threw, and ItIsNowButRestartRequired is produced only after a
     * route that returned true.
     */
    public enum FlexNetInstalled {
        No ,
        NoAndUserDidntWantToInstallIt,
        CantTell,
        ItWasAlready,
        ItIsNow,
        ItIsNowButRestartRequired
    }

    public interface FinishedListener {
        void installationComplete(FlexNetInstalled flexnetInstalled);
    }

    /**
     * May be null, in which case actionPerformed installs without reporting any outcome.
     */
    private final FinishedListener finishedListener;
    /**
     * Passed on as warnHereAboutRestart, so only the Windows route ever shows the restart message.
     */
    private final boolean warnAboutRestart;
    private final Window ownerWindow;

    /**
     * @param actionName why are we installing FLEXnet, or in other words, what's in it for the user?
     * @param warnAboutRestart whether to warn (immediately) that the user will need to quit and re-start Geneious
     * @param ownerWindow the window to stick the dialog for
     */
    public InstallFlexnetAction(String actionName, FinishedListener finishedListener, boolean warnAboutRestart, Window ownerWindow) {
        super(actionName, "The FLEXnet Licensing Service is required to activate a " + Geneious.getName() + " license. Requires administrator rights on this machine.");
        this.finishedListener = finishedListener;
        this.warnAboutRestart = warnAboutRestart;
        this.ownerWindow = ownerWindow;
        setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, .15);
    }

    /**
     * Static, so it is shared by every instance and lasts for the life of the process. It is set
     * only after a route that returned true, which only the Windows route does.
     * checkAndInstallFlexNet reads it to tell an install made in this session apart from one
     * present at startup.
     */
    private static boolean userInstalledFlexnetSinceGeneiousStarted = false;
    private static boolean userInstalledFlexnetSinceGeneiousStarted() {
        return userInstalledFlexnetSinceGeneiousStarted;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The install can block on dialogs and on the service install, so it runs on its own
        // thread and this method returns at once.
        new Thread("Install FLEXnet") {
            @Override
            public void run() {
                boolean installDeclined = false;
                ProgressFrame frame = new ProgressFrame("Install FLEXnet", "Installing FLEXnet", ownerWindow);
                // Stays null when the install threw, which stops the finally block from reporting
                // an install.
                Boolean fnpReturnValue = null;
                try {
                    fnpReturnValue = installFlexnetForAllOperatingSystems(true, frame, warnAboutRestart);
                    if(fnpReturnValue)
                        userInstalledFlexnetSinceGeneiousStarted = true;
                }
                catch(DocumentOperationException.Canceled e) {
                    // Canceled, thrown when the user declines the reinstall prompt or the Linux
                    // dialog, is caught first. It is recorded as a refusal rather than shown as an
                    // error.
                    installDeclined = true;
                }
                catch (DocumentOperationException e) {
                    ErrorUtilities.handleException(e);
                }
                finally {
                    // Runs in finally, so the listener hears about success, refusal and caught
                    // errors alike. showInstallFlexnetDialog relies on this to stop its polling.
                    if(finishedListener != null) {
                        // Kept when the install failed with an error, or when the check afterwards
                        // finds no service.
                        FlexNetInstalled installed = FlexNetInstalled.No;
                        try {
                            if(installDeclined) {
                                installed = FlexNetInstalled.NoAndUserDidntWantToInstallIt;
                            }
                            else if(fnpReturnValue != null && isFlexnetInstalled()) {
                                if(fnpReturnValue) {
                                    installed = FlexNetInstalled.ItIsNowButRestartRequired;
                                }
                                else {
                                    installed = FlexNetInstalled.ItIsNow;
                                }
                            }
                        }
                        catch (DocumentOperationException e1) {
                            // If the presence check itself fails after the install, the result
                            // becomes CantTell.
                            installed = FlexNetInstalled.CantTell;
                        }
                        finishedListener.installationComplete(installed);
                    }
                    // The progress frame closes only after the listener has been told.
                    frame.setComplete();
                }
            }
        }.start();
    }

    /**
     * @return true if the user must quit this instance of Geneious and restart it to activate a license
     */
    private static boolean installFlexnetForAllOperatingSystems(boolean promptIfReinstalling, ProgressListener progress, boolean warnHereAboutRestart) throws DocumentOperationException {
        // The total amount of work is unknown, so progress is shown as indeterminate.
        progress.setIndeterminateProgress();
        
        // Declining this prompt throws Canceled and stops before any install step. The action
        // always passes true here.
        if(isFlexnetInstalled() && promptIfReinstalling) {
            promptFlexnetAlreadyInstalled();
        }

        // Only one platform branch runs. The returned flag means a restart is needed, and only the
        // Windows route returns true.
        if(SystemUtilities.isMac()) {
            MacLicenseService.install("licensing_service");
            return false; // send the user to an installer
        }
        else if(SystemUtilities.isWindows()) {
            WindowsLicenseService.getInstance().install(progress);
            if(warnHereAboutRestart) {
                Dialogs.showMessageDialog(
                        "<html><b>FLEXnet installed successfully.</b>" +
                        "<br><br>You will need to restart " + Geneious.getName() + " before activating any licenses. If you are an admin, do not activate another user's license.</html>",
                        "FLEXnet Install Successful", null, Dialogs.DialogIcon.INFORMATION);
            }
            return true; // we should have already installed it
        }
        else if(SystemUtilities.isLinux()) {
            // Both paths are built from the working directory, so the script and service binary
            // must sit under licensing_service there. The service path is quoted so that a pasted
            // command survives spaces in it.
            final String flexnetPath = System.getProperty("user.dir") + "/licensing_service/linux64/FNPLicensingService";
            tellALinuxUserHowToInstallFlexnet(System.getProperty("user.dir") + "/licensing_service/install_fnp.sh \"" + flexnetPath + "\"");
            return false; // send the user to a shell script
        }
        else {
            // An unrecognised OS becomes an error that the action thread passes to ErrorUtilities.
            throw new DocumentOperationException("Unknown operating system: " + System.getProperty("os.name"));
        }
    }

    /**
     * When silent, returns without any dialog: ItWasAlready or ItIsNowButRestartRequired if the
     * service is present, No if it is absent, and CantTell if the check fails. Otherwise it offers
     * an install, or an upgrade when only the legacy location has the service. It then returns
     * that dialog's outcome, blocking the calling thread while the install runs.
     */
    public static FlexNetInstalled checkAndInstallFlexNet(final boolean silent, Window ownerWindow) {
        boolean flexnetInstalled;
        boolean flexnetInstalledLegacy;
        try {
            flexnetInstalled = isFlexnetInstalled();
            // The legacy location is checked up front so the dialog can say upgrade instead of
            // install.
            flexnetInstalledLegacy = isFlexnetInstalled(true);
        } catch(DocumentOperationException e) {
            // This button only closes the dialog. CantTell is returned whichever button is
            // pressed, although the install button still starts the background install and waits
            // for it first.
            Dialogs.DialogAction alreadyInstalledAction = new Dialogs.DialogAction("FLEXnet already installed") {
                public boolean performed(GDialog dialog) {
                    //we don't try anything
                    return true;
                }
            };
            if(!silent) {
                showInstallFlexnetDialog(alreadyInstalledAction, "Install FLEXnet", "<html><b>Unable to determine whether FLEXnet is installed.</b>" +
                        "<br><br>An error occurred: " + e.getMessage() +
                        "<br><br></html>", ErrorUtilities.getExceptionDetails(e), ownerWindow);
            }

            return FlexNetInstalled.CantTell;
        }
        if (flexnetInstalled) {
            // A service found now still counts as needing a restart if this process installed it
            // earlier.
            return userInstalledFlexnetSinceGeneiousStarted() ? FlexNetInstalled.ItIsNowButRestartRequired : FlexNetInstalled.ItWasAlready;
        }

        if(silent) {
            return FlexNetInstalled.No;
        }

        // Records on a shared flag in LicenseDialogs that the offer has been made.
        LicenseDialogs.flexnetInstallOffered.set(true);

        Dialogs.DialogAction activateLaterAction = new Dialogs.DialogAction("Activate Later") {
            public boolean performed(GDialog dialog) {
                return true;
            }
        };

        // The legacy result only chooses the wording; both branches offer the same install action.
        return flexnetInstalledLegacy ?
            showInstallFlexnetDialog(activateLaterAction, "Upgrade FLEXnet", "<html><b>To activate " + Geneious.getName() + ", FLEXnet must be upgraded.</b>" +
                "<br><br>Your FLEXnet licensing service requires upgrade" + (SystemUtilities.isMac() ? " for macOS compatibility" : "") + ". This will require administrator privileges on this computer. If you choose to Activate Later, you can upgrade FLEXnet later via <i>Help -> Install FLEXnet</i>.</html>", null, ownerWindow) :
            showInstallFlexnetDialog(activateLaterAction, "Install FLEXnet", "<html><b>To activate " + Geneious.getName() + ", FLEXnet must be installed.</b>" +
                "<br><br>The FLEXnet licensing service is required for activation of " + Geneious.getName() + ". Installation will require administrator privileges on this computer. If you choose to Activate Later, you can install FLEXnet later via <i>Help -> Install FLEXnet</i>.</html>", null, ownerWindow);

    }

    /**
     * Checks whether the FLEXnet licensing service is installed on this machine.
     */
    public static boolean isFlexnetInstalled() throws DocumentOperationException {
        // Checks the current location only; checkAndInstallFlexNet is the only caller here that
        // also checks the legacy location.
        return isFlexnetInstalled(false);
    }

    private static boolean isFlexnetInstalled(boolean checkOldLocation) throws DocumentOperationException {
        // Each platform test guards its own check, so at most one check runs, and an unknown OS
        // gives false rather than an error. checkOldLocation is not used on Windows.
        return (SystemUtilities.isLinux() && isFlexnetInstalledLinux(checkOldLocation)) || (SystemUtilities.isMac() && MacLicenseService.isInstalled(checkOldLocation)) || (SystemUtilities.isWindows() && WindowsLicenseService.getInstance().isInstalled());
    }

    private static boolean isFlexnetInstalledLinux(boolean checkOldLocation) {
        final String flexnetFileName = "FNPLicensingService";
        // Presence depends only on a regular file at a fixed, versioned path. An install of
        // another version in a different folder counts as not installed.
        String folderPath = checkOldLocation ? "/usr/local/share/flexerasoftware/service64/11.8.0" : "/usr/local/share/FNP/service64/11.16.3";
        return new File(folderPath+"/"+flexnetFileName).isFile();
    }

    private static FlexNetInstalled showInstallFlexnetDialog(Dialogs.DialogAction otherAction, String actionName, String message, String moreDetails, Window ownerWindow) {
        // The listener fills this in on the install thread and it is read here on the calling
        // thread. AtomicReference makes that hand-off visible across threads.
        final AtomicReference<FlexNetInstalled> flexnetReference = new AtomicReference<FlexNetInstalled>();
        InstallFlexnetAction.FinishedListener finishedListener = new InstallFlexnetAction.FinishedListener() {
            public void installationComplete(FlexNetInstalled flexnetInstalled) {
                flexnetReference.set(flexnetInstalled);
            }
        };

        // warnAboutRestart is false, so this path never shows the restart message.
        final GeneiousAction installAction = new InstallFlexnetAction(actionName, finishedListener, false, ownerWindow);
        Dialogs.DialogAction installNow = new Dialogs.DialogAction(installAction.getName()) {
            public boolean performed(GDialog dialog) {
                // Starts the install thread and returns at once, so the dialog can close while the
                // install continues.
                installAction.actionPerformed(null);
                return true;
            }
        };
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(
                new Dialogs.DialogAction[] {
                        installNow,
                        otherAction
                }, actionName, ownerWindow, Dialogs.DialogIcon.INFORMATION);
        Dialogs.DialogAction clickedAction;
        if(moreDetails == null) {
            clickedAction = (Dialogs.DialogAction)Dialogs.showDialog(dialogOptions, message);
        }
        else {
            clickedAction = (Dialogs.DialogAction)Dialogs.showMoreOptionsDialog(dialogOptions, message, moreDetails);
        }

        // When the install button was chosen, this polls every 100 ms until the listener fires. It
        // depends on actionPerformed's finally block always calling the listener.
        if(clickedAction.equals(installNow)) {
            while(flexnetReference.get() == null) {
                ThreadUtilities.sleep(100);
            }
            return flexnetReference.get();
        }
        // The other button means no install was started.
        return FlexNetInstalled.NoAndUserDidntWantToInstallIt;
    }

    /**
     * Any result other than Proceed, including a dismissed dialog, cancels the install.
     */
    private static void promptFlexnetAlreadyInstalled() throws DocumentOperationException.Canceled {
        String message = "<html><b>FLEXnet appears to already be installed. Proceed anyway?</b><br><br>"+
                "Installation requires administrator rights on this computer - if you are unable to successfully run this installer, please contact your system administrator if necessary.</html>";
        String proceed = "Proceed";
        Object result = Dialogs.showDialog(
                new Dialogs.DialogOptions(new String[]{proceed, "Cancel"}, "FLEXnet Installation",
                        null, Dialogs.DialogIcon.INFORMATION), message);
        if(!proceed.equals(result)) {
            throw new DocumentOperationException.Canceled();
        }
    }

    /**
     * On Linux the install can't be run from here. The user is shown the command and confirms when
     * done, and the caller's file check then decides whether it worked.
     */
    private static void tellALinuxUserHowToInstallFlexnet(final String flexnetCommand) throws DocumentOperationException {
        String cancel = "Cancel";
        String proceed = "Continue";
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{proceed, cancel}, "Activating FLEXnet License", null, Dialogs.DialogIcon.INFORMATION);
        // Widens the dialog by half so the long command fits.
        dialogOptions.setMaxWidth((int)(dialogOptions.getMaxDimensions().width * 1.5));

        // Without LSB, the dialog first lists the package commands that install it, then the
        // FLEXnet command.
        boolean lsbInstalled = isLsbInstalled();
        String message = "<html><b>You must install FLEXnet to activate " + Geneious.getName() + ".</b><br><br>To continue activation, first install";
        if(!lsbInstalled) {
            message += " LSB and then";
        }
        message += " FLEXnet by running this shell command as root or using sudo:<br/><br/>";
        if(!lsbInstalled) {
            message += "To install LSB on Ubuntu:<br/><code><i>&nbsp;&nbsp;apt-get install lsb-core</i></code><br/><br/>" +
                    "To install LSB on Fedora/Redhat/CentOS:<br/><code><i>&nbsp;&nbsp;yum install redhat-lsb-core</i></code><br/><br/>" +
                    "Then to install FLEXnet paste this as one line into the terminal:<br/>" +
                            "<code><i>&nbsp;&nbsp;" + flexnetCommand + "</i></code><br/><br/>";
        }
        else {
            message += "<code><i>&nbsp;&nbsp;" + flexnetCommand + "</i></code><br/><br/>This is all one command to be pasted into the terminal on one line.<br/><br/>";
        }
        message += "After successful installation of FLEXnet, press Continue.";
        Object result;
        result = Dialogs.showDialog(dialogOptions, message);

        // Only Cancel stops the install. Continue is taken on trust and verified afterwards by the
        // file check.
        if(result.equals(cancel)) {
            throw new DocumentOperationException.Canceled();
        }
    }

    /**
     * Runs lsb_release and treats LSB as installed when its stdout and stderr together,
     * lowercased, contain both "lsb version" and "core". If the command can't be run or is
     * interrupted, or either phrase is missing, the answer is false.
     */
    private static boolean isLsbInstalled() {
        final StringBuilder output = new StringBuilder();
        Execution.OutputListener outputListener = new Execution.OutputListener() {
            public void stdoutWritten(String newOutput) {
                output.append(newOutput);
            }

            public void stderrWritten(String newError) {
                output.append(newError);
            }
        };
        Execution exec = new Execution(new String[] { "lsb_release"}, ProgressListener.EMPTY, outputListener, "", false);
        try {
            exec.execute();
        } catch(InterruptedException e) {
            return false;
        }
        catch (IOException e) {
            return false;
        }
        String outputString = output.toString().toLowerCase();
        return outputString.contains("lsb version") && outputString.contains("core");
    }

}
