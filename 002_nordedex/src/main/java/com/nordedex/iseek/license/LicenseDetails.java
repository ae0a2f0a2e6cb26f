package com.nordedex.iseek.license;

/**
 * Details about the features the license gives access to.
 *
 */
public interface LicenseDetails {

    Level getLevel();

    /**
     * @return The description of the licensed level to display in the ui
     */
    String getLicenseLevelDescription();

    /**
     * @return If this license is a trial license
     */
    boolean isTrialLicense();

    /**
     * @return The maximum number of date tampers allowed before Geneious will deactivate its features.
     */
    int getMaxDateTampers();
    
    boolean isForCommercialUse();

    String getSubtype();    
}
