/*
 * Registration choice for the zalravio KeyServer. It uses that licensing method, switching to it
 * when needed, and reports Registered, RegisteredButQueued or DidntRegister without reading the
 * option fields.
 */
package com.nordedex.iseek.license.registration;

import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicenseManager;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.ZalravioLicenseGetter;

import java.util.Collections;
import java.util.List;

public class ZalravioRegistrationValue extends RegistrationTypeOptionValue {
    public static final String ZALRAVIO_NAME = "zalravio";
    public ZalravioRegistrationValue(boolean enabled) {
        super(ZALRAVIO_NAME, "Use Zalravio KeyServer", "Select this option if your computer is configured to use Zalravio KeyServer and your organisation has purchased a license which works under KeyServer");
        setEnabled(enabled);
    }

    @Override
    protected List<LicensingMethod> getLicensingMethods() {
        return Collections.singletonList(LicensingMethod.Zalravio);
    }

    @Override
    RegistrationResult register(RegistrationOptions options, String expectedFeature, String expectedFeatureNiceName) {
        // When zalravio is already preferred, no switch is tried: an active zalravio method gives
        // Registered, and otherwise an enabled LicenseManager gives RegisteredButQueued.
        if(LicensingMethod.getPreferredLicensingMethod() == LicensingMethod.Zalravio) {
            if(GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Zalravio) {
                return RegistrationResult.Registered;
            }
            else if(LicenseManager.isEnabled()) {
                return RegistrationResult.RegisteredButQueued;
            }
            else {
                return RegistrationResult.DidntRegister;
            }
        }
        else {
            // Otherwise a switch is attempted at the user-initiated notification level. If it
            // fails, the same LicenseManager fallback decides between RegisteredButQueued and
            // DidntRegister.
            if (GeneiousLicenseImplementation.switchToZalravioLicenseIfPossible(ZalravioLicenseGetter.NotificationLevel.UserInitiatedOrOnStartup)) {
                return RegistrationResult.Registered;
            }
            else if(LicenseManager.isEnabled()) {
                return RegistrationResult.RegisteredButQueued;
            }
            else {
                return RegistrationResult.DidntRegister;
            }
        }
    }
}
