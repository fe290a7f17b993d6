/*
 * Tests Validators.validate and validateGeneral on LogEntry objects built by hand; valid() gives
 * an entry that passes, so a test can break one field. Problems come back as a list in a fixed
 * order, which the assertions compare exactly.
 */
package com.pelmetix.logbook;

import com.pelmetix.logbook.model.ActionEntry;
import com.pelmetix.logbook.model.LogEntry;
import com.pelmetix.logbook.model.LogType;
import com.pelmetix.logbook.model.ResourceEntry;
import com.pelmetix.logbook.model.Service;
import com.pelmetix.logbook.model.Severity;
import com.pelmetix.logbook.model.TenantEntry;
import com.pelmetix.logbook.model.UserEntry;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ValidatorsTest {

    /**
     * Sets every field validate checks; res.tp '-' and version 1.0 pass.
     */
    static LogEntry valid() {
        LogEntry e = new LogEntry();
        e.log_id = "log-1";
        e.tp = LogType.op;
        e.category = "access_control";
        e.sev = Severity.Info;
        e.src = "internal";
        e.svc = Service.DM;
        e.u = new UserEntry();
        e.u.an = "alice";
        e.ten = new TenantEntry();
        e.ten.id = "t1";
        e.ten.n = "Tenant";
        e.act = new ActionEntry();
        e.act.c = "act";
        e.act.n = "Act";
        e.res = new ResourceEntry();
        e.res.tp = "-";
        e.msg = "message";
        e.v = "1.0";
        return e;
    }

    @Test
    void validateNamesEveryProblemOfAnEntry() {
        LogEntry e = new LogEntry();
        e.tr_id = "ABC";
        // A ctx map holding a null value fails the string-values rule.
        e.ctx = new HashMap<>();
        e.ctx.put("key", null);
        assertEquals(List.of("tp (log type) is required", "category is required", "sev (severity) is required",
                "src (source) is required", "svc (service) is required", "u.an (account name) invalid",
                "tenant (id/name) is required", "act (code/name) is required", "res (type) is required",
                "msg (message) is required", "trace_id must be a 32-character lowercase hex string",
                "version must be 1.0", "ctx must be a map with string values"), Validators.validate(e));
        assertEquals(List.of(), Validators.validate(valid()));
    }

    @Test
    void blankCategoryIsRequiredAndUnknownIsInvalid() {
        LogEntry e = valid();
        // A blank category counts as missing, while a non-blank unknown name is reported as
        // invalid.
        e.category = " ";
        assertEquals(List.of("category is required"), Validators.validate(e));
        e.category = "nonsense";
        assertEquals(List.of("category is invalid"), Validators.validate(e));
    }

    @Test
    void traceIdIsCheckedOnlyWhenPresent() {
        LogEntry e = valid();
        // A blank trace id is skipped; only a present one must be 32 lowercase hex characters.
        e.tr_id = " ";
        assertEquals(List.of(), Validators.validate(e));
        e.tr_id = JobsTest.TRACE;
        assertEquals(List.of(), Validators.validate(e));
        e.tr_id = JobsTest.TRACE.toUpperCase();
        assertEquals(List.of("trace_id must be a 32-character lowercase hex string"), Validators.validate(e));
    }

    @Test
    void sysSkipsTheAccountWhileValidateGeneralNeedsIdsResultAndNonBlankFields() {
        LogEntry e = valid();
        e.tp = LogType.sys;
        // A sys entry passes validate without any user.
        e.u = null;
        assertEquals(List.of(), Validators.validate(e));

        // validateGeneral also requires a log_id and a result, and it rejects a blank source,
        // tenant id or action name.
        e.log_id = null;
        e.src = " ";
        e.ten.id = " ";
        e.act.n = "";
        assertEquals(List.of("log_id is required", "src (source) is required", "ten.id (tenant id) is required",
                "act (code/name) is required", "rs (result) is required"), Validators.validateGeneral(e));
    }
}
