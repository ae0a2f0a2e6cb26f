package com.nordedex.iseek.license;

/**
 * A Pro license type, identified by a single-character code.
*
 *
 */
public class ProLicenseType implements LicenseDetails {

    /**
     * A license for non-commercial use.
     */
    public static final String NON_COMMERCIAL = "Non-commercial";

    /**
     * A license for student use.
     */
    public static final String STUDENT = "Student";

    /**
     * A license for commercial use.
     */
    public static final String COMMERCIAL = "Commercial";

    private static final ProLicenseType[] ALL_TYPES = new ProLicenseType[] {
        new ProLicenseType('A', NON_COMMERCIAL, Level.Pro),
        new ProLicenseType('B', STUDENT, Level.Pro),
        new ProLicenseType('C', COMMERCIAL, Level.Pro),
    };

    /**
     * The single-character code corresponding to this license type.
     */
    public final char code;

    private final Level level;

    private final String subtype;

    private ProLicenseType(char code, String subtype, Level level) {
        this.code = code;
        this.subtype = subtype;
        this.level = level;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Level getLevel() {
        return level;
    }
    
    @Override
    public String getLicenseLevelDescription() {
    	return this.level.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isForCommercialUse() {
        return this.subtype.equals(COMMERCIAL);
    }

    @Override
    public String getSubtype() {
        return subtype;
    }

    /**
     * Returns the ProLicenseType corresponding to the supplied code.
     *
     * @param code a char.
     * @return  the corresponding ProLicenseType.
     * @throws InvalidLicenseException if the supplied code does not correspond to a known license type.
     */
    public static ProLicenseType forCode(char code) throws InvalidLicenseException {
        for (ProLicenseType x : ALL_TYPES) {
            if (x.code == code) {
                return x;
            }
        }
        throw new InvalidLicenseException("invalid license type");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isTrialLicense() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxDateTampers() {
        return 20;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return subtype + " " + level.toString() + " (" + code + ")";
    }
}
