/*
 * Picks which of two license states to keep by trying rules in a fixed order. A lone non-null
 * state wins first. Next, an active state beats an inactive one. Last, the two license
 * informations are compared by level and then by usable period. Each rule returns null when it
 * cannot decide, which hands control to the next rule. preferActivated and preferByComparison call
 * methods on both arguments, so they are reached only after both are known to be non-null.
 */
package com.nordedex.iseek.license;

import java.util.Comparator;
import java.util.Date;

class LicenseSelector {

    /**
     * Return the "better" of the two licenses
     *
     * @param managerOne first license being compared
     * @param managerTwo second license being compared
     * @return the better of the two licenses
     */
    static LicenseState select(LicenseState managerOne, LicenseState managerTwo) {
        // Two nulls give null; a single null is settled by preferNonNull below.
        if (managerOne == null && managerTwo == null) {
            return null;
        }
        LicenseState first = preferNonNull(managerOne, managerTwo);
        if (first == null) {
            // Reached only when both states are non-null, so isActive can be called on each.
            first = preferActivated(managerOne, managerTwo);
        }
        if (first == null) {
            return preferByComparison(managerOne, managerTwo);
        } else {
            return first;
        }
    }

    // orders by license level, then by the length of the usable period
    private static Comparator<LicenseInformation> licenseComparator() {
        // A positive result means o1 is the better license; the usable period only matters when
        // the two levels are equal.
        return new Comparator<LicenseInformation>() {

            public int compare(LicenseInformation o1, LicenseInformation o2) {
                int result = compareLevel(o1, o2);
                if (result != 0) {
                    return result;
                }
                return compareTrial(o1, o2);
            }

            private int compareLevel(LicenseInformation o1, LicenseInformation o2) {
                Level o1level = o1.getLicenseType().getLevel();
                Level o2level = o2.getLicenseType().getLevel();
                return o1level.compareTo(o2level);
            }

            private int compareTrial(LicenseInformation o1, LicenseInformation o2) {
                Date o1expiryDate = o1.getExpiryDate();
                Date o2expiryDate = o2.getExpiryDate();
                if (o1expiryDate == null && o2expiryDate == null) {
                    return 0;
                } else if (o1expiryDate == null) {
                    // A missing expiry date ranks above any dated license, so a non-expiring
                    // license beats one that lasts a year.
                    return 1;
                } else if (o2expiryDate == null) {
                    return -1;
                } else {
                    Date o1date = o1.getDateBecomesUsable();
                    Date o2date = o2.getDateBecomesUsable();
                    // Compares usable periods in milliseconds, each being expiry minus the date it
                    // becomes usable. A 30-day license against a 14-day one gives a positive
                    // difference, so o1 wins. A difference of exactly zero yields -1, which
                    // preferByComparison turns into managerTwo.
                    return (o1expiryDate.getTime() - o1date.getTime()) - (o2expiryDate.getTime() - o2date.getTime()) > 0 ? 1 : -1;
                }
            }
        };
    }

    private static LicenseState preferNonNull(LicenseState managerOne, LicenseState managerTwo) {
        if (managerOne == null) {
            return managerTwo;
        }
        if (managerTwo == null) {
            return managerOne;
        }
        return null;
    }

    private static LicenseState preferActivated(LicenseState managerOne, LicenseState managerTwo) {
        if (managerOne.isActive() != managerTwo.isActive()) {
            return managerOne.isActive() ? managerOne : managerTwo;
        } else {
            return null;
        }
    }

    private static LicenseState preferByComparison(LicenseState managerOne, LicenseState managerTwo) {
        // A fresh comparator is built on every call; negative picks managerTwo, while positive or
        // zero keeps managerOne.
        int result = licenseComparator().compare(managerOne.getLicenseInformation(), managerTwo.getLicenseInformation());
        if (result < 0) {
            return managerTwo;
        } else if (result > 0) {
            return managerOne;
        } else {
            return managerOne;
        }
    }

}
