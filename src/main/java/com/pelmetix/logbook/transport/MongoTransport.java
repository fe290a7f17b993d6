/*
 * Stores log entries in MongoDB, one collection per UTC month, and also keeps a resource index and
 * an action catalog. Each entry is encoded into a BsonDocument with the database's codec registry,
 * stripped of blank optional fields, then inserted into dc_audit_log_yyyyMM. updateResourceIndex
 * only buffers a document in memory; flushResourceIndex drains that buffer into
 * dc_log_resource_index with upserts, so index data reaches the database only on flush.
 * registerActions upserts one document per service and action code into dc_log_action.
 */
package com.pelmetix.logbook.transport;

import com.pelmetix.logbook.model.Action;
import com.pelmetix.logbook.model.ActionRegistration;
import com.pelmetix.logbook.model.LogEntry;
import com.mongodb.MongoBulkWriteException;
import com.mongodb.MongoClientSettings;
import com.mongodb.bulk.BulkWriteError;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.BulkWriteOptions;
import com.mongodb.client.model.InsertManyOptions;
import com.mongodb.client.model.UpdateOneModel;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.WriteModel;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.BsonDocument;
import org.bson.BsonDocumentWriter;
import org.bson.BsonValue;
import org.bson.Document;
import org.bson.codecs.Codec;
import org.bson.codecs.EncoderContext;
import org.bson.codecs.configuration.CodecRegistries;
import org.bson.codecs.configuration.CodecRegistry;
import org.bson.codecs.pojo.PojoCodecProvider;

public class MongoTransport implements LogTransport, AutoCloseable {
    private final MongoClient mongoClient;
    private final MongoDatabase database;
    /**
     * True only for the URI constructor; close() closes the client only then, and a client passed
     * in stays open for its owner.
     */
    private final boolean shouldClose;
    /**
     * Pending index documents keyed tenant:type:id; a later update for the same key replaces the
     * earlier one, so a flush writes only the newest document per key.
     */
    final Map<String, Document> resourceIndexBuffer = new ConcurrentHashMap<>();

    public MongoTransport(String uri, String dbName) {
        // Lookup goes in order: SeverityCodec first, then the driver defaults, then automatic POJO
        // codecs, which build the codecs for LogEntry and its nested types.
        CodecRegistry codecRegistry = CodecRegistries.fromRegistries(CodecRegistries.fromCodecs(new SeverityCodec()), MongoClientSettings.getDefaultCodecRegistry(),
            CodecRegistries.fromProviders(PojoCodecProvider.builder().automatic(true).build()));
        this.mongoClient = MongoClients.create(uri);
        this.shouldClose = true;
        // The registry is bound only to this database handle, so every collection taken from
        // database uses it.
        this.database = mongoClient.getDatabase(dbName).withCodecRegistry(codecRegistry);
    }

    public MongoTransport(MongoClient mongoClient, String dbName) {
        CodecRegistry codecRegistry = CodecRegistries.fromRegistries(CodecRegistries.fromCodecs(new SeverityCodec()), MongoClientSettings.getDefaultCodecRegistry(),
            CodecRegistries.fromProviders(PojoCodecProvider.builder().automatic(true).build()));
        this.mongoClient = mongoClient;
        this.shouldClose = false;
        this.database = mongoClient.getDatabase(dbName).withCodecRegistry(codecRegistry);
    }

    @Override
    public void writeLog(LogEntry entry) throws Exception {
        // The month comes from ts in UTC, so an entry written late on a month's last day in UTC-5
        // already lands in the next month's collection; a null ts throws before anything is
        // written.
        String yearMonth = entry.ts.toInstant().atZone(ZoneId.of("UTC"))
            .format(DateTimeFormatter.ofPattern("yyyyMM"));
        String collectionName = "dc_audit_log_" + yearMonth;
        // Encoding to a BsonDocument first, instead of inserting the POJO, lets
        // stripEmptyOptionalFields filter the raw fields before the insert.
        Codec<LogEntry> logCodec = database.getCodecRegistry().get(LogEntry.class);
        BsonDocument bson = new BsonDocument();
        BsonDocumentWriter writer = new BsonDocumentWriter(bson);
        logCodec.encode(writer, entry, EncoderContext.builder().build());
        writer.flush();
        BsonDocument doc = stripEmptyOptionalFields(bson);
        // A duplicate key error from this single insert propagates, unlike in writeLogs.
        database.getCollection(collectionName, BsonDocument.class).insertOne(doc);
    }

    @Override
    public void writeLogs(List<LogEntry> logs) throws Exception {
        // Overrides the one-by-one default; a null or empty list touches no collection.
        if (logs == null || logs.isEmpty()) return;
        Map<String, List<BsonDocument>> grouped = new HashMap<>();
        Codec<LogEntry> logCodec = database.getCodecRegistry().get(LogEntry.class);
        for (LogEntry entry : logs) {
            String yearMonth = entry.ts.toInstant().atZone(ZoneId.of("UTC"))
                .format(DateTimeFormatter.ofPattern("yyyyMM"));
            String collectionName = "dc_audit_log_" + yearMonth;
            BsonDocument bson = new BsonDocument();
            BsonDocumentWriter writer = new BsonDocumentWriter(bson);
            logCodec.encode(writer, entry, EncoderContext.builder().build());
            writer.flush();
            BsonDocument doc = stripEmptyOptionalFields(bson);
            // Grouping by monthly collection gives one insertMany per collection, with entries in
            // input order inside each group.
            grouped.computeIfAbsent(collectionName, k -> new ArrayList<>()).add(doc);
        }
        for (Map.Entry<String, List<BsonDocument>> en : grouped.entrySet()) {
            String collName = en.getKey();
            List<BsonDocument> docs = en.getValue();
            try {
                // Unordered, so the insert continues past failing documents; groups run in HashMap
                // order, and a rethrown error leaves later groups unwritten.
                database.getCollection(collName, BsonDocument.class).insertMany(docs, new InsertManyOptions().ordered(false));
            } catch (Exception ex) {
                // Treat failures consisting only of duplicate keys as success
                if (!isDuplicateKeyErrorOnly(ex)) {
                    throw ex;
                }
            }
        }
    }

    /**
     * A bulk error counts as duplicate-only when every write error carries one of the three listed
     * codes, e.g. codes 11000 and 12582 pass but one other code fails the check; an empty error
     * list returns true. Any other exception type is judged by TransportRetryPolicy.
     */
    private boolean isDuplicateKeyErrorOnly(Exception ex) {
        if (ex instanceof MongoBulkWriteException bwe) {
            for (BulkWriteError err : bwe.getWriteErrors()) {
                int c = err.getCode();
                if (c != 11000 && c != 11001 && c != 12582) { // duplicate key variants
                    return false;
                }
            }
            return true;
        }
        return TransportRetryPolicy.isDuplicateLogIdInsertSuccess(ex);
    }

    /**
     * Copies the top level, dropping parent_id, step and hash when null or blank, msgs and ctx
     * when null, and inside res, id and n when null or empty. Example: {step:"  ",
     * res:{tp:"device", id:""}} becomes {res:{tp:"device"}}.
     */
    private static BsonDocument stripEmptyOptionalFields(BsonDocument root) {
        BsonDocument out = new BsonDocument();
        for (Map.Entry<String, BsonValue> en : root.entrySet()) {
            String k = en.getKey();
            BsonValue v = en.getValue();
            if (("parent_id".equals(k) || "step".equals(k) || "hash".equals(k))
                && (v.isNull() || (v.isString() && v.asString().getValue().isBlank()))) {
                continue;
            }
            // Drop optional context-like fields explicitly set to null (msgs/ctx).
            if (("msgs".equals(k) || "ctx".equals(k)) && v.isNull()) {
                continue;
            }
            // A res that is not a document, such as null, goes to the else branch and is copied
            // unchanged.
            if ("res".equals(k) && v.isDocument()) {
                BsonDocument res = v.asDocument();
                BsonDocument nr = new BsonDocument();
                for (Map.Entry<String, BsonValue> re : res.entrySet()) {
                    String rk = re.getKey();
                    BsonValue rv = re.getValue();
                    if ("id".equals(rk) || "n".equals(rk)) {
                        if (rv.isNull()) continue;
                        // Only empty, not blank, is dropped here: a res id of " " survives, while
                        // a step of " " does not.
                        if (rv.isString() && rv.asString().getValue().isEmpty()) continue;
                    }
                    nr.put(rk, rv);
                }
                out.put("res", nr);
            } else {
                out.put(k, v);
            }
        }
        return out;
    }

    @Override
    public void updateResourceIndex(LogEntry logEntry) throws Exception {
        // Skips entries without a resource name; the name is trimmed, and an empty or "-" name
        // also skips.
        if (logEntry.res == null || logEntry.res.n == null) return;
        String resName = logEntry.res.n.trim();
        if (resName.isEmpty() || "-".equals(resName)) return;
        String resType = logEntry.res.tp != null ? logEntry.res.tp : "-";
        String tenantId = logEntry.ten != null && logEntry.ten.id != null ? logEntry.ten.id : "-";
        String resId = logEntry.res.id != null ? logEntry.res.id : "-";
        // Example: tenant "t1", type "device" and no id give "t1:device:-", so id-less resources
        // of one tenant and type share a key and overwrite each other.
        String id = tenantId + ":" + resType + ":" + resId;

        // last_seen_ts is the time of buffering, not entry.ts, so replaying old entries still
        // stamps the current clock.
        Document set = new Document("res_id", resId)
            .append("res_type", resType)
            .append("res_name", resName)
            .append("tenant_id", tenantId)
            .append("last_seen_ts", new Date());
        resourceIndexBuffer.put(id, set);
    }

    @Override
    public void flushResourceIndex() throws Exception {
        if (resourceIndexBuffer.isEmpty()) return;
        List<WriteModel<Document>> updates = new ArrayList<>();
        Map<String, Document> snapshot = new HashMap<>();
        // Drains with remove key by key, so an update that arrives for a key after its removal
        // stays buffered for the next flush and is not lost.
        for (String key : new ArrayList<>(resourceIndexBuffer.keySet())) {
            Document doc = resourceIndexBuffer.remove(key);
            if (doc != null) {
                snapshot.put(key, doc);
            }
        }
        // Can be empty when another flush removed the keys between the isEmpty check and this
        // drain.
        if (snapshot.isEmpty()) return;
        for (Map.Entry<String, Document> entry : snapshot.entrySet()) {
            // _id is the tenant:type:id key; upsert creates the document the first time, and $set
            // rewrites all five fields on each flush.
            Document filter = new Document("_id", entry.getKey());
            Document update = new Document("$set", entry.getValue());
            updates.add(new UpdateOneModel<>(filter, update, new UpdateOptions().upsert(true)));
        }
        try {
            // Unordered, so one failing upsert does not stop the rest; on failure the whole
            // snapshot is requeued even if some upserts applied, and applying the same $set again
            // yields the same fields.
            database.getCollection("dc_log_resource_index").bulkWrite(updates, new BulkWriteOptions().ordered(false));
        } catch (Exception e) {
            // Put the snapshot back for the next flush or a retry; an entry buffered since is newer
            // and stays.
            snapshot.forEach(resourceIndexBuffer::putIfAbsent);
            throw e;
        }
    }

    @Override
    public void registerActions(List<ActionRegistration> registrations) throws Exception {
        // One timestamp for the whole call, so every action handled here shares update_at and,
        // when inserted, create_at.
        Date now = new Date();
        for (ActionRegistration input : registrations) {
            // One updateOne per action; input.acts must not be null.
            for (Action act : input.acts) {
                // Matches a document for this service whose embedded acts document has this code.
                Document filter = new Document("svc", input.svc != null ? input.svc.toString() : "")
                    .append("acts.code", act.code);
                Document actsDoc = new Document("code", act.code)
                    .append("name", act.name)
                    .append("res_type", act.res_type);
                if (act.names != null) {
                    actsDoc.append("names", act.names);
                }
                // acts is set to a single document, not an array, so each stored document holds
                // exactly one action.
                Document set = new Document("svc", input.svc != null ? input.svc.toString() : "")
                    .append("acts", actsDoc)
                    .append("v", input.v)
                    .append("update_at", now);
                Document setOnInsert = new Document("create_at", now)
                    .append("_id", "svc." + input.svc + ".act." + act.code);
                Document update = new Document("$set", set).append("$setOnInsert", setOnInsert);
                // Upsert: an existing service and code pair is updated in place, keeping its
                // create_at and _id.
                database.getCollection("dc_log_action")
                    .updateOne(filter, update, new UpdateOptions().upsert(true));
            }
        }
    }

    @Override
    public void close() {
        if (shouldClose) {
            System.out.println("MongoTransport close");
            mongoClient.close();
        }
    }

    /**
     * Wraps this transport with bounded retry for transient log-write errors ({@link #writeLog} and related).
     */
    public RetryingTransport withRetry() {
        return withRetry(null);
    }

    /**
     * Same as {@link #withRetry()} with partial overrides merged onto {@link RetryTransportConfig#defaults()}.
     */
    public RetryingTransport withRetry(RetryTransportConfig partial) {
        // The merge and the retry loop live in RetryingTransport; this only hands over itself with
        // the partial settings.
        return RetryingTransport.withRetry(this, partial);
    }
}
