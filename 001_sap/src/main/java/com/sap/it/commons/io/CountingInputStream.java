package com.sap.it.commons.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that counts the number of bytes read since opening.
 * The count follows {@link #mark(int)} and {@link #reset()}.
 */
public class CountingInputStream extends InputStreamDelegator {

    private long readCount = 0;
    private long markedReadCount = 0;
    
    public CountingInputStream(InputStream is) {
        super(is);
    }

    /**
     * Adds a bulk read result to the count. -1 means end of stream, so it is passed through
     * without counting. The argument is returned so callers can return it directly.
     */
    private int addCounter(int count) {
        if (count != -1) {
            readCount += count;
        }
        return count;
    }


    @Override
    public int read() throws IOException {
        int res = super.read();
        // -1 means end of stream. Any other value means exactly one byte was consumed.
        if (res != -1) {
            readCount += 1;
        }
        return res;
    }

    @Override
    public int read(byte[] cbuf) throws IOException {
        return addCounter(super.read(cbuf));
    }

    @Override
    public int read(byte[] cbuf, int off, int len) throws IOException {
        return addCounter(super.read(cbuf, off, len));
    }

    /**
     * Marks this buffer. After a reset {@link #getCount()} will return
     * the read count at the time of this mark.
     */
    @Override
    public void mark(int readAheadLimit) {
        super.mark(readAheadLimit);
        // Saved so that reset() can roll the count back to this position together with the
        // delegate.
        this.markedReadCount = this.readCount;
    }

    /** resets the count to the last mark. */
    @Override
    public void reset() throws IOException {
        // The count is restored only after super.reset() succeeds, so a failing reset leaves it
        // unchanged.
        super.reset();
        this.readCount = this.markedReadCount;
    }

    public long getCount() {
        return this.readCount;
    }
    
    
    
    
}
