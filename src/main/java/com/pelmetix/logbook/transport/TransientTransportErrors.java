/*
 * Walks an exception and its getCause() chain to tell duplicate-key write failures apart from
 * MongoDB failures worth retrying. Each static method checks one link at a time and returns at the
 * first decisive match. In isTransient a duplicate-key write error ends the walk with false unless
 * an earlier link already matched as transient. The class only holds two lookup sets and cannot be
 * instantiated.
 */
package com.pelmetix.logbook.transport;

import com.mongodb.MongoException;
import com.mongodb.MongoExecutionTimeoutException;
import com.mongodb.MongoServerException;
import com.mongodb.MongoSocketException;
import com.mongodb.MongoTimeoutException;
import com.mongodb.MongoWriteException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Classifies MongoDB connectivity failures that are worth retrying. */
public final class TransientTransportErrors {
  /**
   * Server error codes that count as retryable when a MongoServerException anywhere in the chain
   * carries one.
   */
  private static final Set<Integer> TRANSIENT_CODES =
      new HashSet<>(
          Arrays.asList(
              91, 10107, 11600, 11602, 189, 13435, 13436));

  /**
   * Error labels that mark a server exception as retryable; any single label from this set is
   * enough.
   */
  private static final Set<String> TRANSIENT_LABELS =
      new HashSet<>(
          Arrays.asList(
              "RetryableWriteError",
              "TransientTransactionError",
              "NetworkTimeoutError",
              "ExceededTimeLimitError",
              "ResetPool",
              "NetworkError",
              "TemporarilyUnavailable"));

  private TransientTransportErrors() {}

  public static boolean isDuplicateKeyError(Throwable err) {
    for (Throwable t = err; t != null; t = t.getCause()) {
      if (t instanceof MongoWriteException mwe) {
        int code = mwe.getCode();
        // 11000, 11001 and 12582 are duplicate-key error codes
        if (code == 11000 || code == 11001 || code == 12582) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns at the first duplicate-key write error found, giving true only if its message mentions
   * log_id in any letter case; deeper causes are not examined after that.
   */
  public static boolean isDuplicateLogIdInsert(Throwable err) {
    for (Throwable t = err; t != null; t = t.getCause()) {
      if (t instanceof MongoWriteException mwe) {
        int code = mwe.getCode();
        if (code == 11000 || code == 11001 || code == 12582) {
          String msg = mwe.getMessage();
          return msg != null && msg.toLowerCase().contains("log_id");
        }
      }
    }
    return false;
  }

  public static boolean isTransient(Throwable err) {
    if (err == null) {
      return false;
    }
    // An interrupted current thread means no retry whatever the error; isInterrupted reads the
    // flag without clearing it.
    if (Thread.currentThread().isInterrupted()) {
      return false;
    }
    if (err instanceof InterruptedException) {
      return false;
    }
    for (Throwable t = err; t != null; t = t.getCause()) {
      if (t instanceof MongoWriteException mwe) {
        int code = mwe.getCode();
        if (code == 11000 || code == 11001 || code == 12582) {
          return false;
        }
      }
      // Socket and timeout exceptions are retryable on sight, before any code or label is checked.
      if (t instanceof MongoSocketException
          || t instanceof MongoTimeoutException
          || t instanceof MongoExecutionTimeoutException) {
        return true;
      }
      if (t instanceof MongoServerException mse) {
        if (TRANSIENT_CODES.contains(mse.getCode())) {
          return true;
        }
        for (String label : mse.getErrorLabels()) {
          if (TRANSIENT_LABELS.contains(label)) {
            return true;
          }
        }
      }
      // Message fallback: any MongoException except a write exception is retried when its text
      // mentions one of these phrases, e.g. "Connection closed by peer". This includes a server
      // exception whose code and labels did not match.
      if (t instanceof MongoException me) {
        if (me instanceof MongoWriteException) {
          // Write exceptions skip the message test, and the loop moves on to their cause.
          continue;
        }
        String msg = t.getMessage();
        if (msg != null
            && (msg.toLowerCase().contains("not primary")
                || msg.toLowerCase().contains("connection closed")
                || msg.toLowerCase().contains("socket")
                || msg.toLowerCase().contains("timed out"))) {
          return true;
        }
      }
    }
    return false;
  }
}
