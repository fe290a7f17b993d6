/*
 * Three step markers that Jackson writes as lowercase values, e.g. PROGRESS as "progress".
 */
package com.pelmetix.logbook.model;

import com.fasterxml.jackson.annotation.JsonValue;

public enum Step {
    START("start"),
    PROGRESS("progress"),
    REPORT("report");

    private final String value;

    Step(String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

}
