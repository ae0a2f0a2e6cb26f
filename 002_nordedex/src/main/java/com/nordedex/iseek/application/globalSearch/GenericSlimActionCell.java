/*
 * Base for slim action cells that show a single text label, with full look-and-feel padding above
 * and below, 5 pixels on the right and a 41-pixel left inset.
 */
package com.nordedex.iseek.application.globalSearch;

import com.nordedex.geneious.laf.LookAndFeelUtilities;
import com.nordedex.geneious.publicapi.components.GLabel;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;

abstract class GenericSlimActionCell extends AbstractActionCell {
    public GenericSlimActionCell(String id, String text) {
        super(id);

        this.setLayout(new BorderLayout());
        this.setBorder(BorderFactory.createEmptyBorder(LookAndFeelUtilities.getPadding(), 41, LookAndFeelUtilities.getPadding(), 5));
        this.add(new GLabel(text), BorderLayout.CENTER);
    }
}
