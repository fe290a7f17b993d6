/*
 * Holds one Scope per thread in a ThreadLocal; setting null calls remove() rather than storing
 * null, so the thread keeps no entry.
 */
package com.pelmetix.logbook;

/**
 * The current thread's Scope.
 */
public final class ScopeContext {
    private static final ThreadLocal<Scope> CURRENT = new ThreadLocal<>();

    private ScopeContext() {}

    public static Scope get() {
        return CURRENT.get();
    }

    /**
     * Null removes the thread's scope.
     */
    public static void set(Scope scope) {
        if (scope == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(scope);
        }
    }
}
