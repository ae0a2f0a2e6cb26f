package com.nordedex.iseek.gui;

/**
 * The reason a document has been removed from an "open" state.
 */
public enum NoLongerViewedReason {
    /** The document is being removed from an open document list but no particular reason needs to be logged */
    NO_SPECIFIC_REASON,
    /** The document is being removed from an open document list because a new document has been generated. */
    DOCUMENT_GENERATED
}
