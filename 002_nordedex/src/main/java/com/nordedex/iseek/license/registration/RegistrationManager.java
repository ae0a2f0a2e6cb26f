/*
 * Coordinates licence activation through static state. A pluggable RegistrationValidator performs
 * the actual checks, while this class counts failed attempts, slows down after many failures and
 * classifies the outcome of a token validation. setValidator must be called before
 * validateLicense, validateLicenseKey or applyLicenseKey, since they dereference the field
 * directly. showLicenseDialog starts a worker thread that builds the dialog options and queues the
 * modal dialog on the event thread, using an atomic flag to turn away a request while one is
 * marked in progress.
 */
package com.nordedex.iseek.license.registration;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.license.LicenseMessages;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.LicenseToken;
import com.nordedex.utilities.Utils;

import java.awt.EventQueue;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JComponent;

/**
 * Class responsible for checking a new license and updating stored
 * license information.
 */
public class RegistrationManager {
    private static RegistrationValidator validator;

    /**
     * Set when a dialog request is queued, and cleared by a task queued right after the dialog
     * task.
     */
    private static final AtomicBoolean registrationInProgress;
    /**
     * Shared by both validation paths and never reset in this class; once it passes 600, each
     * further failure sleeps one second before the exception is rethrown.
     */
    private static AtomicInteger failedAttemptCount;

    private RegistrationManager() {
    }

    public static void setValidator(RegistrationValidator validator) {
        RegistrationManager.validator = validator;
    }

    static {
        // Class initialization must not happen on the Swing event thread during tests; if it does,
        // the stack trace is printed and the exception fails class initialization.
        if (TestGeneious.isRunningTest() && EventQueue.isDispatchThread()) {
            RuntimeException runtimeException = new RuntimeException("Trying to initialize Registration from the Swing thread.  This will not end well.");
            runtimeException.printStackTrace();
            throw runtimeException;
        }
        GeneiousLicenseImplementation.makeSureInitialized();
        registrationInProgress = new AtomicBoolean(false);
        failedAttemptCount = new AtomicInteger(0);
    }

    public static void showLicenseDialog(final JComponent owner,
                                         final String productName,
                                         final List<RegistrationTypeOptionValue> registrationTypes,
                                         final RegistrationFinishedListener listener,
                                         final String dialogPrompt,
                                         final String help) {
        // Read on the calling thread before the worker starts; the options object itself is built
        // on the worker thread.
        final boolean showExtra = Utils.shouldAskForEmail();
        new Thread("activate license") {
            public void run() {
                final RegistrationOptions options = new RegistrationOptions(owner, productName, registrationTypes, showExtra, dialogPrompt, help, listener, true);
                // A request arriving while the flag is set returns without queuing a dialog.
                if (registrationInProgress.get()) {
                    return;
                }
                registrationInProgress.set(true);
                ThreadUtilities.invokeLater(new Runnable() {
                    public void run() {
                        Dialogs.showOptionsDialog(options, "Enter your License Details", true, options.getOwnerComponent());
                    }
                });
                // Queued after the dialog task, so the flag is cleared only when the event thread
                // reaches this task.
                ThreadUtilities.invokeLater(new Runnable() {
                    public void run() {
                        registrationInProgress.set(false);
                    }
                });
            }
        }.start();
    }

    public static void applyLicenseKey(String key, boolean applySilently) throws InvalidLicenseException {
        validateLicenseKey(key, applySilently);
        // After a key is accepted, a non-silent application that leaves a purchased licence
        // current switches a Zalravio preference over to the other licensing method named here.
        if (GeneiousLicenseImplementation.isCurrentPurchasedLicense() && !applySilently && LicensingMethod.getPreferredLicensingMethod() == LicensingMethod.Zalravio) {
            GeneiousLicenseImplementation.setPreferredLicensingMethod(LicensingMethod.Geneious);
        }
    }

    public static RegistrationResult validateLicense(LicenseToken license, boolean autoApply) throws InvalidLicenseException {
        try {
            // An invalid licence counts toward the slowdown and is rethrown, so callers still see
            // the original exception.
            validator.validateLicense(license);
        } catch (InvalidLicenseException e) {
            if(failedAttemptCount.incrementAndGet() > 600) {
                ThreadUtilities.sleep(1000);
            }
            throw e;
        }

        // Checked in order: a current purchased licence gives Registered. Otherwise, if the stored
        // token equals this licence's original key and the stored start date is after now, an
        // information dialog is shown and RegisteredForFuture is returned. Anything else gives
        // DidntRegister.
        if(GeneiousLicenseImplementation.isCurrentPurchasedLicense()) {
            return RegistrationResult.Registered;
        }

        String currentlySaveLksToken = GeneiousLicenseImplementation.getLksToken();
        if(currentlySaveLksToken != null && currentlySaveLksToken.equals(license.originalTokenKey) && GeneiousLicenseImplementation.getStartDate().after(new Date())) {
            Dialogs.showMessageDialog(LicenseMessages.getFutureLicenseMessage(null), "Future License Activated", null, Dialogs.DialogIcon.INFORMATION);
            return RegistrationResult.RegisteredForFuture;
        }
        return RegistrationResult.DidntRegister;
    }

    /**
     * For type "activation" this gives "Your activation was successful.", followed by the
     * unavailable-licence note when getUnavailableLicenseMessage returns one.
     */
    static String buildSuccessMessage(String type) {
        String message = "Your " + type + " was successful.";
        String s = getUnavailableLicenseMessage();
        if(s != null) {
            message += " " + s;
        }
        return message;
    }

    public static String getUnavailableLicenseMessage() {
        String licenseUnavailablePurelyBecauseOfTheUltraVersionMessage = GeneiousLicenseImplementation.getLicenseUnavailablePurelyBecauseOfTheUltraVersionMessage(true);
        // Null means no restriction message applies; otherwise the text is extended with an HTML
        // link to the pricing page.
        if(licenseUnavailablePurelyBecauseOfTheUltraVersionMessage != null) {
            return licenseUnavailablePurelyBecauseOfTheUltraVersionMessage + ". You can purchase a license for " + ProductName.getProductName() + " online on our "
                        + ProductName.Links.createHtmlLink(ProductName.Links.getPricingPageUrl(), "pricing page") + ".";
        }
        return null;
    }

    public static void validateLicenseKey(String licenseKey, boolean applySilently) throws InvalidLicenseException {
        try {
            validator.applyLicenseKey(licenseKey, applySilently);
        } catch (InvalidLicenseException e) {
            if(failedAttemptCount.incrementAndGet() > 600) {
                ThreadUtilities.sleep(1000);
            }
            throw e;
        }
    }

    public static interface RegistrationValidator {
        public void validateLicense(LicenseToken license) throws InvalidLicenseException;
        void applyLicenseKey(String licenseKey, boolean applySilently) throws InvalidLicenseException;
    }

    public static interface RegistrationFinishedListener {
        public void registrationFinished(RegistrationResult result);
    }
}
