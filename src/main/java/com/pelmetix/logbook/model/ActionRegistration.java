/*
 * Bundles a service name with its actions; v starts at "1.0".
 */
package com.pelmetix.logbook.model;

import java.util.List;

public class ActionRegistration {
    public String svc;
    public List<Action> acts;
    public String v = "1.0";

    public ActionRegistration() {}

    public ActionRegistration(Service svc, List<Action> acts) {
        // Stores the constant name, so GEN is stored as "GEN", not "-".
        this.svc = svc.name();
        this.acts = acts;
    }
}
