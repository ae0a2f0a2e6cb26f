/*
 * Places a GeneiousServiceWithPanel's panel in the centre of a BorderLayout so that it fills this
 * wrapper. The service and its ExtendedPrintable are kept alongside, so code that holds only the
 * component can get back to them through the getters.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceWithPanel;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Simple wrapper for the gui presented by GeneiousServiceWithPanel plugins. Stores the target GeneiousServiceWithPanel and the associated ExtendedPrintable
 */
public class GeneiousServiceWithPanelWrapper extends JPanel {

    private GeneiousServiceWithPanel service;
    private JPanel panel;
    private ExtendedPrintable extendedPrintable;

    public GeneiousServiceWithPanelWrapper(GeneiousServiceWithPanel service, JPanel panel, ExtendedPrintable extendedPrintable) {
        this.service = service;
        this.panel = panel;
        this.extendedPrintable = extendedPrintable;

        this.setLayout(new BorderLayout());
        // Adding the panel here makes it a child of this wrapper, and Swing removes it from any
        // container it was in before.
        this.add(panel, BorderLayout.CENTER);
    }

    public JPanel getPanel() {
        return panel;
    }

    public ExtendedPrintable getExtendedPrintable() {
        return extendedPrintable;
    }

    public GeneiousServiceWithPanel getService() {
        return service;
    }
}
