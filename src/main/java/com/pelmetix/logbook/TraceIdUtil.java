package com.pelmetix.logbook;

import java.util.HexFormat;
import java.util.concurrent.ThreadLocalRandom;

public final class TraceIdUtil {
    private TraceIdUtil() {}

    /**
     * 32 lowercase hex characters, the form Validators accepts for tr_id.
     */
    public static String generate() {
        return randomHex(16);
    }

    /**
     * 16 lowercase hex characters.
     */
    public static String generateSpanId() {
        return randomHex(8);
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        ThreadLocalRandom.current().nextBytes(b);
        return HexFormat.of().formatHex(b);
    }
}
