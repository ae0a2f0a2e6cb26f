package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.utilities.Base64Coder;
import com.nordedex.utilities.FilePreferencesFactory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Stores {@link LicenseState}s in preference entries and reads them back.
 * <p>
 * A stored state is: the state's fields ({@link #serializeState}), a marker letter and ':' (the first separator),
 * the licence ({@link #serializeLicense}), then '|' (the second separator) and the state's serialization data
 * ({@link #serializeEntries}). Entries are obscured with {@link SubstitutionCipher} by {@link PreferenceEntry}.
 */
abstract class LicenseSerializer {

    /**
     * A stored licence exists but can't be read.
     */
    static class LicenseLoadException extends InvalidLicenseException {
        LicenseLoadException() {
            super("Your stored license could not be read. Please activate your license again; if this happens again, " +
                    "please contact support using Help > Contact Support.");
        }
    }

    private static final char FIRST_SEPARATOR = ':';
    private static final char SECOND_SEPARATOR = '|';
    private static final String FIELD_SEPARATOR = ",";

    /** The first field of a licence's stored fields says what kind of licence it is. */
    static final String KEY_LICENSE = "key";
    static final String TOKEN_LICENSE = "token";
    static final String WAITING_LICENSE = "waiting";

    /**
     * Writes a licence that has just been applied.
     */
    abstract void writeLicense(LicenseState licenseState);

    /**
     * Saves the licence state, unless it is one that is not kept (floating or no licence).
     */
    abstract void saveLicense(LicenseState licenseState);

    /**
     * @param force true to throw rather than return null when a stored licence can't be read
     * @return the stored licence state; null if there is none
     */
    abstract LicenseState readLicense(boolean force) throws LicenseLoadException;

    /**
     * Removes what this serializer stores.
     */
    public abstract void clearAll() throws BackingStoreException;

    /**
     * @see #readLicense(boolean)
     */
    final LicenseState deserialize(boolean force) throws LicenseLoadException {
        return readLicense(force);
    }

    /**
     * @return entries kept under the given keys, in the user's licence settings (which don't move with the data
     * directory), each in its own node and obscured with a seed of its own
     */
    static PreferenceEntry[] createPreferenceEntries(String firstKey, String secondKey, String thirdKey) {
        Preferences root = FilePreferencesFactory.ORIGINAL_PREFERENCES_FACTORY.userRoot();
        return new PreferenceEntry[]{
                new PreferenceEntry(root.node("system"), true, firstKey, seedFor(firstKey)),
                new PreferenceEntry(root.node("games/strategy/framework"), true, secondKey, seedFor(secondKey)),
                new PreferenceEntry(root.node(PreferencesUtils.packageNodePath(LicenseSerializer.class).substring(1)), true, thirdKey, seedFor(thirdKey))
        };
    }

    private static int seedFor(String key) {
        return Math.abs(key.hashCode() % 10000) + 1;
    }

    // ---------------------------------------------------------------- the state

    static String serializeState(LicenseState licenseState) {
        DateTamperingManager manager = licenseState.getTamperingManager();
        return String.join(FIELD_SEPARATOR,
                flag(licenseState.isFeaturesEnabled()),
                flag(manager.isPermanentlyDisabled()),
                Integer.toString(manager.getNumReversals()),
                Long.toString(manager.getLastSeenDate().getTime()),
                Long.toString(manager.getLatestEverDate().getTime()),
                flag(licenseState.isExpired())) + FIELD_SEPARATOR;
    }

    /**
     * @param text what {@link #serializeState} wrote, possibly followed by the marker letter
     */
    static SerializerState readSerializerState(String text) throws InvalidLicenseException {
        String[] fields = text.split(FIELD_SEPARATOR);
        if (fields.length < 6) {
            throw new LicenseInformation.LicenseParseException();
        }
        try {
            DateTamperingManager manager = new DateTamperingManager(
                    readFlag(fields[1]) ? DateTamperingManager.EnabledStatus.DISABLED_PERMANENTLY : DateTamperingManager.EnabledStatus.ENABLED,
                    new Date(Long.parseLong(fields[3])), Integer.parseInt(fields[2]));
            manager.setLatestEverDate(new Date(Long.parseLong(fields[4])));
            return new SerializerState(readFlag(fields[0]), manager, readFlag(fields[5]));
        } catch (NumberFormatException e) {
            throw new LicenseInformation.LicenseParseException();
        }
    }

    private static String flag(boolean value) {
        return value ? "1" : "0";
    }

    private static boolean readFlag(String field) throws InvalidLicenseException {
        if (!field.equals("0") && !field.equals("1")) {
            throw new LicenseInformation.LicenseParseException();
        }
        return field.equals("1");
    }

    // ---------------------------------------------------------------- the licence

    /**
     * @throws IllegalArgumentException for a licence that is not stored by this program
     */
    static String serializeLicense(LicenseInformation info) {
        List<String> fields = info.getSerializableFields();
        if (fields == null) {
            throw new IllegalArgumentException(info.getClass().getSimpleName() + " is not stored");
        }
        List<String> encoded = new ArrayList<>();
        for (String field : fields) {
            encoded.add(field == null ? "" : new String(Base64Coder.encode(field.getBytes(StandardCharsets.UTF_8))));
        }
        return String.join(FIELD_SEPARATOR, encoded);
    }

    /**
     * @param text what {@link #serializeLicense} wrote, possibly after a marker letter and the first separator
     */
    static LicenseInformation readLicenseInformation(String text) throws InvalidLicenseException {
        if (text.length() > 1 && text.charAt(1) == FIRST_SEPARATOR) {
            text = text.substring(2);
        }
        List<String> fields = new ArrayList<>();
        try {
            for (String field : text.split(FIELD_SEPARATOR, -1)) {
                fields.add(field.isEmpty() ? null : new String(Base64Coder.decode(field.toCharArray()), StandardCharsets.UTF_8));
            }
        } catch (IllegalArgumentException e) {
            throw new LicenseInformation.LicenseParseException();
        }
        String kind = fields.get(0);
        if (KEY_LICENSE.equals(kind)) {
            return ParsedLicense.fromSerializableFields(fields);
        } else if (TOKEN_LICENSE.equals(kind)) {
            return GeneiousLicense.fromSerializableFields(fields);
        } else if (WAITING_LICENSE.equals(kind)) {
            return WaitingLicense.fromSerializableFields(fields);
        }
        throw new LicenseInformation.LicenseParseException();
    }

    // ---------------------------------------------------------------- the serialization data

    static String serializeEntries(List<String> entries) {
        StringBuilder text = new StringBuilder();
        for (String entry : entries) {
            text.append(SECOND_SEPARATOR).append(entry);
        }
        return text.toString();
    }

    /**
     * @param text what {@link #serializeEntries} wrote, after its first separator
     */
    static List<String> parseEntries(String text) {
        if (text.isEmpty()) {
            return Collections.emptyList();
        }
        return new ArrayList<>(Arrays.asList(text.split("\\" + SECOND_SEPARATOR)));
    }

    static int indexOfFirstSeparator(String state) throws InvalidLicenseException {
        int index = state.indexOf(FIRST_SEPARATOR);
        if (index < 0) {
            throw new LicenseInformation.LicenseParseException();
        }
        return index;
    }

    static int indexOfSecondSeparator(String state) throws InvalidLicenseException {
        int index = state.indexOf(SECOND_SEPARATOR, indexOfFirstSeparator(state));
        if (index < 0) {
            throw new LicenseInformation.LicenseParseException();
        }
        return index;
    }
}
