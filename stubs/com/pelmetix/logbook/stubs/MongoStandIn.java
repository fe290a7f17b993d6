/*
 * Stand-in for a MongoDB server, for running the example here: no MongoDB server package is
 * served on this machine. It starts de.bwaldvogel:mongo-java-server with its in-memory backend on
 * 127.0.0.1, prints the URI it serves and runs until stopped. Nothing is kept on disk.
 */
package com.pelmetix.logbook.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public final class MongoStandIn {
    private MongoStandIn() {}

    /**
     * The port is the first argument, else the system property mongo.port, else 27017.
     */
    public static void main(String[] args) throws InterruptedException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("mongo.port", "27017"));
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
        System.out.println("MongoDB stand-in serving mongodb://127.0.0.1:" + server.getLocalAddress().getPort());
        Thread.currentThread().join();
    }
}
