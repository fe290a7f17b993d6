package com.pelmetix.logbook.model;

public enum Source {
    Internal("internal"),
    Web("web"),
    Edge("edge");

    private final String value;

    Source(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Case-insensitive, so both the stored value and Scope's Source.name() match; null or unknown
     * text throws.
     */
    public static Source fromValue(String text) {
        for (Source s : values()) {
            if (s.value.equalsIgnoreCase(text)) {
                return s;
            }
        }
        throw new IllegalArgumentException("Unknown source: " + text);
    }
}
