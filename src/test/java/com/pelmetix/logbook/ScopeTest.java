/*
 * Unit tests of Scope that need no database. They cover fromMap with cookies and headers,
 * fromMessageAttrs and normalizeScopeAttrs, and the MQTT3 wrap and unwrap of a payload that is not
 * a JSON object.
 */
package com.pelmetix.logbook;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ScopeTest {

    @Test
    void fromMapPrefersCookiesAndReadsHeadersInAnyCase() {
        // Cookie values win over headers for the account and tenant id; the first name comes only
        // from a header. The incoming span is taken as parent, and new trace and span ids are
        // generated.
        Scope s = Scope.fromMap(
                Map.of("EIToken", JobsTest.token("{\"username\":\"bob\"}"), "IFPTenant", "t1",
                        "TenantName", "Acme%20Corp%2FEU"),
                Map.of("x-logbook-account-name", "header-user", "X-Logbook-Tenant-Id", "t2",
                        "X-LOGBOOK-FIRST-NAME", "Bob", "x-logbook-span-id", JobsTest.SPAN));
        assertEquals("bob", s.getAccountName());
        assertEquals("t1", s.getTenantId());
        assertEquals("Acme Corp/EU", s.getTenant());
        assertEquals("Bob", s.getFirstName());
        assertEquals(JobsTest.SPAN, s.getParentId());
        assertTrue(s.getTraceId().matches("[0-9a-f]{32}"));
        assertTrue(s.getSpanId().matches("[0-9a-f]{16}"));
    }

    @Test
    void unreadableTokenIsIgnored() {
        // Neither a token without dots nor one whose middle part cannot be read throws; both fall
        // back to the header account.
        for (String token : new String[] {"no-dots", "a." + "bm90IGpzb24" + ".c"}) {
            Scope s = Scope.fromMap(Map.of("EIToken", token), Map.of("x-logbook-account-name", "header-user"));
            assertEquals("header-user", s.getAccountName());
        }
    }

    @Test
    void messageAttributesKeepOnlyNonBlankLogbookKeys() {
        // Blank values are dropped, a non-string value such as 7 becomes the text "7", and keys
        // outside the logbook set are left out.
        Scope s = Scope.fromMessageAttrs(Map.of("X-Logbook-Account-Name", "  ", "x-logbook-tenant-id", 7,
                "x-other", "x"));
        assertNull(s.getAccountName());
        assertEquals("7", s.getTenantId());
        // Normalizing trims values and maps keys in any case onto the LogbookKeys constants.
        assertEquals(Map.of(LogbookKeys.KEY_TENANT_ID, "7"),
                Scope.normalizeScopeAttrs(Map.of("X-LOGBOOK-TENANT-ID", " 7 ", "x-other", "x")));
    }

    @Test
    void payloadThatIsNotAnObjectTravelsUnderData() throws Exception {
        Scope scope = new Scope().setAccountName("alice");
        // A payload that is not an object is placed under data beside _logbook, and unwrapping
        // returns its original bytes.
        byte[] wrapped = scope.wrapPayloadWithTrace("[1,2]".getBytes(StandardCharsets.UTF_8));
        assertEquals(new ObjectMapper().readTree("{\"data\":[1,2],\"_logbook\":{\"x-logbook-account-name\":\"alice\"}}"),
                new ObjectMapper().readTree(wrapped));

        Mqtt3Envelope envelope = Scope.unwrapPayloadAndScope(wrapped);
        assertEquals("[1,2]", new String(envelope.getDataBytes(), StandardCharsets.UTF_8));
        assertEquals(Map.of(LogbookKeys.KEY_ACCOUNT_NAME, "alice"), envelope.getScopeMap());
    }
}
