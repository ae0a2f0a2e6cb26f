package com.nordedex.core.documents;

/**
 * Thrown by {@link AnnotatedDocumentImplementation#getDocumentOrCrash()} when the plugin document can't be loaded.
 */
public class GetDocumentOrCrashException extends IllegalStateException {
    public GetDocumentOrCrashException(String message, Throwable cause) {
        super(message, cause);
    }
}
