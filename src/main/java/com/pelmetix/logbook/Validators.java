/*
 * Checks a LogEntry and returns every problem found as a human-readable message, with an empty
 * list meaning the entry passed. validate is the lighter check: it requires an account name except
 * for system logs and only needs tenant and action fields to be non-null. validateGeneral adds
 * log_id and result, drops the account check and rejects blank tenant, source and action values.
 * Both share the same trace id pattern, category lookup, version presence and ctx value checks.
 */
package com.pelmetix.logbook;

import com.pelmetix.logbook.model.Category;
import com.pelmetix.logbook.model.LogEntry;
import com.pelmetix.logbook.model.LogType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

final class Validators {

    /**
     * Exactly 32 characters of 0-9 and a-f; uppercase hex fails.
     */
    private static final Pattern TRACE_ID = Pattern.compile("^[a-f0-9]{32}$");

    static List<String> validate(LogEntry e) {
        // Errors accumulate instead of stopping at the first one, so a caller sees all problems in
        // one pass.
        List<String> errs = new ArrayList<>();
        if (e.tp == null) errs.add("tp (log type) is required");
        if (e.category == null || e.category.isBlank()) errs.add("category is required");
        // Only runs for a non-blank category, so a missing category yields one error rather than
        // two; Category.fromValue returning null marks an unknown value.
        if (e.category != null && !e.category.isBlank() && Category.fromValue(e.category) == null)
            errs.add("category is invalid");
        if (e.sev == null) errs.add("sev (severity) is required");
        if (e.src == null) errs.add("src (source) is required");
        if (e.svc == null) errs.add("svc (service) is required");
        // system logs may emit empty account; otherwise require u.an
        if (e.tp != LogType.sys) {
            if (e.u == null || e.u.an == null || e.u.an.trim().isEmpty()) {
                errs.add("u.an (account name) invalid");
            }
        }
        // tenant: must be present (either values or sentinel)
        if (e.ten == null || e.ten.id == null || e.ten.n == null) {
            errs.add("tenant (id/name) is required");
        }
        if (e.act == null || e.act.c == null || e.act.n == null)
            errs.add("act (code/name) is required");
        if (e.res == null || e.res.tp == null) errs.add("res (type) is required");
        if (e.msg == null || e.msg.isBlank()) errs.add("msg (message) is required");
        // A null or blank trace id is allowed; only a present one must match the pattern.
        if (e.tr_id != null && !e.tr_id.isBlank() && !TRACE_ID.matcher(e.tr_id).matches()) {
            errs.add("trace_id must be a 32-character lowercase hex string");
        }
        if (e.v == null || e.v.isBlank()) errs.add("version must be 1.0");
        if (e.ctx != null) {
            // Passes when every value is non-null; an empty ctx map passes.
            boolean allString = e.ctx.values().stream().allMatch(v -> v != null);
            if (!allString) {
                errs.add("ctx must be a map with string values");
            }
        }
        return errs;
    }

    static List<String> validateGeneral(LogEntry e) {
        List<String> errs = new ArrayList<>();
        // Unlike validate, this requires log_id and rs and does not check the account name.
        if (e.log_id == null || e.log_id.isBlank()) errs.add("log_id is required");
        if (e.tp == null) errs.add("tp (log type) is required");
        if (e.category == null || e.category.isBlank()) errs.add("category is required");
        if (e.category != null && !e.category.isBlank() && Category.fromValue(e.category) == null)
            errs.add("category is invalid");
        if (e.sev == null) errs.add("sev (severity) is required");
        if (e.src == null || e.src.isBlank()) errs.add("src (source) is required");
        if (e.svc == null) errs.add("svc (service) is required");
        // Blank tenant id or name fails here, though it passes validate.
        if (e.ten == null || e.ten.id == null || e.ten.id.isBlank())
            errs.add("ten.id (tenant id) is required");
        if (e.ten == null || e.ten.n == null || e.ten.n.isBlank())
            errs.add("ten.n (tenant name) is required");
        if (e.act == null || e.act.c == null || e.act.c.isBlank() || e.act.n == null || e.act.n.isBlank())
            errs.add("act (code/name) is required");
        if (e.res == null || e.res.tp == null) errs.add("res (type) is required");
        if (e.rs == null || e.rs.isBlank()) errs.add("rs (result) is required");
        if (e.msg == null || e.msg.isBlank()) errs.add("msg (message) is required");
        if (e.tr_id != null && !e.tr_id.isBlank() && !TRACE_ID.matcher(e.tr_id).matches()) {
            errs.add("trace_id must be a 32-character lowercase hex string");
        }
        if (e.v == null || e.v.isBlank()) errs.add("version must be 1.0");
        if (e.ctx != null) {
            boolean allString = e.ctx.values().stream().allMatch(v -> v != null);
            if (!allString) {
                errs.add("ctx must be a map with string values");
            }
        }
        return errs;
    }

    private Validators() {
    }
}
