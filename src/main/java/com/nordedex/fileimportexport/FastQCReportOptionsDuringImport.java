package com.nordedex.fileimportexport;

import com.nordedex.geneious.publicapi.plugin.Options;

/**
 * Options an importer of sequencing reads adds to its options: whether to make a FastQC quality report of the
 * imported reads. They start unavailable; the file importer makes them available when the user confirms the
 * import options and the FastQC plugin is installed.
 */
public class FastQCReportOptionsDuringImport extends Options {
    /** The name of the option saying whether to make the report. */
    public static final String CREATE_QC_REPORT = "createQCReport";

    public FastQCReportOptionsDuringImport() {
        super(FastQCReportOptionsDuringImport.class);
        addBooleanOption(CREATE_QC_REPORT, "Create FastQC quality report", false);
        setUnavailable(true);
    }

    /**
     * @param unavailable true to disable the options (no report can be made)
     */
    public void setUnavailable(boolean unavailable) {
        setEnabled(!unavailable);
    }
}
