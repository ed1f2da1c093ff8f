package org.apache.camel.util;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

import javax.activation.DataHandler;

/**
 * The former attachment map: a view of the DataHandler map it is constructed with.
 */
public class AttachmentMap extends AbstractMap<String, DataHandler> {

    private final Map<String, DataHandler> map;

    public AttachmentMap(Map<String, DataHandler> map) {
        this.map = map;
    }

    @Override
    public DataHandler put(String key, DataHandler value) {
        return map.put(key, value);
    }

    @Override
    public Set<Entry<String, DataHandler>> entrySet() {
        return map.entrySet();
    }
}
