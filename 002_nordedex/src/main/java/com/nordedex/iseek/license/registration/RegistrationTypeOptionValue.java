/*
 * Base for the choices of the registration type radio option. Each value names the licensing
 * methods it covers and performs its own registration from the filled-in RegistrationOptions. The
 * key and server values are shared constants, while a new zalravio value is created for every
 * list, carrying its enabled state.
 */
package com.nordedex.iseek.license.registration;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicensingMethod;

import java.util.Arrays;
import java.util.List;

public abstract class RegistrationTypeOptionValue extends Options.OptionValue {

    public static final RegistrationTypeOptionValue LICENSE_KEY = new LicenseKeyRegistrationValue();
    public static final RegistrationTypeOptionValue SERVER = new ServerRegistrationValue();

    public static List<RegistrationTypeOptionValue> getAll(boolean zalravioEnabled) {
        // Returns the license key, server and zalravio values, in that order.
        return Arrays.asList(LICENSE_KEY, SERVER, new ZalravioRegistrationValue(zalravioEnabled));
    }

    static RegistrationTypeOptionValue fromLicensingMethod(LicensingMethod method) {
        // Returns the first value whose methods include the given one, or null; the zalravio value
        // built by getAll(true) serves only this lookup.
        for(RegistrationTypeOptionValue registrationTypeOptionValue : getAll(true)) {
            if(registrationTypeOptionValue.getLicensingMethods().contains(method)) {
                return registrationTypeOptionValue;
            }
        }
        return null;
    }

    static RegistrationTypeOptionValue fromPreferredLicensingMethod() {
        return fromLicensingMethod(LicensingMethod.getPreferredLicensingMethod());
    }

    protected RegistrationTypeOptionValue(String value, String label, String description) {
        super(value, label, description);
    }

    protected abstract List<LicensingMethod> getLicensingMethods();
    abstract RegistrationResult register(RegistrationOptions options, String expectedFeature, String expectedFeatureNiceName) throws InvalidLicenseException;
}
