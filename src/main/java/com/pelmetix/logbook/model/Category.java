/*
 * Fixed set of log categories that Jackson writes as their lowercase string values.
 */
package com.pelmetix.logbook.model;

import com.fasterxml.jackson.annotation.JsonValue;

public enum Category {
    ACCESS_CONTROL("access_control"),
    REQUEST_ERRORS("request_errors"),
    CONTROL_SYSTEM_EVENTS("control_system_events"),
    BACKUP_RESTORE_EVENTS("backup_restore_events"),
    CONFIGURATION_CHANGES("configuration_changes"),
    AUDIT_LOG_EVENTS("audit_log_events");

    private final String value;

    Category(String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    /**
     * Case-insensitive match on value, e.g. "Access_Control" gives ACCESS_CONTROL; unknown or null
     * text returns null instead of throwing.
     */
    public static Category fromValue(String text) {
        for (Category c : Category.values()) {
            if (c.value.equalsIgnoreCase(text)) {
                return c;
            }
        }
        return null;
    }
}
