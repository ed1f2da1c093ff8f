/*
 * Checks that CountingInputStream counts only the bytes a read actually returns. reset should
 * bring the count back to its value at mark, and reads at end of stream should add nothing.
 */
package com.sap.it.commons.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class CountingInputStreamTest {

    @Test
    void countsEachByteReadOnceAndFollowsMarkAndReset() throws IOException {
        CountingInputStream in = new CountingInputStream(new ByteArrayInputStream(new byte[10]));
        in.read();
        assertEquals(1, in.getCount());
        in.read(new byte[3]);
        assertEquals(4, in.getCount());
        in.mark(10);
        in.read(new byte[5], 1, 2);
        assertEquals(6, in.getCount());
        // reset brings the count back to 4, its value at mark, so the 2 bytes read again are not
        // counted twice.
        in.reset();
        assertEquals(4, in.getCount());
        // 10 bytes minus the 4 counted leave 6 for one large read.
        assertEquals(6, in.read(new byte[20]));
        assertEquals(-1, in.read());
        assertEquals(-1, in.read(new byte[2], 0, 2));
        assertEquals(10, in.getCount());
    }
}
