/*
 * Runs a demonstration against a MongoDB logbook database. It builds one LogClient over a
 * MongoTransport and registers two DM actions. It then writes four entries through scoped
 * builders: three are buffered with write() and one is stored at once with writeSync(). The fourth
 * scope is filled from request cookies and headers. The final close() flushes the entries that
 * write() left buffered.
 */
package com.pelmetix.logbook.examples;

import com.pelmetix.logbook.LogClient;
import com.pelmetix.logbook.model.Action;
import com.pelmetix.logbook.model.ActionRegistration;
import com.pelmetix.logbook.model.LogType;
import com.pelmetix.logbook.model.ResourceType;
import com.pelmetix.logbook.model.Result;
import com.pelmetix.logbook.model.Service;
import com.pelmetix.logbook.transport.MongoTransport;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * Writes a few entries to the MongoDB at the first argument, else LOGBOOK_MONGO_URI, else
 * mongodb://127.0.0.1:27017, database logbook.
 */
public final class LogbookExample {
    private LogbookExample() {}

    public static void main(String[] args) throws Exception {
        String env = System.getenv("LOGBOOK_MONGO_URI");
        // A command-line argument wins over the environment variable, which wins over the local
        // default.
        String uri = args.length > 0 ? args[0] : (env != null ? env : "mongodb://127.0.0.1:27017");

        LogClient client = new LogClient(new MongoTransport(uri, "logbook"));
        // Registering first lets later scopes name these actions by code alone, as the reboot and
        // login entries do, and have the name, service and resource type filled in.
        client.registerActions(new ActionRegistration(Service.DM, List.of(
                new Action("device.reboot", "Reboot device", ResourceType.DEVICE),
                new Action("device.login", "Device login", ResourceType.DEVICE))));
        System.out.println("registered actions device.reboot and device.login for DM at " + uri);

        client.newScope().accountName("alice@example.com").tenant("t1", "Tenant One")
                .action("device.reboot").resource("dev-1", "Pump 1")
                .type(LogType.op).categoryConfigurationChanges().info("device rebooted")
                .write();
        System.out.println("buffered an op entry on resource dev-1 (Pump 1)");

        // writeSync() stores before returning and throws on an invalid entry, whereas write() only
        // buffers and prints a failure instead of throwing.
        client.newScope().accountName("alice@example.com").tenant("t1", "Tenant One")
                .action("device.login").type(LogType.sec).categoryAccessControl()
                .warn("login with an expired password").writeSync();
        System.out.println("wrote a sec entry synchronously");

        // device.sync is not registered, so its name is given inline; a sys entry is rejected
        // without a result, hence result(SUCCESS).
        client.newScope().service(Service.DM).action("device.sync", "Device sync")
                .type(LogType.sys).result(Result.SUCCESS).info("nightly device sync done")
                .write();
        System.out.println("buffered a sys entry");

        String payload = "{\"email\":\"bob@example.com\",\"firstName\":\"Bob\",\"lastName\":\"Lee\"}";
        // Builds a dot-separated token whose middle part is the payload JSON in unpadded
        // base64url; that middle part is where the scope reads the user's email, first and last
        // name.
        String token = "e30." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".sig";
        // TenantName is percent-decoded, so Tenant%20Two becomes Tenant Two, and the incoming span
        // id becomes the entry's parent_id.
        client.fromRequest(
                        Map.of("EIToken", token, "IFPTenant", "t2", "TenantName", "Tenant%20Two"),
                        Map.of("X-Logbook-Span-Id", "00f067aa0ba902b7"))
                .action("device.reboot").resource("dev-2", "Pump 2")
                .type(LogType.op).categoryConfigurationChanges().info("device rebooted from the web")
                .write();
        System.out.println("buffered an op entry built from a request's cookies and headers");

        // close() flushes the buffer, so the three write() entries are stored by the time it
        // returns.
        client.close();
        System.out.println("closed the client: buffered entries flushed");
    }
}
