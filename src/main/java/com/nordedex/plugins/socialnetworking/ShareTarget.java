package com.nordedex.plugins.socialnetworking;

import java.awt.image.BufferedImage;
import java.io.IOException;

import jebl.util.ProgressListener;

/**
 * Where a {@link Sharer} puts the screenshot of a view: a place that stores the image and gives back an
 * address to link to. Shown by its name in the share dialog.
 */
public abstract class ShareTarget {
    private final String name;

    protected ShareTarget(String name) {
        this.name = name;
    }

    /**
     * Uploads the image.
     *
     * @param image    the screenshot
     * @param listener shows the progress; canceling it stops the upload
     * @return the address of the uploaded image
     * @throws IOException if the upload failed; with the message {@link Sharer#CANCELED_MESSAGE} if it was canceled
     */
    public abstract String uploadImage(BufferedImage image, ProgressListener listener) throws IOException;

    @Override
    public String toString() {
        return name;
    }
}
