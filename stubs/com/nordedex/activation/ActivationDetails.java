// Stand-in for com.nordedex.activation.ActivationDetails, part of the FlexNet trusted-storage activation library that
// the program ships with its FlexNet client (not served by Maven Central or Debian). No FlexNet activation service is
// here: this stand-in activates nothing and can't read any activation (every record is refused). Written from this
// program's callers only.
package com.nordedex.activation;

import java.text.ParseException;
import java.util.Date;

/**
 * What an activation in trusted storage holds: the licence's vendor string, version and dates.
 */
public final class ActivationDetails {
    public final String vendorString;
    public final String ultraVersion;
    public final Date expiryDate;
    public final Date issueDate;
    public final Date dateBecomesUsable;
    private final Date upgradeEligibilityExpiry;

    /**
     * Reads the details of an activation record. Always refused: there is no trusted storage here.
     *
     * @throws ParseException always
     */
    public ActivationDetails(String details) throws ParseException {
        throw new ParseException("FlexNet trusted storage is not available to read activation details", 0);
    }

    public Date getUpgradeEligibilityExpiry() {
        return upgradeEligibilityExpiry;
    }
}
