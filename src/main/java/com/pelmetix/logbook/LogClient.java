/*
 * Buffers audit and system log entries and ships them to a LogTransport in batches, with a
 * synchronous path for callers that need the write to finish before returning. Scopes come from
 * callers, request cookies and headers, message attributes or the thread's ScopeContext. They are
 * merged, filled in from the action cache that registerActions populates, turned into a LogEntry
 * through ScopedClient and EntryBuilder, and validated. The entry is then either appended to a
 * shared buffer or written at once. A background executor drains the buffer on a fixed delay and
 * whenever it reaches batch size, hashing op and sec entries just before sending. close stops the
 * executor, drains what is left and then closes the transport.
 */
package com.pelmetix.logbook;

import com.pelmetix.logbook.model.Action;
import com.pelmetix.logbook.model.ActionEntry;
import com.pelmetix.logbook.model.ActionRegistration;
import com.pelmetix.logbook.model.Category;
import com.pelmetix.logbook.model.LogEntry;
import com.pelmetix.logbook.model.LogType;
import com.pelmetix.logbook.model.ResourceEntry;
import com.pelmetix.logbook.model.Result;
import com.pelmetix.logbook.model.Severity;
import com.pelmetix.logbook.model.Source;
import com.pelmetix.logbook.model.Step;
import com.pelmetix.logbook.model.TenantEntry;
import com.pelmetix.logbook.model.UserEntry;
import com.pelmetix.logbook.transport.LogTransport;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static com.pelmetix.logbook.LogbookKeys.KEY_ACCOUNT_NAME;
import static com.pelmetix.logbook.LogbookKeys.KEY_FIRST_NAME;
import static com.pelmetix.logbook.LogbookKeys.KEY_LAST_NAME;
import static com.pelmetix.logbook.LogbookKeys.KEY_SPAN_ID;
import static com.pelmetix.logbook.LogbookKeys.KEY_TENANT_ID;
import static com.pelmetix.logbook.LogbookKeys.KEY_TENANT_NAME;
import static com.pelmetix.logbook.LogbookKeys.KEY_TRACE_ID;

/**
 * Buffered entries reach the transport only through flushBuffer, so close must run to drain them;
 * a JVM shutdown hook calls close if the caller does not.
 */
public class LogClient implements AutoCloseable {
    /**
     * Shared by all instances and used only to serialize entries for hashing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Only maps whose keys all come from this set take the direct Scope.fromMap path in
     * buildScopeFromMessageAttrs; any other key sends the map through Scope.fromMessageAttrs.
     */
    private static final Set<String> CANONICAL_SCOPE_ATTR_KEYS = Set.of(
            KEY_TRACE_ID,
            KEY_SPAN_ID,
            KEY_ACCOUNT_NAME,
            KEY_TENANT_ID,
            KEY_TENANT_NAME,
            KEY_FIRST_NAME,
            KEY_LAST_NAME);

    private final LogTransport transport;
    private final String version;
    /**
     * Keyed by action code. registerActions fills it, and normalizeScopeForWrite reads it to
     * complete the action name, service and resource type. A concurrent map lets registration and
     * writes run on different threads.
     */
    private final Map<String, Action> actionsCache = new ConcurrentHashMap<>();

    private final ScheduledThreadPoolExecutor executor;
    private final Source defaultSource;
    private final int maxBufferSize;
    private final int batchSize;
    private final long flushIntervalMs;

    /**
     * Guarded by synchronizing on the list itself; enqueue appends at the tail and flushBuffer
     * removes from the head, so entries leave in arrival order.
     */
    private final List<LogEntry> buffer = new ArrayList<>();
    private final Thread shutdownHook;
    /**
     * Volatile so a close run on the shutdown hook thread is seen by later close calls on other
     * threads.
     */
    private volatile boolean closed = false;

    public LogClient(LogTransport transport) {
        this(transport, "1.0", Source.Internal);
    }

    public LogClient(LogTransport transport, Source defaultSource) {
        this(transport, "1.0", defaultSource);
    }

    public LogClient(LogTransport transport, String version, Source defaultSource) {
        this(transport, version, defaultSource, 5000, 100, 200L);
    }

    /**
     * Non-positive sizes or interval fall back to the defaults, e.g. maxBufferSize 0 becomes 5000
     * and flushIntervalMs -1 becomes 200; a null source becomes Internal. The transport must not
     * be null.
     */
    public LogClient(LogTransport transport, String version, Source defaultSource, int maxBufferSize, int batchSize, long flushIntervalMs) {
        this.transport = Objects.requireNonNull(transport);
        this.version = version;
        this.defaultSource = (defaultSource != null) ? defaultSource : Source.Internal;
        this.maxBufferSize = maxBufferSize > 0 ? maxBufferSize : 5000;
        this.batchSize = batchSize > 0 ? batchSize : 100;
        this.flushIntervalMs = flushIntervalMs > 0 ? flushIntervalMs : 200L;
        
        // Two daemon threads, so a pending flush never keeps the JVM alive; the random suffix
        // keeps thread names distinct across several clients.
        this.executor = new ScheduledThreadPoolExecutor(2, r -> {
            Thread t = new Thread(r, "logbook-async-" + UUID.randomUUID().toString().substring(0, 8));
            t.setDaemon(true);
            return t;
        });
        this.executor.setKeepAliveTime(10, TimeUnit.SECONDS);
        // Lets even the core threads exit after 10 idle seconds.
        this.executor.allowCoreThreadTimeOut(true);
        
        // A fixed delay (200 ms by default) runs from the end of one periodic flush to the start
        // of the next, so a slow transport never overlaps two runs of this task.
        this.executor.scheduleWithFixedDelay(this::flushBuffer, this.flushIntervalMs, this.flushIntervalMs, TimeUnit.MILLISECONDS);
        
        // Runs close at JVM exit so buffered entries are flushed even if the caller never closes
        // the client; exceptions are swallowed because nothing could handle them at that point.
        this.shutdownHook = new Thread(() -> {
            try {
                close();
            } catch (Exception e) {}
        }, "logbook-shutdown-hook");
        // addShutdownHook throws once the JVM is already shutting down; the client then works
        // without the hook.
        try {
            Runtime.getRuntime().addShutdownHook(shutdownHook);
        } catch (Exception e) {}
    }

    @Override
    public void close() throws Exception {
        // Repeated calls, including the hook running after an explicit close, return here.
        if (closed) return;
        closed = true;
        try {
            // Removing the hook throws when this runs from inside the hook during shutdown; that
            // exception is ignored.
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
        } catch (Exception e) {}
        
        // Shutdown comes before the final flush: the executor accepts no new tasks and, under the
        // default policy, stops the periodic task, so the flush below runs on this thread.
        executor.shutdown();
        try {
            // Drains whatever remains in the buffer on the calling thread; a failure here must not
            // keep the transport from being closed.
            flushBuffer();
        } catch (Exception e) {}
        
        try {
            // Waits up to 5 seconds for flushes that enqueue already submitted, so they finish
            // before the transport is closed under them.
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            // Restores the interrupt flag that the interrupted wait cleared, so callers can still
            // see it.
            Thread.currentThread().interrupt();
        }
        
        // The transport is closed last, after every buffered batch has been handed to it.
        if (transport instanceof AutoCloseable closeable) {
            closeable.close();
        }
    }

    /**
     * Registration runs after the delegated constructor has started the executor and installed the
     * hook; registerOrRelease undoes both if registration throws.
     */
    public LogClient(LogTransport transport, ActionRegistration registration) throws Exception {
        this(transport, "1.0", Source.Internal);
        if (registration != null) {
            registerOrRelease(registration);
        }
    }

    public LogClient(LogTransport transport, ActionRegistration registration, Source defaultSource) throws Exception {
        this(transport, "1.0", defaultSource);
        if (registration != null) {
            registerOrRelease(registration);
        }
    }

    /**
     * The exception is rethrown unchanged, so the constructor call fails with the registration
     * error itself.
     */
    private void registerOrRelease(ActionRegistration registration) throws Exception {
        try {
            registerActions(registration);
        } catch (Exception e) {
            // The constructor fails, so nothing else can release this client's timer and shutdown
            // hook.
            executor.shutdownNow();
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
            throw e;
        }
    }

    /**
     * The empty scope gets the default source and fresh trace and span IDs in createScopedClient.
     */
    public ScopedClient newScope() {
        return createScopedClient(new Scope());
    }

    public AuditEntry audit() {
        return new AuditEntry(this);
    }

    public ScopedClient fromRequest(Map<String, String> cookies, Map<String, String> headers) {
        Scope s = buildScopeFromCookiesAndHeaders(cookies, headers);
        return createScopedClient(s);
    }

    /**
     * The caller's values win. Each listed field is copied from the extracted scope only when the
     * base copy's field is null or blank and the extracted one is not. For example, a base traceId
     * "a" with an extracted "b" keeps "a", while a blank base tenant with an extracted tenant "t"
     * takes "t". Fields not listed here are never taken from the extracted scope.
     */
    private Scope mergeExtractedScopeForWrite(Scope base, Scope extracted) {
        Scope merged = new Scope(base);
        if ((merged.getTraceId() == null || merged.getTraceId().isBlank()) && extracted.getTraceId() != null && !extracted.getTraceId().isBlank()) {
            merged.setTraceId(extracted.getTraceId());
        }
        if ((merged.getSpanId() == null || merged.getSpanId().isBlank()) && extracted.getSpanId() != null && !extracted.getSpanId().isBlank()) {
            merged.setSpanId(extracted.getSpanId());
        }
        if ((merged.getParentId() == null || merged.getParentId().isBlank()) && extracted.getParentId() != null && !extracted.getParentId().isBlank()) {
            merged.setParentId(extracted.getParentId());
        }
        if ((merged.getAccountName() == null || merged.getAccountName().isBlank()) && extracted.getAccountName() != null && !extracted.getAccountName().isBlank()) {
            merged.setAccountName(extracted.getAccountName());
        }
        if ((merged.getFirstName() == null || merged.getFirstName().isBlank()) && extracted.getFirstName() != null && !extracted.getFirstName().isBlank()) {
            merged.setFirstName(extracted.getFirstName());
        }
        if ((merged.getLastName() == null || merged.getLastName().isBlank()) && extracted.getLastName() != null && !extracted.getLastName().isBlank()) {
            merged.setLastName(extracted.getLastName());
        }
        if ((merged.getTenantId() == null || merged.getTenantId().isBlank()) && extracted.getTenantId() != null && !extracted.getTenantId().isBlank()) {
            merged.setTenantId(extracted.getTenantId());
        }
        if ((merged.getTenant() == null || merged.getTenant().isBlank()) && extracted.getTenant() != null && !extracted.getTenant().isBlank()) {
            merged.setTenant(extracted.getTenant());
        }
        if ((merged.getSource() == null || merged.getSource().isBlank()) && extracted.getSource() != null && !extracted.getSource().isBlank()) {
            merged.setSource(extracted.getSource());
        }
        return merged;
    }

    /**
     * Works on a copy of the scope and fills in derived values before the entry is built. An
     * action code with no ActionEntry code becomes an ActionEntry carrying that code; a registered
     * action with that code then supplies a missing name, names, service and resource type.
     */
    private Scope normalizeScopeForWrite(Scope scope) {
        Scope normalized = new Scope(scope);
        if ((normalized.getAction() == null || normalized.getAction().c == null || normalized.getAction().c.isBlank())
                && normalized.getActionCode() != null && !normalized.getActionCode().isBlank()) {
            ActionEntry inferredAction = new ActionEntry();
            inferredAction.c = normalized.getActionCode();
            normalized.setAction(inferredAction);
        }
        ActionEntry action = normalized.getAction();
        if (action != null && action.c != null && !action.c.isBlank()) {
            Action cached = actionsCache.get(action.c);
            if (cached != null) {
                if ((action.n == null || action.n.isBlank()) && cached.name != null && !cached.name.isBlank()) {
                    action.n = cached.name;
                }
                // Names are copied only when null, not when empty.
                if (action.ns == null && cached.names != null) {
                    action.ns = cached.names;
                }
                if ((normalized.getService() == null || normalized.getService().isBlank()) && cached.svc != null && !cached.svc.isBlank()) {
                    normalized.setService(cached.svc);
                }
                // The registered resource type replaces a blank type or the "-" placeholder, but
                // never a type the caller set.
                if (cached.res_type != null && !cached.res_type.isBlank()) {
                    ResourceEntry res = normalized.getResource();
                    if (res == null) {
                        res = new ResourceEntry();
                        normalized.setResource(res);
                    }
                    if (res.tp == null || res.tp.isBlank() || GENERAL_LOG_PLACEHOLDER.equals(res.tp)) {
                        res.tp = cached.res_type;
                    }
                }
            }
        }

        // The scope's loose resource id and name fill the resource entry only where it has no
        // value, so values already on the resource win.
        if ((normalized.getResourceId() != null && !normalized.getResourceId().isBlank())
                || (normalized.getResourceName() != null && !normalized.getResourceName().isBlank())) {
            ResourceEntry res = normalized.getResource();
            if (res == null) {
                res = new ResourceEntry();
                normalized.setResource(res);
            }
            if ((res.id == null || res.id.isBlank()) && normalized.getResourceId() != null && !normalized.getResourceId().isBlank()) {
                res.id = normalized.getResourceId();
            }
            if ((res.n == null || res.n.isBlank()) && normalized.getResourceName() != null && !normalized.getResourceName().isBlank()) {
                res.n = normalized.getResourceName();
            }
        }
        return normalized;
    }

    /**
     * Normalizes a scope-backed entry and appends it to the buffer for batch writing.
     * Invalid input is reported on stderr and skipped instead of throwing.
     */
    public void write(Scope scope) throws Exception {
        if (scope == null) {
            System.err.println("Logbook SDK: write() failed, skipping: scope is required");
            return;
        }
        if (scope.getType() == null) {
            System.err.println("Logbook SDK: write() failed, skipping: scope.type is required");
            return;
        }
        // Normalization comes first, so the generated trace and span IDs below are set on the new
        // copy rather than on the caller's scope object.
        Scope normalized = normalizeScopeForWrite(scope);
        if (normalized.getTraceId() == null || normalized.getTraceId().isBlank()) {
            normalized.setTraceId(TraceIdUtil.generate());
        }
        if (normalized.getSpanId() == null || normalized.getSpanId().isBlank()) {
            normalized.setSpanId(TraceIdUtil.generateSpanId());
        }

        Severity severity = (normalized.getSeverity() != null) ? normalized.getSeverity() : Severity.Info;
        String msg = (normalized.getMessage() != null) ? normalized.getMessage() : "";
        // A missing severity defaults to Info and a missing message to the empty string; the
        // scoped client built from the normalized scope then applies its fields to the fresh
        // builder.
        EntryBuilder builder = createScopedClient(normalized).apply(newBuilder(msg, normalized.getType(), severity));

        if (normalized.getMsgs() != null) {
            builder.e.msgs = normalized.getMsgs();
        }

        if (normalized.getStep() != null) {
            builder.e.step = normalized.getStep().getValue();
        } else {
            // If step is not explicitly set, default to REPORT.
            builder.e.step = Step.REPORT.getValue();
        }

        // START and PROGRESS steps without a result are marked IN_PROGRESS; other steps keep
        // whatever result they had.
        if (Step.START.getValue().equals(builder.e.step) || Step.PROGRESS.getValue().equals(builder.e.step)) {
            if (builder.e.rs == null || builder.e.rs.isBlank()) {
                builder.e.rs = Result.IN_PROGRESS.getValue();
            }
        }

        // Every entry leaves here with a resource type and id, so a scope with no resource
        // produces tp "-" and id "-".
        if (builder.e.res == null) {
            builder.e.res = new ResourceEntry();
            builder.e.res.tp = GENERAL_LOG_PLACEHOLDER;
            builder.e.res.id = GENERAL_LOG_PLACEHOLDER;
        } else {
            if (builder.e.res.tp == null || builder.e.res.tp.isBlank()) {
                builder.e.res.tp = GENERAL_LOG_PLACEHOLDER;
            }
            if (builder.e.res.id == null || builder.e.res.id.isBlank()) {
                builder.e.res.id = GENERAL_LOG_PLACEHOLDER;
            }
        }

        // Hands off to the entry-level write, which validates and buffers; this method returns
        // before the entry reaches the transport.
        write(builder.e);
    }

    /**
     * Synchronous variant of #write(Scope).
     * It performs normalization, writes the log directly to the transport,
     * and throws an exception on invalid input.
     */
    public void writeSync(Scope scope) throws Exception {
        // Unlike write, missing input throws instead of being printed and skipped.
        if (scope == null) {
            throw new IllegalArgumentException("scope is required");
        }
        if (scope.getType() == null) {
            throw new IllegalArgumentException("scope.type is required");
        }
        // The preparation below mirrors write(Scope) step for step; only the error handling and
        // the final call differ.
        Scope normalized = normalizeScopeForWrite(scope);
        if (normalized.getTraceId() == null || normalized.getTraceId().isBlank()) {
            normalized.setTraceId(TraceIdUtil.generate());
        }
        if (normalized.getSpanId() == null || normalized.getSpanId().isBlank()) {
            normalized.setSpanId(TraceIdUtil.generateSpanId());
        }

        Severity severity = (normalized.getSeverity() != null) ? normalized.getSeverity() : Severity.Info;
        String msg = (normalized.getMessage() != null) ? normalized.getMessage() : "";
        EntryBuilder builder = createScopedClient(normalized).apply(newBuilder(msg, normalized.getType(), severity));

        if (normalized.getMsgs() != null) {
            builder.e.msgs = normalized.getMsgs();
        }

        if (normalized.getStep() != null) {
            builder.e.step = normalized.getStep().getValue();
        } else {
            builder.e.step = Step.REPORT.getValue();
        }

        if (Step.START.getValue().equals(builder.e.step) || Step.PROGRESS.getValue().equals(builder.e.step)) {
            if (builder.e.rs == null || builder.e.rs.isBlank()) {
                builder.e.rs = Result.IN_PROGRESS.getValue();
            }
        }

        if (builder.e.res == null) {
            builder.e.res = new ResourceEntry();
            builder.e.res.tp = GENERAL_LOG_PLACEHOLDER;
            builder.e.res.id = GENERAL_LOG_PLACEHOLDER;
        } else {
            if (builder.e.res.tp == null || builder.e.res.tp.isBlank()) {
                builder.e.res.tp = GENERAL_LOG_PLACEHOLDER;
            }
            if (builder.e.res.id == null || builder.e.res.id.isBlank()) {
                builder.e.res.id = GENERAL_LOG_PLACEHOLDER;
            }
        }

        // Goes to writeSync(LogEntry), which throws on validation errors and writes straight to
        // the transport.
        writeSync(builder.e);
    }

    /**
     * The caller's scope takes priority; values taken from the request only fill its blank fields.
     */
    public void writeFromRequest(Map<String, String> cookies, Map<String, String> headers, Scope scope) throws Exception {
        if (scope == null) {
            throw new IllegalArgumentException("scope is required");
        }
        Scope extracted = buildScopeFromCookiesAndHeaders(cookies, headers);
        write(mergeExtractedScopeForWrite(scope, extracted));
    }

    public void writeFromMessageAttrs(Map<String, ?> attrs, Scope scope) throws Exception {
        if (scope == null) {
            throw new IllegalArgumentException("scope is required");
        }
        Scope extracted = buildScopeFromMessageAttrs(attrs);
        write(mergeExtractedScopeForWrite(scope, extracted));
    }

    public void writeFromContext(Scope scope) throws Exception {
        if (scope == null) {
            throw new IllegalArgumentException("scope is required");
        }
        Scope extracted = ScopeContext.get();
        // When no scope is bound to the context, an empty one is merged, so nothing is added to
        // the caller's scope.
        if (extracted == null) {
            extracted = new Scope();
        }
        write(mergeExtractedScopeForWrite(scope, extracted));
    }

    public ScopedClient fromScopeContext() {
        return getScopedClient();
    }

    /**
     * Headers are read first and cookies only fill gaps. The EIToken cookie is decoded for the
     * account and name fields only when the account name is missing, IFPTenant supplies a missing
     * tenant id, and TenantName supplies a missing tenant name. The whole cookie block is skipped
     * when both account name and tenant id are present, even if the tenant name is blank.
     */
    Scope buildScopeFromCookiesAndHeaders(Map<String, String> cookies, Map<String, String> headers) {
        if (headers == null) {
            headers = Collections.emptyMap();
        }
        if (cookies == null) {
            cookies = Collections.emptyMap();
        }

        Scope s = Scope.fromMessageAttrs(headers);
        if (s.getSource() == null || s.getSource().isBlank()) {
            s.setSource(defaultSource);
        }
        if (s.getAccountName() == null || s.getAccountName().isBlank() || s.getTenantId() == null || s.getTenantId().isBlank()) {
            if ((s.getAccountName() == null || s.getAccountName().isBlank()) && cookies.containsKey("EIToken")) {
                Map<String, String> decoded = Scope.fastBase64JWTDecode(cookies.get("EIToken"));
                if (decoded != null) {
                    // A decoded token sets all three fields, each to null where the decoded map
                    // has no such key.
                    s.setAccountName(decoded.get("accountName"));
                    s.setFirstName(decoded.get("firstName"));
                    s.setLastName(decoded.get("lastName"));
                }
            }
            if ((s.getTenantId() == null || s.getTenantId().isBlank()) && cookies.containsKey("IFPTenant")) {
                s.setTenantId(cookies.get("IFPTenant"));
            }
            if ((s.getTenant() == null || s.getTenant().isBlank()) && cookies.containsKey("TenantName")) {
                String tenantName = cookies.get("TenantName");
                if (tenantName != null && !tenantName.isBlank()) {
                    try {
                        // Tenant names arrive URL-encoded, e.g. "North%20Site" becomes "North
                        // Site"; if decoding throws, the raw cookie value is kept.
                        s.setTenant(URLDecoder.decode(tenantName, StandardCharsets.UTF_8));
                    } catch (Exception e) {
                        s.setTenant(tenantName);
                    }
                }
            }
        }
        if (s.getTraceId() == null || s.getTraceId().isBlank()) {
            s.setTraceId(TraceIdUtil.generate());
        }
        // The span ID is always replaced, even when a header supplied one, so this hop gets its
        // own span while the trace ID carries through.
        s.setSpanId(TraceIdUtil.generateSpanId());
        return s;
    }

    public ScopedClient fromMessageAttrs(Map<String, ?> attrs) {
        return createScopedClient(buildScopeFromMessageAttrs(attrs));
    }

    /**
     * Keys are matched case-insensitively and rewritten to their canonical spelling, values are
     * trimmed and blank ones dropped, and keys outside the seven canonical ones are ignored. When
     * a key repeats, the last non-blank value wins. The resulting map therefore always takes the
     * canonical path in buildScopeFromMessageAttrs.
     */
    public ScopedClient fromMessageAttrs(List<? extends Map.Entry<String, String>> attrs) {
        if (attrs == null || attrs.isEmpty()) {
            return createScopedClient(buildScopeFromMessageAttrs(Collections.emptyMap()));
        }
        Map<String, String> m = new HashMap<>();
        for (Map.Entry<String, String> e : attrs) {
            if (e == null || e.getKey() == null) continue;
            String v = e.getValue() != null ? e.getValue().trim() : "";
            if (v.isEmpty()) continue;
            String k = e.getKey();
            if (KEY_TRACE_ID.equalsIgnoreCase(k)) m.put(KEY_TRACE_ID, v);
            else if (KEY_SPAN_ID.equalsIgnoreCase(k)) m.put(KEY_SPAN_ID, v);
            else if (KEY_ACCOUNT_NAME.equalsIgnoreCase(k)) m.put(KEY_ACCOUNT_NAME, v);
            else if (KEY_TENANT_ID.equalsIgnoreCase(k)) m.put(KEY_TENANT_ID, v);
            else if (KEY_TENANT_NAME.equalsIgnoreCase(k)) m.put(KEY_TENANT_NAME, v);
            else if (KEY_FIRST_NAME.equalsIgnoreCase(k)) m.put(KEY_FIRST_NAME, v);
            else if (KEY_LAST_NAME.equalsIgnoreCase(k)) m.put(KEY_LAST_NAME, v);
        }
        return createScopedClient(buildScopeFromMessageAttrs(m));
    }

    public ScopedClient fromMap(Map<String, String> attrs) {
        // The attributes go in as the second argument of Scope.fromMap, with an empty first map.
        Scope extracted = Scope.fromMap(Collections.emptyMap(), attrs);
        if (extracted.getSource() == null || extracted.getSource().isBlank()) {
            extracted.setSource(defaultSource);
        }
        return createScopedClient(extracted);
    }

    /**
     * Picks one of two parsers: maps holding only canonical keys with String or null values go to
     * Scope.fromMap, anything else to Scope.fromMessageAttrs. A missing source gets the client
     * default either way.
     */
    private Scope buildScopeFromMessageAttrs(Map<String, ?> attrs) {
        Scope extracted;
        Map<String, String> canonicalStringMap = asCanonicalScopeStringMap(attrs);
        if (canonicalStringMap != null) {
            extracted = Scope.fromMap(Collections.emptyMap(), canonicalStringMap);
        } else {
            extracted = Scope.fromMessageAttrs(attrs);
        }
        if (extracted.getSource() == null || extracted.getSource().isBlank()) {
            extracted.setSource(defaultSource);
        }
        return extracted;
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> asCanonicalScopeStringMap(Map<String, ?> attrs) {
        if (attrs == null || attrs.isEmpty()) {
            return Collections.emptyMap();
        }
        for (Map.Entry<String, ?> e : attrs.entrySet()) {
            String key = e.getKey();
            if (key == null || !CANONICAL_SCOPE_ATTR_KEYS.contains(key)) {
                return null;
            }
            Object value = e.getValue();
            if (value != null && !(value instanceof String)) {
                return null;
            }
        }
        return (Map<String, String>) attrs;
    }

    /**
     * Fills missing trace and span IDs on the scope returned by ScopeContext, or on a new empty
     * scope when none is bound; unlike createScopedClient, it leaves a blank source unset.
     */
    public ScopedClient getScopedClient() {
        Scope s = ScopeContext.get();
        if (s == null) {
            s = new Scope();
        }
        if (s.getTraceId() == null || s.getTraceId().isBlank()) {
            s.setTraceId(TraceIdUtil.generate());
        }
        if (s.getSpanId() == null || s.getSpanId().isBlank()) {
            s.setSpanId(TraceIdUtil.generateSpanId());
        }
        return new ScopedClient(this, s);
    }

    /**
     * Changes the scope it is given, filling the source, trace ID and span ID when blank, then
     * wraps it. Every ScopedClient factory here ends in this method or in getScopedClient.
     */
    ScopedClient createScopedClient(Scope scope) {
        if (scope == null) {
            scope = new Scope();
        }
        if (scope.getSource() == null || scope.getSource().isBlank()) {
            scope.setSource(defaultSource);
        }
        if (scope.getTraceId() == null || scope.getTraceId().isBlank()) {
            scope.setTraceId(TraceIdUtil.generate());
        }
        if (scope.getSpanId() == null || scope.getSpanId().isBlank()) {
            scope.setSpanId(TraceIdUtil.generateSpanId());
        }
        return new ScopedClient(this, scope);
    }

    /**
     * Each entry gets a random UUID log id, the current time and the client's version; every other
     * field is set by the scoped client and the write paths.
     */
    EntryBuilder newBuilder(String msg, LogType tp, Severity sev) {
        LogEntry e = new LogEntry();
        e.log_id = UUID.randomUUID().toString();
        e.ts = Date.from(Instant.now());
        e.tp = tp;
        e.sev = sev;
        e.msg = msg;
        e.v = version;
        return new EntryBuilder(this, e);
    }

    /**
     * Fills a missing resource type and id, and the account name of system entries;
     * UNKNOWN_TENANT_PLACEHOLDER fills missing tenant fields.
     */
    public static final String GENERAL_LOG_PLACEHOLDER = "-";
    public static final String UNKNOWN_TENANT_PLACEHOLDER = "-";
    public static final String DEFAULT_SYSTEM_CATEGORY = Category.CONTROL_SYSTEM_EVENTS.getValue();

    /**
     * Trims both tenant fields in place and replaces empty results with the placeholder, e.g. id "
     * " becomes "-" and name " t1 " becomes "t1".
     */
    static void normalizeTenant(TenantEntry ten) {
        if (ten == null) {
            return;
        }
        String id = ten.id != null ? ten.id.trim() : "";
        String n = ten.n != null ? ten.n.trim() : "";
        if (id.isEmpty()) {
            id = UNKNOWN_TENANT_PLACEHOLDER;
        }
        if (n.isEmpty()) {
            n = UNKNOWN_TENANT_PLACEHOLDER;
        }
        ten.id = id;
        ten.n = n;
    }

    /**
     * Validation failures are printed and the entry is dropped without throwing; only an entry
     * that passes reaches the resource index and the buffer.
     */
    void write(LogEntry e) throws Exception {
        if (e.ten == null) {
            e.ten = new TenantEntry();
        }
        normalizeTenant(e.ten);

        // System entries without a category get the control-system default; other types keep
        // theirs.
        if ((e.category == null || e.category.isBlank()) && e.tp == LogType.sys) {
            e.category = DEFAULT_SYSTEM_CATEGORY;
        }

        List<String> errs;
        // A system entry with no user, or a blank account name, gets "-" as its account name and
        // is checked by validateGeneral; every other type is checked by validate.
        if (e.tp == LogType.sys) {
            if (e.u == null) {
                e.u = new UserEntry();
                e.u.an = GENERAL_LOG_PLACEHOLDER;
            } else if (e.u.an == null || e.u.an.trim().isEmpty()) {
                e.u.an = GENERAL_LOG_PLACEHOLDER;
            }
            errs = Validators.validateGeneral(e);
        } else {
            errs = Validators.validate(e);
        }
        if (!errs.isEmpty()) {
            System.err.println("Logbook SDK: write() failed, skipping: " + String.join(", ", errs));
            return;
        }

        // An index failure is reported but does not stop the entry from being buffered.
        try {
            transport.updateResourceIndex(e);
        } catch (Exception ex) {
            System.err.println("Logbook SDK: updateResourceIndex failed - " + ex.getMessage());
        }
        // No hash is computed here; flushBuffer computes it just before sending.
        enqueue(e);
    }

    /**
     * Synchronously validates, updates resource index, and writes an entry to the transport, throwing on failures.
     */
    void writeSync(LogEntry e) throws Exception {
        // Unlike write, validation errors throw, and index or write failures propagate to the
        // caller.
        if (e.ten == null) {
            e.ten = new TenantEntry();
        }
        normalizeTenant(e.ten);

        if ((e.category == null || e.category.isBlank()) && e.tp == LogType.sys) {
            e.category = DEFAULT_SYSTEM_CATEGORY;
        }

        List<String> errs;
        if (e.tp == LogType.sys) {
            if (e.u == null) {
                e.u = new UserEntry();
                e.u.an = GENERAL_LOG_PLACEHOLDER;
            } else if (e.u.an == null || e.u.an.trim().isEmpty()) {
                e.u.an = GENERAL_LOG_PLACEHOLDER;
            }
            errs = Validators.validateGeneral(e);
        } else {
            errs = Validators.validate(e);
        }
        if (!errs.isEmpty()) {
            throw new IllegalArgumentException(String.join(", ", errs));
        }
        // Hashing comes before the index calls and the write, so the stored entry carries its
        // hash.
        computeHash(e);
        transport.updateResourceIndex(e);
        // The resource index is flushed before the log is written, so the entry goes out only
        // after its index update has been flushed.
        transport.flushResourceIndex();
        transport.writeLog(e);
    }

    /**
     * When the buffer already holds maxBufferSize entries, the oldest is dropped to make room;
     * with 5000 buffered, the next add removes the first entry and the size stays at 5000.
     * Reaching batchSize requests an early flush instead of waiting for the timer.
     */
    private void enqueue(LogEntry e) {
        boolean triggerFlush = false;
        synchronized (buffer) {
            if (buffer.size() >= maxBufferSize) {
                buffer.remove(0);
                System.err.println("Logbook SDK: Buffer overflow, dropping oldest log. Current size: " + buffer.size());
            }
            buffer.add(e);
            if (buffer.size() >= batchSize) {
                triggerFlush = true;
            }
        }
        // The flush is submitted after the lock is released, so no caller waits on the executor
        // while holding it; after close, the isShutdown check skips a submit the executor would
        // reject.
        if (triggerFlush && !executor.isShutdown()) {
            executor.submit(this::flushBuffer);
        }
    }

    /**
     * Repeatedly takes up to batchSize entries from the head under the lock and sends them with
     * the lock released, so writers can keep enqueuing during transport I/O; 250 buffered entries
     * with batchSize 100 go out as 100, 100 and 50. The timer, early-flush tasks and close can run
     * this at the same time, but each entry is removed under the lock, so only one of them sends
     * it.
     */
    private void flushBuffer() {
        while (true) {
            List<LogEntry> batch = null;
            synchronized (buffer) {
                if (buffer.isEmpty()) {
                    break;
                }
                int size = Math.min(buffer.size(), batchSize);
                batch = new ArrayList<>(buffer.subList(0, size));
                // The copy must be taken before clearing, because subList is a view that clear
                // would empty.
                buffer.subList(0, size).clear();
            }
            if (batch != null && !batch.isEmpty()) {
                for (LogEntry entry : batch) {
                    computeHash(entry);
                }
                try {
                    transport.writeLogs(batch);
                } catch (Exception ex) {
                    // A failed batch is reported and not put back into the buffer, so its entries
                    // are lost.
                    System.err.println("Logbook SDK: Batch write failed - " + ex.getMessage());
                }
            }
        }
        try {
            // Runs once after the buffer is empty, even when nothing was sent.
            transport.flushResourceIndex();
        } catch (Exception ex) {
            System.err.println("Logbook SDK: Resource index flush failed - " + ex.getMessage());
        }
    }

    /**
     * Only op and sec entries are hashed, and only once, since an existing hash returns early. The
     * digest is SHA-256 over the entry's JSON, taken while hash is still null, and is written as
     * 64 lowercase hex characters. A failure prints a message and leaves hash null.
     */
    private void computeHash(LogEntry e) {
        if (e.hash != null) {
            return;
        }
        if (e.tp == LogType.op || e.tp == LogType.sec) {
            try {
                String json = MAPPER.writeValueAsString(e);
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] hashBytes = digest.digest(json.getBytes(StandardCharsets.UTF_8));
                StringBuilder hexString = new StringBuilder(2 * hashBytes.length);
                for (byte b : hashBytes) {
                    String hex = Integer.toHexString(0xff & b);
                    // Pads single-digit bytes: 0x0a gives "a" and is written as "0a", so each byte
                    // takes two characters.
                    if (hex.length() == 1) {
                        hexString.append('0');
                    }
                    hexString.append(hex);
                }
                e.hash = hexString.toString();
            } catch (Exception ex) {
                System.err.println("Logbook SDK: Failed to compute hash - " + ex.getMessage());
            }
        }
    }

    public void registerActions(ActionRegistration input) throws Exception {
        if (input != null) {
            registerActions(Collections.singletonList(input));
        }
    }

    /**
     * The transport registers first, and the cache is filled only if that call returns, so a throw
     * leaves the cache untouched. Each action is stamped with its registration's service, and a
     * later action with the same code replaces the earlier one. Null registrations, null action
     * lists and actions without a code are skipped.
     */
    public void registerActions(List<ActionRegistration> inputs) throws Exception {
        if (inputs == null || inputs.isEmpty()) {
            return;
        }
        transport.registerActions(inputs);
        for (ActionRegistration input : inputs) {
            if (input == null || input.acts == null) continue;
            for (Action act : input.acts) {
                if (act != null && act.code != null) {
                    act.svc = input.svc;
                    actionsCache.put(act.code, act);
                }
            }
        }
    }

    /**
     * Returns null for codes never registered.
     */
    Action getCachedAction(String code) {
        return actionsCache.get(code);
    }
}
