package com.nordedex.iseek.license;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.common.GracePeriodOverride;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.License;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.prefs.Preferences;

/**
 * Represents the information that is persisted regarding a user's license.
*
 *
 */
public final class LicenseState {

    public static final String ALREADY_REGISTERED_MESSAGE = "<html>This license has already been registered with " + ProductName.getName() +
            ". ";

    private DateTamperingManager tamperingManager;

    final DateTamperingManager getTamperingManager() {
        return tamperingManager;
    }

    /**
     * Licensed features are enabled by default. It is only the (usually temporary) user-specified variable, featuresEnabled,
     * that can force a feature restriction.
     * <p/>
     * In contrast to the other _constraints_, the user-specified restriction has no effect on license validity.
     */
    private boolean featuresEnabled = true;

    private final LicenseStatusCalculator statusChecker = new LicenseStatusCalculator(this);

    /**
     * Holds onto the last computed expiry state.
     */
    private boolean expired = false;

    private LicenseInformation licenseInformation;

    private final Date createdDate;

    private volatile LicensingMethod licensingMethod;

    /**
     * A list of String objects which may be serialized into the Preferences store, if desired.
     */
    List<String> getSerializationData() {
        return Arrays.asList("6.0.0", tamperingManager.getLastSeenDate().getTime() + "");
    }


    LicenseState() {
        this.createdDate = new Date();
        this.licenseInformation = new WaitingLicense();
        this.tamperingManager = new DateTamperingManager();
    }

    LicenseState(DateTamperingManager tamperingManager, LicenseInformation licenseInformation) {
        this(true, tamperingManager, licenseInformation, Collections.singletonList(ProductName.getVersion()));
    }

    LicenseState(boolean featuresEnabled, DateTamperingManager tamperingManager, LicenseInformation licenseInformation, List<String> serializationData) {
        this(featuresEnabled, tamperingManager, licenseInformation, serializationData, licenseInformation.isExpiredAt(tamperingManager.getCurrentDate()));
    }

    LicenseState(boolean featuresEnabled, DateTamperingManager tamperingManager, LicenseInformation licenseInformation, List<String> serializationData, boolean expired) {
        this.createdDate = new Date();
        this.featuresEnabled = featuresEnabled;
        this.tamperingManager = tamperingManager;
        this.licenseInformation = licenseInformation;
        this.expired = expired;
        if (serializationData.size() > 1) {
            tamperingManager.setLastSeenDate(new Date(Long.parseLong(serializationData.get(1))));
        }
    }

    public void setLicensingMethod(LicensingMethod method) {
        if(this.licensingMethod == method) {
            return;
        }
        this.licensingMethod = method;
        GeneiousLicenseImplementation.applyLicense(method, this);

    }

    public LicensingMethod getLicensingMethod() {
        return licensingMethod;
    }

    public Date getCreatedDate() {
        return new Date(createdDate.getTime());
    }


    static LicenseState createEmpty() {
        LicenseState state = new LicenseState();
        return state;
    }


    private synchronized boolean isPurchased() {
        return this.licenseInformation.isPurchased();
    }

    public LicenseInformation getLicenseInformation() {
        return this.licenseInformation;
    }

    boolean isFeaturesEnabled() {
        return featuresEnabled;
    }

    synchronized boolean isValid() {
        return isPurchased() && !isExpiredNow() && isClockValid();
    }

    public final synchronized LicenseStatus getStatus() {
        return statusChecker.getStatus(true);
    }

    synchronized boolean setFeaturesEnabled(boolean featuresEnabled) {
        boolean change = this.featuresEnabled != featuresEnabled;
        this.featuresEnabled = featuresEnabled;

        return change;
    }

    synchronized boolean isActive() {
        return getActivationStatus() == LicenseStatus.Active;
    }

    synchronized String getShortMessage() {
        return LicenseDialogs.describeLicense(licenseInformation, expired, isClockValid());
    }

    synchronized String getLongMessage() {
        return LicenseDialogs.buildLicenseDescription(licenseInformation, expired, isClockValid());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return getLongMessage();
    }

    synchronized boolean isExpiredNow() {
        return this.licenseInformation.isExpiredAt(currentTime());
    }

    boolean isExpired() {
        return this.expired;
    }

    private boolean refreshExpired() {
        synchronized (this) {
            boolean before = this.expired;
            this.expired = isExpiredNow();
            return this.expired != before;
        }
    }

    /**
     * This method ensures that the state is internally consistent.
     */
    boolean refreshState() {
        return updateState();
    }

    public synchronized LicenseStatus getActivationStatus() {
        if (GracePeriodOverride.isEnabled() && isLicenseAvailable()) {
            return LicenseStatus.Active;
        }
        return statusChecker.getStatus();
    }

    public synchronized boolean isLicenseAvailable() {
        return statusChecker.isGraceLicense();
    }

    public class LicenseStateCopier {
        LicenseStateCopier() {

        }
        void copyFrom(LicenseState otherState, boolean updatePrefs) {
            if(updatePrefs) {
                persistLicense();
            }
            licenseInformation = otherState.licenseInformation;
            featuresEnabled = otherState.featuresEnabled;
            tamperingManager = otherState.tamperingManager;
            expired = otherState.expired;
            licensingMethod = otherState.licensingMethod;
            LicenseListeners.fire();
        }
    }

    interface Clock {
        Date now();
    }

    private final LicenseStateCopier copier = new LicenseStateCopier();
    public LicenseStateCopier getCopier()  {
        return copier;
    }

    private final LicenseStatePersister persister = new LicenseStatePersister();

    /**
     * @return <tt>true</tt> if the expiry state changed or the system clock went backwards
     */
    boolean updateState() {
        boolean expiredState = refreshExpired();
        boolean tamperingReported = false;
        if(!(licenseInformation instanceof ActiveFlexNetLicenseInformation)) {
            DateTamperingManager.DateChange threatened = tamperingManager.checkDate(new DateTamperingManager.LicenseContext() {
                @Override
                public boolean isActive() {
                    return LicenseState.this.isActive();
                }

                @Override
                public int getMaxDateTampers() {
                    return LicenseState.this.getLicenseInformation().getLicenseType().getMaxDateTampers();
                }
            });
            tamperingReported = threatened == DateTamperingManager.DateChange.WentBackwards;
        }

        persister.onStateUpdated(expiredState, this);

        return expiredState || tamperingReported;
    }

    synchronized void applyKey(String key, boolean unused) throws InvalidLicenseException {
        if(key.equals(licenseInformation.getKey())) {
            LicensingMethod.setPreferredLicensingMethod(licenseInformation instanceof FlexnetLicenseInformation ? LicensingMethod.Flexnet_local : LicensingMethod.Geneious);
            throw new InvalidLicenseException(ALREADY_REGISTERED_MESSAGE + getRestrictionMessage(), false);
        }
        applyAccountKey(key, unused);
    }

    void applyAccountKey(String key, boolean unused) throws InvalidLicenseException {
        licenseInformation = ParsedLicense.parse(key, false);
        if (unused) {
            throw new InvalidLicenseException("Invalid Geneious Account license. " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON + " if this happens again. We apologise for any inconvenience.");
        }
        persistChange();
    }

    int applyLicenseFile(LicenseToken licenseFile) throws InvalidLicenseException {
        GeneiousLicense localLicense = GeneiousLicense.fromToken(licenseFile);
        licenseInformation = localLicense;
        persistChange();
        return localLicense.getActivationCode();
    }

    private void persistChange() {
        tamperingManager.reset();
        licenseInformation.getSerializerForWriting().writeLicense(this);
        updateState();
        LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Geneious);
        setLicensingMethod(LicensingMethod.Geneious);
    }

    private String getRestrictionMessage() {
        String restrictionMessage = "";
        if (getStatus() == LicenseStatus.Active) {
            restrictionMessage = "No further action is required.<br><br>Thank you for purchasing " +
                    Geneious.getName() + ".";
        }
        else if (isExpiredNow()) {
            restrictionMessage = licenseInformation.getLicenseExpiredMessage(true);
        }
        else if (isLicenseAvailable()) {
            restrictionMessage = licenseInformation.getLicenseUnavailablePurelyBecauseOfTheUltraVersionMessage(true) +
                    ", so features will be " + License.restrictedName(false) + " in this version.\n\n" +
                    "Either downgrade to a previous version or purchase a license for " +
                    ProductName.getProductName()
                    + " online on our " + ProductName.Links.createLink(ProductName.Links.getPricingUrl(), "pricing page.");
        }
        else if (!isClockValid()) {
            restrictionMessage = "However, features have been " + License.restrictedName(false) +
                    (tamperingManager.isTamperingMessageHidden() ? "." : " because " +
                            ProductName.getName() + " has detected that you have been tampering with your system clock.");
        }
        else if (!isFeaturesEnabled()) {
            restrictionMessage = "However, you have temporarily " + License.restrictedName(false) +
                    " features.  To turn them back on, uncheck \"Temporarily Restrict Features\" in the Help menu.";
        }

        return restrictionMessage + "</html>";
    }

    public static boolean isRegisteredOnSystem()   {
        return PreferencesUtils.isWritable(Preferences.systemRoot());
    }

    public void clearTamperingHistory() {
        tamperingManager.clearHistory();
    }

    boolean isClockValid() {
        return tamperingManager.isClockValid();
    }

    public int getPermittedConcurrentUsers() {
        return licenseInformation.getNumberOfPermittedConcurrentUsers();
    }

    void persistLicense() {
        synchronized (copier) {
            if (licensingMethod == LicensingMethod.Zalravio || licensingMethod == LicensingMethod.Flexnet_server || licensingMethod == LicensingMethod.Flexnet_local || licensingMethod == LicensingMethod.ISUL) {
                return;
            }
        }
        licenseInformation.getSerializerForWriting().saveLicense(this);
    }

    @Override
    public int hashCode() {
        int result = licenseInformation.hashCode();
        result = 31 * result + (featuresEnabled ? 1 : 0);
        result = 31 * result + tamperingManager.hashCode();
        result = 31 * result + (expired ? 1 : 0);
        result = 31 * result + statusChecker.hashCode();
        result = 31 * result + persister.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof LicenseState)) {
            return false;
        }
        LicenseState ls = (LicenseState) object;

        return licenseInformation.equals(ls.licenseInformation) &&
                featuresEnabled == ls.featuresEnabled &&
                tamperingManager.equals(ls.tamperingManager) &&
                expired == ls.expired &&
                statusChecker.equals(ls.statusChecker);

    }

    public static Date currentTime() {
        return clock.now();
    }

    private static final Clock clock = new Clock() {
        @Override
        public Date now()  {
            return new Date();
        }
    };
}
