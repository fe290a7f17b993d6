package com.pelmetix.logbook.transport;

import com.pelmetix.logbook.model.ActionRegistration;
import com.pelmetix.logbook.model.LogEntry;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Decorator: bounded retries with exponential backoff + <b>full jitter</b> (sleep uniform in [0, backoffCap])
 * for writes.
 *
 * <ul>
 *   <li>{@link #writeLog} / {@link #writeLogs} — duplicate-key retry implies success; transient network/broker errors retry; business errors do not.</li>
 *   <li>{@link #updateResourceIndex} / {@link #flushResourceIndex} — no duplicate short-circuit; retry transient only.</li>
 *   <li>{@link #registerActions} — no duplicate short-circuit; same classification as log writes.</li>
 * </ul>
 * <p>
 * Optional {@link RetryTransportConfig#maxTotalMs} caps total time across attempts (stop once the budget is
 * used up; sleeps are clipped to the remaining budget). Wrap only around opt-in paths; keep bean unwrapped if shared by APIs
 * that must not inherit this policy.
 * <p>
 * Recommended factories: {@link #withRetry(LogTransport, RetryTransportConfig)} / {@link #wrapWithRetry(LogTransport)}.
 */
public class RetryingTransport implements LogTransport, AutoCloseable {

    private final LogTransport inner;
    private final RetryTransportConfig config;

    public RetryingTransport(LogTransport inner, RetryTransportConfig cfg) {
        this.inner = inner;
        // normalized() maps non-positive fields to defaults, so direct construction agrees with
        // withRetry for zero fields.
        this.config = (cfg == null ? RetryTransportConfig.defaults() : cfg).normalized();
    }

    /** Same as {@code withRetry(inner, null)} — default {@link RetryTransportConfig}. */
    public static LogTransport wrapWithRetry(LogTransport inner) {
        return new RetryingTransport(inner, null);
    }

    /**
     * Builds a decorator around {@code inner} with {@code partial} overrides merged onto defaults (or starts from defaults if {@code partial} is null).
     */
    public static RetryingTransport withRetry(LogTransport inner, RetryTransportConfig partial) {
        return new RetryingTransport(inner, RetryTransportConfig.merge(partial));
    }

    @Override
    public void close() throws Exception {
        // Closes inner only if AutoCloseable; MongoTransport then closes only a client it created.
        if (inner instanceof AutoCloseable ac) {
            ac.close();
        }
    }

    @Override
    public void writeLog(LogEntry log) throws Exception {
        // Only log writes treat a duplicate-key failure as success.
        retry(() -> inner.writeLog(log), true);
    }

    @Override
    public void writeLogs(List<LogEntry> logs) throws Exception {
        retry(() -> inner.writeLogs(logs), true);
    }

    @Override
    public void updateResourceIndex(LogEntry log) throws Exception {
        retry(() -> inner.updateResourceIndex(log), false);
    }

    @Override
    public void flushResourceIndex() throws Exception {
        retry(() -> inner.flushResourceIndex(), false);
    }

    @Override
    public void registerActions(List<ActionRegistration> registrations) throws Exception {
        retry(() -> inner.registerActions(registrations), false);
    }

    private void retry(Op op, boolean writeLogSemantics) throws Exception {
        long start = System.nanoTime();
        long maxTotalMs = config.maxTotalMs;
        // Negative disables the wall-clock cap; normalized() has already turned 0 into 2000.
        boolean useTotalCap = maxTotalMs >= 0;

        Exception last = null;
        for (int attempt = 0; attempt < config.maxAttempts; attempt++) {
            // Checked before each attempt; the interrupt flag is left set.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            try {
                op.run();
                return;
            } catch (Exception e) {
                last = e;
                if (writeLogSemantics && TransportRetryPolicy.isDuplicateLogIdInsertSuccess(e)) {
                    return;
                }
                if (!TransportRetryPolicy.isTransientLogTransportError(e)) {
                    throw e; // do not sleep on non-retryable classification
                }
                // The last attempt rethrows without sleeping.
                if (attempt == config.maxAttempts - 1) {
                    throw e;
                }
                long backoffMs = fullJitterBackoffMs(attempt, config.baseDelayMs, config.maxDelayMs);
                if (useTotalCap) {
                    long elapsedMs = (System.nanoTime() - start) / 1_000_000L;
                    // Checked only after a failure, so one slow call can run past maxTotalMs.
                    if (elapsedMs >= maxTotalMs) {
                        throw e;
                    }
                    long remaining = maxTotalMs - elapsedMs;
                    backoffMs = Math.min(backoffMs, remaining);
                }
                if (backoffMs > 0) {
                    sleepMs(backoffMs);
                }
            }
        }
        if (last != null) {
            throw last;
        }
    }

    /**
     * Full jitter: sleep uniform in {@code [0, ceiling]} where ceiling is the capped exponential backoff.
     */
    private static long fullJitterBackoffMs(int attemptIndex, long baseMs, long maxMs) {
        // With base 50 and max 500, ceilings run 50, 100, 200, 400, 500; the default four attempts
        // sleep at most three times, within 50, 100 and 200.
        long cap = baseMs;
        for (int i = 0; i < attemptIndex; i++) {
            // Clamping each step keeps cap at or below maxMs.
            cap = Math.min(maxMs, cap * 2);
        }
        cap = Math.min(maxMs, cap);
        if (cap <= 0) {
            return 0;
        }
        // nextLong's bound is exclusive, so +1 makes cap itself a possible sleep.
        return ThreadLocalRandom.current().nextLong(cap + 1);
    }

    private static void sleepMs(long ms) throws InterruptedException {
        if (ms > 0) {
            Thread.sleep(ms);
        }
    }

    @FunctionalInterface
    private interface Op {
        void run() throws Exception;
    }
}
