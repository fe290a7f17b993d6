/*
 * Checks MongoTransport against the database that MongoTestBase provides through uri and db. Each
 * test opens a transport in try-with-resources, calls one write method and closes it, then reads
 * the collections back directly. The assertions fix the stored layout. Log entries land in one
 * collection per UTC month, named dc_audit_log_ plus year and month. Resource entries are keyed by
 * tenant, type and id in dc_log_resource_index, and actions are keyed by service and code in
 * dc_log_action.
 */
package com.pelmetix.logbook.transport;

import com.pelmetix.logbook.MongoTestBase;
import com.pelmetix.logbook.model.Action;
import com.pelmetix.logbook.model.ActionRegistration;
import com.pelmetix.logbook.model.LogEntry;
import com.pelmetix.logbook.model.ResourceEntry;
import com.pelmetix.logbook.model.ResourceType;
import com.pelmetix.logbook.model.Service;
import com.pelmetix.logbook.model.TenantEntry;
import com.mongodb.client.model.IndexOptions;
import org.bson.Document;
import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MongoTransportTest extends MongoTestBase {

    /**
     * Sets only log_id and ts; the timestamp must be ISO-8601 with a zone, as Instant.parse
     * rejects local times, so every fixture here is a UTC instant.
     */
    static LogEntry entry(String logId, String ts) {
        LogEntry e = new LogEntry();
        e.log_id = logId;
        e.ts = Date.from(Instant.parse(ts));
        return e;
    }

    /**
     * Sets only tenant and resource, with no log_id or ts, since the resource index tests never
     * look at either.
     */
    static LogEntry withResource(String tenantId, String type, String id, String name) {
        LogEntry e = new LogEntry();
        e.ten = new TenantEntry();
        e.ten.id = tenantId;
        e.res = new ResourceEntry();
        e.res.tp = type;
        e.res.id = id;
        e.res.n = name;
        return e;
    }

    @Test
    void writeLogUsesTheUtcMonthAndDropsEmptyOptionalFields() throws Exception {
        // 23:30 UTC on 31 January is already 1 February in Kiritimati (UTC+14), so finding the
        // entry in the 202501 collection proves the month comes from UTC and not from the default
        // zone.
        LogEntry e = entry("log-1", "2025-01-31T23:30:00Z");
        // The expected key set below shows that a blank parent_id and an empty step are dropped,
        // while an empty ctx map is still stored as an empty document.
        e.parent_id = " ";
        e.step = "";
        e.ctx = new HashMap<>();
        e.res = new ResourceEntry();
        e.res.tp = "device";
        // Inside res, the empty id is dropped but the blank name " " is kept along with tp.
        e.res.id = "";
        e.res.n = " ";
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
        try (MongoTransport transport = new MongoTransport(uri, "logbook")) {
            transport.writeLog(e);
        } finally {
            // Restored in finally so later tests in the same JVM see the original default zone
            // even if the write throws.
            TimeZone.setDefault(zone);
        }
        // _id is projected away so that keySet holds only the fields the transport wrote.
        Document doc = db.getCollection("dc_audit_log_202501").find().projection(new Document("_id", 0)).first();
        assertEquals(Set.of("log_id", "ts", "ctx", "res"), doc.keySet());
        assertEquals(new Document(), doc.get("ctx"));
        assertEquals(new Document("n", " ").append("tp", "device"), doc.get("res"));
    }

    @Test
    void writeLogsTakesDuplicatesAsWrittenAndGoesOn() throws Exception {
        // The unique log_id index makes the second "a" fail as a duplicate key, and only in the
        // February collection.
        db.getCollection("dc_audit_log_202502").createIndex(new Document("log_id", 1), new IndexOptions().unique(true));
        try (MongoTransport transport = new MongoTransport(uri, "logbook")) {
            transport.writeLogs(List.of(entry("a", "2025-02-01T00:00:00Z"), entry("a", "2025-02-02T00:00:00Z"),
                    entry("b", "2025-02-03T00:00:00Z"), entry("c", "2025-03-01T00:00:00Z")));
        }
        // February holds "a" once and "b": the duplicate was absorbed and writing went on to "b"
        // and then to the March entry "c".
        assertEquals(2, db.getCollection("dc_audit_log_202502").countDocuments());
        assertEquals(1, db.getCollection("dc_audit_log_202503").countDocuments());
    }

    @Test
    void resourceIndexKeysOnTenantTypeAndIdAndSkipsUnnamedResources() throws Exception {
        try (MongoTransport transport = new MongoTransport(uri, "logbook")) {
            // A null id becomes "-" in the key, so this buffers under t1:device:-.
            transport.updateResourceIndex(withResource("t1", "device", null, "Pump"));
            // Null tenant and null type also become "-", giving -:-:d2.
            transport.updateResourceIndex(withResource(null, null, "d2", "Valve"));
            // The names " - " and null are skipped, so d3 and d4 never reach the buffer.
            transport.updateResourceIndex(withResource("t1", "device", "d3", " - "));
            transport.updateResourceIndex(withResource("t1", "device", "d4", null));
            assertEquals(Set.of("t1:device:-", "-:-:d2"), transport.resourceIndexBuffer.keySet());
            // Nothing is written to the collection until this flush, because the updates above
            // only fill resourceIndexBuffer.
            transport.flushResourceIndex();
        }
        // last_seen_ts is left out so that the comparison covers only the fields derived from the
        // entry.
        List<Document> index = db.getCollection("dc_log_resource_index").find(new Document("_id", "t1:device:-"))
                .projection(new Document("last_seen_ts", 0)).into(new ArrayList<>());
        assertEquals(List.of(new Document("_id", "t1:device:-").append("res_id", "-").append("res_type", "device")
                .append("res_name", "Pump").append("tenant_id", "t1")), index);
    }

    @Test
    void registerActionsKeysOnTheServiceNameAndCode() throws Exception {
        try (MongoTransport transport = new MongoTransport(uri, "logbook")) {
            transport.registerActions(List.of(new ActionRegistration(Service.GEN,
                    List.of(new Action("ping", "Ping", ResourceType.NONE)))));
        }
        Document action = db.getCollection("dc_log_action").find().first();
        // The id joins the literal "svc.", the service name, ".act." and the action code.
        assertEquals("svc.GEN.act.ping", action.get("_id"));
        // ResourceType.NONE is stored as res_type "-".
        assertEquals(new Document("code", "ping").append("name", "Ping").append("res_type", "-"), action.get("acts"));
    }
}
