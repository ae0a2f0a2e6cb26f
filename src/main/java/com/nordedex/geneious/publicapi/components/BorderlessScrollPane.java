package com.nordedex.geneious.publicapi.components;

import java.awt.Component;

/**
 * A scroll pane without a border, for content that sits flush against the edges of its panel.
 */
public class BorderlessScrollPane extends GScrollPane {

    public BorderlessScrollPane(Component view) {
        super(view);
        setBorder(null);
        setViewportBorder(null);
    }

    public BorderlessScrollPane(Component view, int verticalScrollBarPolicy, int horizontalScrollBarPolicy) {
        this(view);
        setVerticalScrollBarPolicy(verticalScrollBarPolicy);
        setHorizontalScrollBarPolicy(horizontalScrollBarPolicy);
    }
}
