/*
 * Contract for log sinks: write single or batched entries, buffer and flush resource index
 * updates, and register actions.
 */
package com.pelmetix.logbook.transport;

import com.pelmetix.logbook.model.ActionRegistration;
import com.pelmetix.logbook.model.LogEntry;

import java.util.List;

public interface LogTransport {

    void writeLog(LogEntry log) throws Exception;

    /**
     * Writes entries one at a time and stops at the first failure; a null list does nothing.
     */
    default void writeLogs(List<LogEntry> logs) throws Exception {
        if (logs == null) return;
        for (LogEntry log : logs) {
            writeLog(log);
        }
    }

    void updateResourceIndex(LogEntry log) throws Exception;

    default void flushResourceIndex() throws Exception {
        // noop by default
    }

    void registerActions(List<ActionRegistration> registrations) throws Exception;
}
