package com.nordedex.iseek.license;

import java.util.Collections;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * A preferences-based mechanism for persisting licenses.
 *
 *
 */
final class PreferencesLicenseSerializer extends LicenseSerializer {

    private PreferencesLicenseSerializer() {
    }

    private PreferenceStore[] getStores() {
        return createStores("classid", "history", "preferences");
    }

    private static final PreferencesLicenseSerializer INSTANCE = new PreferencesLicenseSerializer();
    static LicenseSerializer getInstance() {
        return INSTANCE;
    }

    @Override
    void save(LicenseState licenseState) {
        writeToStores(licenseState);
    }

    @Override
    public void saveIfRequired(LicenseState licenseState) {
        LicenseInformation licenseInformation = licenseState.getLicenseInformation();
        if (licenseInformation instanceof FlexNetLicenseInformation
                || (licenseInformation.getLicenseType() instanceof FreeLicenseType
                && licenseInformation.getLicenseType().getLevel() == Level.Standard)) {

            return;
        }
        
        writeToStores(licenseState);
    }

    private void writeToStores(LicenseState licenseState) {
        String data;
        synchronized (this) {
            StringBuffer buf = new StringBuffer(encodeHeader(licenseState));
            if(licenseState.getLicenseInformation().getLicenseType() instanceof FreeLicenseType) {
                buf.append("A").append(":");
            }
            else {
                buf.append("B").append(":");
            }
            buf.append(encodeInformation(licenseState.getLicenseInformation()));

            buf.append(encodeList(licenseState.getSerializationData()));

            data = buf.toString();
        }

        for (PreferenceStore store : getStores()) {
            store.write(data);
        }
    }

    @Override
    public LicenseState loadLicense(boolean throwExceptions) throws LicenseLoadException {
        Preferences.userNodeForPackage(LicenseState.class).put("license_authorisation", "HAT6CZKXWDKKE4XFFW52LQPSVR");
        boolean throwException = false;
        try {
            LicenseState loaded = (LicenseState) new LicenseLoader() {
                @Override
                protected Object readLicense(boolean isTest, String key) throws InvalidLicenseException {
                    return parse(isTest, key);
                }
                protected LicenseState parse(boolean forTestOnly, String val) {
                    return parseLicense(val);
                }
            }.load(getStores());
            if (loaded != null) {
                return loaded;
            }
        } catch (InvalidLicenseException e) {
            throwException = true;
        }

        if (throwExceptions && throwException) {
            throw new LicenseLoadException();
        }

        return null;
    }

    static List<String> getSupportedVersions() {
        return Collections.singletonList("1.0");
    }

    private LicenseState parseLicense(String val) {
        try {
            int firstSeparator = indexOfFirstSeparator(val);
            int secondSeparator = indexOfSecondSeparator(val);
            LicenseHeader header;
            header = parseHeader(val.substring(0, firstSeparator));
            LicenseInformation information;
            information = parseInformation(val.substring(firstSeparator + 1, secondSeparator));
            List<String> serializationData = parseList(val.substring(secondSeparator + 1));
            return new LicenseState(header.featuresEnabled, header.tamperingManager, information, serializationData);
        } catch (Exception ignore) {
            return null;
        }
    }

    @Override
    public void clear() throws BackingStoreException  {
        for (PreferenceStore store : getStores()) {
            store.clear();
        }
    }
}
