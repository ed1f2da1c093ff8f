package com.sap.it.commons.io;

import java.io.InputStream;

import org.apache.commons.io.input.ProxyInputStream;

/**
 * Input stream that hands each call straight on to the wrapped stream, so a subclass sees every
 * call exactly once.
 */
public class InputStreamDelegator extends ProxyInputStream {

    public InputStreamDelegator(InputStream is) {
        super(is);
    }

}
