/*
 * Holds the context attached to logbook entries: identity, tenant, service, source, trace and span
 * ids, and per-entry defaults. Instances are filled through fluent setters or built by fromMap
 * from cookies and headers. There, cookie values win and headers only fill fields that are missing
 * or blank, and fromMessageAttrs routes message attributes into the same path through
 * normalizeScopeAttrs. For MQTT3, wrapPayloadWithTrace embeds exportMap under the _logbook key of
 * a JSON payload, and unwrapPayloadAndScope splits it back into attributes and data bytes.
 */
package com.pelmetix.logbook;

import com.pelmetix.logbook.model.ActionEntry;
import com.pelmetix.logbook.model.Category;
import com.pelmetix.logbook.model.LogType;
import com.pelmetix.logbook.model.Names;
import com.pelmetix.logbook.model.ResourceEntry;
import com.pelmetix.logbook.model.Result;
import com.pelmetix.logbook.model.Service;
import com.pelmetix.logbook.model.Severity;
import com.pelmetix.logbook.model.Source;
import com.pelmetix.logbook.model.Step;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static com.pelmetix.logbook.LogbookKeys.KEY_ACCOUNT_NAME;
import static com.pelmetix.logbook.LogbookKeys.KEY_FIRST_NAME;
import static com.pelmetix.logbook.LogbookKeys.KEY_LAST_NAME;
import static com.pelmetix.logbook.LogbookKeys.KEY_SPAN_ID;
import static com.pelmetix.logbook.LogbookKeys.KEY_TENANT_ID;
import static com.pelmetix.logbook.LogbookKeys.KEY_TENANT_NAME;
import static com.pelmetix.logbook.LogbookKeys.KEY_TRACE_ID;
import static com.pelmetix.logbook.LogbookKeys.MQTT3_ENVELOPE_KEY_DATA;
import static com.pelmetix.logbook.LogbookKeys.MQTT3_ENVELOPE_KEY_LOGBOOK;

/**
 * Carrier for common logbook fields.
 */
public class Scope {

    // --- Who / Auth ---
    private String accountName;
    private String firstName;
    private String lastName;
    private String tenantId;
    private String tenant;

    // --- Where ---
    private String service;
    /**
     * Stored as a plain string, so both setSource overloads end up writing the same field.
     */
    private String source;   // Source.name()

    // --- Tracking ---
    private String traceId;
    private String spanId;
    private String parentId;

    // --- What ---
    private ActionEntry action;
    private String actionCode;

    // --- Resource ---
    private ResourceEntry resource;
    private String resourceId;
    private String resourceName;

    // --- Defaults ---
    private Result result;
    private LogType type;
    private Severity severity;

    // --- Message ---
    private String message;

    // --- Messages ---
    private Names msgs;

    // --- Optional ---
    private Step step;
    private Category category;
    private Map<String, String> ctx;

    public Scope() {}

    /**
     * A null argument gives an empty scope. The ctx map gets its own HashMap, so putting entries
     * on the copy leaves the original unchanged. action, resource, msgs and the other objects are
     * shared between both scopes.
     */
    public Scope(Scope other) {
        if (other != null) {
            this.accountName = other.accountName;
            this.firstName = other.firstName;
            this.lastName = other.lastName;
            this.tenantId = other.tenantId;
            this.tenant = other.tenant;
            this.service = other.service;
            this.source = other.source;
            this.traceId = other.traceId;
            this.spanId = other.spanId;
            this.parentId = other.parentId;
            this.action = other.action;
            this.actionCode = other.actionCode;
            this.resource = other.resource;
            this.resourceId = other.resourceId;
            this.resourceName = other.resourceName;
            this.result = other.result;
            this.type = other.type;
            this.severity = other.severity;
            this.message = other.message;
            this.msgs = other.msgs;
            this.step = other.step;
            this.category = other.category;
            if (other.ctx != null) {
                this.ctx = new HashMap<>(other.ctx);
            }
        }
    }

    // --- Getters ---
    public String getAccountName() { return accountName; }
    public String getFirstName() { return firstName; }
    public String getLastName() { return lastName; }
    public String getTenantId() { return tenantId; }
    public String getTenant() { return tenant; }
    public String getService() { return service; }
    public String getSource() { return source; }
    public String getTraceId() { return traceId; }
    public String getSpanId() { return spanId; }
    public String getParentId() { return parentId; }

    // --- Setters (fluent) ---
    public Scope setAccountName(String v) { this.accountName = v; return this; }
    public Scope setFirstName(String v) { this.firstName = v; return this; }
    public Scope setLastName(String v) { this.lastName = v; return this; }
    public Scope setTenantId(String v) { this.tenantId = v; return this; }
    public Scope setTenant(String v) { this.tenant = v; return this; }
    /**
     * A null Service clears the field instead of throwing.
     */
    public Scope setService(Service svc) { this.service = svc != null ? svc.name() : null; return this; }
    public Scope setService(String svcName) { this.service = svcName; return this; }
    public Scope setSource(Source src) { this.source = src != null ? src.name() : null; return this; }
    public Scope setSource(String src) { this.source = src; return this; }
    public Scope setTraceId(String v) { this.traceId = v; return this; }
    public Scope setSpanId(String v) { this.spanId = v; return this; }
    public Scope setParentId(String v) { this.parentId = v; return this; }

    public ActionEntry getAction() { return action; }
    public Scope setAction(ActionEntry action) { this.action = action; return this; }

    public String getActionCode() { return actionCode; }
    public Scope setActionCode(String actionCode) { this.actionCode = actionCode; return this; }

    public ResourceEntry getResource() { return resource; }
    public Scope setResource(ResourceEntry resource) { this.resource = resource; return this; }

    public String getResourceId() { return resourceId; }
    public Scope setResourceId(String resourceId) { this.resourceId = resourceId; return this; }

    public String getResourceName() { return resourceName; }
    public Scope setResourceName(String resourceName) { this.resourceName = resourceName; return this; }

    public Result getResult() { return result; }
    public Scope setResult(Result result) { this.result = result; return this; }

    public LogType getType() { return type; }
    public Scope setType(LogType type) { this.type = type; return this; }

    public Severity getSeverity() { return severity; }
    public Scope setSeverity(Severity severity) { this.severity = severity; return this; }

    public String getMessage() { return message; }
    public Scope setMessage(String message) { this.message = message; return this; }

    public Names getMsgs() { return msgs; }
    public Scope setMsgs(Names msgs) { this.msgs = msgs; return this; }

    public Step getStep() { return step; }
    public Scope setStep(Step step) { this.step = step; return this; }

    public Category getCategory() { return category; }
    public Scope setCategory(Category category) { this.category = category; return this; }

    public Map<String, String> getCtx() { return ctx; }
    /**
     * The given map is kept as is, not copied.
     */
    public Scope setCtx(Map<String, String> ctx) { this.ctx = ctx; return this; }

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Factory method to build a Scope instance directly from HTTP cookies and headers.
     */
    public static Scope fromMap(Map<String, String> cookies, Map<String, String> headers) {
        Scope s = new Scope();

        // EIToken is read as a JWT payload. When decoding fails it yields null and the three name
        // fields stay unset, for the headers to fill.
        String eiToken = (cookies != null) ? cookies.get("EIToken") : null;
        if (eiToken != null) {
            Map<String, String> decoded = fastBase64JWTDecode(eiToken);
            if (decoded != null) {
                s.setAccountName(decoded.get("accountName"));
                s.setFirstName(decoded.get("firstName"));
                s.setLastName(decoded.get("lastName"));
            }
        }

        String ifpTenant = (cookies != null) ? cookies.get("IFPTenant") : null;
        if (ifpTenant != null) {
            // A blank cookie is still stored, but the header check below treats a blank tenant id
            // as missing and can replace it.
            s.setTenantId(ifpTenant);
        }

        String ifpTenantName = (cookies != null) ? cookies.get("TenantName") : null;
        if (ifpTenantName != null && !ifpTenantName.isBlank()) {
            try {
                // URL-decoded, so "Acme%20Co" or "Acme+Co" becomes "Acme Co". A malformed escape
                // such as "%zz" throws, and then the raw cookie value is kept.
                s.setTenant(URLDecoder.decode(ifpTenantName, StandardCharsets.UTF_8));
            } catch (Exception e) {
                s.setTenant(ifpTenantName);
            }
        }

        if (headers != null) {
            String an = getIgnoreCase(headers, KEY_ACCOUNT_NAME);
            if (an != null && !an.isBlank() && (s.getAccountName() == null || s.getAccountName().isBlank())) {
                s.setAccountName(an);
            }
            String tid = getIgnoreCase(headers, KEY_TENANT_ID);
            if (tid != null && !tid.isBlank() && (s.getTenantId() == null || s.getTenantId().isBlank())) {
                s.setTenantId(tid);
            }
            String tn = getIgnoreCase(headers, KEY_TENANT_NAME);
            if (tn != null && !tn.isBlank() && (s.getTenant() == null || s.getTenant().isBlank())) {
                s.setTenant(tn);
            }
            String fn = getIgnoreCase(headers, KEY_FIRST_NAME);
            if (fn != null && !fn.isBlank() && (s.getFirstName() == null || s.getFirstName().isBlank())) {
                s.setFirstName(fn);
            }
            String ln = getIgnoreCase(headers, KEY_LAST_NAME);
            if (ln != null && !ln.isBlank() && (s.getLastName() == null || s.getLastName().isBlank())) {
                s.setLastName(ln);
            }
        }

        // Runs even when headers is null, because getIgnoreCase returns null for a null map, so
        // every scope built here gets a trace id.
        String traceId = getIgnoreCase(headers, KEY_TRACE_ID);
        if (traceId == null || traceId.isBlank()) {
            traceId = TraceIdUtil.generate();
        }
        s.setTraceId(traceId);

        // The caller's span becomes this scope's parent, and this hop receives a fresh span id.
        String parentId = getIgnoreCase(headers, KEY_SPAN_ID);
        if (parentId != null && !parentId.isBlank()) {
            s.setParentId(parentId);
        }
        s.setSpanId(TraceIdUtil.generateSpanId());

        return s;
    }

    /**
     * Tries an exact key first and then scans case-insensitively, so "X-Logbook-Trace-Id" matches
     * KEY_TRACE_ID. If several keys differ only by case, the map's iteration order decides which
     * one wins. A key present with a null value also falls through to the scan.
     */
    private static String getIgnoreCase(Map<String, String> map, String key) {
        if (map == null) return null;
        String val = map.get(key);
        if (val != null) return val;
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (key.equalsIgnoreCase(e.getKey())) {
                return e.getValue();
            }
        }
        return null;
    }

    /**
     * Keeps only the seven logbook keys, matched case-insensitively and rewritten to their
     * lowercase form. Values are stringified and trimmed. Null keys and null, empty or
     * whitespace-only values are dropped, and a later case variant overwrites an earlier one.
     * Example: {"X-LOGBOOK-TENANT-ID": " t1 ", "foo": "x"} becomes {"x-logbook-tenant-id": "t1"}.
     */
    public static Map<String, String> normalizeScopeAttrs(Map<String, ?> attrs) {
        Map<String, String> out = new HashMap<>();
        if (attrs == null) return out;

        for (Map.Entry<String, ?> e : attrs.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            if (k == null) continue;

            String s = v != null ? String.valueOf(v).trim() : "";
            if (s.isEmpty()) continue;

            if (KEY_TRACE_ID.equalsIgnoreCase(k)) {
                out.put(KEY_TRACE_ID, s); continue;
            }
            if (KEY_SPAN_ID.equalsIgnoreCase(k)) {
                out.put(KEY_SPAN_ID, s); continue;
            }
            if (KEY_ACCOUNT_NAME.equalsIgnoreCase(k)) {
                out.put(KEY_ACCOUNT_NAME, s); continue;
            }
            if (KEY_TENANT_ID.equalsIgnoreCase(k)) {
                out.put(KEY_TENANT_ID, s); continue;
            }
            if (KEY_TENANT_NAME.equalsIgnoreCase(k)) {
                out.put(KEY_TENANT_NAME, s); continue;
            }
            if (KEY_FIRST_NAME.equalsIgnoreCase(k)) {
                out.put(KEY_FIRST_NAME, s); continue;
            }
            if (KEY_LAST_NAME.equalsIgnoreCase(k)) {
                out.put(KEY_LAST_NAME, s);
            }
        }
        return out;
    }

    /**
     * Build Scope from message attributes.
     */
    public static Scope fromMessageAttrs(Map<String, ?> attrs) {
        // Without cookies, every field comes from the attributes. A missing trace id is generated
        // and a fresh span id is created, as for HTTP requests.
        return fromMap(Collections.emptyMap(), normalizeScopeAttrs(attrs));
    }

    /**
     * Unwrap MQTT3 payload envelope.
     */
    public static Mqtt3Envelope unwrapPayloadAndScope(byte[] envelopeBytes) {
        // Input must be a JSON object, otherwise the parse throws and is rethrown as a
        // RuntimeException. A _logbook value that is not an object, or is absent, leaves the scope
        // map empty.
        try {
            Map<String, Object> envelope =
                    MAPPER.readValue(envelopeBytes, new TypeReference<Map<String, Object>>() {});

            Map<String, String> scopeMap = new HashMap<>();

            Object logbookPart = envelope.get(MQTT3_ENVELOPE_KEY_LOGBOOK);
            if (logbookPart instanceof Map<?, ?> m) {
                @SuppressWarnings("unchecked")
                Map<String, ?> raw = (Map<String, ?>) m;
                scopeMap = normalizeScopeAttrs(raw);
            }

            // Everything except _logbook remains payload; an envelope without _logbook is returned
            // whole as data.
            Map<String, Object> rest = new HashMap<>();
            for (Map.Entry<String, Object> e : envelope.entrySet()) {
                if (MQTT3_ENVELOPE_KEY_LOGBOOK.equals(e.getKey())) continue;
                rest.put(e.getKey(), e.getValue());
            }

            byte[] dataBytes;
            // Reverses wrapPayloadWithTrace. {"_logbook":{...},"data":[1,2]} yields the bytes
            // [1,2], while {"_logbook":{...},"temp":5} yields {"temp":5}. An envelope holding only
            // _logbook yields {}.
            if (rest.size() == 1 && rest.containsKey(MQTT3_ENVELOPE_KEY_DATA)) {
                Object dataVal = rest.get(MQTT3_ENVELOPE_KEY_DATA);
                dataBytes = MAPPER.writeValueAsBytes(dataVal);
            } else {
                dataBytes = MAPPER.writeValueAsBytes(rest);
            }

            return new Mqtt3Envelope(scopeMap, dataBytes);

        } catch (Exception e) {
            throw new RuntimeException("unwrapPayloadAndScope failed", e);
        }
    }

    /**
     * Export current Scope into a lowercase map.
     */
    public Map<String, String> exportMap() {
        Map<String, String> map = new HashMap<>();

        if (traceId != null && !traceId.isBlank()) {
            map.put(KEY_TRACE_ID, traceId);
        }
        if (spanId != null && !spanId.isBlank()) {
            map.put(KEY_SPAN_ID, spanId);
        }
        if (accountName != null && !accountName.isBlank()) {
            map.put(KEY_ACCOUNT_NAME, accountName);
        }
        if (tenantId != null && !tenantId.isBlank()) {
            map.put(KEY_TENANT_ID, tenantId);
        }
        if (tenant != null && !tenant.isBlank()) {
            map.put(KEY_TENANT_NAME, tenant);
        }
        if (firstName != null && !firstName.isBlank()) {
            map.put(KEY_FIRST_NAME, firstName);
        }
        if (lastName != null && !lastName.isBlank()) {
            map.put(KEY_LAST_NAME, lastName);
        }

        return map;
    }

    /**
     * Wraps payload bytes with this scope's exportMap for unwrapPayloadAndScope to split again.
     * Null or empty input gives an envelope with only _logbook. Bytes that are not valid JSON
     * throw a RuntimeException.
     */
    public byte[] wrapPayloadWithTrace(byte[] payloadBytes) {
        try {
            if (payloadBytes == null || payloadBytes.length == 0) {
                Map<String, Object> envelope = new HashMap<>();
                envelope.put(MQTT3_ENVELOPE_KEY_LOGBOOK, exportMap());
                return MAPPER.writeValueAsBytes(envelope);
            }

            Object raw = MAPPER.readValue(payloadBytes, Object.class);

            // An object whose only key is "data" also goes under data, so unwrap gives it back
            // whole.
            if (raw instanceof Map<?, ?> m && !(m.size() == 1 && m.containsKey(MQTT3_ENVELOPE_KEY_DATA))) {
                @SuppressWarnings("unchecked")
                Map<String, Object> obj = (Map<String, Object>) raw;
                obj.put(MQTT3_ENVELOPE_KEY_LOGBOOK, exportMap());
                return MAPPER.writeValueAsBytes(obj);
            }

            // Arrays, strings, numbers, booleans and objects keyed only by "data" go under data,
            // e.g. [1,2] becomes {"_logbook":{...},"data":[1,2]}.
            Map<String, Object> envelope = new HashMap<>();
            envelope.put(MQTT3_ENVELOPE_KEY_LOGBOOK, exportMap());
            envelope.put(MQTT3_ENVELOPE_KEY_DATA, raw);
            return MAPPER.writeValueAsBytes(envelope);

        } catch (Exception e) {
            throw new RuntimeException("wrapPayloadWithTrace failed", e);
        }
    }

    /**
     * Reads only the second dot-separated segment of the token, base64url-decoded into JSON; for
     * "a.b.c" that is "b". accountName is taken from email, else username, else left null.
     * firstName and lastName are set only when present. Any decoding or parse failure returns null
     * instead of throwing.
     */
    static Map<String, String> fastBase64JWTDecode(String token) {
        try {
            String[] parts = token.split("\\.");
            if (parts.length < 2) return null;

            byte[] payloadBytes = Base64.getUrlDecoder().decode(parts[1]);
            JsonNode node = MAPPER.readTree(payloadBytes);

            Map<String, String> result = new HashMap<>();
            String an = null;
            if (node.has("email")) {
                // asText also converts non-text nodes, so a numeric email value 5 becomes "5".
                an = node.get("email").asText();
            } else if (node.has("username")) {
                an = node.get("username").asText();
            }
            // The key is put even when its value is null, so fromMap then sets a null account
            // name, which the header check treats as missing.
            result.put("accountName", an);

            if (node.has("firstName")) {
                result.put("firstName", node.get("firstName").asText());
            }
            if (node.has("lastName")) {
                result.put("lastName", node.get("lastName").asText());
            }

            return result;
        } catch (Exception e) {
            return null;
        }
    }
}
