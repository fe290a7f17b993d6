/*
 * Builds audit log contexts step by step without mutating anything: each setter copies the current
 * Scope through its copy constructor and returns a new AuditEntry, so a partly configured entry
 * can be reused or shared. Every entry starts with source Internal. The terminal methods hand a
 * Scope to the LogClient and return a ScopedClient. action uses the accumulated scope; fromRequest
 * builds a scope from cookies and headers and keeps only this entry's source; fromScopeContext
 * returns the client's current one.
 */
package com.pelmetix.logbook;

import com.pelmetix.logbook.model.Service;
import com.pelmetix.logbook.model.Source;

import java.util.Map;

public final class AuditEntry {
    private final LogClient client;
    private final Scope scope;

    /**
     * Package-private, so entries are created inside this package.
     */
    AuditEntry(LogClient client) {
        this.client = client;
        this.scope = new Scope().setSource(Source.Internal);
    }

    private AuditEntry(LogClient client, Scope scope) {
        this.client = client;
        this.scope = scope;
    }

    /**
     * The new Scope is a copy, so the receiver and any other entry derived from it keep their old
     * values.
     */
    public AuditEntry accountName(String accountName) {
        return new AuditEntry(client,
                new Scope(scope).setAccountName(accountName));
    }

    public AuditEntry firstName(String firstName) {
        return new AuditEntry(client,
                new Scope(scope).setFirstName(firstName));
    }

    public AuditEntry lastName(String lastName) {
        return new AuditEntry(client,
                new Scope(scope).setLastName(lastName));
    }

    /**
     * Sets tenant id and tenant name together in one copy.
     */
    public AuditEntry tenant(String tenantId, String tenantName) {
        return new AuditEntry(client,
                new Scope(scope)
                        .setTenantId(tenantId)
                        .setTenant(tenantName));
    }

    public AuditEntry traceId(String traceId) {
        return new AuditEntry(client,
                new Scope(scope).setTraceId(traceId));
    }

    public AuditEntry source(Source source) {
        return new AuditEntry(client,
                new Scope(scope).setSource(source));
    }

    public AuditEntry service(Service service) {
        return new AuditEntry(client,
                new Scope(scope).setService(service));
    }

    /**
     * The scope collected so far becomes the ScopedClient's context, and the action code is
     * applied to that client.
     */
    public ScopedClient action(String code) {
        return client.createScopedClient(scope).action(code);
    }

    /**
     * Builds the scope from the given cookies and headers; the source of this entry, if set, takes precedence.
     */
    public ScopedClient fromRequest(
            Map<String, String> cookies,
            Map<String, String> headers
    ) {
        // Account, tenant and trace values set on this entry are not used here; only the source is
        // copied over. That source is Internal unless source(null) was called.
        Scope s = client.buildScopeFromCookiesAndHeaders(cookies, headers);
        if (this.scope.getSource() != null) {
            s.setSource(this.scope.getSource());
        }
        return client.createScopedClient(s);
    }

    public ScopedClient fromHeaders(Map<String, String> headers) {
        // Null cookies are accepted, because Scope.fromMap skips every cookie lookup when the
        // cookie map is null.
        return fromRequest(null, headers);
    }

    /**
     * Returns the client's current scoped client.
     */
    public ScopedClient fromScopeContext() {
        // This entry's own scope, including its source, plays no part in the result.
        return client.getScopedClient();
    }
}
