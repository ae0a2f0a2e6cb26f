/*
 * Base for action cells that show an icon, a title and a description: it centres a StandardContent
 * with half the look-and-feel padding above and below and 5 pixels at the sides, and enables it
 * according to isExecutable.
 */
package com.nordedex.iseek.application.globalSearch;

import com.nordedex.geneious.laf.LookAndFeelUtilities;
import com.nordedex.geneious.publicapi.plugin.Icons;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;

abstract class GenericActionCell extends AbstractActionCell {
    public GenericActionCell(String id, String title, String description, Icons icons) {
        super(id);

        int verticalPadding = LookAndFeelUtilities.getPadding() / 2;
        setBorder(BorderFactory.createEmptyBorder(verticalPadding, 5, verticalPadding, 5));
        setLayout(new BorderLayout());
        StandardContent content = new StandardContent(title, description, icons);
        // isExecutable runs inside the constructor, before subclass fields are initialized, so
        // overrides see only default field values.
        content.setCellEnabled(this.isExecutable(), null);
        add(content, BorderLayout.CENTER);
    }
}
