package com.pelmetix.logbook;

import com.pelmetix.logbook.model.Action;
import com.pelmetix.logbook.model.ActionRegistration;
import com.pelmetix.logbook.model.LogType;
import com.pelmetix.logbook.model.ResourceType;
import com.pelmetix.logbook.model.Service;
import org.bson.Document;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One test a job of shared/jobs.md, through LogClient and MongoTransport against mongo-java-server.
 */
class JobsTest extends MongoTestBase {

    @Test
    void writeIsFlushedByTheTimerIntoTheMonthlyCollection() throws Exception {
        try (LogClient client = newClient()) {
            client.newScope().accountName("alice").tenant("t1", "Tenant One").service(Service.DM)
                    .action("reboot", "Reboot").type(LogType.op).categoryConfigurationChanges()
                    .info("rebooted").write();

            Document doc = awaitOne(auditLog(), new Document("msg", "rebooted"));
            assertEquals("alice", doc.get("u", Document.class).get("an"));
            assertEquals("t1", doc.get("ten", Document.class).get("id"));
            assertEquals("DM", doc.get("svc"));
            assertEquals("internal", doc.get("src"));
            assertEquals("info", doc.get("sev"));
            assertEquals("report", doc.get("step"));
            assertEquals(new Document("id", "-").append("tp", "-"), doc.get("res", Document.class));
            assertTrue(doc.getString("hash").matches("[0-9a-f]{64}"));
            assertTrue(doc.getString("tr_id").matches("[0-9a-f]{32}"));
            assertFalse(doc.containsKey("parent_id") || doc.containsKey("ctx") || doc.containsKey("msgs"));
        }
    }

    @Test
    void auditBuilderCarriesItsFieldsIntoTheEntry() throws Exception {
        try (LogClient client = newClient()) {
            client.registerActions(new ActionRegistration(Service.DM,
                    List.of(new Action("reboot", "Reboot device", ResourceType.DEVICE))));
            client.audit().accountName("bob").tenant("t2", "Tenant Two").service(Service.UM)
                    .action("reboot").type(LogType.op).categoryAuditLogEvents().info("audited")
                    .write();

            Document doc = awaitOne(auditLog(), new Document("msg", "audited"));
            assertEquals("bob", doc.get("u", Document.class).get("an"));
            assertEquals(new Document("id", "t2").append("n", "Tenant Two"), doc.get("ten", Document.class));
            assertEquals("UM", doc.get("svc"));
            assertEquals("internal", doc.get("src"));
            assertEquals("Reboot device", doc.get("act", Document.class).get("n"));
        }
    }
}
