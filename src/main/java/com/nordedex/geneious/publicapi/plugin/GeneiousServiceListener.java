package com.nordedex.geneious.publicapi.plugin;

/**
 * Is told about changes to a {@link GeneiousService}: its status, name, icons, label and child services.
 * A listener overrides only the events it cares about; the others are ignored, which is what each default
 * method here does.
 */
public interface GeneiousServiceListener {

    /**
     * @param newStatus the service's status now
     */
    default void statusChanged(GeneiousService.ServiceStatus newStatus) {
        // ignored unless overridden
    }

    /**
     * @param message a short message about what the service is doing, or null to clear it
     */
    default void setMessage(String message) {
        // ignored unless overridden
    }

    default void nameChanged() {
        // ignored unless overridden
    }

    default void iconsChanged() {
        // ignored unless overridden
    }

    /**
     * The text the service shows in the service tree (see {@link GeneiousService#getServiceTreeLabel}) changed.
     */
    default void serviceTreeLabelChanged() {
        // ignored unless overridden
    }

    default void childServiceAdded(GeneiousService service) {
        // ignored unless overridden
    }

    default void childServiceRemoved(GeneiousService service) {
        // ignored unless overridden
    }
}
