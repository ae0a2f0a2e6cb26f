package com.nordedex.geneious.common;

/**
 * Whether the version a licence was bought for is compared with the version that runs.
 * <p>
 * It always is: this program has no switch that turns its licence checks off.
 */
public final class VersionCheck {

    private VersionCheck() {
    }

    /**
     * @return false: the licensed version is always checked
     */
    public static boolean isDisabled() {
        return false;
    }
}
