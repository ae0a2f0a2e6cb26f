/*
 * Chooses the license the application starts with. resolveLicense tries sources in an order set by
 * the preferred licensing method: the floating license server, the KeyServer, ISUL, stored
 * licenses merged with .txt license files in the working directory, a license key from the
 * override properties, a server.txt file, ISUL license files on disk, and finally an empty default
 * state. loadLicense then sets the licensing method on that result according to the class of its
 * license information, and in most branches calls LicenseManager.setLicense(null). Several steps
 * show dialogs or change the stored preferred licensing method as a side effect, so the order of
 * the attempts matters.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.iseek.application.ISeekMain;
import com.nordedex.iseek.application.isul.IsulLicensingFactory;
import com.nordedex.iseek.application.lks.LksActivationClient;
import com.nordedex.iseek.application.lks.LksException;
import com.nordedex.iseek.license.flexnetactivation.ApplicationActivationType;
import com.nordedex.isul.util.StoragePaths;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import jebl.util.ProgressListener;

/**
 * Loads the license to use, starting with the preferred licensing method.
 */
final class LicenseLoader {
    /**
     * Not instantiable; all entry points are static.
     */
    private LicenseLoader() {
    }

    static LicenseState loadLicense(boolean loadStoredLicensesWithoutWindows, boolean bypassFlexnetFile) {
        Logs.fine("Starting to load license");

        LicenseState licenseManager = resolveLicense(loadStoredLicensesWithoutWindows, bypassFlexnetFile);
        final LicenseInformation baseInfo = licenseManager.getLicenseInformation();
        Logs.fine("License type: " + baseInfo.getClass());
        // A parsed license keeps the Zalravio method only when Zalravio is preferred and
        // LicenseManager already holds a license; in every other case it is marked Geneious and
        // the LicenseManager license is reset.
        if (baseInfo instanceof ParsedLicense) {
            if(LicensingMethod.getPreferredLicensingMethod()==LicensingMethod.Zalravio && LicenseManager.hasLicense()) {
                licenseManager.setLicensingMethod(LicensingMethod.Zalravio);
            }else {
                licenseManager.setLicensingMethod(LicensingMethod.Geneious);
                LicenseManager.setLicense(null);
            }
        } else if(baseInfo instanceof FlexnetLicenseInformation){
            // Only computer-bound FlexNet licenses are marked Flexnet_server; for user-bound ones
            // the method already set on the state is left alone.
            if(baseInfo.isLicensedToAComputerNotAUser()) {
                licenseManager.setLicensingMethod(LicensingMethod.Flexnet_server);
            }
            LicenseManager.setLicense(null);
        }
        else if(baseInfo instanceof GeneiousLicense){
            licenseManager.setLicensingMethod(LicensingMethod.Geneious);
        }
        else if(baseInfo instanceof IsulLicenseInformation) {
            licenseManager.setLicensingMethod(LicensingMethod.ISUL);
        } else {
            // Any other class reaches this branch; the assert only checks it when assertions are
            // enabled. A pending Zalravio wait is checked before a FlexNet queue.
            assert(baseInfo instanceof WaitingLicense);
            if(LicenseManager.isEnabled()) {
                licenseManager.setLicensingMethod(LicensingMethod.Geneious_waiting_for_zalravio);
            }else if(ServerFlexnetLicenseLoader.getQueuingState() != ServerFlexnetLicenseLoader.QueuingState.NotQueuing) {
                licenseManager.setLicensingMethod(LicensingMethod.Geneious_queueing_for_flexnet);
            }else {
                licenseManager.setLicensingMethod(LicensingMethod.Geneious);
            }            
            LicenseManager.setLicense(null);
        }
        return licenseManager;
    }

    private static LicenseState resolveLicense(boolean loadStoredLicensesWithoutWindows, boolean bypassFlexnetFile) {
        final LicensingMethod preference = LicensingMethod.getPreferredLicensingMethod();

        // A server license is returned directly. If there is none while queued, the app starts
        // with the default license. If there is none and no queue, or an exception is thrown,
        // control falls through to the stored-license path below.
        if (preference == LicensingMethod.Flexnet_server) {
            try {
                LicenseState licenseManager = loadFlexnetServerLicense(loadStoredLicensesWithoutWindows);
                if (licenseManager != null) {
                    return licenseManager;
                } else {
                    ServerFlexnetLicenseLoader.QueuingState queuingState = ServerFlexnetLicenseLoader.getQueuingState();
                    if (queuingState != ServerFlexnetLicenseLoader.QueuingState.NotQueuing) {
                        // queued for a floating license: start without a license for now
                        return loadDefaultLicense();
                    }
                }
            } catch (InvalidLicenseException e) {
                if (TestGeneious.isRunningTest()) {
                    e.printStackTrace();
                }
                // Only a server timeout is reported to the user; other invalid-license reasons
                // fall through silently.
                if (e.getReason() == InvalidLicenseException.Reason.SERVER_TIMEOUT) {
                    Dialogs.showMessageDialog("Cannot connect to the floating license server: " + e.getMessage(), "Could Not Obtain License", null, Dialogs.DialogIcon.ERROR);
                }
            }
        } else if (preference == LicensingMethod.Zalravio) {
            // loadZalravioLicense may rewrite the preferred method. With no KeyServer license, an
            // enabled LicenseManager means waiting with the default license; otherwise fall
            // through to stored licenses.
            LicenseState licenseManager = loadZalravioLicense();
            if (licenseManager != null) {
                return licenseManager;
            }
            if (LicenseManager.isEnabled()) {
                return loadDefaultLicense();
            }
        } else if(preference == LicensingMethod.ISUL) {
            // An ISUL preference returns immediately without a validity check on the new state.
            final IsulLicenseInformation isulLicense = IsulLicensingFactory.getInstance().createLicenseManager();
            final DateTamperingManager dateManager = new DateTamperingManager();
            return new LicenseState(dateManager, isulLicense);
        }

        // The flag passed is true only under the Geneious preference, not the caller's
        // loadStoredLicensesWithoutWindows value.
        LicenseState licenseManager = loadStoredLicenses(preference == LicensingMethod.Geneious);

        // A valid stored license short-circuits only for the Geneious preference; for other
        // preferences the admin-properties key is tried first, and the stored license can still be
        // returned by the check after that step.
        if(licenseManager.isValid()) {
            if (preference == LicensingMethod.Geneious) {
                return licenseManager;
            }
        }

        final String key = com.nordedex.utilities.OverrideProperties.get("license-key");

        if(Objects.nonNull(key) && !key.trim().isEmpty()) {
            // a license key may be given in the admin properties
            try {
                LksActivationClient activationClient = new LksActivationClient();
                LicenseToken token = activationClient.getToken(key);
                // Only LKS2 tokens are applied; any other token, including null, is logged and
                // ignored.
                if(Objects.nonNull(token) && token.isLks2Token)
                {
                    // The token is applied to a fresh empty state and the stored licenses are then
                    // loaded again, so licenseManager ends up as whatever
                    // loadStoredLicenses(false) selects.
                    licenseManager = LicenseState.createEmpty();
                    licenseManager.applyLicenseFile(token);
                    licenseManager = loadStoredLicenses(false); // reload so the newly activated license is checked
                    if (licenseManager.isValid())
                        return licenseManager;
                    Logs.warning("LKS Token license is activated from admin properties");
                }else {
                    Logs.warning("Ignored the admin properties' license. Flexnet licenses are not supported");
                }
            }catch (LksException e)
            {
                // Both exception types are only logged. licenseManager keeps the stored state, or
                // the empty state if the failure came after it was replaced.
                Logs.warning(" Exception activating license key from admin properties ", e.getMessage());
            } catch (InvalidLicenseException e)
            {
                Logs.warning(" Exception activating license key from admin properties ", e.getMessage());
            }
            
        }
        
        if (licenseManager.isValid()) {
            return licenseManager;
        }
        // The not-found dialog for local or borrowed FlexNet does not stop the remaining
        // fallbacks.
        if (preference == LicensingMethod.Flexnet_local || preference == LicensingMethod.Flexnet_borrowed) {
            LicenseDialogs.showFlexnetLicenseNotFound();
        }

        if (configureServerFromFile()) {
            // configureServerFromFile saves the server address read from the file
            try {
                // A failure here is swallowed, and the search moves on to the ISUL files.
                licenseManager = loadFlexnetServerLicense(loadStoredLicensesWithoutWindows);
                if (licenseManager != null) {
                    return licenseManager;
                }

            } catch (InvalidLicenseException e) {
                //ignore
            }
        }
        // An ISUL license file at either the plain path or its staging-suffixed path is enough to
        // select ISUL licensing.
        String file = StoragePaths.getLicenseFile("gn-prime");
        Path path = Path.of(file);
        file = IsulLicensingFactory.withEnvironmentSuffix(file, "staging");
        Path stagingPath = Path.of(file);
        if(Files.exists(path) || Files.exists(stagingPath)) {
            final IsulLicenseInformation isulLicense = IsulLicensingFactory.getInstance().createLicenseManager();
            final DateTamperingManager dateManager = new DateTamperingManager();
            return new LicenseState(dateManager, isulLicense);
        }
        
        return loadDefaultLicense();
    }

    /**
     * With no candidates this returns whatever LicenseSelector picks for (null, null), or else a
     * new empty state that is persisted immediately.
     */
    public static LicenseState loadDefaultLicense() {
        return selectLicense(null, null);
    }


    /**
     * Returns null both when the server gives no license and when the request is queued; a queued
     * request also makes Flexnet_server the preferred method, and callers use getQueuingState to
     * tell the two cases apart.
     */
    private static LicenseState loadFlexnetServerLicense(final boolean requiredLicense) throws InvalidLicenseException {
        // Try to obtain a floating license
        try {
            LicenseState licenseManager = new ServerFlexnetLicenseLoader().loadLicense(requiredLicense, ApplicationActivationType.servedFloating, true);
            if (licenseManager != null) {
                licenseManager.setLicensingMethod(LicensingMethod.Flexnet_server);

                LicenseManager.setLicense(null);
                return licenseManager;
            }
        } catch (ActiveFlexNetLicenseInformation.QueuingException e) {
            // queued on the server: keep the floating license server as the preferred licensing method
            LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Flexnet_server);
        }
        return null;
    }

    /**
     * first holds the default (primary) state and second the user (secondary) state; either may be
     * null.
     */
    private static class LicensePair {

        final LicenseState first, second;

        LicensePair(LicenseState first, LicenseState second) {
            this.second = second;
            this.first = first;
        }
    }

    /**
     * Null-tolerant: with one side null the other is returned unchanged. Otherwise each side is
     * wrapped in a throwaway LicenseState and the selector's choice is returned as one of the two
     * original instances, which applyLicenseFile relies on when it compares by identity.
     */
    private static LicenseInformation mergeLicenses(LicenseInformation info, LicenseInformation other) {
        if (info == null) {
            return other;
        }
        if (other == null) {
            return info;
        }
        LicenseState left = new LicenseState(new DateTamperingManager(), info);
        LicenseState right = new LicenseState(new DateTamperingManager(), other);
        return LicenseSelector.select(left, right).getLicenseInformation();
    }

    /**
     * Every .txt file in user.dir that parses as a license is merged into a computer-licensed or a
     * user-licensed best candidate. The computer-licensed result is applied to userLicense and the
     * user-licensed result to defaultLicense, and the pair is returned as (default, user).
     */
    private static LicensePair scanLicenseFiles(LicenseState defaultLicense, LicenseState userLicense) {
        LicenseInformation userInfo = null;
        String userName = null;

        LicenseInformation systemInfo = null;
        String systemName = null;

        final File dir = new File(System.getProperty("user.dir"));
        final File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.isDirectory() && file.getName().endsWith(".txt")) {
                    try {
                        final String fileName = file.getName();
                        // The relative File resolves against user.dir, the same directory that was
                        // listed.
                        String licenseString = FileUtilities.getTextFromFile(new File(fileName)).trim();
                        // Files that cannot be read or parsed are skipped without notice.
                        LicenseInformation info = ParsedLicense.parse(licenseString, false);
                        if (info.isLicensedToAComputerNotAUser()) {
                            systemInfo = mergeLicenses(info, systemInfo);
                            systemName = file.getName();
                        } else {
                            userInfo = mergeLicenses(info, userInfo);
                            userName = file.getName();
                        }
                    } catch (IOException | InvalidLicenseException e) {
                        //ignore
                    }
                }
            }
        }

        userLicense = applyLicenseFile(userLicense, systemInfo, systemName);
        defaultLicense = applyLicenseFile(defaultLicense, userInfo, userName);
        return new LicensePair(defaultLicense, userLicense);
    }

    /**
     * With no file license the state is returned unchanged. With no existing state a new one wraps
     * the file license. Otherwise the file text is re-read and applied as an account key only when
     * the selector prefers the file's license, and any read or apply error leaves the existing
     * state as it was.
     */
    private static LicenseState applyLicenseFile(LicenseState existingLicenseManager, LicenseInformation licenseInfo, String fileName) {
        if (licenseInfo == null) {
            return existingLicenseManager;
        }
        if (existingLicenseManager == null) {
            existingLicenseManager = new LicenseState(new DateTamperingManager(), licenseInfo);
        } else {
            // Only apply the file's license when it is the one selected over the existing license.
            LicenseInformation merged = mergeLicenses(existingLicenseManager.getLicenseInformation(), licenseInfo);
            // Identity check: mergeLicenses returns licenseInfo itself only when the file's
            // license wins the selection.
            if (merged != licenseInfo) {
                return existingLicenseManager;
            }
            try {
                String licenseString = FileUtilities.getTextFromFile(new File(fileName)).trim();
                existingLicenseManager.applyAccountKey(licenseString, false);
            } catch (InvalidLicenseException e) {
                return existingLicenseManager;
            } catch (IOException e) {
                return existingLicenseManager;
            }

        }
        return existingLicenseManager;
    }

    /**
     * Read a server host and port from a file called server.txt
     *
     * @return true if the file was successfully read and the server address was stored
     */
    private static boolean configureServerFromFile() {
        // Relative path, resolved against the working directory. The file must hold the host on
        // line one and the port on line two; a missing line returns false silently, while an empty
        // host or a bad port shows a warning.
        File serverFile = new File("server.txt");
        if (FileUtilities.exists(serverFile)) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(serverFile));
                String serverName = reader.readLine();
                if (serverName == null)
                    return false;
                serverName = serverName.trim();

                String portString = reader.readLine();
                if (portString == null)
                    return false;
                portString = portString.trim();

                if (serverName.isEmpty()) {
                    Dialogs.showMessageDialog("Your " + serverFile.getAbsolutePath() + " file does not have your license server host on the first line. Delete or fix the file.", "Invalid Host", null, Dialogs.DialogIcon.WARNING);
                    return false;
                } else if (isInvalidPort(portString)) {
                    Dialogs.showMessageDialog("Your " + serverFile.getAbsolutePath() + " file contains an invalid port: " + portString + ". Port must be an integer between 0 and 65535.  Delete or fix the file.", "Invalid Port", null, Dialogs.DialogIcon.WARNING);
                    return false;
                } else {
                    // Returns true even when saveServerAddress finds the address unchanged and
                    // writes nothing.
                    ServerFlexnetLicenseLoader.saveServerAddress(serverName, portString);
                    return true;
                }
            } catch (IOException e) {
                return false;
            } finally {
                // Runs on every exit path, including the early returns inside the try.
                GeneralUtilities.attemptClose(reader);
            }
        }
        return false;
    }

    /**
     * The range is inclusive: "0" and "27001" are valid, while "-1", "70000" and "abc" (which
     * fails to parse) are invalid.
     */
    private static boolean isInvalidPort(String portString) {
        try {
            int port = Integer.parseInt(portString);
            return port < 0 || port > 65535;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /**
     * Check the KeyServer to see if there is a valid license.
     *
     * @return the license obtained from the KeyServer, or null if none was obtained
     */
    private static LicenseState loadZalravioLicense() {
        ZalravioLicenseGetter licenseGetter = new ZalravioLicenseGetter();
        ProgressListener progress = ISeekMain.getStartupProgressListener().getProgressListener();

        // hasNeverTriedZalravio is read twice before setEverTriedZalravio is called at the end, so
        // both reads see the first-attempt state.
        if (LicensingMethod.hasNeverTriedZalravio()) {
            progress.setMessage("Attempting to connect to KeyServer...");
        }

        ZalravioLicenseGetter.NotificationLevel level = LicensingMethod.hasNeverTriedZalravio() ? ZalravioLicenseGetter.NotificationLevel.FirstTimeEver : ZalravioLicenseGetter.NotificationLevel.UserInitiatedOrOnStartup;
        LicenseState licenseManager = licenseGetter.fetchLicense(level);
        // Without a KeyServer license, an enabled LicenseManager keeps the Zalravio preference so
        // the app waits; otherwise only the first-ever attempt switches the preference to
        // Geneious, and later attempts leave it alone.
        if (licenseManager == null) {
            LicenseManager.setLicense(null);
            if (LicenseManager.isEnabled()) {
                LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Zalravio);
            } else if (LicensingMethod.hasNeverTriedZalravio()) {
                // no KeyServer license and not queued on the first attempt: fall back to Geneious licensing
                LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Geneious);
            }
        } else {
            LicenseManager.setLicense(licenseGetter.getLicense());
        }
        // Recorded after every outcome, so only the first call ever uses the FirstTimeEver
        // notification level.
        LicensingMethod.setEverTriedZalravio();
        progress.setProgress(1.0);

        return licenseManager;
    }

    private static class LicenseAttemptRecorder {

        /**
         * Only the most recent failure is kept, and a later failure overwrites an earlier one.
         */
        private InvalidLicenseException lastError;

        /**
         * Turns a load failure into a null result and records the exception; LicenseLoadException
         * is stored as an InvalidLicenseException, so it is a subtype of it.
         */
        LicenseState tryDeserialize(LicenseSerializer serializer, boolean loadStoredLicensesWithoutWindows) {
            try {
                return serializer.deserialize(loadStoredLicensesWithoutWindows);
            } catch (LicenseSerializer.LicenseLoadException e) {
                this.lastError = e;
                return null;
            }
        }
    }

    /**
     * @return The primary license or null if none can be found
     */
    public static LicenseInformation loadPrimaryLicense() {
        // A new recorder is used and then dropped, so any load error is discarded and only null is
        // seen.
        LicenseState primaryLicense = new LicenseAttemptRecorder().tryDeserialize(PreferencesLicenseSerializer.create(false), false);
        return primaryLicense == null ? null : primaryLicense.getLicenseInformation();
    }

    /**
     * @return The secondary license or null if none can be found
     */
    public static LicenseInformation loadSecondaryLicense() {
        LicenseState secondaryLicense = new LicenseAttemptRecorder().tryDeserialize(UserLicenseSerializer.getInstance(), false);
        return secondaryLicense == null ? null : secondaryLicense.getLicenseInformation();
    }

    /**
     * Both serializers share one recorder, and the arguments are evaluated left to right, so if
     * both fail the preferences error is the one shown. The dialog appears only when no state
     * exists even after the .txt files were applied.
     */
    private static LicenseState loadStoredLicenses(boolean loadStoredLicensesWithoutWindows) {

        LicenseAttemptRecorder failureRecorder = new LicenseAttemptRecorder();
        LicensePair pair = scanLicenseFiles(
                failureRecorder.tryDeserialize(UserLicenseSerializer.getInstance(), loadStoredLicensesWithoutWindows),
                failureRecorder.tryDeserialize(PreferencesLicenseSerializer.create(false), loadStoredLicensesWithoutWindows)
        );
        LicenseState primaryLicense = pair.first;
        LicenseState secondaryLicense = pair.second;
        if (primaryLicense == null && secondaryLicense == null && failureRecorder.lastError != null) {
            String errorMessage = failureRecorder.lastError.getMessage();
            Dialogs.showMessageDialog(errorMessage, "Error", null, Dialogs.DialogIcon.WARNING);
        }
        return selectLicense(primaryLicense, secondaryLicense);
    }

    /**
     * Falls back to the primary state when the selector returns null, and to a new empty state
     * when both are null. The state is persisted when it is new or when updateState returns true;
     * the || skips updateState for a new empty state.
     */
    private static LicenseState selectLicense(LicenseState primaryLicense, LicenseState secondaryLicense) {
        LicenseState result = LicenseSelector.select(primaryLicense, secondaryLicense);

        if (result == null) {
            result = primaryLicense;
        }
        boolean saveRequired = false;
        if (result == null) {
            result = LicenseState.createEmpty();
            saveRequired = true;
        }
        if (saveRequired || result.updateState()) {
            result.persistLicense();
        }
        return result;
    }
}
