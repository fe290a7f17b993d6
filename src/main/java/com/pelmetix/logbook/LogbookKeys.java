/*
 * Constant key names for cross-service logbook context: lowercase header names that Scope reads,
 * normalizes and exports for the trace, span, account, tenant and name fields. The two MQTT3 keys
 * name the envelope's scope section and its wrapped data.
 */
package com.pelmetix.logbook;

/**
 * Global constants for cross-service logbook communication.
 */
public final class LogbookKeys {
    private LogbookKeys() {}

    // HTTP header keys
    public static final String KEY_TRACE_ID = "x-logbook-trace-id";
    public static final String KEY_SPAN_ID = "x-logbook-span-id";
    public static final String KEY_ACCOUNT_NAME = "x-logbook-account-name";
    public static final String KEY_TENANT_ID = "x-logbook-tenant-id";
    public static final String KEY_TENANT_NAME = "x-logbook-tenant-name";
    public static final String KEY_FIRST_NAME = "x-logbook-first-name";
    public static final String KEY_LAST_NAME = "x-logbook-last-name";

    // MQTT envelope keys
    public static final String MQTT3_ENVELOPE_KEY_LOGBOOK = "_logbook";
    public static final String MQTT3_ENVELOPE_KEY_DATA = "data";
}
