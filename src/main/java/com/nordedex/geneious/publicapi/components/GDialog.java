package com.nordedex.geneious.publicapi.components;

import javax.swing.JDialog;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.Window;

/**
 * The program's dialog: a {@link JDialog} that never packs to more than a maximum size nor more than the
 * screen it is on.
 */
public class GDialog extends JDialog {

    private final Dimension maximumPackedSize;

    /**
     * @param owner              window the dialog belongs to; may be null
     * @param title              title of the dialog
     * @param maximumPackedSize  the largest size {@link #pack()} may give the dialog; null for no limit but the
     *                           screen
     */
    public GDialog(Window owner, String title, Dimension maximumPackedSize) {
        super(owner, title);
        this.maximumPackedSize = maximumPackedSize == null ? null : new Dimension(maximumPackedSize);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /**
     * Sizes the dialog to its content, then shrinks it to the maximum size and the screen's usable area.
     */
    @Override
    public void pack() {
        super.pack();
        int width = getWidth();
        int height = getHeight();
        if (maximumPackedSize != null) {
            width = Math.min(width, maximumPackedSize.width);
            height = Math.min(height, maximumPackedSize.height);
        }
        GraphicsConfiguration configuration = getGraphicsConfiguration();
        if (configuration != null) {
            Rectangle screen = configuration.getBounds();
            java.awt.Insets insets = getToolkit().getScreenInsets(configuration);
            width = Math.min(width, screen.width - insets.left - insets.right);
            height = Math.min(height, screen.height - insets.top - insets.bottom);
        }
        if (width != getWidth() || height != getHeight()) {
            setSize(width, height);
        }
    }
}
