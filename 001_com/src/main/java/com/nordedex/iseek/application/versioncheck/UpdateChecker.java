/*
 * Enforces expiry of beta builds. checkForExpiry returns early when update checks are disabled, or
 * for a non-beta build without an internet-check override. It then treats beta or test builds more
 * than two months past their build date as expired. Next it fetches a properties file that maps
 * release versions to dates. When the current release's date plus a 14-day grace period has
 * passed, it shows a "Beta Expired" dialog and exits outside tests. License upgrade eligibility
 * only changes the dialog wording. getExpiryDate returns the same grace-adjusted date, or null.
 */
package com.nordedex.iseek.application.versioncheck;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.common.properties.ApplicationProperties;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;

public class UpdateChecker {

    private final String versionUrl;

    public UpdateChecker() {
        // The default list file sits under the same NEW_UPDATE_URL base that InstallerUpdateCheck
        // uses.
        this(ApplicationProperties.getInstance().getProperty("NEW_UPDATE_URL") + "FullVersionRelease.txt");
    }

    /**
     * Package-private so the list can be read from a different address.
     */
    UpdateChecker(String versionUrl) {
        this.versionUrl = versionUrl;
    }


    public void checkForExpiry() {
        if (!UpdateCheckThread.isUpdateCheckEnabled()) {
            return;
        }
        // A non-beta build goes past this point only when an internet-check override is set.
        if (UpdateCheckThread.internetCheckOverride == null && !ProductName.isBeta()) {
            return;
        }
        // This build-age check passes no version date, so eligibility here comes from the ultra
        // version alone. Outside tests the exit in showBetaExpired ends the run. In tests,
        // execution carries on to the network check.
        if ((ProductName.isBeta() || TestGeneious.isRunningTest()) && isBuildTooOld()) {
            onBetaExpired(isUpgradeIneligible((Date) null));
        }

        boolean internetError = false;
        Date betaExpiryDate = null;
        Date minUltraVersion = null;
        try {
            Properties versions = fetchProperties();
            // The release version's entry holds the beta date, and the major version plus ".0"
            // holds the minimum date used for eligibility. Both are parsed as yyyy.MM.dd.
            betaExpiryDate = parseDate(versions.getProperty(ProductName.getReleaseVersion()));
            minUltraVersion = parseDate(versions.getProperty(ProductName.getMajorVersion() + ".0"));
        } catch (IOException | ParseException e) {
            // A network or date-format failure ends the check quietly, so no expiry is enforced
            // without a readable list.
            internetError = true;
        }
        if (internetError) {
            return;
        }

        // A release missing from the list never expires through this path.
        if (betaExpiryDate == null) {
            return;
        }


        // The beta expires only after the grace period: with a listed day D, the dialog appears on
        // checks made after D plus 14 days.
        Date expiryDate = addTrialPeriod(betaExpiryDate);

        boolean upgradeIneligible = isUpgradeIneligible(minUltraVersion);
        if (expiryDate.before(new Date())) {
            showBetaExpired(upgradeIneligible);
        }
    }

    /**
     * Outside tests the application exits with status 0 after the dialog closes. In tests neither
     * the dialog nor the exit happens.
     */
    private void showBetaExpired(boolean upgradeIneligible) {
        showDialog("<b>This beta version of " + ProductName.getProductName() + " has expired</b><br><br>" +
                buildExpiredMessage(upgradeIneligible), "Beta Expired", "Quit", Dialogs.DialogIcon.WARNING);
        if (!TestGeneious.isRunningTest()) {
            System.exit(0);
        }
    }

    /**
     * Protected so subclasses can replace the display; under tests the dialog is built but never
     * shown.
     */
    protected void showDialog(String message, String title, String cancel, Dialogs.DialogIcon stop) {
        Dialogs.DialogOptions betaExpiredDialog = new Dialogs.DialogOptions(new String[]{cancel}, title, null, stop);
        if (!TestGeneious.isRunningTest()) {
            Dialogs.showDialog(betaExpiredDialog, message);
        }
    }

    /**
     * Overridable hook used by the build-age path. By default it behaves exactly like a listed
     * expiry.
     */
    protected void onBetaExpired(boolean upgradeIneligible) {
        showBetaExpired(upgradeIneligible);
    }

    /**
     * Adds two calendar months to the build date. A build date that cannot be parsed counts as too
     * old.
     */
    protected boolean isBuildTooOld() {
        try {
            Calendar instance = GregorianCalendar.getInstance();
            instance.setTime(ProductName.parseBuildDate());
            instance.add(Calendar.MONTH, 2);
            Date twoMonthsfromBuildCreation = instance.getTime();
            return twoMonthsfromBuildCreation.getTime() < System.currentTimeMillis();
        } catch (ParseException e) {
            return true;
        }
    }

    private static String buildExpiredMessage(boolean upgradeIneligible) {
        String betaExpiredMessage = "Please <a href=\"https://desktop-links.example/download\">download the full release of " +
                ProductName.getMajorReleaseName() + "</a>";
        if (upgradeIneligible) {
            betaExpiredMessage += " or downgrade." +
                    "<br><br>Your license does not support " + ProductName.getMajorReleaseName() + " but you can get a free trial or " +
                    "<a href=\"" + ProductName.links.getPurchaseUrl() + "\">purchase an upgrade</a>.";
        } else {
            betaExpiredMessage += ".";
        }
        return betaExpiredMessage;
    }

    /**
     * A perpetual license's eligibility date that falls before the major version's listed date
     * makes the user ineligible. Otherwise the ultra version decides: -1 counts as eligible, and
     * ultra 2023 running major 2024 is ineligible.
     */
    private static boolean isUpgradeIneligible(Date minUltraVersion) {
        if (minUltraVersion != null) {
            Date upgradeEligibilityDate = GeneiousLicenseImplementation.getUpgradeEligibilityExpiryIfOldPerpetual();
            if (upgradeEligibilityDate != null) {
                return upgradeEligibilityDate.before(minUltraVersion);
            }
        }
        int userUltraVersion = GeneiousLicenseImplementation.getUltraVersion();
        return userUltraVersion != -1 && userUltraVersion < ProductName.getMajorVersion();
    }

    private static Date addTrialPeriod(Date betaExpiryDate) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(betaExpiryDate);
        cal.add(Calendar.DAY_OF_YEAR, 14); //two weeks of grace period after beta expiry
        return cal.getTime();
    }

    /**
     * A missing key gives null rather than an exception. A new formatter per call avoids sharing
     * SimpleDateFormat state across threads.
     */
    private static Date parseDate(String dateStr) throws ParseException {
        if (dateStr == null) {
            return null;
        }
        DateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd");
        return simpleDateFormat.parse(dateStr);
    }

    private Properties fetchProperties() throws IOException {
        Properties props = new Properties();
        URLConnection versionConnection = getVersionUrl().openConnection();
        // Five-second connect and read timeouts keep startup from stalling on an unreachable
        // server.
        versionConnection.setConnectTimeout(5000);
        versionConnection.setReadTimeout(5000);
        versionConnection.setUseCaches(false);


        props.load(versionConnection.getInputStream());
        return props;
    }

    /**
     * Returns the listed date plus the grace period. A missing entry gives null, and fetch or
     * parse failures also give null after printing the stack trace.
     */
    public Date getExpiryDate() {
        try {
            Properties versions = fetchProperties();
            String dateStr = versions.getProperty(ProductName.getReleaseVersion());

            Date betaExpiryDate = parseDate(dateStr);

            if (betaExpiryDate == null) {
                return null;
            }
            return addTrialPeriod(betaExpiryDate);

        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private URL getVersionUrl() throws MalformedURLException {
        return new URL(versionUrl);
    }
}
