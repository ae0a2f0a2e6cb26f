/*
 * Drives online licensing for the application. It reports launches and background checks to the
 * LicenseClient and turns the resulting activation state into user warnings. It starts activation
 * through either the in-app dialog or the system browser, and switches the preferred licensing
 * method when the activation is released. The activationInProgress flag is shared with
 * ActivationDialogController and SOSDialogOptions, which clear it when an activation ends, so a
 * new activation cannot start while one is running. checkActivationStatus is run by
 * showStartupDialog and by the background check's validation listener.
 */
package com.nordedex.iseek.application.isul;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicenseDialogs;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.registration.RegistrationManager;
import com.nordedex.isul.Activation;
import com.nordedex.isul.ActivationProperties;
import com.nordedex.isul.IsulActivation;
import com.nordedex.isul.LicenseClient;
import com.nordedex.isul.LicenseToken;
import com.nordedex.isul.ValidationResult;
import com.nordedex.isul.listeners.ReleaseRequest;
import com.nordedex.isul.listeners.ValidationListener;
import com.nordedex.utilities.OverrideProperties;

import java.awt.Component;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;

/**
 * Handles the interaction between ISUL licensing and the rest of Geneious
 */
public class IsulLicenseManager {
    private final LicenseClient isulService;
    private final boolean isulEnabled;
    /**
     * Read once from OverrideProperties; when true, every activation goes through the system
     * browser, as if Alt were held.
     */
    private final boolean systemBrowserActivation;
    /**
     * Each shown-flag makes its warning appear at most once per manager instance, and nothing
     * resets them.
     */
    private boolean validationFailedShown;
    private boolean subscriptionExpiredShown;
    private boolean clockErrorShown;
    private boolean activationNotFoundShown;
    private boolean subscriptionExpiringShown;

    /**
     * Time of the last offline warning in System.nanoTime units; offline warnings are limited to
     * once per interval rather than once per instance.
     */
    private long lastOfflineWarningTime = -1;

    // 5 minutes between offline warnings and between session token refreshes
    private static final long OFFLINE_WARNING_INTERVAL_NANOS = 1000L * 1000L * 1000L * 60 * 5;

    /**
     * Volatile, and updated under sessionRefreshLock by the check-and-set in
     * refreshSessionTokenIfExpired; -1 means no refresh has happened yet.
     */
    private volatile long lastSessionRefreshTime = -1;
    private final Object sessionRefreshLock = new Object();


    private static final String SUBSCRIPTION_EXPIRED_TITLE = "Subscription Expired";
    private static final String ACTIVATION_NOT_FOUND_TITLE = "Activation Not Found";

    /**
     * Set by startActivation and cleared by dispatchActivationEvent, by the activation window's
     * close handler and by SOSDialogOptions.refreshTokensInBackground.
     */
    protected AtomicBoolean activationInProgress = new AtomicBoolean(false);
    private AtomicBoolean webUiRequested = new AtomicBoolean(false);

    public IsulLicenseManager(LicenseClient service) {
        this.isulService = service;
        this.isulEnabled = OverrideProperties.getBoolean("EnableISUL");
        this.systemBrowserActivation = Boolean.parseBoolean(OverrideProperties.getString("system-browser-activation", "false"));
    }

    public void checkActivationStatus(Component component) {
        // Checks are skipped on the thread named startInitialization, so no warning dialog opens
        // from that thread.
        if (isInitializationThread()) {
            return;
        }

        Activation activation = getActivation();
        if (activation == null) {
            return;
        }

        ValidationResult activationState = activation.getValidationResult();
        logActivationStatus(activation);
        // Deactivated and ActivationNotFound share one warning. Clock and validation failures use
        // the not-found title with their own text.
        switch (activationState) {
            case LicenseExpired:
                showSubscriptionExpired(component);
                break;
            case SystemClockError:
                showClockError(component);
                break;
            case Deactivated:
            case ActivationNotFound:
                showActivationNotFound(component);
                break;
            case ValidationFailed:
                showValidationFailed(component);
                break;
            case OK:
                if(activation.isOffline()) {
                    showOfflineModeWarning(component);
                }
                if (activation.isExpiringSoon()) {
                    showSubscriptionExpiringSoon(component);
                }
                break;
            default:
                break;
        }

        // Licensing is reloaded after every check that found an activation, including OK.
        reloadLicensing();
    }

    private void showSubscriptionExpiringSoon(Component component) {
        if (subscriptionExpiringShown) return;
        subscriptionExpiringShown = true;
        // The expiry is shown in the system time zone as abbreviated month, day and four-digit
        // year.
        Date expirationDate = IsulConversions.toDate(getActivation().getSubscription().getExpirationTime());
        String expiryDateString = expirationDate.toInstant().atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("MMM d, uuuu"));

        Dialogs.showMessageDialog(
                "<strong>Your subscription will expire on " + expiryDateString + ".</strong><br/><br/>" +
                        "To continue using Geneious Prime after this date, renew on our " +
                        ProductName.webLinks.createLink(ProductName.webLinks.getPricingPageUrl(), "pricing page."),
                "Subscription Expiring Soon");
    }

    private void showOfflineModeWarning(Component component) {
        OfflineGracePeriodManager iGeneiousPrefsStore = IsulLicensingFactory.getInstance().getLicenseDataStore();
        // The interval is 300,000,000,000 ns, so a check within five minutes of the last warning
        // shows nothing.
        if(getActivation().isOffline() && System.nanoTime() > lastOfflineWarningTime + OFFLINE_WARNING_INTERVAL_NANOS) {
            lastOfflineWarningTime = System.nanoTime();
            // Once expired, the dialog quotes the fixed limits. Before that it quotes the launches
            // and days left from the stored state, which must load or the check throws.
            if (iGeneiousPrefsStore.isGracePeriodExpired()) {
                String message = "<html><b>Geneious could not verify your license because you are offline.</b><br><br>" +
                        "Geneious will run in restricted mode until you connect to the internet and activate your license again. " +
                        "Geneious can be run offline for " + GracePeriodState.maxAppLaunches + " app launches or " + GracePeriodState.maxGraceDays + " days, whichever comes first.</html>";
                showDialog("Offline Mode Expired", message, component);
            } else {
                GracePeriodState offlineGracePeriod = iGeneiousPrefsStore.loadGracePeriodState();
                if (offlineGracePeriod == null) {
                    Logs.severe("Grace period data could not be loaded.");
                    throw new IllegalStateException("Grace period data could not be loaded in offline mode.");
                }
                String message = "<html><b>Geneious needs to be connected to the internet soon.</b><br><br>" +
                        "Geneious needs to be online to verify your license. " +
                        "It will continue working  offline for the next " + (offlineGracePeriod.getRemainingLaunches()) + " app launches or " + offlineGracePeriod.getRemainingDays() + " days, whichever comes first.</html>";
                Dialogs.showMessageDialog(message, "Offline Mode", component, Dialogs.DialogIcon.INFORMATION);
            }
        }
    }

    private void showSubscriptionExpired(Component component) {
        if (subscriptionExpiredShown) return;
        subscriptionExpiredShown = true;

        String message = buildSubscriptionExpiredMessage("Your subscription has expired.");
        showDialog(SUBSCRIPTION_EXPIRED_TITLE, message, component);
    }

    private void showClockError(Component component) {
        if (clockErrorShown) return;
        clockErrorShown = true;


        String message = buildActivationFailedMessage("Your license could not be verified due to system clock changes.");
        showDialog(ACTIVATION_NOT_FOUND_TITLE, message, component);
    }

    private void showValidationFailed(Component component) {
        if (validationFailedShown) return;
        validationFailedShown = true;


        String message = buildActivationFailedMessage("Your license could not be verified.");
        showDialog(ACTIVATION_NOT_FOUND_TITLE, message, component);
    }

    private void showActivationNotFound(Component component) {
        if (activationNotFoundShown) return;
        activationNotFoundShown = true;

        String message = buildActivationFailedMessage("Your activation was not found or has been revoked.");
        showDialog(ACTIVATION_NOT_FOUND_TITLE, message, component);
    }

    private void showDialog(String title, String message, Component component) {
        LicenseDialogs.showLicenseMessage(title, message, component);
    }

    private String buildSubscriptionExpiredMessage(String intro) {
        StringBuilder msgBuilder = new StringBuilder(256);
        msgBuilder.append("<html>");
        msgBuilder.append("<b>");
        msgBuilder.append(intro);
        msgBuilder.append("</b>");
        msgBuilder.append("<br><br>");
        msgBuilder.append("To continue using ");
        msgBuilder.append(Geneious.getName());
        msgBuilder.append(", renew online on our ");
        msgBuilder.append(ProductName.webLinks.createLink(ProductName.webLinks.getPricingPageUrl(), "pricing page."));
        msgBuilder.append("<br><br>");
        msgBuilder.append(Geneious.getName());
        msgBuilder.append(" will run with restricted features so you can still access and export your data. ");
        msgBuilder.append("</html>");
        return msgBuilder.toString();
    }

    private String buildActivationFailedMessage(String intro) {
        // The account site address is used both as the link target and as its visible text.
        String accountSiteLink = ProductName.webLinks.getAccountSiteUrl().toString();
        StringBuilder msgBuilder = new StringBuilder(256);
        msgBuilder.append("<html>");
        msgBuilder.append("<b>");
        msgBuilder.append(intro);
        msgBuilder.append("</b>");
        msgBuilder.append("<br><br>");
        msgBuilder.append("Try activating your license again or checking your account at ");
        msgBuilder.append("<a href=\"");
        msgBuilder.append(accountSiteLink);
        msgBuilder.append("\">");
        msgBuilder.append(accountSiteLink);
        msgBuilder.append(".</a>");
        msgBuilder.append("<br><br>");
        msgBuilder.append(" </html>");
        return msgBuilder.toString();
    }

    public void startActivation(JComponent component, RegistrationManager.RegistrationFinishedListener registrationFinishedListener) {
        // getAndSet lets only the first caller proceed until the flag is cleared. The browser path
        // clears it at once, while the in-app path leaves it set until the activation window or
        // help dialog ends.
        if(!activationInProgress.getAndSet(true)) {
            long start = Logs.start();
            if (isActivationRequested()) {
                // In both paths the factory's activation dialog object is passed as the single
                // ReleaseRequest.
                dispatchActivationEvent("Activation", IsulLicensingFactory.getInstance().createActivationDialog(component, registrationFinishedListener));
            } else {
                isulService.startActivation("Activation", new ReleaseRequest[]{IsulLicensingFactory.getInstance().createActivationDialog(component, registrationFinishedListener)});
            }
            Logs.duration(start, 0L, "ISUL Start WebUI");
        }
    }

    public void showActivationIfRequested(JComponent component, RegistrationManager.RegistrationFinishedListener registrationFinishedListener) {
        // Called from the activation window's close handler, so a held Alt or the system-browser
        // setting chains straight into browser activation.
        if (isActivationRequested()) {
            dispatchActivationEvent("Activation", IsulLicensingFactory.getInstance().createActivationDialog(component, registrationFinishedListener));
        }
    }

    private void dispatchActivationEvent(String logMessage, ReleaseRequest... listener) {
        isulService.startBrowserActivation(logMessage, listener);
        activationInProgress.set(false);
    }

    public void runBackgroundCheck() {
        long start = Logs.start();
        // The license data store is the OfflineGracePeriodManager that updates the grace state.
        // The lambda runs checkActivationStatus with no parent component once validation finishes.
        isulService.phoneHome("Background Check", new ReleaseRequest[]{
                IsulLicensingFactory.getInstance().createLicenseHelper(),
                IsulLicensingFactory.getInstance().getLicenseDataStore(),
                (ValidationListener) (logMessage, response) -> checkActivationStatus(null)
                });
        Logs.duration(start, 0L, "ISUL PhoneHome Background");
    }

    public void refreshSessionTokenIfExpired() {
        // Only the check-and-set is locked and the phone-home runs outside it, yet concurrent
        // callers within one interval still send a single request.
        synchronized (sessionRefreshLock) {
            long now = System.nanoTime();
            if (lastSessionRefreshTime != -1 && now < lastSessionRefreshTime + OFFLINE_WARNING_INTERVAL_NANOS) {
                // If we have already checked less than 5 minutes ago, do not check again
                return;
            }
            lastSessionRefreshTime = now;
        }

        Logs.info("ISUL Session Token has expired, send PhoneHome background to refresh tokens");
        // No listeners are passed, so this refresh neither updates the grace state nor shows
        // warnings.
        isulService.phoneHome("Background Check", new ReleaseRequest[0]);
    }

    public void sendAppLaunch() {
        long start = Logs.start();
        // The "App Launch" label must stay equal to the reason that OfflineGracePeriodManager
        // compares against to count an offline launch.
        isulService.phoneHome("App Launch", new ReleaseRequest[]{IsulLicensingFactory.getInstance().getLicenseDataStore()});
        Logs.duration(start, 0L, "ISUL PhoneHome AppLaunch");
    }

    public Activation getActivation() {
        return isulService.getActivation();
    }

    /**
     * @return the licence data the online licensing keeps on this computer; null if there is none
     */
    public LicenseToken getLicenseData() {
        return isulService.getLicenseToken();
    }

    /**
     * @return true if this computer has an online activation
     */
    public boolean hasLicense() {
        return getActivation() != null;
    }

    /**
     * Starts online licensing for this run: reports the launch, which validates the activation.
     */
    public void start() {
        sendAppLaunch();
    }

    /**
     * @return true if the online licensing tells the user about the licence at start-up: it is in use and has an
     * activation to report on
     */
    public boolean handlesStartupCheck() {
        return isIsulLicensingActive() && hasLicense();
    }

    /**
     * Tells the user at start-up what the online licensing found (an expired subscription, offline use...).
     */
    public void showStartupDialog(Component mainFrame) {
        checkActivationStatus(mainFrame);
    }

    private boolean isInitializationThread() {
        return "startInitialization".equals(Thread.currentThread().getName());
    }

    public String getSessionProperty(String key) {
        // A missing activation, properties or value each yields null; OfflineGracePeriodManager
        // reads its stored grace values through this.
        Activation activation = getActivation();
        if (activation == null) {
            return null;
        }

        ActivationProperties properties = activation.getProperties();
        if (properties == null) {
            return null;
        }

        Object property = properties.getProperty(key);
        if (property == null) {
            return null;
        }
        return property.toString();
    }

    public void saveSettings(Map<String, String> settings) {
        isulService.saveSettings(settings);
    }

    public boolean isIsulEnabled() {
        return isulEnabled;
    }

    public boolean isIsulLicensingActive() {
        // Online licensing counts as active only when the current method is ISUL; isIsulLicensed
        // gives the same answer.
        if(GeneiousLicenseImplementation.currentLicensingMethod() != LicensingMethod.ISUL) {
            return false;
        }
        return true;
    }

    public boolean isIsulLicensed() {
        return isIsulLicensingActive();
    }


    public void verifyAndActivate() {
        // Releases the activation with the data store as listener. A failed release throws with
        // its error text followed by an HTML line break. Only a successful one switches the
        // preferred method to LicensingMethod.Geneious and reloads.
        IsulActivation result = isulService.release(new ReleaseRequest[]{IsulLicensingFactory.getInstance().getLicenseDataStore()});

        if (!result.isReleased()) {
            throw new IllegalStateException("Release Error - " + result.getErrorMessage() + "<br/>");
        }
        fallBackToGeneiousLicensing();
    }

    private void logActivationStatus(Activation state) {
        // The cast requires the activation to be an IsulActivation; the cause's message is
        // appended only when a cause exists.
        IsulActivation isulActivation = (IsulActivation) state;
        String logMessage = "ISUL Activation Status: " +
                isulActivation.getValidationResult() +
                ", errorCode=" + isulActivation.getErrorCode() +
                ", description=" + isulActivation.getDescription() +
                ", cause=(" + isulActivation.getCause() + "," + (isulActivation.getCause() == null ? "" : isulActivation.getCause().getMessage()) + ")";
        Logs.info(logMessage);
    }

    private void fallBackToGeneiousLicensing() {
        useGeneiousLicensing();
    }

    private void useGeneiousLicensing() {
        LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Geneious);
        reloadLicensing();
    }

    public void notifyRegistered() {
        isulService.notifyRegistered();
    }

    public static void reloadLicensing() {
        // Static, so callers without a manager instance, such as ActivationDialogController, can
        // reload.
        GeneiousLicenseImplementation.reload(true, false);
    }

    private boolean isActivationRequested() {
        // Browser activation is chosen when the system-browser setting is on or while Alt is held
        // in the activation window.
        return this.systemBrowserActivation || this.webUiRequested.get();
    }

    public void setWebUiRequested(boolean pressed) {
        this.webUiRequested.set(pressed);
    }
}
