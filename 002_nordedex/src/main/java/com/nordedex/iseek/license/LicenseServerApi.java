/*
 * Runs three license-library calls on separate threads through performInNewThread: creating a
 * license source, checking out a license and reading feature details. Each call passes a short
 * message and the limit 40000. Inside the call, a FlexlmException is wrapped in
 * LicenseApiCallException, and the outer catch unwraps it, so callers see FlexlmException or
 * TimeoutException. Connecting and checking out share one lock, so neither can overlap the other,
 * while reading details takes no lock.
 */
package com.nordedex.iseek.license;

import com.nordedex.activation.Platform;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.macrovision.flexlm.ConnectionData;
import com.macrovision.flexlm.Feature;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.License;
import com.macrovision.flexlm.LicenseSource;

public class LicenseServerApi extends LicenseApiConnection {

    public static LicenseSource connect(final String sourceName, final ConnectionData data, boolean verbose)  throws FlexlmException, TimeoutException {
        return LicenseServerApi.connectWithMessage(sourceName, data, verbose, "connect to the license server");
    }

    /**
     * The message is logged here and also passed along with the call.
     */
    private static LicenseSource connectWithMessage(final String sourceName, final ConnectionData data, boolean verbose, String message) throws com.macrovision.flexlm.FlexlmException, TimeoutException {
        synchronized(lock) {
            Logs.fine("Performing license API call to " + message);
            try {
                return performInNewThread(new ApiCall<LicenseSource>() {
                    @Override
                    public LicenseSource call() throws LicenseApiCallException {
                        try {
                            return LicenseSource.createLicenseSource(sourceName, new GeneiousInfo(), data);
                        } catch (FlexlmException e) {
                            throw new LicenseApiCallException(e);
                        }
                        finally {
                            // In the finally block, so on a Mac with trusted storage the cleaner
                            // runs whether or not creating the source succeeded.
                            if (Platform.isMac() && sourceName.equals("TRUSTED_STORAGE")) {
                                MacLicenseServiceCleaner.checkDanglingServices();
                            }
                        }
                    }
                }, message, 40000, verbose);
            } catch (LicenseApiCallException e) {
                // Every LicenseApiCallException created in this class wraps a FlexlmException,
                // which is the cause this cast expects.
                throw (FlexlmException)e.getCause();
            }
        }
    }

    /**
     * Static and initialised with the class, so it already exists when connect or checkOut first
     * synchronize on it.
     */
    private  static final Object lock = new Object();

    public static boolean checkOut(final License license, boolean verbose) throws com.macrovision.flexlm.FlexlmException, TimeoutException {
        synchronized(lock) {
            Logs.fine("Performing license API call to check out license");
            try {
                return performInNewThread(new ApiCall<Boolean>() {
                    @Override
                    public Boolean call() throws LicenseApiCallException {
                        try {
                            // Requests one unit of the license.
                            return license.checkout(1);
                        } catch (com.macrovision.flexlm.FlexlmException e) {
                            throw new LicenseApiCallException(e);
                        }
                    }

                    // Supplies the undo step for this checkout, which checks the license back in
                    // and wraps any library error the same way as the call does.
                    @Override
                    protected void rollback() throws LicenseApiCallException {
                        try {
                            license.checkin();
                        } catch (com.macrovision.flexlm.FlexlmException e) {
                            throw new LicenseApiCallException(e);
                        }
                    }
                }, "check out your license", 40000, verbose);
            } catch (LicenseApiCallException e) {
                throw (FlexlmException)e.getCause();
            }
        }
    } 

    /**
     * Unlike the two calls above, this call does not synchronize on the lock.
     */
    public static Feature[] getLicenseDetails(final LicenseSource source, final String featureName, boolean verbose) throws com.macrovision.flexlm.FlexlmException, TimeoutException {
        Logs.fine("Performing license API call to get license details");
        try {
            return performInNewThread(new ApiCall<Feature[]>() {
                @Override
                protected Feature[] call() throws LicenseApiCallException {
                    try {
                        return source.getFeatureDetails(featureName);
                    } catch (FlexlmException e) {
                        Logs.warning("Error in license API call to get license details" + e.getMessage());
                        throw new LicenseApiCallException(e);
                    } catch (RuntimeException e) {
                        Logs.warning(e.getMessage()+ StringUtilities.formatStackTrace(e));
                        // Runtime exceptions from the library are logged with their stack trace
                        // and recast as a FlexlmException with code -530. This keeps the
                        // unwrapping cast valid for this call too.
                        throw new LicenseApiCallException(new FlexlmException(-530, 0, e.getMessage()));
                    }
                }
            }, "get your license details", 40000, verbose);
        } catch (LicenseApiCallException e) {
            throw (FlexlmException)e.getCause();
        }
    }
}
