/*
 * Holds the current license information together with the features-enabled flag, the expiry state
 * seen at the last check and a DateTamperingManager. Status questions are answered through a
 * LicenseStatusChecker bound to this instance. New licenses arrive through applyLicenseKey,
 * applyAccountLicense or activateWith, each of which replaces the license information, then
 * persists it and re-checks dates. The inner LicenseStateUpdater's copyFrom swaps in the whole
 * state of another manager. checkDateAndPersist refreshes the expired flag, checks for clock
 * changes and saves. Most accessors synchronize on the instance, while saveLicense synchronizes on
 * the state updater.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.common.GracePeriodOverride;
import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.License;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.prefs.Preferences;

public final class LicenseManager2 {

    public static final String ALREADY_REGISTERED_PREFIX = "<html>This license has already been registered with " + ProductName.getProductName() + ". ";
    private DateTamperingManager dateTamperingManager;

    final DateTamperingManager getDateTamperingManager() {
        return dateTamperingManager;
    }

    private boolean featuresEnabled = true;
    private boolean expired = false;
    private	LicenseInformation licenseInformation;

    List<String> getVersionAndTimestamp() {
        // The version is fixed at 6.0.0 and the timestamp is the stored date in epoch
        // milliseconds. The five-argument constructor reads the second element back the same way.
        return Arrays.asList("6.0.0", "" + dateTamperingManager.getStoredDate().getTime());
    }
    private final Date createdDate;

    LicenseManager2() {
        createdDate = new Date();
        // Starts with a WaitingLicense, features enabled and not expired.
        licenseInformation = new WaitingLicense();
        dateTamperingManager = new DateTamperingManager();
    }

    LicenseManager2(DateTamperingManager dateTamperingManager, LicenseInformation licenseInformation) {
        // A one-element list carries no timestamp, so the tampering manager keeps its own stored
        // date.
        this(true, dateTamperingManager, licenseInformation, Collections.singletonList(ProductName.getVersion()));
    }

    LicenseManager2(boolean features, DateTamperingManager dateTamperingManager, LicenseInformation licenseInformation, List<String> versionAndTimestamp) {
        // Expiry is judged against the tampering manager's current date, not the system clock that
        // isExpired uses.
        this(features, dateTamperingManager, licenseInformation, versionAndTimestamp, licenseInformation.isExpiredAt(dateTamperingManager.getCurrentDate()));
    }

    LicenseManager2(
            boolean features,
            DateTamperingManager dateTamperingManager,
            LicenseInformation licenseInformation,
            List<String> versionAndTimestamp,
            boolean isLicenseExpired
    ) {
        this.createdDate = new Date();
        this.featuresEnabled = features;
        this.dateTamperingManager = dateTamperingManager;
        this.licenseInformation = licenseInformation;
        this.expired = isLicenseExpired;
        // Only a list of two or more entries sets the stored date, and the second entry must parse
        // as a long. For ["6.0.0", "1000"] the stored date becomes one second after the epoch.
        if (versionAndTimestamp.size() > 1) {
            dateTamperingManager.setStoredDate(new Date(Long.parseLong(versionAndTimestamp.get(1))));
        }
    }

    private volatile LicensingMethod licensingMethod;

    public void setLicensingMethod(LicensingMethod licensingMethod) {
        // Setting the same method again returns early, so applyLicensingMethod runs only when the
        // method changes.
        if (this.licensingMethod == licensingMethod) {
            return;
        }
        this.licensingMethod = licensingMethod;
        GeneiousLicenseImplementation.applyLicensingMethod(licensingMethod, this);
    }

    public LicensingMethod getLicensingMethod() {
        return licensingMethod;
    }

    public Date getCreatedDate() {
        // Returns a copy so callers cannot alter the stored creation time.
        return new Date(createdDate.getTime());
    }

    static LicenseManager2 createDefault() {
        return new LicenseManager2();
    }

    private synchronized boolean isPurchasedLicense() {
        return licenseInformation.isPurchased();
    }

    public LicenseInformation getLicenseInformation() {
        return licenseInformation;
    }

    /*package*/ boolean isFeaturesEnabled() {
        return featuresEnabled;
    }

    /*package*/ synchronized boolean isLicensed() {
        // Licensed means three things hold: the license is purchased, it is unexpired by the
        // system clock, and no date tampering has been detected.
        return isPurchasedLicense() && !isExpired() && isDateUntampered();
    }

    /**
     * @return LicenseStatus value.
     */
    public final synchronized LicenseStatus getLicenseStatus() {
        return statusChecker.checkStatus(true);
    }

    public class LicenseStateUpdater {
        LicenseStateUpdater() {
        }

        /**
         * Puts this LicenseManager into the state of the given LicenseManager,
         * saving the current license first if requested.
         */
        void copyFrom(LicenseManager2 newState, boolean persist) {
            // Saving happens before the fields are overwritten, so it is the outgoing license that
            // gets persisted. saveLicense writes nothing for the Zalravio, FlexNet and ISUL
            // methods.
            if(persist) {
                saveLicense();
            }
            // The license information and tampering manager objects become shared with newState
            // rather than copied, and this manager keeps its own created date.
            LicenseManager2.this.licenseInformation = newState.licenseInformation;
            LicenseManager2.this.featuresEnabled = newState.featuresEnabled;
            LicenseManager2.this.dateTamperingManager = newState.dateTamperingManager;
            LicenseManager2.this.expired = newState.expired;
            LicenseManager2.this.licensingMethod = newState.licensingMethod;
            LicenseRefresher.refresh();
        }

    }

    synchronized boolean setFeaturesEnabled(boolean newFeaturesEnabledVal) {
            // Reports whether the value actually changed, so callers can skip work when it did
            // not.
            boolean really_changed = featuresEnabled != newFeaturesEnabledVal;
            featuresEnabled = newFeaturesEnabledVal;
            return really_changed;
    }

    synchronized boolean isActive() {
        return getStatus() == LicenseStatus.Active;
    }

    synchronized String getLicenseSummary() {
        return LicenseDialogs.getSummary(licenseInformation, expired, isDateUntampered());
    }

    synchronized String getLicenseDescription() {
        return LicenseDialogs.getDescription(licenseInformation, expired, isDateUntampered());
    }

    /**
     * Simply delegates to getLicenseDescription()
     */
    @Override
    public String toString() {
        return getLicenseDescription();
    }

    interface Clock {
        Date now();
    }

    public static Date now2()  {
        // Expiry checks in isExpired read the time through this clock, which returns the system
        // time.
        return CLOCK.now();
    }

    /*package*/ synchronized boolean isExpired() {
        return licenseInformation.isExpiredAt(now2());
    }

    /*package*/ boolean isExpiredAtLastCheck() {
        return expired;
    }

    private final LicenseStatusChecker statusChecker = new LicenseStatusChecker(this);

    /**
     * Recomputes the expired flag under the lock and reports whether it flipped. For example, a
     * license that expired since the last check moves from false to true, and the method returns
     * true.
     */
    private boolean updateExpiredState() {
        final boolean value;
        synchronized (this) {
            boolean wasExpired = expired;
            expired = isExpired();
            value = expired != wasExpired;
        }
        return value;
    }

    /*package*/ boolean checkAndRefresh() {
        boolean changed = checkDateAndPersist();

        return changed;
    }

    public synchronized LicenseStatus getStatus() {
        // With the grace-period override on, a license that passes isAvailableForVersion is
        // reported Active whatever the checker would say.
        if (GracePeriodOverride.isEnabled()) {
            if(isAvailableForVersion()) {
                return LicenseStatus.Active;
            }
        }
        return statusChecker.getStatus();
    }

    public synchronized boolean isAvailableForVersion() {
        return statusChecker.isLicenseLapsing();
    }

    private final LicenseManager2.LicenseStateUpdater stateUpdater = new LicenseManager2.LicenseStateUpdater();

    public LicenseManager2.LicenseStateUpdater getStateUpdater() {
        return stateUpdater;
    }

    private final PersistenceHelper persistenceHelper = new PersistenceHelper();

    /*package*/ boolean checkDateAndPersist() {
        boolean changed = updateExpiredState();
        // The clock check is skipped for ActiveFlexNetLicenseInformation. For other licenses it
        // counts as tampering only when the date went backwards, and the handler supplies the
        // license type's limit on date tampers.
        boolean dateTampering = !(licenseInformation instanceof ActiveFlexNetLicenseInformation) &&
                dateTamperingManager.checkDateChange(new DateTamperingManager.ChangeHandler() {
            @Override
            public boolean isLicenseActive() {
                return isActive();
            }

            @Override
            public int getMaxDateTampers() {
                return getLicenseInformation().getLicenseType().getMaxDateTampers();
            }
        }) == DateTamperingManager.DateChange.WentBackwards;
        // The save is told whether the expired flag changed. The method returns true if either the
        // expired flag changed or the clock went back.
        persistenceHelper.save(changed, this);

        return changed || dateTampering;
    }

    synchronized void applyLicenseKey(String licenseKey, boolean isNewlyPurchasedLicense) throws InvalidLicenseException {
        // Re-entering the key already held resets the preferred licensing method to match the
        // current license. It then fails with a message whose wording depends on the current
        // status.
        if (licenseKey.equals(licenseInformation.getKey())) {
            LicensingMethod.setPreferredLicensingMethod(licenseInformation instanceof FlexnetLicenseInformation ?
                    LicensingMethod.Flexnet_local : LicensingMethod.Geneious);
            throw new InvalidLicenseException(ALREADY_REGISTERED_PREFIX + getRegistrationMessage(), false);
        }

        applyAccountLicense(licenseKey, isNewlyPurchasedLicense);
    }

    /*package*/ void applyAccountLicense(String license, boolean isNewlyPurchasedLicense) throws InvalidLicenseException {
        // The parsed information is installed first. Activation follows only when
        // isNewlyPurchasedLicense is false; otherwise an exception is thrown.
        licenseInformation = LicenseFileParser.parse(license, false);
        if (isNewlyPurchasedLicense) {
            throw new InvalidLicenseException(
                    "Invalid Geneious Account license. " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON +
                            " if this happens again. We apologise for any inconvenience.");
        }

        activateLicense();
    }

    int activateWith(LicenseToken licenseToken) throws InvalidLicenseException {
        GeneiousLicense license1 = GeneiousLicense.fromToken(licenseToken);
        licenseInformation = license1;
        activateLicense();
        return license1.getActivationCode();
    }

    private void activateLicense() {
        // The order matters: the tampering manager is reset for the new license before it is
        // written, then the expiry and date check runs and saves. Last, both the preferred and the
        // current licensing method become Geneious.
        dateTamperingManager.prepareForNewLicense();
        licenseInformation.getSerializerForWriting().writeLicense(this);
        checkDateAndPersist();

        LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Geneious);
        this.setLicensingMethod(LicensingMethod.Geneious);
    }

    private String getRegistrationMessage() {
        String ret = "";

        // Branches are tried in order and the first match wins. When none match, only the closing
        // tag is appended, so the result is just </html>.
        if (getLicenseStatus() == LicenseStatus.Active) {
            ret = "No further action is required." + "<br><br>Thank you for purchasing " + Geneious.getName() + ".";
        } else if (isExpired()) {
            ret = licenseInformation.getLicenseExpiredMessage(true);
        } else if (isAvailableForVersion()) {
            ret = licenseInformation.getLicenseUnavailablePurelyBecauseOfTheUltraVersionMessage(true) +
                    ", so features will be " + License.restrictedName(false) +
                    " in this version.\n\nEither downgrade to a previous version or purchase a license for " +
                    ProductName.getLicensedProductName() + " online on our " + ProductName.Links.createLink(ProductName.Links.getPricingPageUrl(), "pricing page.");
        } else if (!isDateUntampered()) {
            ret = "However, features have been " + License.restrictedName(false) +
                    (dateTamperingManager.suppressTamperingMessage() ? "." :
                            " because " + ProductName.getProductName() + " has detected that you have been tampering with your system clock.");
        } else if (!isFeaturesEnabled()) {
            ret = "However, you have temporarily " + License.restrictedName(false) +
                    " features.  To turn them back on, uncheck " + "\"Temporarily Restrict Features\" in the Help menu.";
        }

        ret += "</html>";
        return ret;
    }

    public static boolean isRegisteredOnSystem() {
        return PreferencesUtils.isWritable(Preferences.systemRoot());
    }
    /**
     * Resets all locks caused by changing the system date.
     */
    public void resetDateTampering() {
        dateTamperingManager.reset();
    }

    /*package*/ boolean isDateUntampered() {
        return dateTamperingManager.isUntampered();
    }

    public int getPermittedConcurrentUsers() {
        return licenseInformation.getNumberOfPermittedConcurrentUsers();
    }

    void saveLicense() {
        synchronized (stateUpdater) {
            // For these four methods nothing is written here. Any other method, including null,
            // saves through the license's writing serializer.
            if (licensingMethod == LicensingMethod.Zalravio || licensingMethod == LicensingMethod.Flexnet_server
                || licensingMethod == LicensingMethod.Flexnet_local || licensingMethod == LicensingMethod.ISUL) {
                return;
            }
        }
        licenseInformation.getSerializerForWriting().saveLicense(this);
    }

    @Override
    public int hashCode() {
        // Combines fields with the usual 31-multiplier scheme.
        int result = licenseInformation.hashCode();
        result = 31 * result + (featuresEnabled ? 1 : 0);
        result = 31 * result + dateTamperingManager.hashCode();
        result = 31 * result + (expired ? 1 : 0);
        result = 31 * result + statusChecker.hashCode();
        result = 31 * result + persistenceHelper.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LicenseManager2)) {
            return false;
        }

        LicenseManager2 that = (LicenseManager2) o;
        return licenseInformation.equals(that.licenseInformation) &&
                featuresEnabled == that.featuresEnabled &&
                dateTamperingManager.equals(that.dateTamperingManager) &&
                expired == that.expired &&
                statusChecker.equals(that.statusChecker);
    }

    private static final Clock CLOCK = () -> new Date();
}
