package com.nordedex.iseek.license;

import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * A licence given by a licence key ("GADA-xxxxx-..."), entered by the user, found in a licence file or handed out by
 * a Zalravio KeyServer.
 * <p>
 * The first group of the key names its kind ("G", the licence type's code, then two more letters); the configuration
 * for that kind ({@link LicenseStrings}) tells {@link LicenseKeyDecoder} how to check and decode the rest. A key
 * is valid only if its check digit is right, its fields decode, and its constant field repeats its kind. The
 * decoded date is the last day of the licence; the sequence number is how many people may use it at once.
 */
final class ParsedLicense extends LicenseInformation {
    private static final int KIND_LENGTH = 4;

    private final String key;
    private final boolean fromKeyServer;
    private final LicenseType licenseType;
    private final Date expiryDate;
    private final int permittedUsers;
    private final Date parsedDate = new Date();

    private ParsedLicense(String key, boolean fromKeyServer, LicenseType licenseType, Date expiryDate, int permittedUsers) {
        this.key = key;
        this.fromKeyServer = fromKeyServer;
        this.licenseType = licenseType;
        this.expiryDate = expiryDate;
        this.permittedUsers = permittedUsers;
    }

    /**
     * @param text          a licence key (the first line that holds one, when the text is a licence file)
     * @param fromKeyServer true if a Zalravio KeyServer gave the key
     * @throws InvalidLicenseException if the text holds no valid licence key
     */
    static ParsedLicense parse(String text, boolean fromKeyServer) throws InvalidLicenseException {
        String key = findKey(text);
        String kind = key.substring(0, KIND_LENGTH);
        String configuration = LicenseStrings.lookup(kind);
        LicenseKeyDecoder decoder = new LicenseKeyDecoder(false, configuration);
        try {
            decoder.decode(key);
        } catch (RuntimeException e) {
            throw new InvalidLicenseException("Invalid license key.");
        }
        Hashtable settings = decoder.parseConfigString(configuration);
        if (!decoder.isValid() || decoder.getConstantValue() == null || decoder.getRegistrationDate() == null ||
                !decoder.getConstantValue().equals(settings.get("CONSTVAL"))) {
            throw new InvalidLicenseException("Invalid license key.");
        }
        LicenseType licenseType = LicenseType.fromCode(kind.charAt(1));
        int permittedUsers;
        try {
            permittedUsers = Math.max(1, Integer.parseInt(decoder.getSequenceNumber().trim()));
        } catch (NumberFormatException e) {
            throw new InvalidLicenseException("Invalid license key.");
        }
        return new ParsedLicense(key, fromKeyServer, licenseType, decoder.getRegistrationDate(), permittedUsers);
    }

    /**
     * @return the first word of the text that starts like a licence key, without spaces
     */
    private static String findKey(String text) throws InvalidLicenseException {
        for (String line : text.split("\\R")) {
            String candidate = line.replaceAll("\\s", "");
            if (candidate.length() > KIND_LENGTH + 1 && candidate.charAt(0) == 'G' && candidate.charAt(KIND_LENGTH) == '-') {
                return candidate;
            }
        }
        throw new InvalidLicenseException("No license key found.");
    }

    static ParsedLicense fromSerializableFields(List<String> fields) throws InvalidLicenseException {
        if (fields.size() != 3 || fields.get(1) == null) {
            throw new LicenseParseException();
        }
        return parse(fields.get(1), Boolean.parseBoolean(fields.get(2)));
    }

    @Override
    List<String> getSerializableFields() {
        return Arrays.asList(LicenseSerializer.KEY_LICENSE, key, Boolean.toString(fromKeyServer));
    }

    @Override
    public LicenseDetails getLicenseType() {
        return licenseType;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public boolean hasKey() {
        return true;
    }

    /**
     * @return null: a licence key doesn't say whom it was sold to
     */
    @Override
    public String getLicenseeName() {
        return null;
    }

    @Override
    boolean hasLicensee() {
        return false;
    }

    @Override
    boolean isPurchased() {
        return true;
    }

    @Override
    public Date getExpiryDate() {
        return new Date(expiryDate.getTime());
    }

    /**
     * @return when this program read the key: a key doesn't say when it was issued
     */
    @Override
    Date getIssueDate() {
        return new Date(parsedDate.getTime());
    }

    @Override
    public int getUltraVersion() {
        return -1;
    }

    @Override
    public int getNumberOfPermittedConcurrentUsers() {
        return permittedUsers;
    }

    /**
     * @return true for a key shared by several people at once: it is licensed to a computer
     */
    @Override
    public boolean isLicensedToAComputerNotAUser() {
        return permittedUsers > 1;
    }

    @Override
    boolean isUsingLicenseServer() {
        return fromKeyServer;
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof ParsedLicense && key.equals(((ParsedLicense) object).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
