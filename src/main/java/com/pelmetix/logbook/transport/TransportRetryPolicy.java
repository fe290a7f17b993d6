/*
 * Decides how a failed log write is treated by walking the exception's cause chain. A
 * duplicate-key error that mentions log_id counts as an entry already stored, while socket,
 * timeout, labelled or listed-code failures count as retryable. Both public checks share the
 * private duplicate-key test, which accepts any MongoException, not only write exceptions.
 */
package com.pelmetix.logbook.transport;

import com.mongodb.MongoException;
import com.mongodb.MongoSocketException;
import com.mongodb.MongoTimeoutException;

/** Decides whether a failed log transport write should be retried or treated as done. */
public final class TransportRetryPolicy {

  private TransportRetryPolicy() {}

  public static boolean isDuplicateLogIdInsertSuccess(Throwable err) {
    for (Throwable t = err; t != null; t = t.getCause()) {
      // A duplicate-key link whose message lacks log_id does not stop the walk; deeper causes are
      // still checked.
      if (isDuplicateKeyError(t)) {
        String msg = t.getMessage();
        String lower = msg != null ? msg.toLowerCase() : "";
        if (lower.contains("log_id")) {
          return true;
        }
      }
    }
    return false;
  }

  public static boolean isTransientLogTransportError(Throwable err) {
    if (err == null) {
      return false;
    }
    if (err instanceof InterruptedException) {
      return false;
    }
    for (Throwable t = err; t != null; t = t.getCause()) {
      if (t instanceof MongoSocketException || t instanceof MongoTimeoutException) {
        return true;
      }
      if (t instanceof MongoException me) {
        // A duplicate-key code on a link ends the walk with false, so such a write is never
        // retried.
        if (isDuplicateKeyError(me)) {
          return false;
        }
        if (me.hasErrorLabel("RetryableWriteError")
            || me.hasErrorLabel("TemporarilyUnavailable")) {
          return true;
        }
        int code = me.getCode();
        if (code == 91
            || code == 10107
            || code == 11600
            || code == 11602
            || code == 134
            || code == 189
            || code == 13435
            || code == 13436) {
          return true;
        }
      }
    }
    return false;
  }

  private static boolean isDuplicateKeyError(Throwable t) {
    if (t instanceof MongoException me) {
      int code = me.getCode();
      return code == 11000 || code == 11001 || code == 12582;
    }
    return false;
  }
}
