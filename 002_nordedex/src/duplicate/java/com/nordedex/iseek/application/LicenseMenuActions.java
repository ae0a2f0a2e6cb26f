/*
 * Builds the licensing entries of the Help menu: buying online, activating a license, releasing
 * licenses and, in dev builds only, three toggles that pretend features are unlicensed. addActions
 * registers the actions with a MenuHelper. syncRestrictionToggles keeps the toggles' selected and
 * enabled state in step with the license: it listens for license type changes and also applies the
 * current status once straight away. Releasing runs on its own thread, moving from a ReleaseList
 * of choices through a CompositeMessage to a summary dialog shown on the UI thread.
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
     * The first three actions are added in every build, and the restriction toggles only when
     * ProductName.isDevBuild() is true.
     */
    void addActions(MenuHelper menuHelper) {
        menuHelper.addAction(buyOnlineAction);
        menuHelper.addAction(activateLicenseAction);
        menuHelper.addAction(releaseLicensesAction);

        //ONLY SHOW THIS IN DEV BUILDS
        if (ProductName.isDevBuild()) {
            menuHelper.addAction(restrictFeaturesAction);
            menuHelper.addAction(restrictLumaAction);
            menuHelper.addAction(restrictMultiInsertionAction);
        }

    }

    private static String getActivateLicenseName() {
        return "Activate License...";
    }

    /**
     * Static, unlike the other actions, so it is built once when the class loads and shared by
     * every LicenseMenuActions instance.
     */
    private static GeneiousAction activateLicenseAction = new GeneiousAction(getActivateLicenseName(), "Activate a license key that you have purchased or connect to a floating license server.") {
        @Override
        public void actionPerformed(ActionEvent e) {
            // When the license manager from IsulLicensingFactory is enabled, its own dialog takes
            // the place of the registration dialog, hence the early return.
            if (IsulLicensingFactory.getInstance().getLicenseManager().isEnabled()) {
                IsulLicensingFactory.getInstance().getLicenseManager().showLicenseDialog(null, null);
                return;
            }
            // The second argument is an HTML trial link only when no license is held and trial
            // registration is available, and null otherwise; the result callback ignores its
            // result.
            RegistrationManager.showRegistrationDialog(null,
                    !License.isLicensed() && TrialReminder.isTrialRegistrationAvailable()
                    ? "<html>Want to trial " + Geneious.getName() + "? <a href=\"" + TrialReminder.getTrialRegistrationUrl()
                    + "\">Register online</a></html>" : null, RegistrationTypeOptionValue.create(true), result -> {}, null,
                    null);
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.13);


    /**
     * The description text is the buy URL itself, and the click opens that same URL.
     */
    private GeneiousAction buyOnlineAction = new GeneiousAction("Buy Online...", ProductName.current.getBuyUrl().toString()) {
        @Override
        public void actionPerformed(ActionEvent e) {
            SystemUtilities.openUrl(ProductName.current.getBuyUrl());

        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.27);


    private GeneiousAction releaseLicensesAction = new GeneiousAction("Release License(s)", "Release your licenses (including any plugin licenses) so that they can be used on another computer") {
        @Override
        public void actionPerformed(ActionEvent e) {
            // A new thread keeps finding and releasing licenses off the thread that delivered the
            // menu event; only the final summary dialog is handed back through
            // ThreadUtilities.invokeNowOrLater.
            new Thread(() -> {
                ProgressFrame progressFrame = new ProgressFrame("Finding Licenses to Release", "Finding licenses to release");
                progressFrame.setCancelable(false);
                ReleaseList releaseList;
                try {
                    progressFrame.setIndeterminateProgress();
                    // The finally block completes the progress frame even if ReleaseList.create
                    // throws, and in that case the exception ends the thread before any dialog
                    // appears.
                    releaseList = ReleaseList.create();
                } finally {
                    progressFrame.setComplete();
                }
                // Zero checkboxes means nothing can be released, so the user gets a message and
                // nothing further runs.
                if(releaseList.checkboxCount() == 0) {
                    Dialogs.showMessageDialog("You are not using a license which can be released.", "No Releasable License");
                    return;
                }
                Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Release License(s)", progressFrame.getWindow());
                // Caps the dialog width at the list's preferred width plus 50, e.g. a 400 pixel
                // list allows 450.
                options.setMaxWidth(releaseList.getPreferredSize().width + 50);

                // The selection dialog appears only with two or more checkboxes; with exactly one
                // it is skipped and getWhatToRelease works from the list as built.
                if(releaseList.checkboxCount() > 1) {
                    if (Dialogs.showDialog(options, releaseList) == Dialogs.CANCEL) {
                        return;
                    }
                }

                CompositeMessage composite = releaseList.getWhatToRelease();

                String licenseName = composite.getLicenseName();

                // With one checkbox and no name supplied, a prompt is built from the composite's
                // message so that a single release is still confirmed; with several checkboxes and
                // no name, the release goes ahead without this second prompt.
                if(licenseName == null && releaseList.checkboxCount() == 1) {
                    licenseName = Geneious.getName() + " will release one license:\n\n" + composite.getMessage();
                }
                if(licenseName != null) {
                    
                    // Only a result equal to "Cancel" stops here; any other result continues to
                    // the release.
                    if("Cancel".equals(Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{"Release License", "Cancel"}, "Release License(s)", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.QUESTION), licenseName))) {
                        return;
                    }
                }
                // The suffix follows getReleaseCount, not the checkbox count: one release gives
                // "Releasing License" and two give "Releasing Licenses".
                String plural = releaseList.getReleaseCount() > 1 ? "s" : "";
                ProgressFrame progressFrame2 = new ProgressFrame("Releasing License" + plural, "Releasing license" + plural);
                progressFrame2.setCancelable(false);
                try {
                    progressFrame2.setIndeterminateProgress();
                    // partition runs while the releasing frame is shown; its secondary items are
                    // reported as failures and its primary items as successes.
                    HtmlMessage releases = composite.partition();
                    String html = "";


                    // Failures are listed first, and the <br> below separates them from the
                    // successes only when both are present; with neither, the text falls back to
                    // the "did not select" message.
                    if(!releases.isSecondaryEmpty()){
                        html += "Failed to release:<br>" + releases.getSecondaryHtml();
                    }
                    final boolean successes = releases.hasPrimaryItems();
                    if(successes){
                        if(!"".equals(html)) {
                            html += "<br>";
                        }
                        html += "Successfully released:<br>" + releases.getPrimaryHtml();
                    }
                    if("".equals(html)) {
                        html = "You did not select any licenses to release";
                        
                    }

                    // Copied into a final variable because html is reassigned above and the lambda
                    // can capture only an effectively final value.
                    final String finalHtml = html;
                    ThreadUtilities.invokeNowOrLater(() -> {
                        GTextPane htmlPane = GTextPane.createHtmlPane(finalHtml);
                        // The title reads "Release Successful" whenever at least one item was
                        // released, even if others failed.
                        String title = successes ? "Release Successful" : "Nothing Released";
                        Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, title), htmlPane);
                    });
                    
                } finally {
                    // Completes the second progress frame even if partition throws.
                    progressFrame2.setComplete();
                }
            }).start();
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.19);

    /**
     * Selected means restricted: the handler passes the negated selection to setActive, so ticking
     * the toggle deactivates the license implementation and unticking it reactivates it.
     */
    private final GeneiousAction.ToggleAction restrictFeaturesAction = new GeneiousAction.ToggleAction(
            new GeneiousActionOptions("Temporarily Restrict Features (dev only)",
            "Pretend you don't have a license for a little while (features will be " + License.restrictedName(false) + ").").setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.29)){
        @Override
        public void actionToggled(ActionEvent e, boolean isSelected) {
            GeneiousLicenseImplementation.setActive(!isSelected());
        }
    };

    /**
     * Unlike the features toggle, this one passes the selection straight to toggleGatedFeature for
     * the Luma gate.
     */
    private final GeneiousAction.ToggleAction restrictLumaAction = new GeneiousAction.ToggleAction(
            new GeneiousActionOptions("Temporarily Restrict Gated Luma -  (dev only)",
                    "Pretend you don't have a license for a while.").setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.29)){
        @Override
        public void actionToggled(ActionEvent e, boolean isSelected) {
            GeneiousLicenseImplementation.toggleGatedFeature(License.GatedFeature.Luma, isSelected);
        }
    };

    /**
     * Follows the same pattern as the Luma toggle, for the MultiInsertionPointCloning gate.
     */
    private final GeneiousAction.ToggleAction restrictMultiInsertionAction = new GeneiousAction.ToggleAction(
            new GeneiousActionOptions("Temporarily Restrict Multi-insertion point cloning (dev only)",
                    "Pretend you don't have a license for a little while (features will be " + License.restrictedName(false) + ").").setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.29)){
        @Override
        public void actionToggled(ActionEvent e, boolean isSelected) {
            GeneiousLicenseImplementation.toggleGatedFeature(License.GatedFeature.MultiInsertionPointCloning, isSelected);
        }
    };


    /**
     * Connect the various restriction menu toggles to geneious license stuff
     *
     */
    void syncRestrictionToggles() {
        // When a license is held, all three toggles start unselected, that is, with nothing
        // restricted.
        if(License.isLicensed()) {
            restrictFeaturesAction.setSelected(false);
            restrictLumaAction.setSelected(false);
            restrictMultiInsertionAction.setSelected(false);
        }


        // Only the features toggle follows the pro status. NoLicense and Expired disable it, and
        // Active enables it unselected. UserDeactivated enables it selected, while
        // ForcedDeactivated shows it selected but disabled, so the user cannot lift the
        // restriction. Any other status leaves it unchanged.
        SimpleListener licenseListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                Utils.ensureInitialized();
                final LicenseStatus status = GeneiousLicenseImplementation.getCurrentProStatus();

                switch(status){
                    case NoLicense:
                        restrictFeaturesAction.setEnabled(false);
                        break;
                    case Active:
                        restrictFeaturesAction.setSelected(false);
                        restrictFeaturesAction.setEnabled(true);
                        break;
                    case Expired:
                        restrictFeaturesAction.setEnabled(false);
                        break;
                    case UserDeactivated:
                        restrictFeaturesAction.setSelected(true);
                        restrictFeaturesAction.setEnabled(true);
                        break;
                    case ForcedDeactivated:
                        restrictFeaturesAction.setSelected(true);
                        restrictFeaturesAction.setEnabled(false);
                        break;
                    default:
                        //nothing
                }
            }
        };
        License.addLicenseTypeChangeListener(licenseListener);
        // Runs once right away so that the toggle reflects the current status without waiting for
        // the first license type change.
        licenseListener.objectChanged();
    }


}
