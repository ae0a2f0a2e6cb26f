package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A remote service that runs external programs as jobs on a compute grid. Operations it runs are
 * {@link GeneiousGridDocumentOperation}s; for each job it can ask the user for grid settings (queue, resources...).
 */
public abstract class GeneiousGridService extends GeneiousRemoteService {

    /**
     * @param programName the grid program the operation runs ({@link GeneiousGridDocumentOperation#getProgramName()})
     * @param jobInfo     what the job will be given
     * @return the grid settings for running this job, or null if there are none to choose
     */
    public abstract Options getOptions(String programName, JobInfo jobInfo);

    /**
     * Only grid operations can run on a grid.
     */
    @Override
    public boolean supportsOperation(DocumentOperation operation) {
        return operation instanceof GeneiousGridDocumentOperation;
    }

    /**
     * @return a description of the job that running this operation on these documents would make
     */
    public static JobInfo createJobInfo(GeneiousGridDocumentOperation operation, AnnotatedPluginDocument[] documents) {
        return new JobInfo(operation.getProgramName(), documents == null ? Collections.<AnnotatedPluginDocument>emptyList() : Arrays.asList(documents));
    }

    /**
     * The program a grid job runs and the documents it is given.
     */
    public static class JobInfo {
        private final String programName;
        private final List<AnnotatedPluginDocument> inputDocuments;

        private JobInfo(String programName, List<AnnotatedPluginDocument> inputDocuments) {
            this.programName = programName;
            this.inputDocuments = Collections.unmodifiableList(inputDocuments);
        }
    }
}
