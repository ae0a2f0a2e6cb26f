package com.nordedex.fileimportexport.support;

import com.nordedex.fileimportexport.builder.SequenceListBuilder;

/**
 * Ends an import session (such as the import of a directory): the answers remembered for the rest of the session
 * are forgotten, so that the next import asks again.
 */
public final class ImportSessionCleanup {

    private ImportSessionCleanup() {
    }

    public static void cleanUp() {
        SequenceListBuilder.resetRememberedChoice();
    }
}
