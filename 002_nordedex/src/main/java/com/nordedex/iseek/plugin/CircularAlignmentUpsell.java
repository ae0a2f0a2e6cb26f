/*
 * Shows the upgrade prompt for the gated circular-alignment feature. showUpsell builds an
 * UpsellDialog for License.GatedFeature.CircularAlignment, fills in the fixed title, HTML
 * description and an image resolved against this class, and shows it with no parent component.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.UpsellDialog;
import com.nordedex.geneious.publicapi.plugin.License;

import java.awt.Component;

final class CircularAlignmentUpsell {
    /**
     * Public, unlike the other constants, and showUpsell never reads it.
     */
    public static final String UNAVAILABLE_MESSAGE =
            "Align Circular sequences feature is not available on your subscription plan.";

    private static final String TITLE = "Align Circular Sequences";
    private static final String DESCRIPTION =
            "<br>Upgrade your plan to efficiently align circular sequences to one another, now accounting for " +
            "differences in origin and orientation, plus unlock more features.";
    private static final String IMAGE_NAME = "circularAlignment.png";

    private CircularAlignmentUpsell() {}

    static void showUpsell() {
        UpsellDialog.forFeature(License.GatedFeature.CircularAlignment)
                .setTitle(TITLE)
                .setDescription(DESCRIPTION)
                .setImage(CircularAlignmentUpsell.class, IMAGE_NAME)
                .show((Component) null);
    }
}
