package com.pelmetix.logbook.transport;

/**
 * Retry / backoff settings for {@link RetryingTransport}.
 * <p>
 * For slower or async paths, increase {@link #maxTotalMs} (or {@code maxAttempts} / delays).
 *
 * @see RetryingTransport
 */
public class RetryTransportConfig {
    /** Total attempts including the first call; at least 1. */
    public int maxAttempts;
    /** Base delay in ms for exponential backoff; actual sleep may use full jitter in {@code [0, cap]}. */
    public long baseDelayMs;
    /** Cap for the exponential backoff ceiling before jitter. */
    public long maxDelayMs;
    /** Absolute ceiling for total elapsed time across all attempts (ms). Negative = no extra wall-clock cap beyond attempts/backoff. */
    public long maxTotalMs;

    /**
     * All fields zero, so used as a partial it merges to the defaults.
     */
    public RetryTransportConfig() {}

    public RetryTransportConfig(int maxAttempts, long baseDelayMs, long maxDelayMs, long maxTotalMs) {
        this.maxAttempts = maxAttempts;
        this.baseDelayMs = baseDelayMs;
        this.maxDelayMs = maxDelayMs;
        this.maxTotalMs = maxTotalMs;
    }

    /** Default budget ~2s wall-clock unless caller changes {@link #maxTotalMs}. */
    public static RetryTransportConfig defaults() {
        return new RetryTransportConfig(4, 50L, 500L, 2_000L);
    }

    /**
     * Partial fields of zero or less keep the default, except maxTotalMs, where only 0 does, so a
     * negative value turns the wall-clock cap off.
     */
    public static RetryTransportConfig merge(RetryTransportConfig partial) {
        RetryTransportConfig d = defaults().normalized();
        if (partial == null) {
            return d;
        }
        if (partial.maxAttempts > 0) {
            d.maxAttempts = partial.maxAttempts;
        }
        if (partial.baseDelayMs > 0) {
            d.baseDelayMs = partial.baseDelayMs;
        }
        if (partial.maxDelayMs > 0) {
            d.maxDelayMs = partial.maxDelayMs;
        }
        if (partial.maxTotalMs != 0) {
            d.maxTotalMs = partial.maxTotalMs;
        }
        return d.normalized();
    }

    /**
     * Returns a copy. maxDelayMs is raised to baseDelayMs when smaller, e.g. base 800 and max 500
     * give 800; a negative maxTotalMs is kept.
     */
    public RetryTransportConfig normalized() {
        RetryTransportConfig out = new RetryTransportConfig(
            this.maxAttempts, this.baseDelayMs, this.maxDelayMs, this.maxTotalMs);
        if (out.maxAttempts <= 0) {
            out.maxAttempts = 4;
        }
        if (out.baseDelayMs <= 0) {
            out.baseDelayMs = 50L;
        }
        if (out.maxDelayMs <= 0) {
            out.maxDelayMs = 500L;
        }
        if (out.maxDelayMs < out.baseDelayMs) {
            out.maxDelayMs = out.baseDelayMs;
        }
        if (out.maxTotalMs == 0) {
            out.maxTotalMs = 2_000L;
        }
        return out;
    }
}
