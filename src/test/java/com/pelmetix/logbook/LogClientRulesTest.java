/*
 * Tests LogClient's buffering and entry-filling rules against the in-process server; client()
 * builds clients whose buffer limit and batch size each test chooses. It checks that a full buffer
 * drops its oldest entry and that a full batch flushes without waiting for the timer. It also
 * checks how category, tenant, step result and cached action fields are filled.
 */
package com.pelmetix.logbook;

import com.pelmetix.logbook.model.Action;
import com.pelmetix.logbook.model.ActionRegistration;
import com.pelmetix.logbook.model.Category;
import com.pelmetix.logbook.model.LogType;
import com.pelmetix.logbook.model.Names;
import com.pelmetix.logbook.model.ResourceType;
import com.pelmetix.logbook.model.Result;
import com.pelmetix.logbook.model.Service;
import com.pelmetix.logbook.model.Source;
import com.pelmetix.logbook.model.Step;
import com.pelmetix.logbook.transport.MongoTransport;
import org.bson.Document;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static com.pelmetix.logbook.JobsTest.opEntry;
import static org.junit.jupiter.api.Assertions.assertEquals;

class LogClientRulesTest extends MongoTestBase {

    LogClient client(int maxBufferSize, int batchSize) {
        return new LogClient(new MongoTransport(uri, "logbook"), "1.0", Source.Internal, maxBufferSize, batchSize, 60_000L);
    }

    List<String> storedMessages() {
        return auditLog().find().map(d -> d.getString("msg")).into(new ArrayList<>());
    }

    @Test
    void fullBufferDropsTheOldestEntry() throws Exception {
        // With room for two entries and a batch of 100, the third write pushes out the first;
        // close then flushes the remaining two.
        try (LogClient client = client(2, 100)) {
            for (String msg : List.of("first", "second", "third")) {
                opEntry(client.newScope().accountName("alice"), msg).write();
            }
        }
        assertEquals(List.of("second", "third"), storedMessages());
    }

    @Test
    void fullBatchFlushesBeforeTheTimer() throws Exception {
        try (LogClient client = client(5000, 2)) {
            opEntry(client.newScope().accountName("alice"), "first").write();
            opEntry(client.newScope().accountName("alice"), "second").write();
            // Two writes reach the batch size of 2, so they are flushed at once, in write order.
            awaitOne(auditLog(), new Document("msg", "second"));
            assertEquals(List.of("first", "second"), storedMessages());
        }
    }

    @Test
    void sysEntryKeepsItsCategoryAndGetsTenantPlaceholders() throws Exception {
        try (LogClient client = newClient()) {
            // A blank tenant id and a null name both become '-', and an explicit sys category is
            // kept rather than replaced.
            client.newScope().tenant(" ", null).service(Service.SS).action("a", "A")
                    .type(LogType.sys).categoryBackupRestoreEvents().result(Result.FAILURE).info("failed")
                    .writeSync();
        }
        Document doc = auditLog().find().first();
        assertEquals("backup_restore_events", doc.get("category"));
        assertEquals(new Document("id", "-").append("n", "-"), doc.get("ten", Document.class));
    }

    @Test
    void startAndProgressStepsAreInProgressUnlessAResultIsSet() throws Exception {
        try (LogClient client = newClient()) {
            // Each step() call yields a builder that leaves base unchanged, so base's own final
            // write still has step report and no result.
            ScopedClient base = opEntry(client.newScope().accountName("alice"), "step");
            base.step(Step.START).writeSync();
            base.step(Step.PROGRESS).writeSync();
            base.step(Step.PROGRESS).result(Result.SUCCESS).writeSync();
            base.writeSync();
        }
        // The report entry has no rs, so the concatenation yields report:null.
        List<String> results = auditLog().find().map(d -> d.get("step") + ":" + d.get("rs")).into(new ArrayList<>());
        assertEquals(List.of("start:in_progress", "progress:in_progress", "progress:success", "report:null"), results);
    }

    @Test
    void actionCodeIsFilledFromTheCache() throws Exception {
        try (LogClient client = newClient()) {
            client.registerActions(new ActionRegistration(Service.DM,
                    List.of(new Action("reboot", "Reboot", Names.of("tw"), ResourceType.DEVICE))));
            // A raw Scope with only the action code gets the name, names, DM service and device
            // resource type from the registration cache.
            client.writeSync(new Scope().setActionCode("reboot").setResourceId("dev-1").setAccountName("alice")
                    .setType(LogType.op).setCategory(Category.ACCESS_CONTROL).setMessage("by code"));
            // An explicit UM service is kept over the registered action's DM.
            client.writeSync(new Scope().setActionCode("reboot").setService(Service.UM).setAccountName("alice")
                    .setType(LogType.op).setCategory(Category.ACCESS_CONTROL).setMessage("own service"));
        }
        Document doc = auditLog().find(new Document("msg", "by code")).first();
        assertEquals(new Document("c", "reboot").append("n", "Reboot").append("ns", new Document("tw", "tw")),
                doc.get("act", Document.class));
        assertEquals("DM", doc.get("svc"));
        assertEquals(new Document("id", "dev-1").append("tp", "device"), doc.get("res", Document.class));
        assertEquals("UM", auditLog().find(new Document("msg", "own service")).first().get("svc"));
    }
}
