package com.nordedex.geneious.common.talkback.shared;

/**
 * A part of an error report ({@link TalkbackReport}).
 */
public enum Field {
    /** What happened, in a sentence. */
    MESSAGE("message"),
    /** The product, its version and build. */
    PRODUCT("product"),
    OPERATING_SYSTEM("operatingSystem"),
    JAVA("java"),
    /** How much of the Java heap is in use. */
    MEMORY("memory"),
    /** The options the Java virtual machine was started with. */
    VM_OPTIONS("vmOptions"),
    /** What the program's main threads are doing. */
    THREADS("threads"),
    /** The stack trace of the error reported. */
    ERROR("error"),
    /** The most recent warnings and errors logged. */
    RECENT_WARNINGS("recentWarnings"),
    /** The most recent messages logged. */
    RECENT_LOG("recentLog"),
    /** The documents selected when the report was made, as XML. */
    SELECTED_DOCUMENTS("selectedDocuments");

    private final String identifier;

    Field(String identifier) {
        this.identifier = identifier;
    }

    /**
     * @return the field's name in a report, usable as an XML element name, e.g. "recentLog"
     */
    public String identifier() {
        return identifier;
    }
}
