package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

public class BackupFileImporter extends DocumentFileImporter {

    public String[] getPermissibleExtensions() {
        return new String[]{BackupAction.ARCHIVE_EXTENSION};
    }

    public String getFileTypeDescription() {
        return Geneious.getName() + " full backup";
    }

    public AutoDetectStatus tentativeAutoDetect(File file, String firstBytes) {
        if(!hasZipSignature(firstBytes)) {
            return AutoDetectStatus.REJECT_FILE;
        }
        return AutoDetectStatus.MAYBE;
    }

    private static boolean hasZipSignature(String firstBytes) {
        String zipSignature=  "PK\u0003\u0004";
        return firstBytes.startsWith(zipSignature);
    }

    public void importDocuments(final File file, ImportCallback dummyCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                RestoreBackupAction.importArchiveBackup(file);
            }
        });
        throw new DocumentImportException.Canceled();
    }
}
