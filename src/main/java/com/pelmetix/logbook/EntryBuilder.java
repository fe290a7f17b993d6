/*
 * Prepares one LogEntry and passes it to the LogClient. withMsgs sets the entry's messages
 * fluently. write fills "-" placeholders for a missing or blank resource, and for op and sec
 * entries it stores a SHA-256 hex digest of the entry's JSON in the hash field. Then it hands the
 * entry to the client.
 */
package com.pelmetix.logbook;

import com.pelmetix.logbook.model.LogEntry;
import com.pelmetix.logbook.model.LogType;
import com.pelmetix.logbook.model.Names;
import com.pelmetix.logbook.model.ResourceEntry;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Objects;

public class EntryBuilder {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * MessageDigest instances are not thread-safe, so each thread keeps its own. Every Java
     * platform must support SHA-256, so the wrapped exception is not expected.
     */
    private static final ThreadLocal<MessageDigest> DIGEST = ThreadLocal.withInitial(() -> {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    });

    private final LogClient client;
    final LogEntry e;

    EntryBuilder(LogClient client, LogEntry e) {
        this.client = client;
        this.e = e;
    }

    public EntryBuilder withMsgs(String... vals) {
        e.msgs = Names.of(vals);
        return this;
    }

    private void write() throws Exception {
        // Cleared first, so a hash left from an earlier write is not serialized into the new
        // digest and other entry types carry no stale hash.
        e.hash = null;

        // Placeholders are applied before hashing, so the digest covers the "-" values that the
        // client receives.
        if (e.res == null) {
            e.res = new ResourceEntry();
            e.res.tp = "-";
            e.res.id = "-";
        } else {
            if (e.res.tp == null || e.res.tp.isBlank()) {
                e.res.tp = "-";
            }
            if (e.res.id == null || e.res.id.isBlank()) {
                e.res.id = "-";
            }
        }

        if (e.tp == LogType.op || e.tp == LogType.sec) {
            try {
                String json = MAPPER.writeValueAsString(e);

                MessageDigest digest = DIGEST.get();
                // Clears any leftover state in this thread's digest before it is reused.
                digest.reset();

                byte[] hashBytes = digest.digest(json.getBytes(StandardCharsets.UTF_8));

                // Masking with 0xff removes the sign, so byte -1 gives "ff" and byte 10 gives "a",
                // padded to "0a". The 32 digest bytes give 64 lowercase hex characters.
                StringBuilder hexString = new StringBuilder(2 * hashBytes.length);
                for (byte b : hashBytes) {
                    String hex = Integer.toHexString(0xff & b);
                    if (hex.length() == 1) {
                        hexString.append('0');
                    }
                    hexString.append(hex);
                }

                e.hash = hexString.toString();
            } catch (Exception ex) {
                throw new RuntimeException("Failed to compute log entry hash", ex);
            }
        }

        // Throws NullPointerException when there is no client, after the entry has already been
        // changed above.
        Objects.requireNonNull(client).write(e);
    }
}
