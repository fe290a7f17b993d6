/*
 * Fixed catalog of resource types, each carrying the string that Action stores in res_type.
 */
package com.pelmetix.logbook.model;

public enum ResourceType {
    /**
     * "-" is the same placeholder MongoTransport writes when a resource type or id is missing from
     * the index.
     */
    NONE("-"),
    DEVICE("device"),
    DEVICE_BATCH("device_batch"),
    GROUP("group"),
    OBJECT("object"),
    PARAMETER("parameter"),
    USER("user"),
    TENANT("tenant"),
    /**
     * The epn values are camelCase, unlike the snake_case rest, so lookups must use that exact
     * spelling.
     */
    EPN_SERVER("epnServer"),
    EPN_CLIENT("epnClient"),
    EPN_DEVICE("epnDevice"),
    FILE("file"),
    DEVICE_ALARM_GROUP("device_alarm_group"),
    DEVICE_ALARM_USER_GROUP("device_alarm_user_group"),
    DEVICE_NOTIFICATION_GROUP("device_notification_group"),
    DEVICE_CHANNEL_SETTING("device_channel_setting"),
    DEVICE_GROUP("device_group"),
    PROFILE("profile"),
    PLUGIN_RULE("plugin_rule"),
    FORWARDING_RULE("forwarding_rule"),
    EXTERNAL_BLOB("external_blob"),

    ALARM("alarm"),
    ALARM_RULE("alarm_rule"),
    ALARM_GROUP("alarm_group"),
    ALARM_USER_GROUP("alarm_user_group"),
    ALARM_LEVEL("alarm_level"),
    ALARM_CATEGORY("alarm_category"),
    NOTIFICATION_GROUP("notification_group"),
    CHANNEL_SETTING("channel_setting"),
    TENANT_QUOTA("tenant_quota"),
    ROLE("role"),
    DASHBOARD("dashboard"),
    MENU("menu"),
    SETTING("setting"),
    LOG("log"),
    LOG_FILE("log_file"),
    CONTAINER("container"),
    COMPOSE("compose"),
    REGISTRY("registry"),
    TEMPLATE("template"),
    EDGEAGENT("edgeagent"),
    QUOTA("quota"),
    USAGE("usage");

    private final String value;

    ResourceType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Exact, case-sensitive match, e.g. "epnServer" gives EPN_SERVER but "EPNSERVER" or "device "
     * throws; null also throws, because equals(null) is false.
     */
    public static ResourceType fromValue(String value) {
        for (ResourceType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown resource type: " + value);
    }
}
