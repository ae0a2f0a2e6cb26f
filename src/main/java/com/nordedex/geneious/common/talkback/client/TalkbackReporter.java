package com.nordedex.geneious.common.talkback.client;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.common.talkback.shared.Field;
import com.nordedex.geneious.common.talkback.shared.TalkbackReport;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Makes error reports. The static methods report a problem the program worked around, with the basic facts only
 * (product, system, Java: nothing about the user's data); an instance makes full reports, with the fields its
 * program gives it (logs, threads...), e.g. to save when the program hangs.
 */
public final class TalkbackReporter {

    private final Supplier<Map<Field, String>> programFields;

    /**
     * @param programFields gives the fields the program adds to each report, asked for each time one is made
     */
    public TalkbackReporter(Supplier<Map<Field, String>> programFields) {
        this.programFields = programFields;
    }

    /**
     * @param error the error to report, or null for a report of the program's state
     */
    public TalkbackReport createReport(Throwable error) {
        Map<Field, String> fields = basicFields();
        fields.putAll(programFields.get());
        if (error != null) {
            fields.put(Field.MESSAGE, String.valueOf(error.getMessage()));
            fields.put(Field.ERROR, StringUtilities.formatStackTrace(error));
        }
        return new TalkbackReport(fields);
    }

    /**
     * Reports a problem: logs it and sends a basic report ({@link TalkbackClient#send(TalkbackReport)}).
     */
    public static void report(String message) {
        Logs.info("Reporting: " + message);
        TalkbackClient.send(createBasicReport(message));
    }

    /**
     * Reports an error that the program caught and worked around, so that the user didn't see it.
     */
    public static void reportMaskedError(String error) {
        Logs.warning("Masked error: " + error);
        TalkbackClient.send(createBasicReport("Masked error: " + error));
    }

    static TalkbackReport createBasicReport(String message) {
        Map<Field, String> fields = basicFields();
        fields.put(Field.MESSAGE, message);
        return new TalkbackReport(fields);
    }

    private static Map<Field, String> basicFields() {
        Map<Field, String> fields = new LinkedHashMap<>();
        fields.put(Field.PRODUCT, ProductName.getNameAndVersion() + " " + ProductName.getBuildInfo());
        fields.put(Field.OPERATING_SYSTEM, System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch"));
        fields.put(Field.JAVA, System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")");
        return fields;
    }
}
