/*
 * Decides whether a beta build has expired and, if so, shows a message and exits. checkExpiry()
 * first exits early unless update checking is enabled and the build is a beta (or an override is
 * set). It then treats a beta or test build more than two months past its build date as expired.
 * After that it downloads a properties file that maps release versions to dates in yyyy.MM.dd form
 * and expires the build 14 days after the date listed for its version. The license check decides
 * whether the expiry message also offers an upgrade. showMessage, onExpired and isBuildStale are
 * protected so tests can replace the dialog and the age check.
 */
package com.nordedex.iseek.application.versioncheck;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;

public class BetaExpiryChecker {

    private final String releaseUrl;

    public BetaExpiryChecker() {
        // The release file is the configured update base URL with "FullVersionRelease.txt"
        // appended; the package-private constructor lets tests supply another URL.
        this(com.nordedex.geneious.common.properties.ApplicationProperties.getInstance().getProperty("NEW_UPDATE_URL") + "FullVersionRelease.txt");
    }

    BetaExpiryChecker(String releaseUrl) {
        this.releaseUrl = releaseUrl;
    }

    public void checkExpiry() {
        if (!PluginUpdateChecker.isUpdateCheckEnabled())
            return;

        // With no override set, only beta builds go further. With an override, non-beta builds
        // also reach the remote check.
        if (PluginUpdateChecker.checkEnabledOverride == null && !ProductName.isBeta())
            return;

        // This age check does not return, so after onExpired the remote check below still runs.
        if((ProductName.isBeta() || TestGeneious.isRunningTest()) && isBuildStale()) {
              onExpired(isLicenseInsufficient(null));
        }

        //expire 14 days after the date in the release data file
        Date expiryDate = null;
        Date latestReleaseDate = null;
        boolean requestFailed = false;

        try {
            // The current release version is the key for this build's expiry date; "<major>.0" is
            // the key for the first release of the major version, used only to judge the license.
            Properties properties = fetchProperties();
            expiryDate = parseDate(properties.getProperty(ProductName.getReleaseVersion()));
            latestReleaseDate = parseDate(properties.getProperty(ProductName.getMajorVersion() + ".0"));
        } catch (IOException |ParseException e) {
            requestFailed = true;
        }
        // A network or date-format failure ends the check silently, and so does a missing entry
        // for this version; only a listed date in the past leads to quitting.
        if(requestFailed) {
            return;
        }
        if(expiryDate == null) {
            return;
        }
        Date expiry = getGracePeriodEnd(expiryDate);
        boolean licenseIsStale = isLicenseInsufficient(latestReleaseDate);
        if (expiry.before(new Date())) {
            showExpiredAndQuit(licenseIsStale);
        }
    }

    private void showExpiredAndQuit(boolean licenseIsStale) {
        showMessage("<b>This beta version of " + ProductName.getName() + " has expired</b><br><br>" + expiredMessage(licenseIsStale), "Beta Expired", "Quit", Dialogs.DialogIcon.WARNING);
        // Exit is skipped under tests, so a test can observe the expired path without the JVM
        // stopping.
        if(!TestGeneious.isRunningTest()) {
            System.exit(0);
        }
    }

    protected void showMessage(String message, String title, String quitText, Dialogs.DialogIcon dialogIcon) {
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{quitText}, title, null, dialogIcon);
        //noinspection ConstantValue - not constant in a test
        if(!TestGeneious.isRunningTest()) {
            Dialogs.showDialog(options, message);
        }
    }

    protected void onExpired(boolean licenseIsStale) {
        showExpiredAndQuit(licenseIsStale);
    }

    protected boolean isBuildStale() {
        try {
            Calendar c = GregorianCalendar.getInstance();
            c.setTime(ProductName.parseBuildDate());
            // Stale means more than two calendar months since the build date. A build date that
            // cannot be parsed counts as stale.
            c.add(Calendar.MONTH, 2);
            return c.getTime().getTime() < System.currentTimeMillis();
        } catch (ParseException e) {
            return true;
        }
    }

    private static String expiredMessage(boolean licenseIsStale) {
        String message = "Please <a href=\"https://desktop-links.example/download\">download the full release of " + ProductName.getMajorReleaseName() + "</a>";
        if(licenseIsStale) {
            message += " or downgrade." +
                    "<br><br>Your license does not support " + ProductName.getMajorReleaseName() +
                    " but you can get a free trial or <a href=\"" + ProductName.CURRENT.getUpgradeUrl() + "\">purchase an upgrade</a>.";
        } else {
            message += ".";
        }
        return message;
    }

    private static boolean isLicenseInsufficient(Date latestReleaseDate) {
        // An old perpetual license with an upgrade-eligibility expiry is insufficient when that
        // expiry falls before the major release date. Otherwise the ultra version decides: -1
        // means none, and for example ultra version 7 with major version 8 is insufficient.
        if(latestReleaseDate != null) {
            Date upgradeExpiry = GeneiousLicenseImplementation.getUpgradeEligibilityExpiryIfOldPerpetual();
            if(upgradeExpiry != null) {
                return upgradeExpiry.before(latestReleaseDate);
            }
        }
        int ultraVersion = GeneiousLicenseImplementation.getUltraVersion();
        return ultraVersion != -1 && ultraVersion < ProductName.getMajorVersion();
    }

    private static Date getGracePeriodEnd(Date expiryDate) {
        Calendar gc = new GregorianCalendar();
        gc.setTime(expiryDate);
        // Adds 14 calendar days to the listed date, so a date listed on the 1st of a month expires
        // on the 15th.
        gc.add(Calendar.DAY_OF_YEAR, 14);
        return gc.getTime();
    }

    private static Date parseDate(String expiryString) throws ParseException {
        if(expiryString == null) {
            return null;
        }
        // Parses with the default lenient SimpleDateFormat in the local time zone; a null input
        // returns null rather than throwing.
        return new SimpleDateFormat("yyyy.MM.dd".toString()).parse(expiryString);
    }

    private Properties fetchProperties() throws IOException {
        Properties p = new Properties();
        URLConnection connection = buildUrl().openConnection();
        // Five-second connect and read limits keep a slow server from blocking the check for long,
        // and disabling caches forces a fresh copy.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setUseCaches(false);
        InputStream is = connection.getInputStream();
        p.load(is);
        return p;
    }

    /**
     * Same lookup as checkExpiry but without quitting: returns the end of the grace period, or
     * null when the fetch or parse fails or the version is not listed.
     */
    public Date getRemoteExpiry() {
        Date expiryDate = null;
        try {
            Properties properties = fetchProperties();
            expiryDate = parseDate(properties.getProperty(ProductName.getReleaseVersion()));
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(expiryDate == null) {
            return null;
        }
        return getGracePeriodEnd(expiryDate);
    }

    private URL buildUrl() throws MalformedURLException {
        String url = releaseUrl;
        return new URL(url);
    }
}
