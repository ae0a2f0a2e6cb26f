/*
 * Presents a service as a folder result. The name is the service label from ServicePaths. The
 * description is the path label of the parent service, or empty for a service without a parent.
 * Running the item selects the service in the tree through GlobalSearchManager. The item is always
 * enabled, and its key is the service's unique ID, so equality follows that ID.
 */
package com.nordedex.iseek.application.globalSearch;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.awt.Color;
import java.util.Objects;
import java.util.Optional;

class FolderResultItem extends SearchResultItem {

    private final GeneiousService service;

    public FolderResultItem(SearchRelevance relevance, GeneiousService service, long timestamp) {
        super(relevance, ServicePaths.getServiceLabel(service),
                service.getParentService() != null ? ServicePaths.buildPathLabel(service.getParentService(), true) : "",
                timestamp, service.getIcons());
        this.service = Objects.requireNonNull(service);
    }

    public GeneiousService getService() {
        return service;
    }

    @Override
    public void execute() {
        GlobalSearchManager.selectServiceInTree(service);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public Color getTextColor() {
        return super.getTextColor();
    }

    @Override
    public Optional<Color> getHighlightColor() {
        // The highlight colour comes from ServicePaths and may be empty.
        return ServicePaths.getServiceColor(service);
    }

    @Override
    public SearchResultItemType getType() {
        return SearchResultItemType.FOLDER;
    }

    @Override
    public String getKey() {
        return service.getUniqueID();
    }
}
