package com.nordedex.iseek.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nordedex.geneious.common.documents.tables.MultipleTableDocumentViewerFactory;
import com.nordedex.geneious.common.documents.tables.SingleTableDocumentViewerFactory;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.iseek.application.ISeekBootstrap;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Checks which built-in viewers offer themselves for one document and for several, and what their
 * tables show.
 */
public class DocumentViewerFactoriesTest {
    private static AnnotatedPluginDocument alpha;
    private static AnnotatedPluginDocument beta;

    /**
     * Runs once for the class. The built-in plugins are registered here, before viewerFactoriesFor
     * is asked for any factory.
     */
    @BeforeClass
    public static void registerTheBuiltInViewers() {
        ISeekBootstrap.initialise();
        Geneious.setHeadlessMode(true);
        PluginManager.registerBuiltInPlugins();
        alpha = DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("alpha", "ACGT"));
        beta = DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("beta", "GGCC"));
    }

    /**
     * Collects the classes of the factories offered for these documents. It fails if any of them
     * would go to the help panel instead of the main area.
     */
    private static List<Class<?>> viewerClassesFor(AnnotatedPluginDocument... documents) {
        List<Class<?>> classes = new ArrayList<>();
        for (DocumentViewerFactory factory : DocumentViewerFactories.viewerFactoriesFor(documents, -1)) {
            assertFalse(factory.getName() + " goes to the help panel", factory.isDisplayedInHelpPanel());
            classes.add(factory.getClass());
        }
        return classes;
    }

    @Test
    public void oneDocumentIsShownAsATableOfItsFieldsInTheMainArea() {
        List<Class<?>> viewers = viewerClassesFor(alpha);
        assertTrue(viewers.contains(SingleTableDocumentViewerFactory.class));
        // The single-document table is offered only for exactly one document.
        assertFalse(viewers.contains(MultipleTableDocumentViewerFactory.class));
        // The viewer's component is a scroll pane around the table. Row 0 pairs the field name
        // "Name" with this document's value.
        JTable table = (JTable) ((JScrollPane) new SingleTableDocumentViewerFactory().createViewer(new AnnotatedPluginDocument[]{alpha}).getComponent()).getViewport().getView();
        assertEquals("Name", table.getValueAt(0, 0));
        assertEquals("alpha", table.getValueAt(0, 1));
    }

    @Test
    public void severalDocumentsAreShownAsATableWithARowEach() {
        List<Class<?>> viewers = viewerClassesFor(alpha, beta);
        assertTrue(viewers.contains(MultipleTableDocumentViewerFactory.class));
        // With two documents only the multiple-document table is offered.
        assertFalse(viewers.contains(SingleTableDocumentViewerFactory.class));
        // Here each document is a row and each field a column. Column 0 is Name, and row 1 is the
        // second document, beta.
        JTable table = (JTable) ((JScrollPane) new MultipleTableDocumentViewerFactory().createViewer(new AnnotatedPluginDocument[]{alpha, beta}).getComponent()).getViewport().getView();
        assertEquals("Name", table.getColumnName(0));
        assertEquals("beta", table.getValueAt(1, 0));
    }
}
