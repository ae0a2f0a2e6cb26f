package com.nordedex.geneious.common;

/**
 * Whether a licence that only covers an older version of the program is accepted as active anyway.
 * <p>
 * It never is: this program has no override of its licence checks, so a licence must cover the version that runs.
 */
public final class GracePeriodOverride {

    private GracePeriodOverride() {
    }

    /**
     * @return false: the licence's version is always checked
     */
    public static boolean isEnabled() {
        return false;
    }
}
