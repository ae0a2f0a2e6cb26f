package com.nordedex.core.documents;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Copies, cuts, drags, pastes and drops documents between components that are {@link DocumentDragSource}s and
 * {@link DocumentImporter}s. Pasting something other than documents runs the "import from clipboard" action.
 */
public class DocumentTransferHandler extends TransferHandler {
    /**
     * Pixels around the icon and text and between them.
     */
    private static final int DRAG_IMAGE_PADDING = 4;

    /**
     * Volatile because it can be set on one thread and read during a transfer on another.
     */
    private static volatile Runnable importFromClipboardAction;

    /**
     * @param action imports what the clipboard holds when it holds something other than documents (files, text)
     */
    public static void setImportFromClipboardAction(Runnable action) {
        importFromClipboardAction = action;
    }

    /**
     * @param text shown beside the icon, or null
     * @param icon shown first, or null
     * @return a translucent image of the icon and text, for showing under the pointer while dragging
     */
    public static Image getDragImage(String text, Icon icon, Font font) {
        // A 1×1 image used only to get font metrics before the real size is known.
        BufferedImage measuring = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D measuringGraphics = measuring.createGraphics();
        FontMetrics metrics = measuringGraphics.getFontMetrics(font);
        measuringGraphics.dispose();
        // Example: a 16×16 icon, text 50 wide and a font 15 high give an image (16+4)+(50+4)+4 =
        // 78 wide and max(16,15)+8 = 24 high.
        int iconWidth = icon != null ? icon.getIconWidth() + DRAG_IMAGE_PADDING : 0;
        int textWidth = text != null ? metrics.stringWidth(text) + DRAG_IMAGE_PADDING : 0;
        int height = Math.max(icon != null ? icon.getIconHeight() : 0, text != null ? metrics.getHeight() : 0) + 2 * DRAG_IMAGE_PADDING;
        BufferedImage image = new BufferedImage(Math.max(1, iconWidth + textWidth + DRAG_IMAGE_PADDING), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // White at alpha 160 of 255, so the drag image is translucent.
        graphics.setColor(new Color(255, 255, 255, 160));
        graphics.fillRoundRect(0, 0, image.getWidth(), image.getHeight(), 8, 8);
        if (icon != null) {
            // Centres the icon in the padded height: a 16-high icon in a 24-high image is drawn at
            // y = 4.
            icon.paintIcon(null, graphics, DRAG_IMAGE_PADDING, (height - icon.getIconHeight()) / 2);
        }
        if (text != null) {
            graphics.setFont(font);
            graphics.setColor(Color.BLACK);
            // Baseline that centres the text line: half the spare height, plus the ascent.
            graphics.drawString(text, DRAG_IMAGE_PADDING + iconWidth, (height - metrics.getHeight()) / 2 + metrics.getAscent());
        }
        graphics.dispose();
        return image;
    }

    @Override
    public int getSourceActions(JComponent component) {
        // Only document drag sources export anything; copy, move and link are all offered.
        return component instanceof DocumentDragSource ? COPY_OR_MOVE | LINK : NONE;
    }

    @Override
    protected Transferable createTransferable(JComponent component) {
        if (!(component instanceof DocumentDragSource)) {
            return null;
        }
        DocumentListSelection selection = ((DocumentDragSource) component).exportDocuments();
        // An empty selection returns null, so no transfer starts.
        return selection.getDocuments().isEmpty() ? null : selection;
    }

    @Override
    public void exportAsDrag(JComponent component, InputEvent event, int action) {
        if (component instanceof DocumentDragSource) {
            // Set before the drag starts so the drag shows it.
            setDragImage(((DocumentDragSource) component).getDragImage());
        }
        super.exportAsDrag(component, event, action);
    }

    @Override
    public boolean canImport(TransferSupport support) {
        // Drops accept only documents; pastes of other content go on to the check below, where the
        // clipboard action can take them.
        if (support.isDrop() && !support.isDataFlavorSupported(DocumentListSelection.FLAVOR)) {
            return false;
        }
        return super.canImport(support);
    }

    @Override
    public boolean canImport(JComponent component, DataFlavor[] transferFlavors) {
        if (!(component instanceof DocumentImporter)) {
            return false;
        }
        // When a clipboard action is set, any flavor is accepted.
        return Arrays.asList(transferFlavors).contains(DocumentListSelection.FLAVOR) || importFromClipboardAction != null;
    }

    /**
     * Imports documents into the component, or else runs the import from clipboard action.
     */
    @Override
    public boolean importData(JComponent component, Transferable transferable) {
        if (!(component instanceof DocumentImporter)) {
            return false;
        }
        if (transferable.isDataFlavorSupported(DocumentListSelection.FLAVOR)) {
            try {
                DocumentListSelection selection = (DocumentListSelection) transferable.getTransferData(DocumentListSelection.FLAVOR);
                ((DocumentImporter) component).importDocuments(selection, DocumentImporter.DuplicateNamePolicy.promptAndReplace);
                return true;
            } catch (UnsupportedFlavorException | IOException e) {
                // Wrapped unchecked because importData cannot throw checked exceptions.
                throw new IllegalStateException("Documents said to be available could not be got", e);
            }
        }
        // Read once so the null check and the run use the same action.
        Runnable action = importFromClipboardAction;
        if (action == null) {
            return false;
        }
        action.run();
        // True once the action has run, whatever it imported.
        return true;
    }
}
