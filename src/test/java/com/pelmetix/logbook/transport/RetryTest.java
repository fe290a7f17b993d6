/*
 * Drives RetryingTransport through FailingTransport, which throws a preset exception on its first
 * calls and counts every call. Each test can therefore read how many attempts the wrapper made. A
 * socket error stands for a transient failure, a write error with code 2 for a business error, and
 * a code 11000 error naming log_id_1 for a duplicate log id. TransportErrorsTest reuses these
 * shared fixtures.
 */
package com.pelmetix.logbook.transport;

import com.pelmetix.logbook.model.ActionRegistration;
import com.pelmetix.logbook.model.LogEntry;
import com.mongodb.MongoSocketException;
import com.mongodb.MongoWriteException;
import com.mongodb.ServerAddress;
import com.mongodb.WriteError;
import org.bson.BsonDocument;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RetryTest {

    /**
     * One shared instance, so assertSame can show that the wrapper rethrows the very exception
     * thrown and does not wrap it.
     */
    static final MongoSocketException SOCKET = new MongoSocketException("reset", new ServerAddress());
    /**
     * The message names the log_id_1 index; an 11000 error naming another index is not treated as
     * a duplicate log id.
     */
    static final MongoWriteException DUPLICATE_LOG_ID = writeError(11000, "E11000 duplicate key index: log_id_1");

    static MongoWriteException writeError(int code, String message) {
        // Empty details, a default server address and no error labels, so only the code and
        // message differ between fixtures.
        return new MongoWriteException(new WriteError(code, message, new BsonDocument()), new ServerAddress(), List.of());
    }

    /** Throws its error on the first failures calls of any method, then succeeds. */
    static final class FailingTransport implements LogTransport {
        final Exception error;
        final int failures;
        /**
         * Counts calls to all three methods, because the other two delegate to writeLog.
         */
        int calls;

        FailingTransport(Exception error, int failures) {
            this.error = error;
            this.failures = failures;
        }

        @Override
        public void writeLog(LogEntry log) throws Exception {
            // Pre-increment counts the failing call too: with failures 2, calls 1 and 2 throw and
            // call 3 returns.
            if (++calls <= failures) {
                throw error;
            }
        }

        @Override
        public void updateResourceIndex(LogEntry log) throws Exception {
            writeLog(log);
        }

        @Override
        public void registerActions(List<ActionRegistration> registrations) throws Exception {
            writeLog(null);
        }
    }

    /**
     * Renders maxAttempts/baseDelayMs/maxDelayMs/maxTotalMs in that order for one-string
     * comparison.
     */
    static String fields(RetryTransportConfig c) {
        return c.maxAttempts + "/" + c.baseDelayMs + "/" + c.maxDelayMs + "/" + c.maxTotalMs;
    }

    @Test
    void mergeKeepsDefaultsForUnsetFieldsAndNormalizedRaisesMaxDelay() {
        assertEquals("4/50/500/2000", fields(RetryTransportConfig.merge(null)));
        // maxAttempts 0 falls back to 4 and base 800 is kept; maxDelay ends at 800, not below the
        // base; maxTotalMs -1 passes through unchanged.
        assertEquals("4/800/800/-1", fields(RetryTransportConfig.merge(new RetryTransportConfig(0, 800, -5, -1))));
        // normalized turns -1 attempts and zero values all back into the defaults.
        assertEquals("4/50/500/2000", fields(new RetryTransportConfig(-1, 0, 0, 0).normalized()));
    }

    @Test
    void transientFailureIsRetriedUntilItSucceedsOrAttemptsRunOut() throws Exception {
        FailingTransport flaky = new FailingTransport(SOCKET, 2);
        // Three attempts with delays of 1 to 2 ms: the third call succeeds, so the one-entry
        // writeLogs finishes without an error.
        RetryingTransport.withRetry(flaky, new RetryTransportConfig(3, 1, 2, 0)).writeLogs(List.of(new LogEntry()));
        assertEquals(3, flaky.calls);

        FailingTransport down = new FailingTransport(SOCKET, 10);
        // With ten failures and three attempts, the third failure is rethrown as the same SOCKET
        // instance.
        assertSame(SOCKET, assertThrows(MongoSocketException.class,
                () -> RetryingTransport.withRetry(down, new RetryTransportConfig(3, 1, 2, 0)).updateResourceIndex(null)));
        assertEquals(3, down.calls);
    }

    @Test
    void totalTimeCapStopsRetrying() {
        FailingTransport down = new FailingTransport(SOCKET, 1000);
        long start = System.nanoTime();
        assertThrows(MongoSocketException.class,
                () -> RetryingTransport.withRetry(down, new RetryTransportConfig(1000, 1000, 1000, 100)).writeLog(null));
        // Even one 1000 ms delay would exceed 900 ms, so the 100 ms total cap must stop retrying
        // before a full backoff is slept.
        assertTrue((System.nanoTime() - start) / 1_000_000 < 900);
    }

    @Test
    void businessErrorIsThrownAtOnce() {
        FailingTransport failing = new FailingTransport(writeError(2, "bad value"), 10);
        assertThrows(MongoWriteException.class, () -> RetryingTransport.wrapWithRetry(failing).writeLog(null));
        // Code 2 is not transient, so the first failure is thrown with no retry.
        assertEquals(1, failing.calls);
    }

    @Test
    void duplicateLogIdCountsAsDoneForLogWritesOnly() throws Exception {
        FailingTransport duplicate = new FailingTransport(DUPLICATE_LOG_ID, 10);
        LogTransport retrying = RetryingTransport.wrapWithRetry(duplicate);
        // A duplicate log_id on writeLog returns normally after one call.
        retrying.writeLog(null);
        assertThrows(MongoWriteException.class, () -> retrying.registerActions(List.of()));
        // The same error from registerActions is thrown and not retried, giving two calls in
        // total.
        assertEquals(2, duplicate.calls);
    }
}
