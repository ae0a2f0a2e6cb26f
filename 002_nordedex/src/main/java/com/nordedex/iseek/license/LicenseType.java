/*
 * Defines a fixed table of three license types, each pairing a one-character code with a subtype
 * and a level, and looks one up by its code. All three share the Pro level, none is a trial, and
 * each allows 20 date tampers.
 */
package com.nordedex.iseek.license;

/**
 * Descriptions of license types.
 */
public class LicenseType implements LicenseDetails {
    public static final String nonCommercial = "Non-commercial";
    public static final String student = "Student";
    public static final String commercial = "Commercial";

    /**
     * fromCode matches codes A, B and C, and only C has the commercial subtype that
     * isForCommercialUse checks for.
     */
    private static final LicenseType[] values = new LicenseType[] {
            new LicenseType('A', nonCommercial, Level.Pro),
            new LicenseType('B', student, Level.Pro),
            new LicenseType('C', commercial, Level.Pro)
    };
    

    public final char code;
    private final String subtype;
    private final Level level;
    private LicenseType(char code, String subtype, Level level) {
        this.code = code;
        this.subtype = subtype;
        this.level = level;
    }

    @Override
    public Level getLevel() {
        return level;
    }

    @Override
    public String getLicenseLevelDescription() {
        return level.toString();
    }

    @Override
    public boolean isForCommercialUse() {
        return subtype.equals(commercial);
    }

    @Override
    public String getSubtype() {
        return subtype;
    }

    /**
     *
     * @param code the code for this license type
     * @return the license type with the given code
     * @throws InvalidLicenseException if the code is not valid
     */
    public static LicenseType fromCode(char code) throws InvalidLicenseException {
        // A linear scan of the three entries is used, and an unknown code throws instead of
        // returning null.
        for (LicenseType value : values) {
            if (value.code == code) {
                return value;
            }
        }
        throw new InvalidLicenseException("invalid license type");
    }

    @Override
    public boolean isTrialLicense() {
        return false;
    }

    @Override
    public int getMaxDateTampers() {
        return 20;
    }

    @Override
    public String toString() {
        // Joins the subtype, the level text and the code in parentheses.
        return subtype + " " + level.toString() + " (" + code + ")";
    }
}
