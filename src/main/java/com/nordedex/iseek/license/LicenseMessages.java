package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.text.DateFormat;
import java.util.Date;

/**
 * Messages about the licence shown after registering it.
 */
public final class LicenseMessages {
    private LicenseMessages() {
    }

    /**
     * @param startDate when the licence starts; null for the licence in use
     * @return html telling the user that the licence was activated but can only be used from its start
     */
    public static String getFutureLicenseMessage(Date startDate) {
        Date start = startDate != null ? startDate : GeneiousLicenseImplementation.getStartDate();
        return "<html><b>Your license has been activated.</b><br><br>It starts on " +
                DateFormat.getDateInstance(DateFormat.LONG).format(start) + "; until then " + Geneious.getName() +
                " keeps running with its current license.</html>";
    }
}
