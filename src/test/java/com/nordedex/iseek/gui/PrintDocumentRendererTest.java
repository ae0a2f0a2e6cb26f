package com.nordedex.iseek.gui;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;

import javax.swing.JTextArea;

import org.junit.Test;

public class PrintDocumentRendererTest {

    @Test(timeout = 10000)
    public void aLineTallerThanThePageIsSplitOverAsManyPagesAsItNeeds() {
        PrintDocumentRenderer renderer = new PrintDocumentRenderer();
        renderer.loadComponent(new JTextArea("ACGT"));
        int height = renderer.getRequiredHeight(200, null);
        // Ceiling division by the page height of 10: a height of 25 gives (25 + 9) / 10 = 3 pages.
        assertEquals((height + 9) / 10, renderer.getPagesRequired(new Dimension(200, 10), null));
    }
}
