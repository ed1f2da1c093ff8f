/*
 * Pins down the hasContent rule of CollectionTools and StringTools: null and empty give false,
 * while a collection holding only a null element or a string of one blank gives true.
 */
package com.sap.it.commons.tools;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class HasContentTest {

    @Test
    void collectionHasContentOnlyWithAnElement() {
        assertFalse(CollectionTools.hasContent(null));
        assertFalse(CollectionTools.hasContent(Collections.emptyList()));
        // Only the size counts, not what the elements are.
        assertTrue(CollectionTools.hasContent(Collections.singleton(null)));
    }

    @Test
    void stringHasContentOnlyWithACharacter() {
        assertFalse(StringTools.hasContent(null));
        assertFalse(StringTools.hasContent(""));
        assertTrue(StringTools.hasContent(" "));
    }
}
