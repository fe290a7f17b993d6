/*
 * Result of Scope.unwrapPayloadAndScope: the normalized scope attributes and the remaining payload
 * bytes.
 */
package com.pelmetix.logbook;

import java.util.Collections;
import java.util.Map;

public final class Mqtt3Envelope {

    private final Map<String, String> scopeMap;
    private final byte[] dataBytes;

    public Mqtt3Envelope(Map<String, String> scopeMap, byte[] dataBytes) {
        // Null inputs become an empty map or a zero-length array, so neither getter returns null.
        this.scopeMap = scopeMap != null ? scopeMap : Collections.emptyMap();
        this.dataBytes = dataBytes != null ? dataBytes : new byte[0];
    }

    public Map<String, String> getScopeMap() {
        return scopeMap;
    }

    public byte[] getDataBytes() {
        return dataBytes;
    }
}
