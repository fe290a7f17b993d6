/*
 * Runs TransientTransportErrors.isTransient and TransportRetryPolicy.isTransientLogTransportError
 * on the same inputs and records where they disagree: server execution timeouts, some codes and
 * labels, message matching and an interrupted thread. The duplicate-key helpers of both classes
 * are compared on nested cause chains, where the first classifying link decides for one and any
 * link for the other.
 */
package com.pelmetix.logbook.transport;

import com.mongodb.MongoCommandException;
import com.mongodb.MongoException;
import com.mongodb.MongoExecutionTimeoutException;
import com.mongodb.MongoTimeoutException;
import com.mongodb.MongoWriteException;
import com.mongodb.ServerAddress;
import org.bson.BsonDocument;
import org.junit.jupiter.api.Test;

import static com.pelmetix.logbook.transport.RetryTest.DUPLICATE_LOG_ID;
import static com.pelmetix.logbook.transport.RetryTest.SOCKET;
import static com.pelmetix.logbook.transport.RetryTest.writeError;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * TransientTransportErrors.isTransient and TransportRetryPolicy.isTransientLogTransportError side by side.
 */
class TransportErrorsTest {

    static String both(Throwable err) {
        // The first value is isTransient, so "true/false" means that only TransientTransportErrors
        // calls the error transient.
        return TransientTransportErrors.isTransient(err) + "/" + TransportRetryPolicy.isTransientLogTransportError(err);
    }

    static MongoCommandException serverError(int code, String label) {
        // A null label gives errorLabels: [], so the code alone decides.
        return new MongoCommandException(BsonDocument.parse("{ok: 0, code: " + code + ", errmsg: 'failed', errorLabels: ["
                + (label != null ? "'" + label + "'" : "") + "]}"), new ServerAddress());
    }

    @Test
    void socketAndTimeoutTypesAreTransientAnywhereInTheChain() {
        assertEquals("true/true", both(SOCKET));
        // The timeout still counts when wrapped in a RuntimeException, so both walk the cause
        // chain.
        assertEquals("true/true", both(new RuntimeException(new MongoTimeoutException("no server"))));
        assertEquals("true/false", both(new MongoExecutionTimeoutException(50, "operation exceeded time limit")));
        assertEquals("false/false", both(new IllegalStateException("closed")));
        // Null yields false from both, not an exception.
        assertEquals("false/false", both(null));
    }

    @Test
    void serverCodesAndLabelsDecide() {
        assertEquals("true/true", both(serverError(91, null)));
        // Only the policy treats code 134 as transient.
        assertEquals("false/true", both(serverError(134, null)));
        assertEquals("true/true", both(serverError(2, "RetryableWriteError")));
        // Only isTransient honours the NetworkError label.
        assertEquals("true/false", both(serverError(2, "NetworkError")));
        assertEquals("false/false", both(serverError(2, null)));
    }

    @Test
    void messageFallbackSkipsWriteErrors() {
        // The message alone makes a plain MongoException transient for isTransient.
        assertEquals("true/false", both(new MongoException("connection closed by peer")));
        // Write errors skip message matching, so "socket timed out" does not count here.
        assertEquals("false/false", both(writeError(2, "socket timed out")));
    }

    @Test
    void duplicateKeyDecidesAsTheFirstLinkThatClassifies() {
        MongoWriteException duplicateOverSocket = writeError(11000, "E11000 duplicate key");
        duplicateOverSocket.initCause(SOCKET);
        // The duplicate-key link is outermost and decides before the SOCKET cause is reached.
        assertEquals("false/false", both(duplicateOverSocket));
        // A wrapper that classifies as nothing lets the chain continue down to SOCKET.
        assertEquals("true/true", both(new MongoException("wrapped", SOCKET)));

        MongoWriteException otherIndexOverLogId = writeError(11000, "E11000 index: name_1");
        otherIndexOverLogId.initCause(DUPLICATE_LOG_ID);
        // The outer duplicate names name_1 and decides first, so the log_id cause beneath it is
        // not consulted.
        assertFalse(TransientTransportErrors.isDuplicateLogIdInsert(otherIndexOverLogId));
        // The policy finds the log_id duplicate anywhere in the chain.
        assertTrue(TransportRetryPolicy.isDuplicateLogIdInsertSuccess(otherIndexOverLogId));
        assertTrue(TransientTransportErrors.isDuplicateKeyError(new RuntimeException(otherIndexOverLogId)));
        assertTrue(TransientTransportErrors.isDuplicateLogIdInsert(new RuntimeException(DUPLICATE_LOG_ID)));
        assertFalse(TransportRetryPolicy.isDuplicateLogIdInsertSuccess(writeError(11000, "E11000 index: name_1")));
    }

    @Test
    void anInterruptedThreadStopsRetrying() {
        Thread.currentThread().interrupt();
        try {
            // While the thread is interrupted, isTransient answers false but the policy still
            // answers true.
            assertEquals("false/true", both(SOCKET));
            RetryTest.FailingTransport transport = new RetryTest.FailingTransport(SOCKET, 0);
            // The wrapper throws InterruptedException before its first call, so the fake is never
            // reached.
            assertThrows(InterruptedException.class, () -> RetryingTransport.wrapWithRetry(transport).writeLog(null));
            assertEquals(0, transport.calls);
        } finally {
            // Clears the flag so the assertion below and later tests run on a thread that is not
            // interrupted.
            Thread.interrupted();
        }
        assertEquals("false/false", both(new InterruptedException()));
    }
}
