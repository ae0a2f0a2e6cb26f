package com.nordedex.iseek.application.isul;

import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicenseType;

import java.util.Date;
import java.util.Locale;

/**
 * Turns what the online licensing (ISUL) says into the program's licence terms.
 */
public final class IsulConversions {
    private IsulConversions() {
    }

    /**
     * @param seconds a time as ISUL gives it, in seconds since 1970
     */
    public static Date toDate(long seconds) {
        return new Date(seconds * 1000);
    }

    /**
     * @param activationType the plan of an activation (e.g. "geneious_academic_personal") or the segment of a licence
     *                       token; a single letter is a licence type's code
     * @return the licence type: student, non-commercial (academic) or commercial (corporate)
     * @throws InvalidLicenseException if it names none of them
     */
    public static LicenseType toLicenseType(String activationType) throws InvalidLicenseException {
        String type = activationType.trim().toLowerCase(Locale.ROOT);
        if (type.length() == 1) {
            return LicenseType.fromCode(Character.toUpperCase(type.charAt(0)));
        }
        if (type.contains("student")) {
            return LicenseType.fromCode('B');
        }
        if (type.contains("academic") || type.contains("non-commercial")) {
            return LicenseType.fromCode('A');
        }
        if (type.contains("corporate") || type.contains("commercial")) {
            return LicenseType.fromCode('C');
        }
        throw new InvalidLicenseException("Unknown license type " + activationType);
    }
}
