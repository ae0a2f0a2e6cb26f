package com.nordedex.geneious.common;

/**
 * The length of the trial the program offers to users without a licence.
 */
public final class TrialLimits {

    /** A trial licence lasts a week. */
    private static final int TRIAL_DAYS = 7;

    private TrialLimits() {
    }

    /**
     * @return the number of days a trial lasts; a user whose recorded trial use reaches it can't start another
     */
    public static int getTrialLimit() {
        return TRIAL_DAYS;
    }
}
