package com.nordedex.plugins.socialnetworking;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.iseek.gui.DocumentViewerWrapper;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The "Share" button of a document viewer: a menu with one entry for each way of sharing the view.
 */
public class ShareActions {
    private static final List<Sharer> sharers = Collections.singletonList(new TwitterSharer());

    private ShareActions() {
    }

    /**
     * @param viewer    the viewer whose view is shared
     * @param documents the documents shown in the viewer
     * @return an action that offers the ways of sharing the view
     */
    public static GeneiousAction createShareAction(final DocumentViewerWrapper viewer, final AnnotatedPluginDocument[] documents) {
        List<GeneiousAction> actions = new ArrayList<>();
        for (final Sharer sharer : sharers) {
            actions.add(new GeneiousAction(sharer.getName() + "...", "Share this view via " + sharer.getName(), sharer.getIcon2()) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    sharer.share(viewer, documents);
                }
            });
        }
        return new GeneiousAction.SubMenu(new GeneiousActionOptions("Share", "Share this view", IconUtilities.getIconsFromPrefix("share")), actions);
    }
}
