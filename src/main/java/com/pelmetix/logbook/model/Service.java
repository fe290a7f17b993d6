package com.pelmetix.logbook.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum Service {
    /**
     * Values equal the names except GEN, whose value "-" is what Jackson writes.
     */
    AE, DPM, DM("DM"), UM, CC, DA, TM, SS, CM, TFM, LM, OSAPP, GEN("-");

    private final String value;

    Service() {
        this.value = name();
    }

    Service(String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }
    @JsonCreator
    public static Service fromValue(String v) {
        // Never throws: null, blank or unmatched text all map to GEN; matching is case-sensitive,
        // so "dm" gives GEN.
        if (v == null || v.isBlank()) {
            return GEN;
        }
        if ("-".equals(v)) {
            return GEN;
        }
        // First try mapping from the custom display values defined in this enum
        for (Service s : Service.values()) {
            if (s.value.equals(v)) {
                return s;
            }
        }
        // Fallback: try enum constant names (e.g., "GEN", "DM")
        try {
            return Service.valueOf(v);
        } catch (IllegalArgumentException e) {
            // Final safety net: return GEN
            return GEN;
        }
    }
}
