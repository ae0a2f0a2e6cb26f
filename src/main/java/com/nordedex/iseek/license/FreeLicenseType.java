package com.nordedex.iseek.license;

/**
 * The licence types that are not bought: no licence at all (the restricted mode) and a 7 day trial.
 */
public enum FreeLicenseType implements LicenseDetails {
    /** No licence: the program runs in its restricted mode. */
    FREE(Level.Standard, "Free", false),
    /** A trial of the licensed features for 7 days. */
    TRIAL_7_DAYS(Level.Pro, "Trial", true);

    private final Level level;
    private final String subtype;
    private final boolean trial;

    FreeLicenseType(Level level, String subtype, boolean trial) {
        this.level = level;
        this.subtype = subtype;
        this.trial = trial;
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
    public boolean isTrialLicense() {
        return trial;
    }

    /**
     * The same allowance as a bought licence ({@link LicenseType#getMaxDateTampers()}).
     */
    @Override
    public int getMaxDateTampers() {
        return 20;
    }

    @Override
    public boolean isForCommercialUse() {
        return false;
    }

    @Override
    public String getSubtype() {
        return subtype;
    }
}
