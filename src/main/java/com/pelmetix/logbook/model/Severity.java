/*
 * Severity levels of an entry; Jackson serializes each through @JsonValue as its lowercase value,
 * so Warn is written as warn.
 */
package com.pelmetix.logbook.model;

import com.fasterxml.jackson.annotation.JsonValue;

public enum Severity {
    Debug("debug"),
    Info("info"),
    Warn("warn"),
    Error("error"),
    Critical("critical");

    private final String value;

    Severity(String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }
}
