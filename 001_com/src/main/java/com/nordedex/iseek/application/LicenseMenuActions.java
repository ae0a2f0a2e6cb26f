/*
 * Builds the license entries of the Help menu and keeps the developer-only restriction toggles in
 * step with the current license status. addActions registers the buy, activate and release actions
 * on a MainMenuManager. The release action works on its own thread: it gathers a ReleaseList, lets
 * the user pick and confirm licenses, splits the selection into released and failed parts and
 * reports both in one HTML dialog. listenForLicenseChanges clears the toggles for pro users and
 * then mirrors every license type change onto the feature restriction toggle, starting with the
 * current status.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.isul.IsulLicensingFactory;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicenseStatus;
import com.nordedex.iseek.license.TrialReminder;
import com.nordedex.iseek.license.registration.RegistrationTypeOptionValue;
import com.nordedex.iseek.license.registration.RegistrationManager;
import com.nordedex.utilities.Utils;

import java.awt.event.ActionEvent;

import org.virion.jam.util.SimpleListener;

public class LicenseMenuActions {

    /**
     * The three restriction toggles reach the menu only when developer tools are enabled; the buy,
     * activate and release actions are added every time.
     */
    void addActions(MainMenuManager menuManager) {
        menuManager.addAction(buyOnlineAction);
        menuManager.addAction(activateLicenseAction);
        menuManager.addAction(releaseLicensesAction);
        if (ProductName.isDevOnlyToolsEnabled()) {
            menuManager.addAction(restrictFeaturesAction);
            menuManager.addAction(restrictLumaAction);
            menuManager.addAction(restrictMultiInsertionAction);
        }
    }

    private static String activateLicenseTitle() {
        return ("Activate License...");
    }
    
    /**
     * Static, unlike the other actions, so it is built once when the class loads and shared by
     * every instance. When the ISUL license manager is enabled it handles activation itself;
     * otherwise the registration dialog offers the types from
     * RegistrationTypeOptionValue.getAll(true), and its result callback does nothing.
     */
    private static GeneiousAction activateLicenseAction = new GeneiousAction(activateLicenseTitle(), "Activate a license key that you have purchased or connect to a floating license server.") {
        @Override
        public void actionPerformed(final ActionEvent e) {
            if (IsulLicensingFactory.getInstance().getLicenseManager().isIsulEnabled()) {
                IsulLicensingFactory.getInstance().getLicenseManager().startActivation(null, null);
            } else {
                String forTrialMessage = null;
                // The trial link is added only for non-pro users still within the trial; in every
                // other case the message stays null and the dialog is shown without it.
                if (!License.isProVersion() && TrialReminder.isWithinTrial()) {
                    forTrialMessage = "<html>Want to trial " + Geneious.getName() + "? <a href=\"" + TrialReminder.getTrialUrl() + "\">Register online</a></html>";
                }
                RegistrationManager.showLicenseDialog(null, forTrialMessage, RegistrationTypeOptionValue.getAll(true), result -> {
                }, null, null);
            }
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.130);

    /**
     * The tooltip is the buy-online URL itself, the same address the action opens.
     */
    private GeneiousAction buyOnlineAction = new GeneiousAction("Buy Online...", ProductName.urls.getBuyOnlineUrl().toString()) {
        @Override
        public void actionPerformed(final ActionEvent e) {
            SystemUtilities.openUrl(ProductName.urls.getBuyOnlineUrl());
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.270);


    private GeneiousAction releaseLicensesAction = new GeneiousAction("Release License(s)", "Release your licenses (including any plugin licenses) so that they can be used on another computer") {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Runs on a new thread so that building the release list and releasing licenses, each
            // behind an indeterminate progress frame, do not block the caller.
            new Thread(() -> {
                final ProgressFrame progressFrame = new ProgressFrame("Finding Licenses to Release", "Finding licenses to release");
                progressFrame.setCancelable(false);
                ReleaseList toRelease;
                try {
                    progressFrame.setIndeterminateProgress();
                    toRelease = ReleaseList.create();
                } finally {
                    progressFrame.setComplete();
                }

                // Zero checkboxes means nothing can be released, so the user is told and the
                // thread ends.
                if (toRelease.checkboxCount() == 0) {
                    Dialogs.showMessageDialog("You are not using a license which can be released.", "No Releasable License");
                    return;
                }

                int width = toRelease.getPreferredSize().width;

                Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Release License(s)", progressFrame.getWindow());
                // The dialog width is capped at the list's preferred width plus 50 pixels, e.g. a
                // 400-pixel list allows a 450-pixel dialog.
                options.setMaxWidth(width + 50);
                // The choice dialog appears only for two or more checkboxes; with exactly one
                // there is nothing to choose, and that item is confirmed below instead.
                if (toRelease.checkboxCount() > 1) {
                    if (Dialogs.showDialog(options, toRelease) == Dialogs.CANCEL) {
                        return;
                    }
                }

                CompositeMessage selection = toRelease.getWhatToRelease();

                // A license name from the selection is used as the confirmation text as is; only
                // when it is null and there was a single checkbox is a one-license message built.
                // If it is still null, no confirmation is asked and release goes ahead.
                String message = selection.getLicenseName();

                if (message == null && toRelease.checkboxCount() == 1) {
                    message = Geneious.getName() + " will release one license:\n\n" + selection.getMessage();
                }

                // The confirmation dialog returns the label of the chosen button, so it is
                // compared with the string "Cancel"; any other result continues to the release.
                if (message != null && "Cancel".equals(Dialogs.showDialog(new Dialogs.DialogOptions(new String[] {"Release License", "Cancel"}, "Release License(s)", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.QUESTION), message))) {
                    return;
                }

                // e.g. a release count of 2 gives "Releasing licenses", a count of 1 gives
                // "Releasing license".
                String pluralS = toRelease.getReleaseCount() > 1  ? "s" : "";
                ProgressFrame secondProgressFrame = new ProgressFrame("Releasing License" + pluralS, "Releasing license" + pluralS);
                secondProgressFrame.setCancelable(false);
                try {
                    secondProgressFrame.setIndeterminateProgress();

                    HtmlMessage oldGatewayLicenseResult = selection.partition();
                    String html = "";
                    // The partition result drives the report: a failed section when it is not
                    // releasable, a success section when it has primary items, a line break
                    // between them only when both appear, and a fallback text when neither does.
                    if (!oldGatewayLicenseResult.isReleasable()) {
                        html += "Failed to release:<br>" + oldGatewayLicenseResult.getSecondaryHtml();
                    }

                    final boolean success = oldGatewayLicenseResult.hasPrimaryItems();
                    if (success) {
                        if (!"".equals(html)) {
                            html += "<br>";
                        }

                        html += "Successfully released:<br>" + oldGatewayLicenseResult.getPrimaryHtml();
                    }

                    if ("".equals(html)) {
                        html = "You did not select any licenses to release";
                    }

                    // A final copy is needed because the lambda below may only capture an
                    // effectively final variable; the result pane is built through
                    // invokeNowOrLater rather than directly on this worker thread.
                    final String finalHtml = html;
                    ThreadUtilities.invokeNowOrLater(() -> {
                        GTextPane pane = GTextPane.createHtmlPane(finalHtml);
                        Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, success ? "Release Successful" : "Nothing Released"), pane);
                    });
                } finally {
                    // Closes the second progress frame whether or not building the report
                    // succeeded.
                    secondProgressFrame.setComplete();
                }
            }).start();
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.190);

    private final GeneiousAction.ToggleAction restrictFeaturesAction = new GeneiousAction.ToggleAction(new GeneiousActionOptions("Temporarily Restrict Features (dev only)",
            "Pretend you don't have a license for a little while (features will be " + License.restrictedName(false) + ").").
            setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.290)) {
        @Override
        public void actionToggled(ActionEvent e, boolean toggled) {
            // Selected means restricted: the license is made inactive while the toggle is on and
            // active again when it is turned off.
            GeneiousLicenseImplementation.setActive(!isSelected());
        }
    };

    private final GeneiousAction.ToggleAction restrictLumaAction = new GeneiousAction.ToggleAction(new GeneiousActionOptions("Temporarily Restrict Gated Luma -  (dev only)",
            "Pretend you don't have a license for a while.").
            setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.290)) {
        @Override
        public void actionToggled(ActionEvent e, boolean toggled) {
            // Passes the toggle state straight to toggleGatedFeature for Luma, unlike the feature
            // toggle above, which inverts its selection.
            GeneiousLicenseImplementation.toggleGatedFeature(License.GatedFeature.Luma, toggled);
        }
    };

    private final GeneiousAction.ToggleAction restrictMultiInsertionAction = new GeneiousAction.ToggleAction(new GeneiousActionOptions("Temporarily Restrict Multi-insertion point cloning (dev only)",
            "Pretend you don't have a license for a little while (features will be " + License.restrictedName(false) + ").").
            setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.290)) {
        @Override
        public void actionToggled(ActionEvent e, boolean toggled) {
            // Same pattern as the Luma toggle; all three toggles use the same Help menu location
            // value.
            GeneiousLicenseImplementation.toggleGatedFeature(License.GatedFeature.MultiInsertionPointCloning, toggled);
        }
    };

    /**
     * Pro users start with all three toggles cleared. After that only restrictFeaturesAction
     * follows license changes; the Luma and multi-insertion toggles are never updated here.
     */
    void listenForLicenseChanges() {
        if(License.isProVersion()) {
            restrictFeaturesAction.setSelected(false);
            restrictLumaAction.setSelected(false);
            restrictMultiInsertionAction.setSelected(false);
        }

        SimpleListener simpleListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                Utils.ensureInitialized();
                LicenseStatus currentProStatus = GeneiousLicenseImplementation.getCurrentProStatus();
                // Active and UserDeactivated leave the toggle enabled and show whether the user
                // restricted features; ForcedDeactivated shows it selected but locked; Expired and
                // NoLicense only disable it, keeping its last selection; any other status changes
                // nothing.
                switch (currentProStatus) {
                    default:
                        break;
                    case Active:
                        restrictFeaturesAction.setSelected(false);
                        restrictFeaturesAction.setEnabled(true);
                        break;
                    case UserDeactivated:
                        restrictFeaturesAction.setSelected(true);
                        restrictFeaturesAction.setEnabled(true);
                        break;
                    case ForcedDeactivated:
                        restrictFeaturesAction.setSelected(true);
                        restrictFeaturesAction.setEnabled(false);
                        break;
                    case Expired:
                        restrictFeaturesAction.setEnabled(false);
                        break;
                    case NoLicense:
                        restrictFeaturesAction.setEnabled(false);
                        break;
                }
            }
        };
        License.addLicenseTypeChangeListener(simpleListener);
        simpleListener.objectChanged(); // apply the current license status right away
    }
}
