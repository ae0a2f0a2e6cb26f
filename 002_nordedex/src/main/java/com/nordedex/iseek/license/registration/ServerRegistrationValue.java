/*
 * Registers against a floating license server. It saves the server address and port from the
 * options, then either reuses the current licensing state or requests a license, and maps the
 * outcome to a RegistrationResult while showing dialogs to the user. When an expected feature is
 * given, the server must also hold it; otherwise the result is DidntRegister.
 */
package com.nordedex.iseek.license.registration;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.PluginLicenses;
import com.nordedex.iseek.license.ServerFlexnetLicenseLoader;
import com.nordedex.iseek.license.LicenseLoader2;

import java.util.Arrays;
import java.util.List;

public class ServerRegistrationValue extends RegistrationTypeOptionValue {
    public ServerRegistrationValue() {
        super("flexnet", "License Server: ", "Select this option if your organisation has purchased floating licenses");
    }

    @Override
    protected List<LicensingMethod> getLicensingMethods() {
        // Any of these methods, when forced by an admin override or set as preferred, maps to this
        // choice.
        return Arrays.asList(
                LicensingMethod.Flexnet_server,
                LicensingMethod.Geneious_queueing_for_flexnet,
                LicensingMethod.Geneious_waiting_for_flexnet,
                LicensingMethod.Flexnet_borrowed
        );
    }

    @Override
    RegistrationResult register(RegistrationOptions options, String expectedFeature, String expectedFeatureNiceName) {
        String server = options.getServer();
        String port = options.getPort();
        LicensingMethod licensingMethod = GeneiousLicenseImplementation.currentLicensingMethod();

        final boolean newServerConfig = ServerFlexnetLicenseLoader.saveServerAddress(server, port);

        // When saveServerAddress returns false, the current state is reused: a held server license
        // only gets the feature re-checked, and an active queue is just reported to the user.
        if(!newServerConfig) {

            if(licensingMethod == LicensingMethod.Flexnet_server) {
                if(!checkServerLicense(expectedFeature, expectedFeatureNiceName)) {
                    return RegistrationResult.DidntRegister;
                }
                else {
                    return RegistrationResult.Registered;
                }
            }
            else if(licensingMethod == LicensingMethod.Geneious_queueing_for_flexnet) {
                Dialogs.showMessageDialog("You are already queuing for a license from this server", "Already Queuing");
                return RegistrationResult.RegisteredButQueued;
            }
        }

        // Any other state, including the waiting or borrowed methods or a changed address, falls
        // through to a fresh license request. This default text is replaced by the exception's
        // user message if the request throws.
        String errorUserMessage = "<html><b>Server does not exist or " + ProductName.getName() + " license not found on the server.</b><br><br>" +
                "If you are trying to activate a plugin, a " + ProductName.getName() + " license must also be available on the license server.</html>";
        ServerFlexnetLicenseLoader.QueuingState queueSuccess;
        try {
            queueSuccess = GeneiousLicenseImplementation.tryToGetFlexNetServerLicense(false);
        } catch (InvalidLicenseException ile) {
            errorUserMessage = LicenseLoader2.getUserMessage(ile);
            // A thrown InvalidLicenseException counts as NotQueuing, so the error branch below
            // shows its message.
            queueSuccess = ServerFlexnetLicenseLoader.QueuingState.NotQueuing;
        }

        // The feature check runs before the queue state is looked at, so a missing feature returns
        // DidntRegister even when a license was checked out.
        if(!checkServerLicense(expectedFeature, expectedFeatureNiceName)) {
            return RegistrationResult.DidntRegister;
        }

        if(queueSuccess == ServerFlexnetLicenseLoader.QueuingState.CheckedOut) {
            final String message = RegistrationManager.getUnavailableLicenseMessage();
            // Appends the unavailable-license message only when one exists.
            Dialogs.showMessageDialog("License obtained from FLEXnet server. " + (message == null ? "" : message), "License Obtained", null, Dialogs.DialogIcon.INFORMATION);
            return RegistrationResult.Registered;
        }
        else if(queueSuccess == ServerFlexnetLicenseLoader.QueuingState.Queuing) {
            return RegistrationResult.RegisteredButQueued;
        }
        else {
            Dialogs.showMessageDialog(errorUserMessage, "Could Not Obtain License", null, Dialogs.DialogIcon.ERROR);
            return RegistrationResult.DidntRegister;
        }
    }

    /**
     * Passes when no feature is expected. Otherwise it records the feature as served by the
     * license server, asks whether the server holds it, and tells the user when it does not.
     */
    private boolean checkServerLicense(String expectedFeature, String expectedFeatureNiceName) {
        if(expectedFeature != null) {
            PluginLicenses.setLicenseServer(expectedFeature, PluginLicenses.PluginLicenseType.flexNetServer);

            if(!PluginLicenses.hasLicenseOnServer(expectedFeature)) {
                Dialogs.showMessageDialog("You are connected to the license server but it doesn't have a license for " + expectedFeatureNiceName + ".");
                return false;
            }
        }
        return true;
    }
}
