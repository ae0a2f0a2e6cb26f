/*
 * Registers a license from a key entered in the registration options. register first rejects input
 * that still contains labels copied from the license email, and it shows which field the pasted
 * text belongs in. Next, an LKS2 token, if present, is validated directly. Otherwise the key's
 * first letter decides whether the key is applied or refused with an unsupported-license message.
 */
package com.nordedex.iseek.license.registration;

import com.nordedex.geneious.common.MapUtils;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.iseek.license.LicenseDialogs;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.LicenseToken;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class LicenseKeyRegistrationValue extends RegistrationTypeOptionValue {

    public LicenseKeyRegistrationValue() {
        super("key", "License Key: ", null);
    }

    @Override
    protected List<LicensingMethod> getLicensingMethods() {
        return Arrays.asList(LicensingMethod.Geneious, LicensingMethod.Flexnet_local);
    }

    /**
     * The fixed dialog text explains where the licensee name belongs, and the hint for the matched
     * trigger is inserted before the closing tag.
     */
    private static void showExtraContentWarning(String hint, RegistrationOptions options) {
        Dialogs.showMessageDialog("<html>It looks like you've copied and pasted some extra content out of the email you received containing the activation ID." +
                "<br><br>" +
                "<b>Licensee Name</b> should contain the text following \"Licensee:\" in the email you received." +
                "<br><br>" +
                hint +
                "</html>", "Extra Content in Activation Dialog", options.getOwnerComponent(), Dialogs.DialogIcon.INFORMATION);
    }

    /**
     * Every trigger ends in a colon, so "RegistrationNumber:" does not match text that contains
     * only "RegistrationNumbers:". Each trigger maps to the hint shown for it.
     */
    private static final Map<String, String> hintsByKey = MapUtils.merge(
            MapUtils.mapOf("RegistrationNumber:" , "<b>Activation ID</b> should contain the text following \"Registration Number:\"."),
            MapUtils.mapOf("RegistrationNumbers:", "<b>Activation ID</b> should contain one of the keys that follow \"Registration Numbers:\"."),
            MapUtils.mapOf("ActivationID:"       , "<b>Activation ID</b> should contain the text following \"Activation ID:\"."),
            MapUtils.mapOf("ActivationIDs:"      , "<b>Activation ID</b> should contain one of the the activation IDs that follow \"Activation IDs:\".")
    );

    @Override
    RegistrationResult register(RegistrationOptions options, String licenseName, String customerId) throws InvalidLicenseException {
        // Pasted email labels stop registration before the key is used at all, and the warning
        // dialog has already been shown by then.
        if(hasExtraContent(options)) {
            return RegistrationResult.DidntRegister;
        } else {
            String licenseKey = options.getKey();
            LicenseToken licenseToken = options.getToken();
            // An LKS2 token takes precedence and is validated without looking at the key prefix.
            if (licenseToken != null && licenseToken.isLks2Token) {
                return RegistrationManager.validateLicense(licenseToken, true);
            }
            if(licenseKey.startsWith("G") || isFlexnetKey(licenseKey)){
                RegistrationManager.applyLicenseKey(licenseKey, false);
                return RegistrationResult.Registered;
            }else{
                Logs.warning("Flexnet licenses are not supported!");
                LicenseDialogs.showUnsupportedLicenseMessage();
            }
        }
        return RegistrationResult.DidntRegister;
    }

    public static boolean isFlexnetKey(String licenseKey){
        // The prefix test is case-sensitive: "H12" and "I12" match, but "h12" does not.
        return licenseKey.startsWith("H") || licenseKey.startsWith("I");
    }

    private static boolean hasExtraContent(RegistrationOptions options) {
        String key = options.getKey();
        // Stops at the first trigger found in the key, so at most one warning dialog appears even
        // if several labels were pasted.
        for (String trigger : hintsByKey.keySet()) {
            if(key.contains(trigger)) {
                showExtraContentWarning(hintsByKey.get(trigger), options);
                return true;
            }
        }
        return false;
    }
}
