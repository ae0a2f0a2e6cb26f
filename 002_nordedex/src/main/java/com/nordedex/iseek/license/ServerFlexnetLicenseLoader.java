/*
 * Obtains a floating license from a FlexNet license server whose address is kept in the user
 * preferences node flexnet_server, defaulting to localhost and port 27001. acquireFlexnetLicense
 * connects with a server timeout of 10, takes the default feature for the activation type and
 * builds a License in queue mode; its heartbeat listener switches to a restricted license if
 * reconnecting fails. When all seats are taken, the queued listener stores the License in the
 * shared queuedLicense reference, shows a message and throws QueuingException. getQueuingState
 * then polls that reference, and fetchQueuedLicense turns it into a LicenseState. A static
 * initializer creates an SSL socket when the class is loaded.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.iseek.license.flexnetactivation.ApplicationActivationType;
import com.macrovision.flexlm.ConnectionDataAdapter;
import com.macrovision.flexlm.FeatureSpecifier;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.Heartbeat;
import com.macrovision.flexlm.HeartbeatAdapter;
import com.macrovision.flexlm.HeartbeatEvent;
import com.macrovision.flexlm.License;
import com.macrovision.flexlm.LicenseSource;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import javax.net.ssl.SSLSocketFactory;

public class ServerFlexnetLicenseLoader extends LicenseLoader2 {
    private static Preferences getPreferences() {
        Preferences root = Preferences.userRoot();
        return root.node("flexnet_server");
    }

    private static final String hostKey = "host";
    private static final String portKey = "port";

    /**
     * The values are compared with getHost and getPort, which return defaults when nothing is
     * stored, so saving ("localhost", "27001") on empty preferences writes nothing and returns
     * false.
     */
    public static boolean saveServerAddress(String newHost, String newPort) {
        if (newHost.equals(getHost()) && newPort.equals(getPort())) {
            return false;
        }

        Preferences preferences = getPreferences();
        preferences.put(hostKey, newHost);
        preferences.put(portKey, newPort);
        return true;
    }

    public static String getServerAddress() {
        // Yields port@host, for example "27001@localhost" with the defaults.
        return getPort() + "@" + getHost();
    }

    public static String getHost() {
        return getPreferences().get(hostKey, "localhost");
    }

    public static String getPort() {
        return getPreferences().get(portKey, "27001");
    }

    @Override
    protected License acquireFlexnetLicense(ApplicationActivationType preference, boolean showUserErrorIfFailed) throws FlexlmException, InvalidLicenseException, LicenseApiConnection.TimeoutException {
        // Only served floating activation is handled here, and the assert checks this only when
        // assertions are enabled.
        assert preference == ApplicationActivationType.servedFloating;

        ConnectionDataAdapter connectionData = new ConnectionDataAdapter() {
            public void initHeartbeat(Heartbeat heartbeat) {
                heartbeat.addHeartbeatListener(new HeartbeatAdapter() {
                    // Called by the heartbeat when reconnecting to the server fails; it tells the
                    // user and downgrades the license.
                    public void reconnectFailed(HeartbeatEvent heartbeatEvent) {
                        Dialogs.showMessageDialog("<html><b>Your license has been lost because Geneious Prime cannot connect to the license server</b><br/><br/>" +
                                "Features will be restricted until a connection can be established.</html>", "License Connection Lost");
                        GeneiousLicenseImplementation.switchToRestrictedLicenseDueToDisconnect();
                    }
                });
            }

            @Override
            public int getServerTimeout() {
                return 10;
            }
        };

        long t1 = Logs.start();
        String serverAddress = getServerAddress();
        LicenseSource licenseSource = LicenseServerApi.connect(serverAddress, connectionData, false);
        Logs.duration(t1, 1000, "initializing FlexNet license source for server license: " + serverAddress);


        long t2 = Logs.start();
        FeatureSpecifier feature = preference.findDefaultFeature(licenseSource);
        Logs.duration(t2, 1000, "getting license server license specifier");

        long t3 = Logs.start();
        License license = new License(feature, licenseSource);
        Logs.duration(t3, 1000, "creating license object");
        license.setQueueMode(2); // queue mode




        return license;
    }

    /**
     * Creates an HTTPS socket early to avoid a FlexNet SSL problem.
    */
    static {
        // Runs once when the class is initialized, before any connection made here; an IOException
        // is ignored, so it never stops class loading.
        Logs.infoButNotToStandardOut("creating https socket to avoid flexnet ssl bug");
        try {
            SSLSocketFactory.getDefault().createSocket();
        } catch (IOException e) {
            // ignored
        }
    }

    /**
     * Holds the License waiting in the server queue, or null. getQueuingState locks on it, while
     * the listener and fetchQueuedLicense set it without that lock.
     */
    private static final AtomicReference<License> queuedLicense = new AtomicReference<>();

    public enum QueuingState {
        NotQueuing,
        Queuing,
        CheckedOut
    }

    /**
     * Null means NotQueuing and a still-queued checkout means Queuing. A queue that ended without
     * a feature is cleared, the preference switches to waiting for FlexNet, and NotQueuing is
     * returned; any other ended queue is CheckedOut. A FlexlmException reports NotQueuing and
     * leaves the reference in place.
     */
    public static QueuingState getQueuingState() {
        synchronized (queuedLicense) {
            try {
                if (queuedLicense.get() == null) {
                    return QueuingState.NotQueuing;
                }

                if (queuedLicense.get().checkoutIsStillQueued()) { // check that it is still queued without taking out the license.
                    return QueuingState.Queuing;
                }
                if (queuedLicense.get().getFeature() == null) {
                    queuedLicense.set(null);
                    LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Geneious_waiting_for_flexnet);
                    return QueuingState.NotQueuing;
                }

                return QueuingState.CheckedOut;
            } catch (FlexlmException e) {
                return QueuingState.NotQueuing;
            }
        }
    }

    /**
     * Intended for after getQueuingState reports CheckedOut: it wraps the queued License as held
     * (hasLicense true). The reference is cleared only on success; on any listed exception it
     * stays set and null is returned.
     */
    static LicenseState fetchQueuedLicense() {
        try {
            License license = queuedLicense.get();

            LicenseState manager = createLicenseManager(new ActiveFlexNetLicenseInformation(license, true, createQueuedListener(), null));
            queuedLicense.set(null);
            return manager;
        } catch (InvalidLicenseException e) {
            // no license
        } catch (LicenseApiConnection.TimeoutException e) {
            // no license
        } catch (FlexlmException e) {
            // no license
        }
        return null;
    }

    @Override
    protected ActiveFlexNetLicenseInformation createActiveLicense(License license, ApplicationActivationType type, boolean hasLicense) throws InvalidLicenseException, FlexlmException, LicenseApiConnection.TimeoutException {
        // The queued listener is passed in, so a checkout that gets queued ends in
        // QueuingException, which loadFlexnetServerLicense in LicenseLoader catches.
        return new ActiveFlexNetLicenseInformation(license, hasLicense, createQueuedListener(), type);
    }

    /**
     * Creates the listener for 'on queue' situations
     * @return the listener which when given the license object which is queued will set the global queuedLicense to
     * the queued license give a message, then throw a QueuingException
     */
    private static ActiveFlexNetLicenseInformation.QueuedListener createQueuedListener(){
        // Never returns normally: it records the license, informs the user, and throws to signal
        // the queued state to the caller.
        return license -> {
            queuedLicense.set(license);
            assert license.checkoutIsStillQueued();
            Dialogs.showMessageDialog("All seats are in use.  You will be given a license from the license server when one comes available.", "No Licenses Free");
            throw new ActiveFlexNetLicenseInformation.QueuingException();
        };
    }

    @Override
    protected String getLicenseIdentifier(LicenseInformation info) {
        // Builds the user-facing message, including a link to the pricing page, used when the
        // server's license does not cover this product.
        return "The license on the server does not support " + ProductName.getFullName() +
                ". You can purchase a license for " + ProductName.getShortName()+ " online on " +
                "our " +ProductName.Links.createLink( ProductName.Links.getPricingPageUrl(), "pricing page") + ".";
    }

}
