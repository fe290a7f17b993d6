/*
 * Checks how the enum lookups treat text. Service falls back to GEN and is case-sensitive;
 * Category matches in any case and gives null when unknown; ResourceType matches exactly or
 * throws; Source accepts its value or name. Names.of fills tw, cn and jp by position.
 */
package com.pelmetix.logbook;

import com.pelmetix.logbook.model.Category;
import com.pelmetix.logbook.model.Names;
import com.pelmetix.logbook.model.ResourceType;
import com.pelmetix.logbook.model.Service;
import com.pelmetix.logbook.model.Source;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class LookupsTest {

    @Test
    void serviceFallsBackToGen() {
        assertEquals(Service.DM, Service.fromValue("DM"));
        assertEquals(Service.GEN, Service.fromValue("GEN"));
        // The dash, lowercase dm and null all map to GEN.
        assertEquals(Service.GEN, Service.fromValue("-"));
        assertEquals(Service.GEN, Service.fromValue("dm"));
        assertEquals(Service.GEN, Service.fromValue(null));
    }

    @Test
    void categoryMatchesAnyCaseAndIsNullOtherwise() {
        assertEquals(Category.REQUEST_ERRORS, Category.fromValue("Request_Errors"));
        assertNull(Category.fromValue("errors"));
    }

    @Test
    void resourceTypeMatchesExactlyOrThrows() {
        assertEquals(ResourceType.EPN_SERVER, ResourceType.fromValue("epnServer"));
        // epnServer matches only with its exact case.
        assertThrows(IllegalArgumentException.class, () -> ResourceType.fromValue("epnserver"));
    }

    @Test
    void sourceTakesItsValueOrNameAndThrowsOnUnknownText() {
        assertEquals(Source.Web, Source.fromValue(Source.Web.name()));
        assertThrows(IllegalArgumentException.class, () -> Source.fromValue("mobile"));
    }

    @Test
    void namesArePositional() {
        // A fourth argument is ignored and missing ones stay null.
        Names names = Names.of("tw", "cn", "jp", "ignored");
        assertEquals("tw cn jp", names.tw + " " + names.cn + " " + names.jp);
        assertNull(Names.of("tw").cn);
    }
}
