package com.sap.it.commons.tools;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility methods for the framework classes associated with Java I/O.
 */
public class IoTools {
    /**
     * The logger name for this class.
     */
	private static final String LOGGER_NAME = IoTools.class.getName();

    /**
     * Buffer size for both copy methods, and the upper limit of bytes asked for in one read.
     */
    private static final int DEFAULT_BLOCK_SIZE = 4096; // = 4K

	/**
	 * Default private constructor prevents instantiation.
	 */
	private IoTools() {
	    // No functionality, just prevent instantiation
	}


	/**
	 * Attempts to close the given closeable and returns a potentially occurring exception.
	 * 
     * @param closeable
     *            the closeable to be closed, may be {@code null}
     * @param details
     *            user-defined details string to describe the issue. If {@code null} is passed then the
     *            {@code closeable.toString()} is logged instead.
     * @return The result {@code null} (on success) or the causing {@code IOException} (on failure)
     * @see Closeable#close()
	 */
	public static IOException closeConsumeException(Closeable closeable, String details) {
		try {
		    // Never throws IOException; the caller decides whether the returned exception matters.
		    close(closeable);
		    return null;
		}
		catch (IOException e) {
		    // close(null) does nothing and throws nothing, so closeable is non-null whenever this
		    // line runs.
		    Logger.getLogger(LOGGER_NAME).log(Level.WARNING, "Failed to close {0}", details != null ? details : closeable.toString());
		    return e;
		}
	}

	/**
	 * Attempts to close the given closeable and returns a potentially occurring exception.
	 * 
     * @param closeable
     *            the closeable to be closed, may be {@code null}
     * @return The result {@code null} (on success) or the causing {@code IOException} (on failure)
     * @see Closeable#close()
	 */
    public static IOException closeConsumeException(Closeable closeable) {
        return closeConsumeException(closeable, null);
    }


     /**
      * Attempts to close the given closeable and throws the exception in the event of an failure.
      * 
      * @param closeable
      *            the closeable to be closed, may be {@code null}
      * @throws IOException
      *             On failure.
      * @see Closeable#close()
      */
     public static void close(Closeable closeable) throws IOException {
         if (closeable != null) {
             // A null closeable is ignored rather than treated as an error.
             closeable.close();
         }
     }

	
	/**
	 * Batch copy from input stream to output stream. This method does not close
	 * any of the streams.
	 * 
	 * @return the number of bytes being copied from the input to the output
	 *         stream.
	 * @throws IOException If an I/O error occurs. However, it is possible that
	 *           some bytes have been copied successfully in that case.
	 */
	public static long copy(final InputStream is, final OutputStream os, long numberOfBytesMax) throws IOException {
		final byte[] buff = new byte[DEFAULT_BLOCK_SIZE];

		int count = 0;
		long total = 0;
		// Each read asks for no more than the remaining allowance, so bytes past the limit stay in
		// the input stream. Example: a limit of 10000 reads 4096, 4096, then 1808, then stops. A
		// limit of zero or less copies nothing and returns 0.
		for (
		    int len = (int)Math.min(numberOfBytesMax, DEFAULT_BLOCK_SIZE);
		    len>0 && (count = is.read(buff, 0, len)) > 0;
		    len = (int)Math.min(numberOfBytesMax - total, DEFAULT_BLOCK_SIZE)
		    ) {
			os.write(buff, 0, count);
			total += count;
		}

		// either EOI is reached or the number of maximum bytes has been reached
		return total;
	}

    /**
     * Batch copy from input stream to output stream. This method does not close
     * any of the streams.
     * 
     * @return the number of bytes being copied from the input to the output
     *         stream.
     * @throws IOException If an I/O error occurs. However, it is possible that
     *           some bytes have been copied successfully in that case.
     */
    public static long copy(final InputStream is, final OutputStream os) throws IOException {
        final byte[] buff = new byte[DEFAULT_BLOCK_SIZE];

        int count = 0;
        long total = 0;
        // The buffer is non-empty, so read returns -1 at end of input and otherwise at least one
        // byte.
        while ((count = is.read(buff)) > 0) {
            os.write(buff, 0, count);
            total += count;
        }

        // EOI is reached
        return total;
    }

	/**
	 * Consumes the remaining data from the {@code inputStream} by writing
	 * the consumed data to the shared {@link #NULL_OUTPUT_STREAM}.
	 * 
	 * @return the number of consumed bytes. The stream is not closed.
	 * 
	 * @throws IOException If an I/O error occurs. However, it is possible that
	 *           some bytes have been consumed successfully in that case.
	 * @throws NullPointerException If {@code null} is passed as
	 *           {@code inputStream}
	 */
	public static long consume(final InputStream inputStream) throws IOException {
	    // Runs until end of input, so it blocks as long as the stream does.
	    return copy(inputStream, NULL_OUTPUT_STREAM);
	}

	/**
	 * Shared and stateless; all bytes are discarded, and flush and close are the inherited no-ops.
	 */
	public static final OutputStream NULL_OUTPUT_STREAM = new OutputStream(){
		@Override
		public void write(int b) {
			// do nothing
		};

		// Overriding the array forms keeps copy from falling back to the byte-by-byte write(int)
		// that OutputStream uses by default.
		@Override
		public void write(byte[] b, int off, int len) {
			// do nothing
		}

		@Override
		public void write(byte[] b) {
			// do nothing
		}
	};
}
