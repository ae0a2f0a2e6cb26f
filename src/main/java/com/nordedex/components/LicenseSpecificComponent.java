package com.nordedex.components;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import org.virion.jam.util.SimpleListener;

import javax.swing.JComponent;
import java.awt.CardLayout;

/**
 * Shows one component while the program is licensed and another (e.g. an explanation that the feature needs a
 * licence) while it runs in restricted mode, switching when the licence changes. The licensed component is always
 * its first child ({@code getComponent(0)}), so code that looks inside it finds the real content there.
 */
public class LicenseSpecificComponent extends GPanel {

    private static final String LICENSED = "licensed";
    private static final String RESTRICTED = "restricted";

    private final CardLayout cards = new CardLayout();
    /** Held here because the licence keeps its listeners only weakly. */
    private final SimpleListener licenseListener = () -> ThreadUtilities.invokeNowOrLater(this::showForLicense);

    /**
     * @param licensedComponent   shown while the program is licensed
     * @param restrictedComponent shown while it runs in restricted mode
     */
    public LicenseSpecificComponent(JComponent licensedComponent, JComponent restrictedComponent) {
        setLayout(cards);
        add(licensedComponent, LICENSED);
        add(restrictedComponent, RESTRICTED);
        License.addWeakLicenseTypeChangeListener(licenseListener);
        showForLicense();
    }

    private void showForLicense() {
        cards.show(this, License.isLicensed() ? LICENSED : RESTRICTED);
    }
}
