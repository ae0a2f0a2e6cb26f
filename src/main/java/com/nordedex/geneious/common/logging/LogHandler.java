package com.nordedex.geneious.common.logging;

import com.nordedex.geneious.common.talkback.geneious.TalkbackLogs;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * The program's log handler, added to the program's logger at start-up: it keeps the recent messages that error
 * reports and support requests carry ({@link TalkbackLogs}).
 */
public class LogHandler extends Handler {

    @Override
    public void publish(LogRecord record) {
        if (isLoggable(record)) {
            TalkbackLogs.instance.getCollector().add(record);
        }
    }

    @Override
    public void flush() {
        // the messages are kept in memory: nothing to write out
    }

    @Override
    public void close() {
        // the messages stay available to reports after the handler is closed
    }
}
