package com.nordedex.plugins.socialnetworking;

import com.nordedex.geneious.common.properties.ApplicationProperties;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.imageio.ImageIO;

import jebl.util.ProgressListener;

/**
 * Uploads the screenshot as a PNG image to the image sharing service named by the program's setting
 * {@value #ADDRESS_SETTING} (see {@link ApplicationProperties}). The service answers the upload, an HTTP POST of the
 * image, with the address of the stored image as plain text.
 */
public class DefaultShareTarget extends ShareTarget {
    static final String ADDRESS_SETTING = "IMAGE_SHARING_URL";
    /** The message of the exception by which {@link Sharer} knows that the user canceled. */
    private static final String CANCELED_MESSAGE = "CANCELED";

    public DefaultShareTarget() {
        super("Image Link");
    }

    @Override
    public String uploadImage(BufferedImage image, ProgressListener listener) throws IOException {
        String address = ApplicationProperties.getInstance().getProperty(ADDRESS_SETTING);
        if (address == null || address.isEmpty()) {
            throw new IOException("No image sharing service is set up (setting " + ADDRESS_SETTING + ")");
        }
        listener.setIndeterminateProgress();
        listener.setMessage("Uploading screenshot");

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        if (!ImageIO.write(image, "png", png)) {
            throw new IOException("The screenshot could not be saved as an image");
        }
        if (listener.isCanceled()) {
            throw new IOException(CANCELED_MESSAGE);
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "image/png");
            connection.setFixedLengthStreamingMode(png.size());
            try (OutputStream out = connection.getOutputStream()) {
                png.writeTo(out);
            }
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_CREATED) {
                throw new IOException("The image sharing service refused the screenshot (" + responseCode + " " + connection.getResponseMessage() + ")");
            }
            if (listener.isCanceled()) {
                throw new IOException(CANCELED_MESSAGE);
            }
            String imageUrl;
            try (InputStream in = connection.getInputStream()) {
                imageUrl = StringUtilities.getTextFromInputStream(in, true).trim();
            }
            try {
                new URL(imageUrl);
            } catch (MalformedURLException e) {
                throw new IOException("The image sharing service did not return an address for the screenshot", e);
            }
            return imageUrl;
        } finally {
            connection.disconnect();
        }
    }
}
