package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * A release result holding the releasable and non-releasable messages, shown as html lists.
 */
class HtmlMessage extends LicenseReleaseResult {

    private List<String> primaryItems;
    private List<String> secondaryItems;

    public HtmlMessage(List<String> primaryItems, List<String> secondaryItems) {
        super(secondaryItems.isEmpty(), "");
        this.primaryItems = primaryItems;
        this.secondaryItems = secondaryItems;
    }

    /**
     * @return the non-releasable messages as an html list.
     */
    String getSecondaryHtml() {
        return toHtmlList(secondaryItems);
    }

    /**
     * @return the releasable messages as an html list.
     */
    String getPrimaryHtml() {
        return toHtmlList(primaryItems);
    }
    /**
     * @return true if there are releasable messages.
     */

    boolean hasPrimaryItems() {
        return !primaryItems.isEmpty();
    }

    private static String toHtmlList(List<String> items)  {
        if (items.isEmpty()) {
            return "";
        }
        String itemList = StringUtilities.join("</li><li>", new ArrayList<>(items));
        return "<ul><li>" + itemList + "</li></ul>";
    }
}
