package com.nordedex.geneious.common.talkback.geneious;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.common.talkback.client.TalkbackMemoryUtils;
import com.nordedex.geneious.common.talkback.geneious.launcher.LauncherSettings;
import com.nordedex.geneious.common.talkback.shared.Field;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The program's error reporter: its reports carry the memory in use, the virtual machine's options, the stacks of
 * the program's main threads, the recent log and the selected documents.
 */
public enum TalkbackReporter {
    INSTANCE;

    private final com.nordedex.geneious.common.talkback.client.TalkbackReporter reporter =
            new com.nordedex.geneious.common.talkback.client.TalkbackReporter(TalkbackReporter::programFields);

    public com.nordedex.geneious.common.talkback.client.TalkbackReporter getReporter() {
        return reporter;
    }

    private static Map<Field, String> programFields() {
        Map<Field, String> fields = new LinkedHashMap<>();
        fields.put(Field.MEMORY, TalkbackMemoryUtils.format(ProductName.getMemoryUsage()));
        fields.put(Field.VM_OPTIONS, LauncherSettings.getVmOptions());
        fields.put(Field.THREADS, TalkbackThreads.getStackTraces());
        fields.putAll(TalkbackLogs.instance.getCollector().getFieldValues());
        fields.putAll(TalkbackInfo.INSTANCE.getFieldValues());
        return fields;
    }
}
