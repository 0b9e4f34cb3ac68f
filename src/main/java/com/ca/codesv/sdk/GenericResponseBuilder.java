package com.ca.codesv.sdk;

import com.google.common.collect.ListMultimap;

/**
 * A virtual response: what the virtual server sends back when a transaction matches.
 */
public interface GenericResponseBuilder {
    int getStatus();

    ListMultimap<String, String> getHeaders();

    /**
     * May be null for a response without a body.
     */
    byte[] getBody();
}
