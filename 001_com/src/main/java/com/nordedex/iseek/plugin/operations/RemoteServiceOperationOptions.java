/*
 * Bundles an operation's location options, optional operation-specific options and a writable
 * database destination for its results into one Options object. Both option sets are stored as
 * child options under fixed keys and fetched back by those keys. When written to XML, the
 * destination's unique ID goes into an attribute. The XML constructor reads that ID back and
 * resolves it to a service.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import org.jdom.Element;

public class RemoteServiceOperationOptions extends Options {

    private static final String LOCATION_OPTIONS_KEY = "locationOptions";
    private static final String OPERATION_OPTIONS_KEY = "operationOptions";
    private static final String RESULTS_FOLDER_KEY = "operationResultsFolder";


    private WritableDatabaseService resultsDestination;
    /**
     * Set only by the XML constructor; toXML uses it when no destination service was resolved.
     */
    private String resultsDestinationId;

    RemoteServiceOperationOptions(OperationLocationOptions locationOptions, Options operationOptions, WritableDatabaseService resultsDestination) {
        super(OperationManager.class);
        this.resultsDestination = resultsDestination;
        addChildOptions(LOCATION_OPTIONS_KEY, "", "", locationOptions);
        // With null operation options, nothing is registered under that key.
        if(operationOptions != null) {
            addChildOptions(OPERATION_OPTIONS_KEY, "", "", operationOptions);
        }
    }

    public WritableDatabaseService getResultsDestination() {
        return resultsDestination;
    }

    public OperationLocationOptions getLocationOptions() {
        Options options = getChildOptions().get(LOCATION_OPTIONS_KEY);
        if(options != null) {
            return (OperationLocationOptions)options;
        }
        return null;
    }

    public Options getOperationOptions() {
        return getChildOptions().get(OPERATION_OPTIONS_KEY);
    }

    @Override
    public Element toXML() {
        Element element = super.toXML();
        // The live service's ID wins; otherwise the stored ID is written again, so an unresolved
        // destination still survives another save.
        String id = resultsDestination != null ? resultsDestination.getUniqueID() : resultsDestinationId;
        if(id != null) {
            element.setAttribute(RESULTS_FOLDER_KEY, id);
        }
        return element;
    }

    @SuppressWarnings("UnusedDeclaration")
    public RemoteServiceOperationOptions(Element e) throws XMLSerializationException {
        super(e);
        resultsDestinationId = e.getAttributeValue(RESULTS_FOLDER_KEY);
        GeneiousService db = PluginUtilities.getGeneiousService(resultsDestinationId);
        // A missing or non-writable service leaves resultsDestination null, while
        // resultsDestinationId keeps the ID.
        if(db instanceof WritableDatabaseService) {
            resultsDestination = (WritableDatabaseService)db;
        }
    }
}
