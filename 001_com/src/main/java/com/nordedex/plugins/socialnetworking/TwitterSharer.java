/*
 * Shares by opening a web share page in the system browser rather than posting anything. upload
 * builds a query whose text is the hashtag, followed by the image URL when one was uploaded. The
 * message text, raw image, target, documents and progress listener are ignored, so the user
 * finishes posting in the browser.
 */
package com.nordedex.plugins.socialnetworking;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;

import jebl.util.ProgressListener;

public class TwitterSharer extends Sharer {

    @Override
    public String getName() {
        return "Twitter";
    }

    @Override
    public Icons getIcon2() {
        return IconUtilities.getIcons("twitter_16.png");
    }

    private static final String hashtag = "#geneious";

    private static final String hashSymbol = "#";

    @Override
    public void upload(String recipient, BufferedImage image, String imageUrl,
                                   ShareTarget target, AnnotatedPluginDocument[] initialDocuments, ProgressListener listener) throws IOException {
        String baseURL = "http://twitter.com/share?url=www.sharing-app.example&text=";

        // The text is UTF-8 URL-encoded, so the leading # becomes %23 and the space before the
        // image URL becomes +.
        String urlString = URLEncoder.encode(hashtag + (imageUrl != null ? " " + imageUrl : ""), "UTF-8");

        URL url = new URL(baseURL + urlString);

        SystemUtilities.openUrl(url);
    }
}
