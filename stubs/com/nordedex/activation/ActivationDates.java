// Stand-in for com.nordedex.activation.ActivationDates, part of the FlexNet trusted-storage activation library that the
// program ships with its FlexNet client (not served by Maven Central or Debian). No FlexNet activation service is here:
// this stand-in activates nothing and reads dates only in the plain FlexNet form. Written from this program's callers
// only.
package com.nordedex.activation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as FlexNet licences state them ("1-jan-2030", or "permanent" for none).
 */
public final class ActivationDates {
    private ActivationDates() {
    }

    /**
     * @param date          a FlexNet date
     * @param permanentAllowed true if the date may be "permanent" (or a year 0 date), meaning none
     * @return the date; null for "permanent" where allowed
     * @throws ParseException if it is not a FlexNet date
     */
    public static Date parseDate(String date, boolean permanentAllowed) throws ParseException {
        if (date == null) {
            throw new ParseException("No date", 0);
        }
        String text = date.trim();
        if (permanentAllowed && (text.equalsIgnoreCase("permanent") || text.endsWith("-0") || text.endsWith("-0000"))) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("d-MMM-yyyy", Locale.ENGLISH);
        format.setLenient(false);
        return format.parse(text);
    }

    /**
     * The build of the product that a licence of a version bought on a date covers. Worked out by the activation
     * service, which is not here: always refused.
     *
     * @throws ParseException always
     */
    public static String getBuildNumber(Date purchaseDate, String version) throws ParseException {
        throw new ParseException("The FlexNet activation service is not available to work out the build licensed by version " + version, 0);
    }
}
