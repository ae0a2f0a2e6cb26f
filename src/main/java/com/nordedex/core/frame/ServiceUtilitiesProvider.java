package com.nordedex.core.frame;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;

/**
 * The window that knows which service the user has selected, behind
 * {@link com.nordedex.geneious.publicapi.plugin.ServiceUtilities#getSelectedService()}.
 */
public interface ServiceUtilitiesProvider {
    /**
     * @return the service selected in the service tree, or null
     */
    GeneiousService getSelectedGeneiousService();
}
