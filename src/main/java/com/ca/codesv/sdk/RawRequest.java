/*
 * Carries a request as metadata held in a multimap that allows repeated keys, plus a raw body, an
 * operation name and a creation time in epoch milliseconds, taken when the object is constructed.
 */
package com.ca.codesv.sdk;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

public class RawRequest {
    private ListMultimap<String, String> meta = ArrayListMultimap.create();
    private RawBody rawBody;
    /**
     * Set when the object is created and can be overwritten with setCreationTimestamp.
     */
    private long creationTimestamp = System.currentTimeMillis();
    private String operationName;

    public ListMultimap<String, String> getMeta() {
        return meta;
    }

    /**
     * A null argument is replaced by an empty multimap, so getMeta never returns null.
     */
    public void setMeta(ListMultimap<String, String> meta) {
        if (meta != null) {
            this.meta = meta;
        } else {
            this.meta = ArrayListMultimap.create();
        }
    }

    public RawBody getRawBody() {
        return rawBody;
    }

    public void setRawBody(RawBody rawBody) {
        this.rawBody = rawBody;
    }

    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    public void setCreationTimestamp(long creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }
}
