/*
 * Result codes for an entry's rs field; @JsonValue makes Jackson write each as its lowercase
 * string, such as in_progress.
 */
package com.pelmetix.logbook.model;

import com.fasterxml.jackson.annotation.JsonValue;

public enum Result {
    SUCCESS("success"),
    FAILURE("failure"),
    IN_PROGRESS("in_progress");

    private final String value;

    Result(String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }
}
