/*
 * Loads the active FlexNet license and wraps it in a LicenseState. loadLicense asks the subclass
 * hooks to acquire a license and turn it into license information, then builds the state with the
 * persisted features flag. Flexlm failures are sorted by major code into one of three outcomes: a
 * null result, an InvalidLicenseException with readable text, or a wrapped exception.
 * loadLicenseSafely logs an InvalidLicenseException and turns it into null, while still passing
 * QueuingException up. getUserMessage turns such an exception into text for the user.
 */
package com.nordedex.iseek.license;

import com.nordedex.activation.OsSpecificDirectory;
import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.iseek.license.flexnetactivation.ApplicationActivationType;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.License;

import java.util.Arrays;
import java.util.List;

@SuppressWarnings({"SameReturnValue"})
public abstract class LicenseLoader2 {

    LicenseState loadLicense(final boolean isBackgroundThread, ApplicationActivationType flxntActivationType, boolean checkOut) throws InvalidLicenseException  {
        return createLicenseManager(loadActiveLicense(isBackgroundThread, flxntActivationType, checkOut));
    }

    static LicenseState createLicenseManager(LicenseInformation licInfo) {
        // A null license gives a null state. The features flag read from LicenseStatePersister
        // counts as false when it is absent.
        if(licInfo != null) {
            Boolean featuresEnabled = LicenseStatePersister.readFlag(null);
            return new LicenseState(true, new DateTamperingManager(), licInfo, UserLicenseSerializer.getSupportedVersions(), featuresEnabled != null && featuresEnabled);
        }
        else {
            return null;
        }
    }

    private LicenseInformation loadActiveLicense(final boolean isBackgroundThread, ApplicationActivationType flxntActivationType, boolean trialIfUnlicensed) throws InvalidLicenseException {
        TrustedStorageLibManager libPutter = TrustedStorageLibManager.getCopier(System.getProperty("user.dir"), OsSpecificDirectory.getDirectory());
        // The copier is built in every case, but it manages the trusted-storage libraries only
        // outside development builds.
        if (!ProductName.isDevelopmentBuild()) {
            libPutter.manageTrustedStorageLibs();
        }
        try {
            // trialIfUnlicensed is handed to the hook as its failSilently argument.
            License flxLicense = acquireFlexnetLicense(flxntActivationType, trialIfUnlicensed);
            long start = Logs.start();
            // A null license from the hook means nothing was acquired, so the result is null
            // without calling createActiveLicense. The false argument is
            // searchingForFloatingLicense.
            ActiveFlexNetLicenseInformation ret = (flxLicense == null) ? null : createActiveLicense(flxLicense, flxntActivationType, false);
            Logs.duration(start, 1000, "creating active FlexNet license information");

            return ret;
        } catch (LicenseApiConnection.TimeoutException e) {
            return null;
        } catch (FlexlmException e) {
            Logs.info("FlexlmException in loading license " + (flxntActivationType == null ? "" : flxntActivationType.id) + ": " + e.getMajor() + "." + e.getMinor());
            int major = e.getMajor();
            // Outcomes by major code: -532 gives null. -15 throws a server-timeout exception only
            // when the minor code is 3002, and otherwise falls through to the generic wrap. Any
            // other code first tries describeFlexlmError, then returns null for -10, -31, -5 and
            // -999, and wraps the rest.
            switch (major){
                case -532:
                    return null;
                case -15:
                    if(e.getMinor() == 3002) {
                        throw new InvalidLicenseException(InvalidLicenseException.Reason.SERVER_TIMEOUT, e.getMessage(), e);
                    }
                    break;
                default:
                    String errorMessage = describeFlexlmError(e);
                    if (errorMessage != null) {
                        throw new InvalidLicenseException(errorMessage);
                    }
                    List<Integer> ignoreErrors = Arrays.asList(-10, -31, -5, -999);
                    if(ignoreErrors.contains(major))
                        return null;
            }
            // Reached for -15 with any minor code other than 3002, and for undescribed codes
            // outside the ignore list.
            throw new InvalidLicenseException(e);
        }
    }

    // Gives readable text in two cases and null otherwise: major 0 when reading the exception's
    // own message throws a RuntimeException, and major -88. Major 0 with a readable message gives
    // null.
    static String describeFlexlmError(FlexlmException e) {
        int major = e.getMajor();
        if(major == 0) {
            try {
                e.getMessage();
            } catch (RuntimeException ex) {
                return "FLEXnet threw an unreadable exception.  This is known to happen when an attempt " +
                            "to connect to a FLEXnet license server fails because the Geneious " +
                            "vendor daemon is not running.  Check with your system administrator.";
            }
        }
        if(major == -88) {
            return "Your license has been disabled because Geneious has detected that " +
                    "your system clock has been set back";
        }

        return null;
    }

    protected abstract ActiveFlexNetLicenseInformation createActiveLicense(License flexLicense, ApplicationActivationType activationType, boolean searchingForFloatingLicense) throws InvalidLicenseException, FlexlmException, LicenseApiConnection.TimeoutException;

    protected abstract License acquireFlexnetLicense(ApplicationActivationType activationType, boolean failSilently) throws FlexlmException, InvalidLicenseException, LicenseApiConnection.TimeoutException;

    protected abstract String getLicenseIdentifier(LicenseInformation license);

    LicenseState loadLicenseSafely(final boolean isBackgroundThread, ApplicationActivationType trxntActivationType, boolean trialIfUnlicensed) throws ActiveFlexNetLicenseInformation.QueuingException {
        try {
            return loadLicense(isBackgroundThread, trxntActivationType, trialIfUnlicensed);
        } catch(ActiveFlexNetLicenseInformation.QueuingException e) {
            throw e;
        } catch (InvalidLicenseException e) {
            // Logged twice: once with the stack trace on the shared logger, and once as a one-line
            // summary naming the activation type.
            Logs.SHARED.log(java.util.logging.Level.INFO, e.getMessage(), e);
            Logs.info("InvalidLicenseException for type:" + trxntActivationType.id + ", exception:" + e.getMessage());
            return null;
        }
    }

    public static String getUserMessage(InvalidLicenseException e) {
        final Throwable cause = e.getCause();
        if (cause instanceof FlexlmException) {
            int major = ((FlexlmException) cause).getMajor();
            if (major == -25) {
                return "The license on the server does not support this version of Geneious";
            } else {
                // Drop the parenthesised part of the message.
                String message = cause.getMessage();
                // The text from the first opening parenthesis through the first closing one is cut
                // out, so "Cannot connect (-15,10) to server" becomes "Cannot connect  to server"
                // with the surrounding spaces kept.
                return message.substring(0, message.indexOf("(")) + message.substring(message.indexOf(")") + 1);
            }

        } else {
            return e.getMessage();
        }
    }
}
