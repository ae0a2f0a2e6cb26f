/*
 * A LicenseImplementation with fixed answers: every check reports Pro and every plugin license
 * active, while commercial use and every gated feature are reported false. Since the answers never
 * change, the listener methods keep nothing and never fire, and initAfterBeingSet does nothing.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.iseek.application.LicenseImplementationSetter;

import org.virion.jam.util.SimpleListener;

/**
 * A {@link LicenseImplementationSetter.LicenseImplementation} for use in the Geneious Server
 */
public class GeneiousServerLicenseImplementation implements LicenseImplementationSetter.LicenseImplementation {

    @Override
    public void addLicenseTypeChangeListener(SimpleListener listener) {
    }

    @Override
    public void removeLicenseTypeChangeListener(SimpleListener listener) {
    }

    @Override
    public void addWeakLicenseTypeChangeListener(SimpleListener listener) {
    }

    @Override
    public void removeWeakLicenseTypeChangeListener(SimpleListener listener) {
    }

    @Override
    public boolean isProVersion() {
        return true;
    }

    @Override
    public boolean isCommercialUser() {
        return false;
    }

    @Override
    public boolean isPluginLicenseActive(GeneiousPlugin plugin, License.PluginLicense pluginLicense, boolean promptUserToSetLicense) {
        return true;
    }

    @Override
    public boolean isGatedFeatureEnabled(License.GatedFeature feature) {
        return false;
    }

    @Override
    public void initAfterBeingSet() {
    }
}
