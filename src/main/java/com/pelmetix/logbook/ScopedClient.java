/*
 * Builds up a logging context one field at a time and hands it to a LogClient for writing or for
 * propagation to other services. Each chaining method copies the held Scope through its copy
 * constructor, changes the copy and returns a new ScopedClient that shares the same client. action
 * and the resource methods consult the client's action cache to fill in a missing name, service or
 * resource type. apply copies the scope onto an EntryBuilder's entry, and the export methods turn
 * the scope into header maps or key/value lists.
 */
package com.pelmetix.logbook;

import com.pelmetix.logbook.model.Action;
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
import com.pelmetix.logbook.model.TenantEntry;
import com.pelmetix.logbook.model.UserEntry;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Immutable wrapper around {@link LogClient} holding a {@link Scope}.
 * Chaining calls (accountName, service, action, ...) produce NEW scoped objects.
 */
public class ScopedClient {

    /**
     * Shared by every ScopedClient derived from this one; the client supplies the action cache,
     * request parsing and the actual writes.
     */
    protected final LogClient client;
    /**
     * Never null, because the constructor substitutes an empty Scope for a null argument.
     */
    protected final Scope fixedScope;

    public ScopedClient(LogClient client, Scope scope) {
        this.client = client;
        this.fixedScope = (scope != null) ? scope : new Scope();
    }

    // ------------------------------------------------------------------
    // Internal helpers
    // ------------------------------------------------------------------

    private static boolean notBlank(String s) {
        // Whitespace-only strings count as blank, so "  " is treated like null here.
        return s != null && !s.isBlank();
    }

    // ------------------------------------------------------------------
    // SETTERS (return new ScopedClient)
    // ------------------------------------------------------------------

    public Scope getScope() {
        // Returns the held Scope object itself rather than a copy, so changes made through it are
        // seen by this client.
        return fixedScope;
    }

    public ScopedClient accountName(String accountName) {
        Scope newScope = new Scope(this.fixedScope);
        newScope.setAccountName(accountName);
        return new ScopedClient(client, newScope);
    }

    public ScopedClient firstName(String firstName) {
        Scope newScope = new Scope(this.fixedScope);
        newScope.setFirstName(firstName);
        return new ScopedClient(client, newScope);
    }

    public ScopedClient lastName(String lastName) {
        Scope newScope = new Scope(this.fixedScope);
        newScope.setLastName(lastName);
        return new ScopedClient(client, newScope);
    }

    public ScopedClient tenant(String tenantId, String tenantName) {
        Scope newScope = new Scope(this.fixedScope);
        newScope.setTenantId(tenantId);
        newScope.setTenant(tenantName);
        return new ScopedClient(client, newScope);
    }

    public ScopedClient action(String code) {
        // Passing a null name lets the two-argument overload fill the name from the action cache.
        return action(code, null);
    }

    public ScopedClient action(String code, String name) {
        Scope newScope = new Scope(this.fixedScope);
        ActionEntry act = new ActionEntry();
        act.c = code;
        act.n = name;
        // Auto-resolve action/service/resource type from the cached action if name not provided
        if (notBlank(code) && !notBlank(name)) {
            Action cached = client.getCachedAction(code);
            if (cached != null) {
                act.n = cached.name;
                act.ns = cached.names;
                // A service already in the scope wins over the cached action's service.
                if (!notBlank(newScope.getService()) && cached.svc != null) {
                    newScope.setService(cached.svc);
                }
                // Resource type is overwritten only when it is absent or the "-" placeholder; for
                // example a resource with tp "-" and a cached res_type "X" ends with tp "X", while
                // tp "Y" is kept.
                if (newScope.getResource() == null || !notBlank(newScope.getResource().tp)
                        || "-".equals(newScope.getResource().tp)) {
                    if (newScope.getResource() == null) {
                        newScope.setResource(new ResourceEntry());
                    }
                    // Falls back to "-" when the cached action has no resource type, so tp is
                    // never left null on this path.
                    newScope.getResource().tp = (cached.res_type != null) ? cached.res_type : "-";
                }
            }
        }
        newScope.setAction(act);
        return new ScopedClient(client, newScope);
    }

    private ScopedClient withResource(String type, String id, String name) {
        Scope newScope = new Scope(this.fixedScope);
        ResourceEntry res = new ResourceEntry();
        res.id = id;
        res.n = name;
        res.tp = type;
        // Auto-resolve resource type from the cached action if not provided
        if ((res.tp == null || "-".equals(res.tp)) && newScope.getAction() != null) {
            Action cached = client.getCachedAction(newScope.getAction().c);
            if (cached != null) {
                // Can still be null if the cached action has no res_type or no action was set; a
                // later action() call with a blank name then fills it.
                res.tp = cached.res_type;
            }
        }
        newScope.setResource(res);
        return new ScopedClient(client, newScope);
    }

    public ScopedClient resource(String id, String name) {
        // All three public resource methods pass a null type, so the type always comes from the
        // cached action when one is available.
        return withResource(null, id, name);
    }

    public ScopedClient resourceName(String name) {
        // "-" stands in for the unknown id.
        return withResource(null, "-", name);
    }

    public ScopedClient resourceId(String id) {
        // "-" stands in for the unknown name.
        return withResource(null, id, "-");
    }

    public ScopedClient source(Source source) {
        Scope newScope = new Scope(this.fixedScope);
        newScope.setSource(source);
        return new ScopedClient(client, newScope);
    }

    public ScopedClient web() {
        return source(Source.Web);
    }

    public ScopedClient edge() {
        return source(Source.Edge);
    }

    public ScopedClient internal() {
        return source(Source.Internal);
    }

    public ScopedClient service(Service service) {
        Scope newScope = new Scope(this.fixedScope);
        newScope.setService(service);
        return new ScopedClient(client, newScope);
    }

    public ScopedClient traceId(String traceId) {
        Scope newScope = new Scope(this.fixedScope);
        newScope.setTraceId(traceId);
        return new ScopedClient(client, newScope);
    }

    public ScopedClient ctx(Map<String, String> ctx) {
        Scope newScope = new Scope(this.fixedScope);
        newScope.setCtx(ctx);
        return new ScopedClient(client, newScope);
    }

    public ScopedClient result(Result result) {
        Scope newScope = new Scope(this.fixedScope);
        newScope.setResult(result);
        return new ScopedClient(client, newScope);
    }

    public ScopedClient type(LogType type) {
        Scope newScope = new Scope(this.fixedScope);
        newScope.setType(type);
        return new ScopedClient(client, newScope);
    }

    public ScopedClient severity(Severity severity) {
        Scope newScope = new Scope(this.fixedScope);
        newScope.setSeverity(severity);
        return new ScopedClient(client, newScope);
    }

    public ScopedClient msg(String message) {
        Scope newScope = new Scope(this.fixedScope);
        newScope.setMessage(message);
        return new ScopedClient(client, newScope);
    }

    public ScopedClient msgs(Names msgs) {
        Scope newScope = new Scope(this.fixedScope);
        newScope.setMsgs(msgs);
        return new ScopedClient(client, newScope);
    }

    public ScopedClient step(Step step) {
        Scope newScope = new Scope(this.fixedScope);
        newScope.setStep(step);
        return new ScopedClient(client, newScope);
    }

    public ScopedClient category(Category category) {
        Scope newScope = new Scope(this.fixedScope);
        newScope.setCategory(category);
        return new ScopedClient(client, newScope);
    }

    public ScopedClient categoryAccessControl() {
        return category(Category.ACCESS_CONTROL);
    }

    public ScopedClient categoryRequestErrors() {
        return category(Category.REQUEST_ERRORS);
    }

    public ScopedClient categoryControlSystemEvents() {
        return category(Category.CONTROL_SYSTEM_EVENTS);
    }

    public ScopedClient categoryBackupRestoreEvents() {
        return category(Category.BACKUP_RESTORE_EVENTS);
    }

    public ScopedClient categoryConfigurationChanges() {
        return category(Category.CONFIGURATION_CHANGES);
    }

    public ScopedClient categoryAuditLogEvents() {
        return category(Category.AUDIT_LOG_EVENTS);
    }

    // ------------------------------------------------------------------
    // HTTP REQUEST HELPERS
    // ------------------------------------------------------------------

    public ScopedClient fromRequest(Map<String, String> cookies, Map<String, String> headers) {
        // Replaces the whole scope with one built from the request; nothing set on this client so
        // far is carried over.
        Scope s = client.buildScopeFromCookiesAndHeaders(cookies, headers);
        return new ScopedClient(client, s);
    }

    // ------------------------------------------------------------------
    // Message attribute helpers
    // ------------------------------------------------------------------

    public ScopedClient fromMessageAttrs(Map<String, ?> attrs) {
        // Delegates entirely to the client, which returns its own ScopedClient; this instance's
        // scope is not passed along.
        return client.fromMessageAttrs(attrs);
    }

    public ScopedClient fromMessageAttrsList(List<Map.Entry<String, String>> attrs) {
        return client.fromMessageAttrs(attrs);
    }

    // ------------------------------------------------------------------
    // LOG HELPERS
    // ------------------------------------------------------------------

    public ScopedClient info(String msg) {
        // Severity and message are set on one copy, so a single call replaces both fields at once.
        Scope newScope = new Scope(this.fixedScope);
        newScope.setSeverity(Severity.Info);
        newScope.setMessage(msg);
        return new ScopedClient(client, newScope);
    }

    public ScopedClient warn(String msg) {
        Scope newScope = new Scope(this.fixedScope);
        newScope.setSeverity(Severity.Warn);
        newScope.setMessage(msg);
        return new ScopedClient(client, newScope);
    }

    public ScopedClient error(String msg) {
        Scope newScope = new Scope(this.fixedScope);
        newScope.setSeverity(Severity.Error);
        newScope.setMessage(msg);
        return new ScopedClient(client, newScope);
    }

    public ScopedClient debug(String msg) {
        Scope newScope = new Scope(this.fixedScope);
        newScope.setSeverity(Severity.Debug);
        newScope.setMessage(msg);
        return new ScopedClient(client, newScope);
    }

    public ScopedClient critical(String msg) {
        Scope newScope = new Scope(this.fixedScope);
        newScope.setSeverity(Severity.Critical);
        newScope.setMessage(msg);
        return new ScopedClient(client, newScope);
    }

    public void write() throws Exception {
        // Writes the scope as it stands now; later chaining calls return new objects and do not
        // affect this write.
        client.write(fixedScope);
    }

    public void writeSync() throws Exception {
        client.writeSync(fixedScope);
    }

    // ------------------------------------------------------------------
    // EntryBuilder integration
    // ------------------------------------------------------------------

    protected EntryBuilder apply(EntryBuilder b) {
        // Copies the scope onto b.e; fields that are blank or null in the scope leave the entry's
        // existing values untouched, except the tenant, which is always overwritten.
        Scope s = this.fixedScope;

        // The user entry is created only when an account name is present; first and last name are
        // copied as they are, null included.
        if (notBlank(s.getAccountName())) {
            UserEntry u = new UserEntry();
            u.an = s.getAccountName();
            u.fn = s.getFirstName();
            u.ln = s.getLastName();
            b.e.u = u;
        }

        // Tenant: always set (use "-" if nothing provided)
        String tid = s.getTenantId() != null ? s.getTenantId().trim() : "";
        String tn = s.getTenant() != null ? s.getTenant().trim() : "";
        // After trimming, an empty or whitespace-only id or name becomes "-", e.g. tenant "  "
        // becomes "-", which still satisfies the tenant check in Validators.validate.
        if (tid.isEmpty()) tid = "-";
        if (tn.isEmpty()) tn = "-";
        TenantEntry ten = new TenantEntry();
        ten.id = tid;
        ten.n = tn;
        b.e.ten = ten;

        if (notBlank(s.getService())) {
            try {
                // A service string that does not match an enum constant is swallowed, leaving svc
                // unset so validation reports it as required.
                b.e.svc = Service.valueOf(s.getService());
            } catch (Exception ignored) {
            }
        }
        if (notBlank(s.getSource())) {
            try {
                // An unrecognised source value is also swallowed, leaving src unset.
                b.e.src = Source.fromValue(s.getSource()).getValue();
            } catch (Exception ignored) {
            }
        }
        if (notBlank(s.getTraceId())) {
            b.e.tr_id = s.getTraceId();
        }
        if (notBlank(s.getSpanId())) {
            b.e.span_id = s.getSpanId();
        }
        if (notBlank(s.getParentId())) {
            b.e.parent_id = s.getParentId();
        }
        if (s.getAction() != null) {
            // Action, resource and ctx are assigned by reference, so the entry and the scope hold
            // the same objects.
            b.e.act = s.getAction();
        }
        if (s.getResource() != null) {
            b.e.res = s.getResource();
        }
        if (s.getCtx() != null) {
            b.e.ctx = s.getCtx();
        }
        if (s.getResult() != null) {
            b.e.rs = s.getResult().getValue();
        }
        if (s.getType() != null) {
            b.e.tp = s.getType();
        }
        if (s.getCategory() != null) {
            b.e.category = s.getCategory().getValue();
        }
        // Returns the same builder it was given, so calls can be chained.
        return b;
    }

    // ------------------------------------------------------------------
    // PROPAGATION
    // ------------------------------------------------------------------

    public Map<String, String> toHeaders() {
        // toHeaders, exportMap and toMQHeaders all return the same scope export.
        return fixedScope.exportMap();
    }

    public Map<String, String> exportMap() {
        return fixedScope.exportMap();
    }

    public List<Map.Entry<String, String>> exportMapAsUserProperties() {
        // Copies each exported pair into a SimpleEntry; the list order follows the exported map's
        // iteration order.
        List<Map.Entry<String, String>> list = new ArrayList<>();
        for (Map.Entry<String, String> e : fixedScope.exportMap().entrySet()) {
            list.add(new AbstractMap.SimpleEntry<>(e.getKey(), e.getValue()));
        }
        return list;
    }

    public Map<String, String> toMQHeaders() {
        return fixedScope.exportMap();
    }

    public List<Map.Entry<String, String>> toMQTT5UserProperties() {
        return exportMapAsUserProperties();
    }

    // ------------------------------------------------------------------
    // PAYLOAD WRAPPING
    // ------------------------------------------------------------------

    /**
     * Wraps a message payload with this scope's trace information.
     */
    public byte[] wrapPayloadWithTrace(byte[] payload) {
        // Delegates to the scope, so the trace data added comes from this client's current scope.
        return fixedScope.wrapPayloadWithTrace(payload);
    }
}
