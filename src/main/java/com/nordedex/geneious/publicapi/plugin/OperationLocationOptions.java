package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Where an operation runs: on this computer or on one of the remote services that can run it. Services with
 * options of their own show them when chosen.
 */
public class OperationLocationOptions extends Options {
    private static final String LOCATION_OPTION = "location";
    private static final String LOCAL_VALUE = "local";

    /**
     * @param canRunLocally true to offer this computer as well
     * @param services      the remote services that can run the operation, each with its own options (or null)
     */
    public OperationLocationOptions(boolean canRunLocally, Map<GeneiousService, Options> services) {
        super(OperationLocationOptions.class);
        List<OptionValue> locations = new ArrayList<>();
        if (canRunLocally) {
            locations.add(new OptionValue(LOCAL_VALUE, "This computer"));
        }
        for (GeneiousService service : services.keySet()) {
            locations.add(new OptionValue(service.getUniqueID(), service.getName(), service.getDescription()));
        }
        if (locations.isEmpty()) {
            throw new IllegalArgumentException("An operation needs somewhere to run");
        }
        ComboBoxOption<OptionValue> location = addComboBoxOption(LOCATION_OPTION, "Run on:", locations, locations.get(0));
        for (Map.Entry<GeneiousService, Options> entry : services.entrySet()) {
            if (entry.getValue() != null) {
                Options serviceOptions = addChildOptions(entry.getKey().getUniqueID(), "", "", entry.getValue());
                location.addChildOptionsDependent(serviceOptions, new OptionValue(entry.getKey().getUniqueID(), entry.getKey().getName()), true);
            }
        }
    }

    /**
     * Recreates the options from XML written by {@link #toXML()}.
     */
    public OperationLocationOptions(Element element) throws XMLSerializationException {
        super(element);
    }

    /**
     * @return the remote service chosen, or null for this computer (or a service that is no longer available)
     */
    public GeneiousService getSelectedLocation() {
        String selected = getValueAsString(LOCATION_OPTION);
        if (selected == null || selected.equals(LOCAL_VALUE)) {
            return null;
        }
        return PluginUtilities.getGeneiousService(selected);
    }
}
