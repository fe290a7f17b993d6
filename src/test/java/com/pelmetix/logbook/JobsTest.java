/*
 * Runs end-to-end tests of LogClient over MongoTransport against the in-process server that
 * MongoTestBase starts for each test, and reads stored documents back from the monthly audit
 * collection. Entries buffered by write() are awaited with awaitOne, because only the flush timer
 * or close() stores them. Entries from writeSync() are read at once with stored(). The static
 * helpers opEntry and token and the TRACE and SPAN values are shared with LogClientRulesTest and
 * ScopeTest. The tests cover validation, action registration, resource indexing, scope propagation
 * through requests, message attributes, MQTT3 payloads and thread context, plus retry and close
 * behaviour.
 */
package com.pelmetix.logbook;

import com.pelmetix.logbook.model.Action;
import com.pelmetix.logbook.model.ActionRegistration;
import com.pelmetix.logbook.model.LogEntry;
import com.pelmetix.logbook.model.LogType;
import com.pelmetix.logbook.model.Names;
import com.pelmetix.logbook.model.ResourceType;
import com.pelmetix.logbook.model.Result;
import com.pelmetix.logbook.model.Service;
import com.pelmetix.logbook.model.Source;
import com.pelmetix.logbook.transport.MongoTransport;
import com.pelmetix.logbook.transport.RetryTransportConfig;
import com.pelmetix.logbook.transport.RetryingTransport;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.MongoTimeoutException;
import com.mongodb.MongoWriteException;
import com.mongodb.client.model.IndexOptions;
import org.bson.Document;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static com.pelmetix.logbook.LogbookKeys.KEY_ACCOUNT_NAME;
import static com.pelmetix.logbook.LogbookKeys.KEY_SPAN_ID;
import static com.pelmetix.logbook.LogbookKeys.KEY_TENANT_ID;
import static com.pelmetix.logbook.LogbookKeys.KEY_TRACE_ID;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One test a job of shared/jobs.md, through LogClient and MongoTransport against mongo-java-server.
 */
class JobsTest extends MongoTestBase {
    /**
     * A valid trace id of 32 lowercase hex characters, the form TraceIdUtil.generate produces.
     */
    static final String TRACE = "4bf92f3577b34da6a3ce929d0e0e4736";
    /**
     * A span id of 16 lowercase hex characters, the length generateSpanId produces.
     */
    static final String SPAN = "00f067aa0ba902b7";

    /** The fields of a valid op entry beside those that a test is about. */
    static ScopedClient opEntry(ScopedClient scope, String msg) {
        // Sets service, action, type, category and an info message but leaves the account unset,
        // so each test adds the account or the fields it checks.
        return scope.service(Service.DM).action("act", "Act").type(LogType.op).categoryAccessControl().info(msg);
    }

    /**
     * Builds a dot-separated token whose middle part is the payload JSON in unpadded base64url;
     * Scope.fromMap reads the user fields from that part.
     */
    static String token(String payloadJson) {
        return "e30." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(payloadJson.getBytes(StandardCharsets.UTF_8)) + ".sig";
    }

    /**
     * Finds by message in the current month's collection and returns null when nothing matches, so
     * it is used only after writeSync or a close.
     */
    Document stored(String msg) {
        return auditLog().find(new Document("msg", msg)).first();
    }

    @Test
    void writeIsFlushedByTheTimerIntoTheMonthlyCollection() throws Exception {
        // try-with-resources closes the client, which flushes anything still buffered.
        try (LogClient client = newClient()) {
            client.newScope().accountName("alice").tenant("t1", "Tenant One").service(Service.DM)
                    .action("reboot", "Reboot").type(LogType.op).categoryConfigurationChanges()
                    .info("rebooted").write();

            // write() only buffers, so the document is polled for until the flush timer stores it.
            Document doc = awaitOne(auditLog(), new Document("msg", "rebooted"));
            assertEquals("alice", doc.get("u", Document.class).get("an"));
            assertEquals("t1", doc.get("ten", Document.class).get("id"));
            assertEquals("DM", doc.get("svc"));
            // Unset fields take defaults: source internal, step report, and a resource whose id
            // and type are both '-'.
            assertEquals("internal", doc.get("src"));
            assertEquals("info", doc.get("sev"));
            assertEquals("report", doc.get("step"));
            assertEquals(new Document("id", "-").append("tp", "-"), doc.get("res", Document.class));
            // An op entry gets a 64-hex hash and a generated 32-hex trace id; parent_id, ctx and
            // msgs are left out when unset.
            assertTrue(doc.getString("hash").matches("[0-9a-f]{64}"));
            assertTrue(doc.getString("tr_id").matches("[0-9a-f]{32}"));
            assertFalse(doc.containsKey("parent_id") || doc.containsKey("ctx") || doc.containsKey("msgs"));
        }
    }

    @Test
    void writeSyncStoresAtOnceAndNamesEveryProblemWhereWriteSkips() throws Exception {
        // System.err is saved and restored in finally, because write() reports failures there
        // rather than throwing.
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        try (LogClient client = newClient()) {
            opEntry(client.newScope().accountName("alice"), "synced").writeSync();
            assertNotNull(stored("synced"));

            // writeSync throws once, with every problem joined into one message in the order the
            // validator reports them.
            IllegalArgumentException ex = assertThrows(IllegalArgumentException.class,
                    () -> client.newScope().type(LogType.op).msg("bad").writeSync());
            assertEquals("category is required, svc (service) is required, u.an (account name) invalid, "
                    + "act (code/name) is required", ex.getMessage());
            // Only the write() call is captured; it must print a single failure line and store
            // nothing, so one document remains.
            System.setErr(new PrintStream(captured, true));
            client.newScope().type(LogType.op).msg("bad").write();
        } finally {
            System.setErr(err);
        }
        assertTrue(captured.toString().startsWith("Logbook SDK: write() failed, skipping: category is required"));
        assertEquals(1, auditLog().countDocuments());
    }

    @Test
    void sysEntryGetsItsCategoryAndAccountAndNeedsAResult() throws Exception {
        try (LogClient client = newClient()) {
            ScopedClient sys = client.newScope().service(Service.SS).action("backup", "Backup")
                    .type(LogType.sys).info("backup done");
            // The first writeSync fails only for the missing result; once a result is set, the
            // entry is stored.
            assertEquals("rs (result) is required",
                    assertThrows(IllegalArgumentException.class, sys::writeSync).getMessage());
            sys.result(Result.SUCCESS).writeSync();
        }
        Document doc = stored("backup done");
        // A sys entry without a category gets control_system_events and the account '-', and no
        // hash is stored for it.
        assertEquals("control_system_events", doc.get("category"));
        assertEquals("-", doc.get("u", Document.class).get("an"));
        assertEquals("success", doc.get("rs"));
        assertFalse(doc.containsKey("hash"));
    }

    @Test
    void registeredActionsAreUpsertedAndFillLaterEntries() throws Exception {
        ActionRegistration registration = new ActionRegistration(Service.DM,
                List.of(new Action("reboot", "Reboot", Names.of("reboot-tw"), ResourceType.DEVICE)));
        // The registration is passed to the constructor and registered again, yet one action
        // document results, so registration upserts by its id.
        try (LogClient client = new LogClient(new MongoTransport(uri, "logbook"), registration)) {
            client.registerActions(registration);
            // Only the action code is given; the cached registration supplies its name, the tw
            // name, the DM service and the device resource type.
            client.newScope().accountName("alice").action("reboot").type(LogType.op)
                    .categoryConfigurationChanges().info("rebooted").writeSync();
        }
        List<Document> actions = db.getCollection("dc_log_action").find().into(new ArrayList<>());
        assertEquals(1, actions.size());
        // The id joins service and code, here svc.DM.act.reboot.
        assertEquals("svc.DM.act.reboot", actions.get(0).get("_id"));
        assertEquals("Reboot", actions.get(0).get("acts", Document.class).get("name"));

        Document doc = stored("rebooted");
        assertEquals(new Document("c", "reboot").append("n", "Reboot").append("ns", new Document("tw", "reboot-tw")),
                doc.get("act", Document.class));
        assertEquals("DM", doc.get("svc"));
        assertEquals("device", doc.get("res", Document.class).get("tp"));
    }

    @Test
    void namedResourceIsIndexedOnFlush() throws Exception {
        try (LogClient client = newClient()) {
            // A named resource is written to the resource index when the buffer flushes; with
            // tenant t1 and resource dev-1 its id is t1:-:dev-1.
            opEntry(client.newScope().accountName("alice").tenant("t1", "T"), "indexed")
                    .resource("dev-1", "Pump 1").write();
            Document index = awaitOne(db.getCollection("dc_log_resource_index"), new Document("_id", "t1:-:dev-1"));
            assertEquals("Pump 1", index.get("res_name"));
        }
    }

    @Test
    void requestCookiesAndHeadersFillTheScope() throws Exception {
        // Cookies carry the user token, the tenant id and a percent-encoded tenant name; header
        // names are matched in any case.
        Map<String, String> cookies = Map.of(
                "EIToken", token("{\"email\":\"amy@x.io\",\"firstName\":\"Amy\",\"lastName\":\"Ng\"}"),
                "IFPTenant", "t9", "TenantName", "Acme%20Corp");
        Map<String, String> headers = Map.of("X-LOGBOOK-TRACE-ID", TRACE, "X-Logbook-Span-Id", SPAN);
        try (LogClient client = newClient()) {
            opEntry(client.fromRequest(cookies, headers), "by request").writeSync();
            // fromRequest builds a new scope, while writeFromRequest fills an existing scope from
            // the same request and then writes it.
            client.writeFromRequest(cookies, headers, opEntry(client.newScope(), "merged").getScope());
        }
        Document doc = stored("by request");
        assertEquals(new Document("an", "amy@x.io").append("fn", "Amy").append("ln", "Ng"), doc.get("u", Document.class));
        // The tenant name is percent-decoded; the incoming span becomes parent_id and the trace id
        // is kept.
        assertEquals(new Document("id", "t9").append("n", "Acme Corp"), doc.get("ten", Document.class));
        assertEquals(TRACE, doc.get("tr_id"));
        assertEquals(SPAN, doc.get("parent_id"));
        assertEquals("amy@x.io", stored("merged").get("u", Document.class).get("an"));
    }

    @Test
    void messageAttributesFillTheScope() throws Exception {
        // MQTT5 user properties arrive as a list of key/value entries, and their keys match in any
        // case.
        List<Map.Entry<String, String>> userProperties = List.of(Map.entry("X-Logbook-Account-Name", "mq-user"),
                Map.entry("x-logbook-tenant-id", "t3"), Map.entry("x-logbook-trace-id", TRACE));
        try (LogClient client = newClient()) {
            opEntry(client.fromMessageAttrs(userProperties), "by mqtt5").writeSync();
            // writeFromMessageAttrs takes a plain map and merges it into the given scope before
            // writing.
            client.writeFromMessageAttrs(Map.of("X-LOGBOOK-ACCOUNT-NAME", "amqp-user", "x-logbook-span-id", SPAN),
                    opEntry(client.newScope(), "by amqp").getScope());
        }
        Document doc = stored("by mqtt5");
        assertEquals("mq-user", doc.get("u", Document.class).get("an"));
        assertEquals("t3", doc.get("ten", Document.class).get("id"));
        assertEquals(TRACE, doc.get("tr_id"));
        Document merged = stored("by amqp");
        assertEquals("amqp-user", merged.get("u", Document.class).get("an"));
        assertEquals(SPAN, merged.get("parent_id"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void scopePropagatesUnderTheLogbookKeys() throws Exception {
        try (LogClient client = newClient()) {
            // The exported map holds exactly the trace, span, account and tenant id keys; the
            // blank tenant name is not among them.
            ScopedClient scoped = client.newScope().accountName("alice").tenant("t1", " ").traceId(TRACE);
            String span = scoped.getScope().getSpanId();
            Map<String, String> headers = scoped.toHeaders();
            assertEquals(Map.of(KEY_TRACE_ID, TRACE, KEY_SPAN_ID, span, KEY_ACCOUNT_NAME, "alice", KEY_TENANT_ID, "t1"), headers);
            // The MQTT5 property list carries the same pairs as the header map.
            assertEquals(headers, Map.ofEntries(scoped.toMQTT5UserProperties().toArray(new Map.Entry[0])));

            // On receipt, the sender's span becomes the parent and the trace id is kept, so each
            // hop links to its caller.
            Scope received = client.fromMessageAttrs(scoped.toMQTT5UserProperties()).getScope();
            assertEquals(TRACE, received.getTraceId());
            assertEquals(span, received.getParentId());
            assertEquals("alice", received.getAccountName());
        }
    }

    @Test
    void mqtt3PayloadCarriesTheScopeAndGivesItsDataBack() throws Exception {
        try (LogClient client = newClient()) {
            ScopedClient scoped = client.newScope().accountName("alice");
            // A JSON object payload keeps its own fields and gains the scope under _logbook;
            // unwrapping gives back the scope map and the original bytes.
            byte[] wrapped = scoped.wrapPayloadWithTrace("{\"temp\":21}".getBytes(StandardCharsets.UTF_8));
            JsonNode json = new ObjectMapper().readTree(wrapped);
            assertEquals(21, json.get("temp").asInt());
            assertEquals("alice", json.at("/_logbook/x-logbook-account-name").asText());

            Mqtt3Envelope envelope = Scope.unwrapPayloadAndScope(wrapped);
            assertEquals(scoped.exportMap(), envelope.getScopeMap());
            assertEquals("{\"temp\":21}", new String(envelope.getDataBytes(), StandardCharsets.UTF_8));

            // A payload whose only field is data comes back as that whole object, not as the inner
            // value.
            byte[] dataOnly = scoped.wrapPayloadWithTrace("{\"data\":5}".getBytes(StandardCharsets.UTF_8));
            assertEquals("{\"data\":5}",
                    new String(Scope.unwrapPayloadAndScope(dataOnly).getDataBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void threadScopeFillsWhatTheWrittenScopeLacks() throws Exception {
        // The thread scope is set before the client and cleared in finally, so it cannot leak into
        // later tests on the same thread.
        ScopeContext.set(new Scope().setAccountName("ctx-user").setTenantId("t5").setTenant("Five"));
        try (LogClient client = newClient()) {
            // Fields on the written scope win; the thread scope fills only what it lacks, here the
            // tenant id and name.
            client.writeFromContext(opEntry(client.newScope().accountName("own"), "in context").getScope());
            assertEquals("ctx-user", client.fromScopeContext().getScope().getAccountName());
        } finally {
            ScopeContext.set(null);
        }
        Document doc = stored("in context");
        assertEquals("own", doc.get("u", Document.class).get("an"));
        assertEquals(new Document("id", "t5").append("n", "Five"), doc.get("ten", Document.class));
    }

    @Test
    void auditBuilderCarriesItsFieldsIntoTheEntry() throws Exception {
        try (LogClient client = newClient()) {
            client.registerActions(new ActionRegistration(Service.DM,
                    List.of(new Action("reboot", "Reboot device", ResourceType.DEVICE))));
            // audit() gives a builder like newScope(); the explicit UM service wins over the
            // registered action's DM, while the action's name still fills act.n.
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

    @Test
    void retriesGiveUpOnADownServerAndTakeADuplicateLogIdAsWritten() throws Exception {
        // A unique index on log_id makes a second insert of the same entry fail with a
        // duplicate-key error.
        auditLog().createIndex(new Document("log_id", 1), new IndexOptions().unique(true));
        // A 100 ms server-selection timeout makes each attempt fail quickly once the server is
        // gone.
        MongoTransport mongo = new MongoTransport(uri + "/?serverSelectionTimeoutMS=100", "logbook");
        try (RetryingTransport retrying = mongo.withRetry(new RetryTransportConfig(3, 1, 5, 0))) {
            LogEntry entry = new LogEntry();
            entry.log_id = "log-1";
            entry.ts = new Date();
            // The first write stores the entry; a direct second write throws, while the retrying
            // transport takes the duplicate as already written.
            retrying.writeLog(entry);
            assertThrows(MongoWriteException.class, () -> mongo.writeLog(entry));
            retrying.writeLog(entry);
            assertEquals(1, auditLog().countDocuments());

            // With the server stopped, the retrying write gives up and rethrows the timeout.
            server.shutdownNow();
            long start = System.nanoTime();
            assertThrows(MongoTimeoutException.class, () -> retrying.writeLog(entry));
            // a retry after the first failure waits at least two server selections of 100 ms
            assertTrue((System.nanoTime() - start) / 1_000_000 >= 200);
        }
    }

    @Test
    void closeFlushesTheBufferAndClosesOnlyAClientTheTransportBuilt() throws Exception {
        MongoTransport owned = new MongoTransport(uri, "logbook");
        // With buffer 5000 and batch 100, the parameters LogClientRulesTest names, the single
        // entry stays buffered until close.
        LogClient client = new LogClient(owned, "1.0", Source.Internal, 5000, 100, 60_000L);
        opEntry(client.newScope().accountName("alice"), "at close").write();
        assertEquals(0, auditLog().countDocuments());
        client.close();
        assertEquals(1, auditLog().countDocuments());
        LogEntry entry = new LogEntry();
        entry.ts = new Date();
        // The transport built from a URI is closed along with the client, so later writes throw
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> owned.writeLog(entry));

        // A transport built on the existing reader client leaves it open on close, so reader can
        // still count documents.
        new LogClient(new MongoTransport(reader, "logbook")).close();
        assertEquals(1, auditLog().countDocuments());
    }
}
