/*
 * Persistence contract for per-plugin trial data, keyed by a plugin license. It covers the trial
 * start time, the trial version, whether the expiry notice was shown, and the saved date-tampering
 * state. PluginTrialManager reads and writes all of this through it.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.plugin.License;

interface PluginLicenseStore {

    public void setTrialStart(License.PluginLicense pluginLicense, long time);

    public long getTrialStart(License.PluginLicense pluginLicense);

    public int getTrialVersion(License.PluginLicense pluginLicense);

    public void setNotified(License.PluginLicense pluginLicense, boolean notified);

    public boolean isNotified(License.PluginLicense pluginLicense);

    public void setDateTamperingManager(License.PluginLicense pluginLicense, DateTamperingManager dateTamperingManager);

    public DateTamperingManager getDateTamperingManager(License.PluginLicense pluginLicense);
}
