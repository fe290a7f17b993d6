/*
 * Gives each test a fresh in-memory Mongo server and a URI to it for the transports under test. A
 * separate reader client on the logbook database is used to check what was stored. Each server is
 * started before a test and shut down after it, so no data carries over.
 */
package com.pelmetix.logbook;

import com.pelmetix.logbook.transport.MongoTransport;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Starts an in-process mongo-java-server on 127.0.0.1 with a free port for each test.
 */
public abstract class MongoTestBase {
    protected MongoServer server;
    protected String uri;
    protected MongoClient reader;
    protected MongoDatabase db;

    @BeforeEach
    void startMongo() {
        server = new MongoServer(new MemoryBackend());
        // Port 0 lets the system pick a free port, which is read back to build the URI.
        server.bind("127.0.0.1", 0);
        uri = "mongodb://127.0.0.1:" + server.getLocalAddress().getPort();
        reader = MongoClients.create(uri);
        db = reader.getDatabase("logbook");
    }

    @AfterEach
    void stopMongo() {
        reader.close();
        server.shutdownNow();
    }

    protected LogClient newClient() {
        return new LogClient(new MongoTransport(uri, "logbook"));
    }

    protected MongoCollection<Document> auditLog() {
        // Audit entries are read from the collection suffixed with the current UTC year and month
        // in yyyyMM form.
        return db.getCollection("dc_audit_log_"
                + ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyyMM")));
    }

    /**
     * Polls for up to three seconds, so a document that the timer flushes is seen.
     */
    protected Document awaitOne(MongoCollection<Document> coll, Document filter) throws InterruptedException {
        // 60 polls 50 ms apart give the three-second limit; on failure the error names the filter
        // and the namespace.
        for (int i = 0; i < 60; i++) {
            Document doc = coll.find(filter).first();
            if (doc != null) {
                return doc;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no document matching " + filter.toJson() + " in " + coll.getNamespace());
    }
}
