package com.nordedex.components;

import com.nordedex.geneious.laf.LookAndFeelUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.License;

import javax.swing.ImageIcon;
import java.awt.BorderLayout;
import java.awt.Component;
import java.net.URL;

/**
 * Tells the user that a feature is not included in their licence and what it would give them. It only informs:
 * it enables nothing, and its only button closes it. Built in steps:
 * {@code UpsellDialog.forFeature(feature).setTitle(..).setDescription(..).setImage(..).show(parent)}.
 */
public final class UpsellDialog {

    private final License.GatedFeature feature;
    private String title;
    private String description = "";
    private ImageIcon image;

    private UpsellDialog(License.GatedFeature feature) {
        this.feature = feature;
        this.title = feature.name();
    }

    /**
     * @param feature the feature the licence lacks
     * @return a dialog about it, to be given a title, description and image, then shown
     */
    public static UpsellDialog forFeature(License.GatedFeature feature) {
        return new UpsellDialog(feature);
    }

    /**
     * @param title the dialog's title (the feature's name)
     */
    public UpsellDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * @param description what the feature does; may be HTML (without the html tags)
     */
    public UpsellDialog setDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * @param owner     the class the image is a resource of
     * @param imageName the image's resource name relative to that class; if there is no such resource the dialog
     *                  shows no image
     */
    public UpsellDialog setImage(Class<?> owner, String imageName) {
        URL url = owner.getResource(imageName);
        this.image = url == null ? null : new ImageIcon(url);
        return this;
    }

    /**
     * Shows the dialog and waits until the user closes it.
     *
     * @param parent component the dialog shows over; may be null
     */
    public void show(Component parent) {
        int padding = LookAndFeelUtilities.getPadding();
        GPanel content = new GPanel(new BorderLayout(0, padding));
        if (image != null) {
            content.add(new GLabel(image), BorderLayout.NORTH);
        }
        String status = feature.isEnabled()
                ? "Your licence now includes this feature."
                : "This feature is not included in your licence.";
        content.add(new GLabel("<html><b>" + status + "</b>" + description + "</html>"), BorderLayout.CENTER);
        Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, title, parent, Dialogs.DialogIcon.INFORMATION), content);
    }
}
