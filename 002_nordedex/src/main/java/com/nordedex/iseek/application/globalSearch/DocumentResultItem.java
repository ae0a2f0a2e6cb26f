/*
 * Represents one or more documents found by a search, together with the service that holds them.
 * Running the item passes its name, URN list and service to GlobalSearchManager.selectDocuments.
 * It counts as enabled only while the service is non-null; otherwise the fixed "Document not
 * found" reason is shown. The key joins every URN string in list order, so two items over the same
 * URNs in the same order are equal.
 */
package com.nordedex.iseek.application.globalSearch;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.Color;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.jdom.Element;

final class DocumentResultItem extends SearchResultItem {

    private final List<URN> urns;
    private final long discoveryTime;
    /**
     * A null service makes isEnabled return false.
     */
    @Nullable private final GeneiousService service;

    public DocumentResultItem(SearchRelevance relevance, String name, String description, long timestamp, Icons icons, List<URN> urns, @Nullable GeneiousService service, long discoveryTime) {
        super(relevance, name, description, timestamp, icons);
        // The check runs only when assertions are enabled; otherwise an empty list is accepted and
        // getKey builds its key from zero URNs.
        assert urns.size() > 0 : "Document result item must have at least one document URN!";
        this.urns = urns;
        this.service = service;
        this.discoveryTime = discoveryTime;
    }

    public List<URN> getUrns() {
        return urns;
    }

    public GeneiousService getService() {
        return service;
    }

    @Override
    public void execute() {
        GlobalSearchManager.selectDocuments(getName(), urns, service);
    }

    @Override
    public boolean isEnabled() {
        return service != null;
    }

    @Override
    public String getUnavailableReason() {
        return "Document not found";
    }

    @Override
    public Color getTextColor() {
        return super.getTextColor();
    }

    @Override
    public SearchResultItemType getType() {
        return SearchResultItemType.DOCUMENT;
    }

    @Override
    public void addAttributes(Element resultElement) {
        // The discovery time is written as a plain millisecond string, so 1500 becomes
        // discoveryTimeMs="1500".
        resultElement.setAttribute("discoveryTimeMs", String.valueOf(discoveryTime));
    }

    @Override
    public String getKey() {
        // For URNs a then b, the key is listToString of ["a", "b"]; the same URNs in reverse order
        // give a different key.
        return StringUtilities.listToString(urns.stream().map(URN::toString).collect(Collectors.toList()));
    }
}
