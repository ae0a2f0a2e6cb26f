package com.nordedex.geneious.publicapi.plugin;

/**
 * Graphics handed to plugin drawing code, which may be drawn onto the screen, an image or a vector file.
 * The program's implementation wraps a {@link java.awt.Graphics2D}.
 */
public interface GeneiousGraphics2D {
}
