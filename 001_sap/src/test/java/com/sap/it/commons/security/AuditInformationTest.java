/*
 * Checks AuditInformation's value equality. Two objects built from the same five arguments are
 * equal and hash alike, and the two-argument constructor equals the four-argument one with null
 * for the last two. A different fourth or fifth value, or null, breaks equality.
 */
package com.sap.it.commons.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class AuditInformationTest {

    @Test
    void equalWithTheSameFiveValuesAndThenWithTheSameHash() {
        AuditInformation info = new AuditInformation("user", "source", "entity", null, "category");
        AuditInformation same = new AuditInformation("user", "source", "entity", null, "category");
        assertEquals(info, same);
        assertEquals(info.hashCode(), same.hashCode());
        // The shorter constructor must fill the missing values with null for this to hold.
        assertEquals(new AuditInformation("user", "source"), new AuditInformation("user", "source", null, null));

        assertNotEquals(info, new AuditInformation("user", "source", "entity", null, "other"));
        assertNotEquals(info, new AuditInformation("user", "source", "entity", "tenant", "category"));
        assertNotEquals(info, null);
    }
}
